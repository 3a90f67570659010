package ru.zenrenix.taxophone.core.order.model.errors;

/** The server takes no call request for the order now; the client calls the crew or the dispatcher instead. */
public class CallUnavailableException extends Exception {
}
