package ru.zenrenix.taxophone.core.external;

/** The client's orders made outside the app; the orders button counts them with the app's own. The server serves none. */
public class ExternalOrders {

    private static ExternalOrders instance;

    public static synchronized ExternalOrders getInstance() {
        if (instance == null)
            instance = new ExternalOrders();
        return instance;
    }

    public int getCount() {
        return 0;
    }
}
