package ru.zenrenix.taxophone.core.api;

import java.io.IOException;

/** A call the taxi server refused. The message is the server's error code, as the screens read it. */
public class ServerException extends IOException {

    private final int code;

    public ServerException(int code) {
        super(String.valueOf(code));
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
