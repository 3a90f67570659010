package ru.zenrenix.taxophone.stubs;

import org.junit.rules.ExternalResource;

import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.stubs.server.ServerState;
import ru.zenrenix.taxophone.stubs.server.TaxiServer;

/** Starts the taxi server's stand-in for each test, on any free port, and points the app's client at it. */
public class TaxiServerRule extends ExternalResource {

    private TaxiServer server;

    @Override
    protected void before() {
        server = TaxiServer.start(0);
        AppSettings.getInstance().setServerUrl(server.getUrl());
    }

    @Override
    protected void after() {
        AppSettings.getInstance().clearCompanySettings();
        server.stop();
    }

    public ServerState state() {
        return server.getState();
    }
}
