package ru.zenrenix.taxophone.core.payment;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.reactivex.Completable;
import io.reactivex.Single;
import ru.zenrenix.taxophone.core.api.ApiClient;
import ru.zenrenix.taxophone.core.api.PaymentApi;
import ru.zenrenix.taxophone.core.order.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentCommand;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.stubs.gpay.GooglePay;

/**
 * The current order's payment. The taxi server decides on it (type changed, hold, card auth, commands);
 * Google Pay pays on the device and the server charges its token.
 */
public class PaymentManager {

    private static PaymentManager instance;

    private volatile PaymentOptions options = new PaymentOptions();

    /** The order that the options were loaded for; 0 before any. */
    private volatile long optionsOrderId;

    /** The kept commands by order: a card auth runs in the session of its order's command. */
    private final Map<Long, PaymentCommand> commands = new ConcurrentHashMap<>();

    private volatile boolean paymentPending;
    private volatile boolean gpayProcessed;
    private volatile String authUrl;

    public static synchronized PaymentManager getInstance() {
        if (instance == null)
            instance = new PaymentManager();
        return instance;
    }

    public PaymentOptions getOptions() {
        return options;
    }

    /** What the server says of the order's payment; a Google Pay transaction made here stays. */
    public Single<PaymentOptions> loadOptions(long orderId) {
        return Single.defer(() -> api().getOptions(orderId)).doOnSuccess(loaded -> setOptions(orderId, loaded));
    }

    private synchronized void setOptions(long orderId, PaymentOptions loaded) {
        loaded.setGpayTransaction(options.getGpayTransaction());
        options = loaded;
        optionsOrderId = orderId;
    }

    /** With keep, the command is kept for the order, so that a card-auth value can be sent in its session. */
    public Single<PaymentCommand> requestPaymentCommand(Order order, boolean keep) {
        return Single.defer(() -> api().getCommand(order.getId())).doOnSuccess(command -> {
            if (keep)
                commands.put(order.getId(), command);
        });
    }

    public String getAuthSessionId(long orderId) {
        PaymentCommand command = commands.get(orderId);
        return command != null ? command.getSessionId() : null;
    }

    /** The value is the sum held on the card; once the server takes it, the session's command is done. */
    public Single<PaymentOptions> sendAuthValue(String sessionId, String value) {
        JsonObject body = new JsonObject();
        body.addProperty("sessionId", sessionId);
        body.addProperty("value", value);
        return Single.defer(() -> api().sendAuthValue(body))
                .doOnSuccess(loaded -> commands.values().removeIf(command -> sessionId.equals(command.getSessionId())));
    }

    /** Sends the current order's payment type, card and amount; hold says whether the new method holds the sum. */
    public Completable updatePaymentMethod(boolean hold) {
        return Single.defer(() -> {
            long orderId = OrderManager.getInstance().getCurrentOrder().getId();
            return api().updateMethod(orderId, hold, options).doOnSuccess(loaded -> setOptions(orderId, loaded));
        }).ignoreElement();
    }

    public Single<Boolean> checkGpayReady() {
        return Single.fromCallable(GooglePay::isReadyToPay);
    }

    /** Pays the options' amount with Google Pay; the transaction is the current order's until charged. */
    public Single<GpayTransaction> loadGpayTransaction() {
        return Single.fromCallable(() -> new GpayTransaction(GooglePay.loadPaymentData(options.getAmount()), options.getAmount()))
                .doOnSuccess(transaction -> {
                    options.setGpayTransaction(transaction);
                    gpayProcessed = false;
                });
    }

    public boolean isGpayProcessed() {
        return gpayProcessed;
    }

    /** The server charges the Google Pay transaction for the current order. */
    public Single<PaymentOptions> getGpayPayment() {
        return Single.defer(() -> {
            long orderId = OrderManager.getInstance().getCurrentOrder().getId();
            return api().chargeGpay(orderId, options.getGpayTransaction()).doOnSuccess(loaded -> {
                gpayProcessed = true;
                setOptions(orderId, loaded);
            });
        });
    }

    public boolean isHoldEnabled() {
        return options.isHoldRequired();
    }

    public boolean isPaymentPending() {
        return paymentPending;
    }

    public void setPaymentPending(boolean paymentPending) {
        this.paymentPending = paymentPending;
    }

    /** The failed command is dropped, so that the next request asks anew; the payment stays pending. */
    public void onPaymentFailed(long orderId) {
        commands.remove(orderId);
        paymentPending = true;
    }

    public String getAuthUrl() {
        return authUrl;
    }

    public void setAuthUrl(String url) {
        authUrl = url;
    }

    public synchronized void clearTransaction(long orderId) {
        if (orderId == optionsOrderId) {
            options.setGpayTransaction(null);
            gpayProcessed = false;
        }
    }

    public synchronized void clearHold(long orderId) {
        if (orderId == optionsOrderId)
            options.setHoldRequired(false);
    }

    public void clearCommands(long orderId) {
        commands.remove(orderId);
    }

    private static PaymentApi api() {
        return ApiClient.create(PaymentApi.class);
    }
}
