package ru.zenrenix.taxophone.stubs.server;

/** Part of the taxi server's stand-in: a refused call. The client gets HTTP 400 with {"code": .., "message": ..}. */
public class ApiError extends RuntimeException {

    public static final int ORDER_NOT_FOUND = 104;

    final int code;

    public ApiError(int code, String message) {
        super(message);
        this.code = code;
    }
}
