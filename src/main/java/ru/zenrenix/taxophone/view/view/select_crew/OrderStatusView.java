/*
 * Tracks the order's progress as a Stage that only show sets, and redraws the status from it. Each
 * show call sets the status text, can fade the status in, and then recomputes the crew line and
 * the button set. The button set depends on the stage, the current order from OrderManager and the
 * dispatcher's phone. Clicks are turned into listener calls, so a listener must be set before the
 * view is used. The cancel and close buttons pick their listener call from the stage stored at
 * click time.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import static ru.zenrenix.taxophone.view.view.select_crew.CrewsPanelView.setShown;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.StringRes;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.dispatcher.DispatcherInfo;
import ru.zenrenix.taxophone.core.order.OrderManager;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.view.view.models.OrderState;

/**
 * The order's status below the map, with the buttons that fit it: call, chat, speed up, callback,
 * cancel, and close or order again once the order is over.
 */
public class OrderStatusView extends LinearLayout {

    public interface Listener {
        void onCallClicked();

        void requestCallback(SuccessCallback onSuccess, ErrorCallback onError);

        void showCancelView(OrderState cancelState);

        void showAccelerationView();

        void openChat();

        void refreshCrewInfo();

        void onOrderStateChanged(OrderState state);

        void closeFinishedOrder(boolean relaunch);

        void onSearchClosed();
    }

    public interface SuccessCallback {
        void onSuccess();
    }

    public interface ErrorCallback {
        void onError(Throwable e);
    }

    /**
     * A null CallMode from getCallMode means there is no one to call, and the call button is
     * hidden.
     */
    private enum CallMode { REQUEST, CREW, DISPATCHER }

    private enum Stage { SEARCH, CHECK, CREW, TRIP, FINISHED, ABORTED }

    public final View statusView;
    public final View cancelButton;
    public final View topDivider;
    private final View flap;
    private final View bottomDivider;
    private final View largeDivider;
    private final View progress;
    private final TextView statusText;
    private final TextView crewText;
    private final TextView details;
    private final View callButton;
    private final View chatButton;
    private final ImageView chatIcon;
    private final TextView msgCount;
    private final View accelerateButton;
    private final View callbackButton;
    private final View closeButton;
    private final View againButton;
    private Listener listener;
    /**
     * Null until the first show call. With a null stage, refreshButtons still shows the call
     * button when a call mode exists, and cancel gives a null state.
     */
    private Stage stage;

    public OrderStatusView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_order_status, this, true);
        flap = findViewById(R.id.order_status_flap);
        topDivider = findViewById(R.id.order_status_top_divider);
        bottomDivider = findViewById(R.id.order_status_bottom_divider);
        largeDivider = findViewById(R.id.order_status_large_divider);
        statusView = findViewById(R.id.order_status_status);
        progress = findViewById(R.id.order_status_progress);
        statusText = findViewById(R.id.order_status_text);
        crewText = findViewById(R.id.order_status_crew);
        details = findViewById(R.id.order_status_details);
        callButton = findViewById(R.id.order_status_call);
        chatButton = findViewById(R.id.order_status_chat);
        chatIcon = findViewById(R.id.order_status_chat_icon);
        msgCount = findViewById(R.id.order_status_msg_count);
        accelerateButton = findViewById(R.id.order_status_accelerate);
        callbackButton = findViewById(R.id.order_status_callback);
        cancelButton = findViewById(R.id.order_status_cancel);
        closeButton = findViewById(R.id.order_status_close);
        againButton = findViewById(R.id.order_status_again);
        callButton.setOnClickListener(v -> listener.onCallClicked());
        chatButton.setOnClickListener(v -> listener.openChat());
        accelerateButton.setOnClickListener(v -> listener.showAccelerationView());
        // The listener reports the outcome through the two callbacks, which show a short success
        // or error toast.
        callbackButton.setOnClickListener(v -> listener.requestCallback(
                () -> toast(R.string.order_status_callback_requested), e -> toast(R.string.order_status_callback_error)));
        cancelButton.setOnClickListener(v -> onCancelClicked());
        // Close is only visible in SEARCH and ABORTED. An aborted order is closed without
        // relaunching, and in any other stage the search is ended.
        closeButton.setOnClickListener(v -> {
            if (stage == Stage.ABORTED) {
                listener.closeFinishedOrder(false);
            } else {
                listener.onSearchClosed();
            }
        });
        // Only shown for an aborted order. It closes it and asks for a relaunch.
        againButton.setOnClickListener(v -> listener.closeFinishedOrder(true));
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public View getStatusView() {
        return statusView;
    }

    public View getFlapView() {
        return flap;
    }

    public View getBottomDivider() {
        return bottomDivider;
    }

    public View getLargeDivider() {
        return largeDivider;
    }

    public TextView getMsgCount() {
        return msgCount;
    }

    public void setChatIcon(Drawable icon) {
        chatIcon.setImageDrawable(icon);
    }

    public void setFlapShown(boolean shown) {
        setShown(flap, shown);
    }

    /** The order's price, under the status. */
    public void showDetails() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        // The price is formatted into a string resource. Without a current order the text is
        // cleared, but the line is still made visible.
        details.setText(order != null ? getContext().getString(R.string.crews_panel_price, order.getPrice()) : null);
        details.setVisibility(View.VISIBLE);
    }

    public void hideDetails() {
        details.setVisibility(View.GONE);
    }

    public void showSearching(boolean stateChanged) {
        show(Stage.SEARCH, R.string.order_status_searching, stateChanged);
    }

    public void showAutoSearchForExistingOrder(boolean stateChanged) {
        // Looks the same as a new search, with the same stage and text.
        show(Stage.SEARCH, R.string.order_status_searching, stateChanged);
    }

    public void showCheckingCrew(boolean stateChanged) {
        show(Stage.CHECK, R.string.order_status_checking_crew, stateChanged);
    }

    public void showCrewUnavailable(boolean stateChanged) {
        show(Stage.CHECK, R.string.order_status_crew_unavailable, stateChanged);
        // Must come after show, because show's refreshButtons turns the progress on for the CHECK
        // stage.
        progress.setVisibility(View.GONE);
    }

    /** The unavailable crew's wait is over: the search or the crew choice follows. */
    public void onUnavailableTimeout() {
        // Only the text changes. The stage, and with it the button set, stays at CHECK until the
        // next show call.
        statusText.setText(R.string.order_status_choose_again);
    }

    public void showCrewFound() {
        show(Stage.CREW, R.string.order_status_crew_found, true);
    }

    /** A newly assigned crew's details are asked for again, so its phone and car are current. */
    public void showCrewAssigned(boolean stateChanged) {
        // Checked before show, which overwrites the stage. Only the first move into CREW triggers
        // a refresh, and repeated assigned updates do not.
        if (stage != Stage.CREW) {
            listener.refreshCrewInfo();
        }
        show(Stage.CREW, R.string.order_status_crew_assigned, stateChanged);
    }

    public void showMovingToSource() {
        // No fade, as this follows an update where the crew is already shown.
        show(Stage.CREW, R.string.order_status_moving_to_source, false);
    }

    /** The flap is drawn again when asked, as the panel shows the crew from now on. */
    public void showCrewAtPlace(boolean redrawFlap) {
        // The same flag also decides whether the status fades in.
        show(Stage.CREW, R.string.order_status_crew_at_place, redrawFlap);
        if (redrawFlap) {
            setFlapShown(true);
        }
    }

    public void showCrewOnTheWay(boolean stateChanged) {
        show(Stage.TRIP, R.string.order_status_on_the_way, stateChanged);
    }

    public void showInQueue() {
        show(Stage.TRIP, R.string.order_status_in_queue, true);
    }

    public void showAutoSearchCancelled() {
        show(Stage.FINISHED, R.string.order_status_cancelled, true);
    }

    public void showCheckingCancelled() {
        // Like the other cancelled and completed states, FINISHED hides every button and the
        // progress indicator.
        show(Stage.FINISHED, R.string.order_status_cancelled, true);
    }

    public void showOrderCancelled() {
        show(Stage.FINISHED, R.string.order_status_cancelled, true);
    }

    public void showAborted() {
        // ABORTED is the only stage that shows both close and order-again.
        show(Stage.ABORTED, R.string.order_status_aborted, true);
    }

    public void showCalculationCompleted() {
        show(Stage.FINISHED, R.string.order_status_calculation_completed, true);
    }

    public void showPayTypeDefined() {
        show(Stage.FINISHED, R.string.order_status_pay_type_defined, true);
    }

    public void onAccelerationApplied() {
        toast(R.string.order_status_accelerated);
    }

    public void refreshCrewInfo() {
        Crew crew = getCrew();
        // No order or no crew clears the car text and hides the line.
        crewText.setText(crew != null ? crew.getCar() : null);
        setShown(crewText, crew != null);
    }

    /** Shows the buttons that the stage of the order allows. */
    public void refreshButtons() {
        // For example, SEARCH shows accelerate, callback, cancel, close, the progress and, if a
        // call mode exists, call. CREW shows cancel, call, and chat when the order manager allows
        // chat.
        boolean searching = stage == Stage.SEARCH;
        // Any stage other than FINISHED or ABORTED, null included, can show the call button, and
        // only a null call mode hides it there.
        setShown(callButton, stage != Stage.FINISHED && stage != Stage.ABORTED && getCallMode() != null);
        setShown(chatButton, (stage == Stage.CREW || stage == Stage.TRIP) && OrderManager.getInstance().isChatAvailable());
        setShown(accelerateButton, searching);
        setShown(callbackButton, searching);
        setShown(cancelButton, stage == Stage.SEARCH || stage == Stage.CHECK || stage == Stage.CREW);
        setShown(closeButton, searching || stage == Stage.ABORTED);
        setShown(againButton, stage == Stage.ABORTED);
        // The progress indicator runs only while no crew is fixed, that is during the search or
        // the crew check.
        setShown(progress, searching || stage == Stage.CHECK);
    }

    public void enableCallButton() {
        callButton.setEnabled(true);
    }

    public void disableCallButton() {
        callButton.setEnabled(false);
    }

    public boolean isCallRequestMode() {
        return getCallMode() == CallMode.REQUEST;
    }

    public boolean isCrewCallMode() {
        return getCallMode() == CallMode.CREW;
    }

    public boolean isDispatcherCallMode() {
        return getCallMode() == CallMode.DISPATCHER;
    }

    /**
     * A crew with a phone is called directly, one without is asked through the server to call;
     * without a crew the dispatcher is called, if the company has a phone.
     */
    private CallMode getCallMode() {
        Crew crew = getCrew();
        if (crew != null) {
            // For example, a crew whose phone is empty or null gives REQUEST, so the call goes
            // through the server instead of straight to the crew.
            return TextUtils.isEmpty(crew.getPhone()) ? CallMode.REQUEST : CallMode.CREW;
        }
        // The dispatcher is only a fallback when the order has no crew. An empty dispatcher phone
        // leaves no call mode at all.
        return TextUtils.isEmpty(DispatcherInfo.getInstance().getPhone()) ? null : CallMode.DISPATCHER;
    }

    /**
     * A search is cancelled at once; a crew check or an order with a crew asks first in the cancel
     * overlay.
     */
    private void onCancelClicked() {
        // SEARCH maps to the auto-search cancel and CHECK to the check cancel. Every other
        // non-null stage maps to the order cancel, though the button itself only shows in SEARCH,
        // CHECK and CREW.
        OrderState cancelState = stage == null ? null : stage == Stage.SEARCH ? OrderState.AUTO_SEARCH_CANCELED
                : stage == Stage.CHECK ? OrderState.CHECKING_CREW_AVAILABILITY_CANCELED : OrderState.ORDER_CANCELED;
        // Only the search cancel skips the confirmation. A null state goes to the cancel view as
        // it is.
        if (cancelState == OrderState.AUTO_SEARCH_CANCELED) {
            listener.onOrderStateChanged(cancelState);
        } else {
            listener.showCancelView(cancelState);
        }
    }

    private void show(Stage stage, @StringRes int status, boolean stateChanged) {
        this.stage = stage;
        statusText.setText(status);
        if (stateChanged) {
            // The alpha is reset to zero first, so the fade to full opacity over 250 ms always
            // starts from invisible.
            statusView.setAlpha(0.0f);
            statusView.animate().alpha(1.0f).setDuration(250L);
        }
        // Runs on every show, so the crew line and the buttons always match the newly stored stage
        // and the current order.
        refreshCrewInfo();
        refreshButtons();
    }

    private Crew getCrew() {
        // Read fresh from OrderManager on each call, so the crew and call mode follow order
        // changes without being cached here.
        Order order = OrderManager.getInstance().getCurrentOrder();
        return order != null ? order.getCrew() : null;
    }

    private void toast(@StringRes int text) {
        Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
    }
}
