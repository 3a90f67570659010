package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.order.OrderManager;

/**
 * The overlay that speeds a search up: the client raises the price by steps and sends the raise
 * with the order's update. It is requested from the send until the update is sent, and applied
 * once the next order state comes while the view listens for it.
 */
public class AccelerationView extends FrameLayout {

    public interface Listener {
        void closeAccelerationView();

        void applyOrderChanges();
    }

    public interface CloseAction {
        void onClosed();
    }

    /** Whether an overlay or a panel of the order screen is on screen. */
    public enum DisplayState {
        VISIBLE,
        HIDDEN
    }

    private static final double STEP = 50.0;

    private Listener listener;
    private final TextView valueText;
    private final Button raiseButton;
    private final Button sendButton;
    private double value;
    private double lastAccelerationValue;
    private boolean accelerationRequested;
    private boolean accelerated;
    private boolean listenOrderStateUpdate;
    private boolean canAccelerate = true;

    public AccelerationView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_acceleration, this, true);
        valueText = findViewById(R.id.acceleration_value);
        raiseButton = findViewById(R.id.acceleration_raise);
        sendButton = findViewById(R.id.acceleration_send);
        raiseButton.setOnClickListener(v -> {
            value += STEP;
            render();
        });
        sendButton.setOnClickListener(v -> send());
        findViewById(R.id.acceleration_close).setOnClickListener(v -> listener.closeAccelerationView());
        render();
    }

    public void setAccelerationCompletedListener(Listener listener) {
        this.listener = listener;
    }

    /** Shown while it lies in a container. */
    public DisplayState getDisplayState() {
        return getParent() != null ? DisplayState.VISIBLE : DisplayState.HIDDEN;
    }

    public boolean isAccelerated() {
        return accelerated;
    }

    public boolean isAccelerationRequested() {
        return accelerationRequested;
    }

    public double getLastAccelerationValue() {
        return lastAccelerationValue;
    }

    public void setListenOrderStateUpdate(boolean listen) {
        listenOrderStateUpdate = listen;
    }

    public void setCanAccelerate(boolean canAccelerate) {
        this.canAccelerate = canAccelerate;
        render();
    }

    /** Closes the overlay if it is shown. */
    public void close() {
        if (getDisplayState() == DisplayState.VISIBLE) {
            listener.closeAccelerationView();
        }
    }

    /** Back to no raise. Whether a raise was applied is kept. */
    public void reset() {
        value = 0.0;
        accelerationRequested = false;
        render();
    }

    public void onAccelerationSent() {
        reset();
    }

    /** The order state that follows a sent raise: it is applied and the overlay closes. */
    public void onAccelerationApplied() {
        if (listenOrderStateUpdate) {
            listenOrderStateUpdate = false;
            accelerated = true;
            setCanAccelerate(false);
            close();
        }
    }

    public void onAccelerationError(Throwable e) {
        accelerationRequested = false;
        render();
        Toast.makeText(getContext(), R.string.update_order_error_message, Toast.LENGTH_SHORT).show();
    }

    /** The raise goes into the order's draft, which the order update sends. */
    private void send() {
        lastAccelerationValue = value;
        accelerationRequested = true;
        OrderManager.getInstance().getOrderDraft().setAcceleration(value);
        render();
        listener.applyOrderChanges();
    }

    private void render() {
        valueText.setText(String.format(Locale.getDefault(), "+%.0f", value));
        raiseButton.setEnabled(canAccelerate && !accelerationRequested);
        sendButton.setEnabled(canAccelerate && !accelerationRequested && value > 0);
    }
}
