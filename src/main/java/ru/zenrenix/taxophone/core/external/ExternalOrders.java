package ru.zenrenix.taxophone.core.external;

/** The client's orders made outside the app; the orders button counts them with the app's own. */
public class ExternalOrders {

    private static ExternalOrders instance;

    private int count;

    public static synchronized ExternalOrders getInstance() {
        if (instance == null)
            instance = new ExternalOrders();
        return instance;
    }

    public int getCount() {
        return count;
    }
}
