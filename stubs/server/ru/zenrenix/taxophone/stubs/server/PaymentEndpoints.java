package ru.zenrenix.taxophone.stubs.server;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Part of the taxi server's stand-in: orders' payments. The server keeps per order whether its payment
 * type was changed, whether a hold is required (the order says whether it is confirmed), whether card
 * auth is required and the command pending for the client. The control call lets a run act as the driver's or the bank's side
 * and set those for an order.
 */
final class PaymentEndpoints {

    static final int NO_AUTH_SESSION = 301;
    static final int WRONG_AUTH_VALUE = 302;
    static final int NO_PAYMENT_TOKEN = 303;

    /** An order's payment; the client reads it as its PaymentOptions. */
    static final class Payment {
        String paymentType = "cash";
        String defaultPaymentType = "cash";
        String card;
        double amount;
        boolean isExternalFinish;
        boolean isPaymentTypeChanged;
        boolean isHoldRequired;
        boolean isCardAuthRequired;
        transient Command command;
        /** For an "amount" command: the sum held on the card, which the client must name. */
        transient double heldSum;
    }

    static final class Command {
        String command;
        boolean isActive = true;
        String url;
        String sessionId = UUID.randomUUID().toString();
    }

    /** What the driver's or the bank's side sets; a field left out stays as it is. */
    static final class Control {
        Boolean isExternalFinish;
        Boolean isPaymentTypeChanged;
        Boolean isHoldRequired;
        Boolean isCardAuthRequired;
        /** "amount" (with heldSum) or "web_form" (with url) asks the client for card auth. */
        String command;
        String url;
        double heldSum;
    }

    static final class AuthValue {
        String sessionId;
        String value;
    }

    static final class GpayCharge {
        String token;
    }

    static void register(Router router, ServerState state) {
        Map<Long, Payment> payments = new HashMap<>();
        router.add("GET", "/orders/{id}/payment", call -> payment(state, payments, call));
        router.add("GET", "/orders/{id}/payment/command", call -> {
            Command command = payment(state, payments, call).command;
            if (command != null)
                return command;
            Command none = new Command();
            none.isActive = false;
            none.sessionId = null;
            return none;
        });
        router.add("POST", "/orders/{id}/payment/method", call -> {
            Payment payment = payment(state, payments, call);
            Payment method = call.body(Payment.class);
            payment.paymentType = method.paymentType;
            payment.card = method.card;
            payment.amount = method.amount;
            payment.isPaymentTypeChanged = false;
            payment.isHoldRequired = Boolean.parseBoolean(call.query("hold"));
            return payment;
        });
        router.add("POST", "/payment/auth", call -> {
            AuthValue value = call.body(AuthValue.class);
            for (Map.Entry<Long, Payment> payment : payments.entrySet())
                if (payment.getValue().command != null && payment.getValue().command.sessionId.equals(value.sessionId))
                    return authorize(state.order(payment.getKey()), payment.getValue(), value.value);
            throw new ApiError(NO_AUTH_SESSION, "no such auth session");
        });
        router.add("POST", "/orders/{id}/payment/gpay", call -> {
            Payment payment = payment(state, payments, call);
            if (call.body(GpayCharge.class).token == null)
                throw new ApiError(NO_PAYMENT_TOKEN, "no Google Pay token");
            state.order(call.pathLong("id")).isPaid = true;
            return payment;
        });
        router.add("POST", "/control/orders/{id}/payment", call -> {
            Payment payment = payment(state, payments, call);
            Control control = call.body(Control.class);
            if (control.isExternalFinish != null)
                payment.isExternalFinish = control.isExternalFinish;
            if (control.isPaymentTypeChanged != null)
                payment.isPaymentTypeChanged = control.isPaymentTypeChanged;
            if (control.isHoldRequired != null)
                payment.isHoldRequired = control.isHoldRequired;
            if (control.isCardAuthRequired != null)
                payment.isCardAuthRequired = control.isCardAuthRequired;
            if (control.command != null) {
                payment.command = new Command();
                payment.command.command = control.command;
                payment.command.url = control.url;
                payment.heldSum = control.heldSum;
            }
            return payment;
        });
    }

    /** The payment of a known order; error 104 for another. */
    private static Payment payment(ServerState state, Map<Long, Payment> payments, Router.Call call) {
        return payments.computeIfAbsent(state.order(call.pathLong("id")).id, id -> new Payment());
    }

    /** The named sum must be the held one, to the kopeck; then the hold is confirmed and the command done. */
    private static Payment authorize(ServerState.Order order, Payment payment, String value) {
        try {
            if (Math.round(Double.parseDouble(value.replace(',', '.')) * 100) != Math.round(payment.heldSum * 100))
                throw new ApiError(WRONG_AUTH_VALUE, "wrong sum");
        } catch (NumberFormatException e) {
            throw new ApiError(WRONG_AUTH_VALUE, "not a sum");
        }
        order.isHoldConfirmed = true;
        payment.isCardAuthRequired = false;
        payment.command = null;
        return payment;
    }
}
