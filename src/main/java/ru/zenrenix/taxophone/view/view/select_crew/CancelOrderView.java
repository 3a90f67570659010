/*
 * Inflates a message and two buttons. Keep closes the view at once, unconfirmed. Confirm hands the
 * cancel to the listener with a success callback and an error callback, and both of them close the
 * view through the close listener. Both listeners must be set before either button is tapped. The
 * cancel state picks the message shown.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.AccelerationView.DisplayState;
import ru.zenrenix.taxophone.view.view.models.OrderState;

/**
 * The overlay that asks before a search or an order is cancelled. It closes confirmed only once
 * the cancel succeeded; a failed cancel closes it unconfirmed.
 */
public class CancelOrderView extends FrameLayout {

    public interface Listener {
        void cancelOrder(OrderStatusView.SuccessCallback onSuccess, OrderStatusView.ErrorCallback onError);
    }

    public interface CloseListener {
        void closeCancelView(boolean confirmed);
    }

    private Listener listener;
    private CloseListener closeListener;
    private OrderState cancelState;
    private final TextView message;

    public CancelOrderView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_cancel_order, this, true);
        message = findViewById(R.id.cancel_order_message);
        findViewById(R.id.cancel_order_keep).setOnClickListener(v -> closeListener.closeCancelView(false));
        // Nothing closes here. Closing waits until the listener calls one of the two callbacks.
        findViewById(R.id.cancel_order_confirm).setOnClickListener(v -> listener.cancelOrder(
                () -> closeListener.closeCancelView(true), e -> onCancelError()));
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setViewCloseListener(CloseListener closeListener) {
        this.closeListener = closeListener;
    }

    public void setCancelState(OrderState cancelState) {
        this.cancelState = cancelState;
        // Any state other than ORDER_CANCELED, null included, shows the search message.
        message.setText(cancelState == OrderState.ORDER_CANCELED
                ? R.string.cancel_order_view_order_msg : R.string.cancel_order_view_search_msg);
    }

    public OrderState getCancelState() {
        return cancelState;
    }

    /** Shown while it lies in a container. */
    public DisplayState getDisplayState() {
        // Visibility is judged by attachment to a parent, not by getVisibility, so a view taken
        // out of its container reports HIDDEN.
        return getParent() != null ? DisplayState.VISIBLE : DisplayState.HIDDEN;
    }

    private void onCancelError() {
        // The user is told why the view closed without confirming.
        Toast.makeText(getContext(), R.string.dialog_about_unable_to_cancel_order_msg, Toast.LENGTH_SHORT).show();
        closeListener.closeCancelView(false);
    }
}
