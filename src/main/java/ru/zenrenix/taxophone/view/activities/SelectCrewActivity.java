/*
 * Runs the screen on which a ride order is created, tracked and closed. onCreate picks a
 * ScreenMode from OrderManager and CrewsManager state, builds the crews panel, the bottom status
 * views and the map, and starts the crew, draft and active-order streams. Server order statuses
 * arrive through the subscribeToOrderState chain: handleOrderState maps each status to an
 * OrderState, setOrderState shifts the current value into previousOrderState, and applyOrderState
 * dispatches to one handler per state, which stops requests, swaps bottom views and sets map
 * markers. The checkingCrew flag blocks that dispatch while a crew check or order creation with a
 * crew is running. The acceleration, cancel, chat and map-pick overlays share
 * savedBottomContainerHeight and overlayHidden so the bottom container can be restored, and most
 * Rx subscriptions go into the disposables or paymentDisposables composites, which onDestroy
 * clears.
 */
package ru.zenrenix.taxophone.view.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.tabs.TabLayout;

import org.reactivestreams.Publisher;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.account.AccountSession;
import ru.zenrenix.taxophone.core.analytics.Analytics;
import ru.zenrenix.taxophone.core.analytics.screens.AnalyticsScreens;
import ru.zenrenix.taxophone.core.booking.BookingState;
import ru.zenrenix.taxophone.core.callback.CallbackService;
import ru.zenrenix.taxophone.core.crews.CrewsManager;
import ru.zenrenix.taxophone.core.crewtypes.CrewTypesManager;
import ru.zenrenix.taxophone.core.dispatcher.DispatcherInfo;
import ru.zenrenix.taxophone.core.external.ExternalOrders;
import ru.zenrenix.taxophone.core.logging.ErrorReporter;
import ru.zenrenix.taxophone.core.order.OrderManager;
import ru.zenrenix.taxophone.core.order.model.LaunchData;
import ru.zenrenix.taxophone.core.order.model.errors.CallUnavailableException;
import ru.zenrenix.taxophone.core.payment.PaymentManager;
import ru.zenrenix.taxophone.core.push.PushManager;
import ru.zenrenix.taxophone.core.roadevents.RoadEventsManager;
import ru.zenrenix.taxophone.core.roadevents.model.RoadEvent;
import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.core.tariffs.TariffManager;
import ru.zenrenix.taxophone.core.tracking.TrackingService;
import ru.zenrenix.taxophone.presentation.dialogs.CardAuthDialog;
import ru.zenrenix.taxophone.presentation.dialogs.ConfirmDialog;
import ru.zenrenix.taxophone.presentation.dialogs.ErrorDialog;
import ru.zenrenix.taxophone.presentation.dialogs.HoldWaitDialog;
import ru.zenrenix.taxophone.presentation.dialogs.InsufficientFundsDialog;
import ru.zenrenix.taxophone.presentation.dialogs.LaunchTypeDialog;
import ru.zenrenix.taxophone.presentation.dialogs.MessageDialog;
import ru.zenrenix.taxophone.presentation.dialogs.PaymentChangedDialog;
import ru.zenrenix.taxophone.presentation.dialogs.RestartDialog;
import ru.zenrenix.taxophone.presentation.dialogs.RoadEventCreationDialog;
import ru.zenrenix.taxophone.presentation.dialogs.RoadEventDialog;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.ActiveOrderInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentCommand;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.utils.DrawableUtils;
import ru.zenrenix.taxophone.utils.PhoneUtils;
import ru.zenrenix.taxophone.utils.ScreenUtils;
import ru.zenrenix.taxophone.utils.animation.PanelAnimator;
import ru.zenrenix.taxophone.utils.animation.ViewFader;
import ru.zenrenix.taxophone.view.activities.SelectCrewModes.ScreenMode;
import ru.zenrenix.taxophone.view.activities.base.MenuActivity;
import ru.zenrenix.taxophone.view.view.AccelerationView;
import ru.zenrenix.taxophone.view.view.AccelerationView.DisplayState;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.map.maps.MapContainerView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.mapproviders.factory.MapViewFactory;
import ru.zenrenix.taxophone.view.view.models.AddressType;
import ru.zenrenix.taxophone.view.view.models.ContainerState;
import ru.zenrenix.taxophone.view.view.models.CrewsPanelState;
import ru.zenrenix.taxophone.view.view.models.CrewsTab;
import ru.zenrenix.taxophone.view.view.models.MapPoint;
import ru.zenrenix.taxophone.view.view.models.MarkerInfo;
import ru.zenrenix.taxophone.view.view.models.MarkersDisplayType;
import ru.zenrenix.taxophone.view.view.models.OrderState;
import ru.zenrenix.taxophone.view.view.select_crew.CancelOrderView;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;
import ru.zenrenix.taxophone.view.view.select_crew.CrewsPanelView;
import ru.zenrenix.taxophone.view.view.select_crew.MapPickView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderStatusView;
import ru.zenrenix.taxophone.view.view.select_crew.SelectCrewButtonsView;

/**
 * Each implemented listener interface means a child view or dialog calls back into this activity,
 * so the public overrides below are entry points driven by those views. Fields such as toolbar,
 * drawerLayout, menuEnabled and backPressedAction, and helpers such as showServerMessage,
 * handleRequestError and requestLocation, are inherited.
 */
public class SelectCrewActivity extends BaseOrderActivity implements SelectCrewButtonsView.Listener, CrewsPanelView.Listener,
        MapContainerView.Listener, MapViewTouchableLayer.Listener, OrderStatusView.Listener, AccelerationView.Listener,
        CancelOrderView.CloseListener, CancelOrderView.Listener, CardAuthDialog.Listener, LaunchTypeDialog.Listener,
        RoadEventCreationDialog.Listener, RestartDialog.Listener, ErrorDialog.Listener, ConfirmDialog.Listener,
        ChatView.Listener, MapPickView.Listener {

    // Error code of an order that no longer exists on the server
    private static final int ORDER_NOT_FOUND_CODE = 104;

    /**
     * Static, so the value set by start or startWithChat before startActivity is still there when
     * the new instance reads it in openChatIfRequested, showChatPanel and showOrderStatus;
     * onChatHidden clears it, and it is shared by every instance of the screen.
     */
    private static boolean openChatOnStart;
    /**
     * Parent of the status, chat, map-pick and overlay views; replaceInContainer swaps its single
     * child, and its height is what savedBottomContainerHeight records.
     */
    private ViewGroup bottomContainer;
    /**
     * One-shot guard, so the crew-at-place analytics event fires at most once per activity
     * instance however often the status repeats; the other Logged flags below work the same way
     * for their own events.
     */
    private boolean crewAtPlaceLogged;
    private SelectCrewButtonsView selectCrewButtonsView;
    private boolean crewOnTheWayLogged;
    private CrewsPanelView crewsPanel;
    private boolean movingToSourceLogged;
    private OrderStatusView orderStatusView;
    /**
     * Server status string captured by cancelOrder before the request, read by logOrderCancel, and
     * set back to null once a cancel succeeds with a callback or fails.
     */
    private String cancelledOrderState;
    private AccelerationView accelerationView;
    private CancelOrderView cancelOrderView;
    private ChatView chatView;
    private MapPickView mapPickView;
    private MapContainerView mapView;
    private MapViewTouchableLayer mapTouchLayer;
    private View transparentBackground;
    private View ordersButton;
    private ImageView backButton;
    private TextView ordersCount;
    private View whiteBackground;
    private Vibrator vibrator;
    private Button universalActionButton;
    private PinView mapPositionPin;
    private View currentLocationButton;
    private TabLayout indicatorTabs;
    /**
     * Stays null when defineScreenMode finds no usable mode; onCreate then shows only the launch
     * type dialog, and onResume skips its mode-dependent work.
     */
    private ScreenMode screenMode;
    /**
     * Set by showCrewSelection so its one-time list reset runs once per unavailability episode;
     * the crew-assigned, on-the-way, at-place and availability handlers set it back to false.
     */
    private boolean crewSelectionShown;
    /**
     * Each of these two flags lets checkPaymentDialogs show its dialog at most once per activity
     * instance.
     */
    private boolean paymentChangedDialogShown;
    private boolean holdDialogShown;
    /**
     * Height of the bottom container saved before an overlay or the chat grows it; 0 means nothing
     * is saved, and restoreBottomContainer only acts on a non-zero value.
     */
    private int savedBottomContainerHeight;
    /**
     * Five-second timer started on finger lift by scheduleMapInteractionReset; onMapTouch disposes
     * it on the next ACTION_DOWN so the user-interacted flag stays set while touching.
     */
    private Disposable mapInteractionTimer;
    /**
     * Null means no crews stream is active; subscribeToCrews returns early while it is non-null,
     * and cancelCrewsSubscription both disposes and nulls it.
     */
    private Disposable crewsSubscription;
    private Disposable orderStateSubscription;
    /**
     * Kept outside the disposables composite; it is disposed and nulled only through
     * cancelRoadEventsSubscription, from onPause and onRoadEventsChanged.
     */
    private Disposable roadEventsSubscription;
    /**
     * Set when a crew is picked by tapping its map marker and consumed by orderWithSelectedCrew,
     * which logs the map-selection analytics only in that case.
     */
    private boolean crewSelectedOnMap;
    /**
     * Filled by the one-shot layout listeners; the map bottom padding is recalculated only after
     * both this and bottomContainerHeight are above zero.
     */
    private int mainContainerHeight;
    private int bottomContainerHeight;
    /**
     * False means addLayoutListeners must run again; state handlers reset it on a state change so
     * the new layout is remeasured.
     */
    private boolean layoutListenersAdded;
    /**
     * While true, applyOrderState returns at once and crew list and map redraws are skipped; set
     * when a crew check or crew order starts and cleared when its result or error arrives.
     */
    private boolean checkingCrew;
    /**
     * Makes showOrderStatus run once per assignment; onCrewAvailable and onNewOrder clear it.
     */
    private boolean statusShown;
    /**
     * Lets the crew-assigned and moving-to-source handlers switch the screen state once;
     * onCrewAvailable clears it.
     */
    private boolean movingStateApplied;
    /**
     * Zoom saved when the map picker opens and put back by closeMapPicker.
     */
    private float savedZoom;
    private OrderState currentOrderState;
    /**
     * The state held before the last setOrderState call; isStateChanged and the per-state handlers
     * compare it with currentOrderState to decide whether to animate, remeasure or refresh crews.
     */
    private OrderState previousOrderState;
    private PaymentChangedDialog paymentChangedDialog;
    private HoldWaitDialog holdWaitDialog;
    private ProgressDialog progressDialog;
    /**
     * Once an order with a mark has been seen, this stays true so the mark is shown on the panel
     * only once.
     */
    private boolean orderMarkShown;
    /**
     * Marker mode to put back when address selection ends, also recorded when a state handler
     * could not change the markers because the chat is visible or the panel is being edited.
     */
    private MarkersDisplayType savedMarkersType;
    /**
     * Set after a successful order update and consumed once by getPriceInfo, which then
     * recalculates the price instead of reusing the cached one.
     */
    private boolean priceRecalculationNeeded;
    /**
     * Set after a successful order update; the next order emission handled by handleOrderState
     * clears it and tells the acceleration and status views the acceleration took effect.
     */
    private boolean accelerationPending;
    /**
     * Handler and runnable of the pending 2-second unavailability timeout, kept so
     * cancelDelayedTask can remove the runnable before it fires.
     */
    private Handler delayHandler;
    private Runnable delayedRunnable;
    private ViewGroup rootView;
    /**
     * True between ACTION_DOWN and ACTION_UP on the map; while set, map position changes do not
     * update the map-pick view.
     */
    private boolean mapTouched;
    private ViewGroup mainContainer;
    private boolean crewAssignedLogged;
    /**
     * Holds most screen subscriptions; onDestroy clears it.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Holds the payment command, auth value and payment-method requests so dismissPaymentDialogs
     * can drop them together.
     */
    private final CompositeDisposable paymentDisposables = new CompositeDisposable();
    /**
     * False until a child view calls allowBackNavigation; until then onBackPressed sends the user
     * to the home screen unless an overlay is open.
     */
    private boolean backNavigationAllowed = false;
    /**
     * True while neither the acceleration nor the cancel overlay is shown; restoreBottomContainer
     * and the panel animations read it.
     */
    private boolean overlayHidden = true;

    /**
     * Clicks are bound to the inner clickable view, while refreshOrdersButton and
     * updateOrdersCount toggle the visibility of the outer container.
     */
    private void initOrdersButton() {
        ordersButton = findViewById(R.id.orders_button);
        findViewById(R.id.orders_clickable).setOnClickListener(view -> onOrdersClicked(view));
        ordersCount = findViewById(R.id.orders_count);
        // Needs ordersCount set just above, since updateOrdersBadge writes its background.
        updateOrdersBadge();
        Drawable drawable = DrawableUtils.getTintedDrawable(R.drawable.ic_orders, R.color.map_buttons_color);
        ((ImageView) findViewById(R.id.orders_img)).setImageDrawable(drawable);
    }

    /**
     * Clears the selected crew before MainActivity starts so the main screen does not keep the
     * crew from this order, then closes this screen.
     */
    private void navigateToMain() {
        OrderManager.getInstance().setSelectedCrew(null);
        MainActivity.start(this);
        finish();
    }

    /**
     * Result of the auto-search availability check: null shows the create-order error, true
     * refreshes crews and restarts order-state tracking, and false leaves the screen unchanged.
     */
    private void onAutoSearchAvailability(Boolean available) throws Exception {
        if (available == null) {
            showCreateOrderErrorDialog();
        } else if (available) {
            // The old crews stream is dropped and the cache refreshed; applyOrderState then runs
            // the handler of whatever state is current again.
            cancelCrewsSubscription();
            refreshCrews();
            subscribeToOrderState();
            applyOrderState();
        }
    }

    /**
     * Handler for MOVING_TO_SOURCE_ADDRESS: stops crew and price polling, shows the order mark and
     * status once, switches markers to the ordered crew, refreshes chat info and logs the status
     * once per instance.
     */
    private void onMovingToSourceAddress() {
        hideProgress();
        cancelCrewsSubscription();
        OrderManager.getInstance().cancelPendingRequests();
        OrderManager.getInstance().stopAvailabilityCheck();
        TariffManager.getInstance().stopUpdates();
        if (!orderMarkShown) {
            Order order = OrderManager.getInstance().getCurrentOrder();
            // The assignment inside the condition stores isMarked, so once a marked order is seen
            // the outer check skips this block and the mark is shown only once.
            if (order != null && (orderMarkShown = order.isMarked())) {
                crewsPanel.showOrderMark();
            }
        }
        // currentOrderState is non-null here because applyOrderState only dispatches a non-null
        // state; crews on the map are refreshed only when the state actually changed.
        if (!currentOrderState.equals(previousOrderState)) {
            requestCrewsUpdate();
        }
        if (orderStatusView != null) {
            orderStatusView.showMovingToSource();
        }
        if (!statusShown) {
            statusShown = true;
            showOrderStatus();
        }
        showAssignedCrewState();
        // setOrderState plus applyOrderState re-enters this method; movingStateApplied is already
        // true then, so the nested call does not recurse again. In the nested call previous and
        // current are both MOVING_TO_SOURCE_ADDRESS, so the crews refresh and layout listeners
        // below are skipped there.
        if (!movingStateApplied && !OrderManager.getInstance().isOrderStateLocked()) {
            movingStateApplied = true;
            setOrderState(OrderState.MOVING_TO_SOURCE_ADDRESS);
            applyOrderState();
        }
        if (!currentOrderState.equals(previousOrderState)) {
            // Resetting the flag forces addLayoutListeners to register fresh one-shot listeners so
            // the map padding follows the layout of the new state.
            layoutListenersAdded = false;
            addLayoutListeners();
        }
        if (OrderManager.getInstance().isChatAvailable()) {
            updateChatIcon(false);
            updateUnreadCounter(false);
            if (chatView != null) {
                chatView.setCreatedOrder(OrderManager.getInstance().getCurrentOrder());
            }
        }
        // Cleared so a later CREW_UNAVAILABLE runs the full crew-selection reset again.
        crewSelectionShown = false;
        if (!movingToSourceLogged) {
            movingToSourceLogged = true;
            logMovingToSource();
        }
    }

    /**
     * Paints the badge background with the accent colour and queues a redraw of the counter with
     * postInvalidate.
     */
    private void updateOrdersBadge() {
        GradientDrawable background = (GradientDrawable) getResources()
                .getDrawable(R.drawable.requirements_count_background);
        background.setColor(ContextCompat.getColor(this, R.color.accent));
        ordersCount.setBackground(background);
        ordersCount.postInvalidate();
    }

    /**
     * Warns that the referral link applies to the current order; hasReferralLink decides whether
     * there is one.
     */
    private void showReferralWarning() {
        if (hasReferralLink()) {
            showWarning(getString(R.string.activity_referral_link_warning_current_order));
        }
    }

    /**
     * The listener is set in every mode, but the select-crew buttons are attached only when
     * creating an order with selection; in other modes showCrewSelection adds them later through
     * replaceInContainer.
     */
    private void attachBottomCrewView() {
        selectCrewButtonsView.setListener(this);
        if (screenMode.equals(ScreenMode.CREATING_NEW_ORDER)) {
            addToContainer(R.id.select_crew_activity_bottom_container, selectCrewButtonsView);
        }
    }

    /**
     * Declared with throws Exception only to fit the Rx Action callback of requestCall.
     */
    private void showCallRequestSent() throws Exception {
        Toast.makeText(this, R.string.select_crew_activity_call_request_send, Toast.LENGTH_SHORT).show();
    }

    /**
     * Handler for ORDER_ABORTED: closes the chat, clears payment data, the order's stack entry and
     * chat, push and location caches, then either closes the screen or shows the cancelled dialog,
     * as described below.
     */
    private void onOrderAborted() {
        if (chatView.getDisplayState() == DisplayState.VISIBLE) {
            hideChat();
        }
        clearPaymentData();
        removeOrderFromStack();
        OrderManager.getInstance().clearChatHistory();
        OrderManager.getInstance().clearPushMessages();
        OrderManager.getInstance().clearCrewLocations();
        // Read before any dialog work because it chooses between closing the screen straight away
        // and showing the cancelled dialog.
        boolean externalFinish = PaymentManager.getInstance().getOptions().isExternalFinish();
        hideProgress();
        if (externalFinish) {
            // With an external finish the screen closes at once, relaunching only when the payment
            // type changed; the order-state stream is stopped first so no further status can
            // re-enter the handlers.
            runGpayPayment();
            dismissPaymentDialogs();
            cancelOrderStateSubscription();
            closeFinishedOrder(PaymentManager.getInstance().getOptions().isPaymentTypeChanged());
        } else {
            // Without an external finish the screen stays open on an aborted status until the user
            // confirms the cancelled dialog, whose OK closes without relaunch.
            OrderManager.getInstance().cancelPendingRequests();
            runGpayPayment();
            showOrderCancelledDialog();
            dismissPaymentDialogs();
            Analytics.getInstance().onOrderAborted();
            cancelOrderStateSubscription();
            orderStatusView.showAborted();
        }
        OrderManager.getInstance().stopAvailabilityCheck();
        TariffManager.getInstance().stopUpdates();
    }

    /**
     * Five seconds after the finger lifts, the map's user-interacted flag is cleared; a new touch
     * disposes this timer first in onMapTouch.
     */
    private void scheduleMapInteractionReset() {
        mapInteractionTimer = Completable.timer(5L, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> resetMapInteraction());
        disposables.add(mapInteractionTimer);
    }

    /**
     * 250 ms pulse; does nothing when the vibrator service is missing or the device has no
     * vibrator.
     */
    private void vibrateOnce() {
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(250L);
        }
    }

    /**
     * Adds the crews panel to the main container and sets its initial state from screenMode:
     * collapsed in single-crew mode, otherwise with the "open list" text hidden; restore shows the
     * created order, auto search shows the search state, and new-order mode shows crew selection.
     */
    private void setupMainContainer() {
        crewsPanel.setListener(this);
        crewsPanel.init();
        addToContainer(R.id.select_crew_activity_main_container, crewsPanel);
        if (CrewsManager.getInstance().isSingleCrewMode()) {
            collapseMainContainer();
        } else {
            // Alpha 0 hides the open-list text without removing it, so later animations can fade
            // it in.
            selectCrewButtonsView.getOpenListTextView().setAlpha(0.0f);
        }
        if (screenMode.equals(ScreenMode.RESTORING_EXISTING_ORDER)) {
            crewsPanel.setOrderState(CrewsPanelState.UPDATING_CREATED_ORDER_STATE);
        } else if (screenMode.equals(ScreenMode.CREATING_NEW_ORDER_AUTO_SEARCH)) {
            crewsPanel.setOrderState(CrewsPanelState.ORDER_AUTO_SEARCH);
        } else if (screenMode.equals(ScreenMode.CREATING_NEW_ORDER)) {
            crewsPanel.setOrderState(CrewsPanelState.SELECTING_AVAILABLE_CREW);
            // The dim background is shown fully only when the panel already starts fully expanded
            // over the map.
            if (crewsPanel.getAnimatingState().equals(ContainerState.FULLY_EXPANDED)) {
                transparentBackground.setVisibility(View.VISIBLE);
                transparentBackground.setAlpha(1.0f);
            }
            logSelectCrewOpen();
        } else {
            // For any other mode the panel is left unrendered.
            return;
        }
        crewsPanel.render();
    }

    /**
     * Callback for refreshCrewInfo: redraws crew data and call buttons; throws Exception to match
     * the Rx Action type.
     */
    private void onCrewInfoRefreshed() throws Exception {
        if (orderStatusView != null) {
            orderStatusView.refreshCrewInfo();
            orderStatusView.refreshButtons();
        }
    }

    /**
     * Handler for AUTO_SEARCH_FOR_EXISTING_ORDER: removes a pending unavailability timeout so it
     * cannot open crew selection after the search has started, flags auto search on the search
     * settings when present, and switches the map to the search ripple.
     */
    private void onAutoSearchForExistingOrder() {
        cancelDelayedTask();
        hideProgress();
        OrderManager.getInstance().cancelPendingRequests();
        if (OrderManager.getInstance().getSearchSettings() != null) {
            OrderManager.getInstance().getSearchSettings().setAutoSearchEnabled(true);
        }
        orderStatusView.showAutoSearchForExistingOrder(isStateChanged());
        showAutoSearchState();
    }

    /**
     * Shown by onCreate when no screen mode could be chosen; it is not cancelable, so the user can
     * leave it only through its own buttons.
     */
    private void showLaunchTypeDialog() {
        LaunchTypeDialog launchTypeDialog = new LaunchTypeDialog();
        launchTypeDialog.setListener(this);
        launchTypeDialog.setCancelable(false);
        launchTypeDialog.show(getSupportFragmentManager(), "LAUNCH_TYPE_DIALOG_TAG");
    }

    /**
     * Attaches the status view for restore and auto-search modes and applies the matching first
     * state: RESTORE_EXISTING_ORDER leads to onRestoreExistingOrder, AUTO_SEARCH to onAutoSearch
     * and order creation. In new-order mode the status view stays detached until a crew is
     * ordered.
     */
    private void setupOrderStatusView() {
        orderStatusView.setListener(this);
        if (screenMode.equals(ScreenMode.RESTORING_EXISTING_ORDER)) {
            addToContainer(R.id.select_crew_activity_bottom_container, orderStatusView);
            setOrderState(OrderState.RESTORE_EXISTING_ORDER);
            applyOrderState();
            // Runs after the state is applied, so a chat request from the launch or a push can
            // open the chat on top of the restored order.
            openChatIfRequested();
        } else if (screenMode.equals(ScreenMode.CREATING_NEW_ORDER_AUTO_SEARCH)) {
            addToContainer(R.id.select_crew_activity_bottom_container, orderStatusView);
            setOrderState(OrderState.AUTO_SEARCH);
            applyOrderState();
            logAutoSearchOpen();
        }
    }

    /**
     * Error path of requestCall: for CallUnavailableException it falls back to calling the crew,
     * then the dispatcher, and shows a toast when neither has a phone. Every error, including that
     * one, is reported.
     */
    private void handleCallError(Throwable e) throws Exception {
        if (e instanceof CallUnavailableException) {
            if (!TextUtils.isEmpty(getCrewPhone())) {
                PhoneUtils.call(this, getCrewPhone());
            } else if (TextUtils.isEmpty(DispatcherInfo.getInstance().getPhone())) {
                Toast.makeText(this, R.string.select_crew_no_phone_exits, Toast.LENGTH_SHORT).show();
            } else {
                PhoneUtils.call(this, DispatcherInfo.getInstance().getPhone());
            }
        }
        ErrorReporter.getInstance().report(e);
    }

    /**
     * Handler for AUTO_SEARCH: enables auto search and creates the order; when the search settings
     * are null nothing is created and only the progress is hidden.
     */
    private void onAutoSearch() {
        hideProgress();
        OrderManager.getInstance().cancelPendingRequests();
        if (OrderManager.getInstance().getSearchSettings() != null) {
            OrderManager.getInstance().getSearchSettings().setAutoSearchEnabled(true);
            createOrder();
        }
    }

    /**
     * Shown by onNewOrder when the order returns to NEW after a crew had been assigned or had
     * arrived.
     */
    private void showCrewDeclinedDialog() {
        MessageDialog alertDialog = new MessageDialog();
        alertDialog.setTitle(getString(R.string.dialog_alert_title));
        alertDialog.setMessage(getString(R.string.order_state_crew_declined));
        alertDialog.setOkText(getString(R.string.app_ok));
        alertDialog.show(getSupportFragmentManager(), null, this);
    }

    /**
     * Asks for the next card payment step only when card authorisation is required and an order
     * exists; the result goes to onPaymentCommand, errors to onPaymentError.
     */
    private void requestPaymentCommand() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        if (!paymentManager.getOptions().isCardAuthRequired()) {
            return;
        }
        Order lastOrder = OrderManager.getInstance().getCurrentOrder();
        if (lastOrder == null) {
            return;
        }
        Disposable disposable = paymentManager.requestPaymentCommand(lastOrder, true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(command -> onPaymentCommand(command), e -> onPaymentError(e));
        paymentDisposables.add(disposable);
    }

    /**
     * Handler for AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS. Its first run sets
     * CREW_AVAILABLE_AND_ASSIGNED, which dispatches to onCrewFound; outside restore mode
     * onCrewFound posts showAwaitingArrival after 2 s, and in restore mode it applies AWAITING at
     * once. Either way this method runs again with movingStateApplied already true, so the chain
     * stops after one round.
     */
    private void onCrewAssigned() {
        hideProgress();
        cancelCrewsSubscription();
        OrderManager.getInstance().cancelPendingRequests();
        OrderManager.getInstance().stopAvailabilityCheck();
        TariffManager.getInstance().stopUpdates();
        if (!orderMarkShown) {
            Order order = OrderManager.getInstance().getCurrentOrder();
            if (order != null && (orderMarkShown = order.isMarked())) {
                crewsPanel.showOrderMark();
            }
        }
        if (!currentOrderState.equals(previousOrderState)) {
            requestCrewsUpdate();
        }
        if (orderStatusView != null) {
            // isStateChanged decides whether the status view animates into the assigned layout or
            // just redraws it.
            orderStatusView.showCrewAssigned(isStateChanged());
        }
        if (!statusShown) {
            statusShown = true;
            showOrderStatus();
        }
        showAssignedCrewState();
        if (!movingStateApplied && !OrderManager.getInstance().isOrderStateLocked()) {
            movingStateApplied = true;
            setOrderState(OrderState.CREW_AVAILABLE_AND_ASSIGNED);
            applyOrderState();
        }
        if (!currentOrderState.equals(previousOrderState)) {
            layoutListenersAdded = false;
            addLayoutListeners();
        }
        if (OrderManager.getInstance().isChatAvailable()) {
            updateChatIcon(false);
            updateUnreadCounter(false);
            if (chatView != null) {
                chatView.setCreatedOrder(OrderManager.getInstance().getCurrentOrder());
            }
        }
        crewSelectionShown = false;
        // Logged once per activity instance even though the state can be applied many times.
        if (!crewAssignedLogged) {
            crewAssignedLogged = true;
            logCrewAssigned();
        }
    }

    /**
     * Not cancelable; its close callback sends the user back to the main screen.
     */
    private void showInsufficientFundsDialog() {
        InsufficientFundsDialog dialog = new InsufficientFundsDialog();
        dialog.setCancelable(false);
        dialog.setOnClose(this::returnToMainAfterFunds);
        dialog.show(getSupportFragmentManager(), "INSUFFICIENT_FUNDS_FOR_CREATING_ORDER_DIALOG_TAG");
    }

    /**
     * Asks the server to have the crew call back; success shows a toast and failure goes to
     * handleCallError.
     */
    private void requestCall() {
        Disposable disposable = OrderManager.getInstance().requestCall()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> showCallRequestSent(), e -> handleCallError(e));
        disposables.add(disposable);
    }

    /**
     * Run at the end of the collapse animation, so the detail views are closed only after they are
     * no longer visible.
     */
    private void onCollapseFinished() {
        crewsPanel.closeDetails();
        crewsPanel.onCollapsed();
    }

    /**
     * Runs from the five-second timer on the main thread; throws Exception to fit the Rx Action.
     */
    private void resetMapInteraction() throws Exception {
        mapView.setUserInteracted(false);
    }

    /**
     * Handler for ORDER_CALCULATION_COMPLETED: stops polling, clears chat and location caches and
     * opens FinishOrderActivity. finish inside openFinishOrder does not end the method, so the
     * payment dialogs are still dismissed afterwards.
     */
    private void onCalculationCompleted() {
        if (chatView.getDisplayState() == DisplayState.VISIBLE) {
            hideChat();
        }
        hideProgress();
        OrderManager.getInstance().cancelPendingRequests();
        OrderManager.getInstance().stopAvailabilityCheck();
        TariffManager.getInstance().stopUpdates();
        OrderManager.getInstance().clearChatHistory();
        OrderManager.getInstance().clearPushMessages();
        OrderManager.getInstance().clearCrewLocations();
        orderStatusView.showCalculationCompleted();
        openFinishOrder();
        dismissPaymentDialogs();
    }

    /**
     * Shown when a cancel request fails; the screen stays on the current order.
     */
    private void showCancelUnavailableDialog() {
        MessageDialog alertDialog = new MessageDialog();
        alertDialog.setTitle(getString(R.string.dialog_about_unable_to_cancel_order_title));
        alertDialog.setMessage(getString(R.string.dialog_about_unable_to_cancel_order_msg));
        alertDialog.setOkText(getString(R.string.app_ok));
        alertDialog.show(getSupportFragmentManager(), null, this);
    }

    /**
     * Re-enables the call button ten seconds after onCallClicked disabled it in call-request mode.
     */
    private void scheduleCallButtonEnable() {
        Disposable disposable = Completable.timer(10L, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> enableCallButton());
        disposables.add(disposable);
    }

    private void enableCallButton() throws Exception {
        orderStatusView.enableCallButton();
    }

    /**
     * Handler for AUTO_SEARCH_CANCELED: stops polling and clears payment data before the server
     * cancel; success closes the screen through the auto-search path and failure shows the
     * cancel-unavailable dialog.
     */
    private void onAutoSearchCancelled() {
        hideProgress();
        OrderManager.getInstance().cancelPendingRequests();
        OrderManager.getInstance().stopAvailabilityCheck();
        TariffManager.getInstance().stopUpdates();
        clearPaymentData();
        cancelOrder(() -> onAutoSearchCancelConfirmed(), e -> onCancelError(e));
    }

    /**
     * Its OK button leaves the screen through closeAfterError.
     */
    private void showCreateOrderErrorDialog() {
        MessageDialog alertDialog = new MessageDialog();
        alertDialog.setTitle(getString(R.string.available_crews_status_create_order_error_title));
        alertDialog.setMessage(getString(R.string.available_crews_status_create_order_error_message));
        alertDialog.setOkText(getString(R.string.app_ok));
        alertDialog.setOnOk(this::closeAfterError);
        alertDialog.show(getSupportFragmentManager(), null, this);
    }

    /**
     * Turns the state chosen after a drag into the matching panel animation. When no crews are
     * available, the "no crews" text view takes the place of the flap in the expanded case and of
     * the second background in the single-item case, the latter only while no search is running.
     */
    private void applyPanelState(ContainerState state, View secondBackground, View bottomDivider, View topDivider,
            View largeDivider, View flap) {
        switch (state) {
            case FULLY_EXPANDED:
                // The last argument marks an editing expand when the order is being updated, which
                // onExpandFinished uses to start editing.
                expandPanel(secondBackground, bottomDivider, topDivider,
                        crewsPanel.hasNoAvailableCrews() ? crewsPanel.getNoAvailableCrewsTextView() : flap,
                        crewsPanel.getOrderDetailView(), OrderManager.getInstance().isOrderUpdating());
                break;
            case SINGLE_ITEM:
                showSingleItem(crewsPanel.hasNoAvailableCrews() && !OrderManager.getInstance().isSearching()
                        ? crewsPanel.getNoAvailableCrewsTextView() : secondBackground,
                        bottomDivider, topDivider, largeDivider, flap);
                break;
            case FULLY_COLLAPSED:
                collapsePanel(bottomDivider, topDivider, largeDivider);
                break;
            default:
                break;
        }
    }

    /**
     * End of the expand animation: in editing mode the panel starts editing and the window
     * switches to pan mode so the keyboard does not resize the layout; the select button stays
     * disabled while the panel is expanded.
     */
    private void onExpandFinished(boolean editing) {
        if (editing) {
            crewsPanel.startEditing();
            setAdjustPan();
            logOrderEditOpen();
        }
        crewsPanel.onExpanded();
        selectCrewButtonsView.setSelectEnabled(false);
        crewsPanel.render();
    }

    /**
     * Closes without restoring launch data, since the relaunch flag is false.
     */
    private void finishWithoutLaunch() {
        closeFinishedOrder(false);
    }

    /**
     * Handler for ORDER_CANCELED: clears chat, push and location caches and cancels on the server;
     * success closes through closeAfterCheckingCancel and failure shows the cancel-unavailable
     * dialog.
     */
    private void onOrderCancelled() {
        if (chatView.getDisplayState() == DisplayState.VISIBLE) {
            hideChat();
        }
        hideProgress();
        OrderManager.getInstance().cancelPendingRequests();
        OrderManager.getInstance().stopAvailabilityCheck();
        TariffManager.getInstance().stopUpdates();
        OrderManager.getInstance().clearChatHistory();
        OrderManager.getInstance().clearPushMessages();
        OrderManager.getInstance().clearCrewLocations();
        cancelOrder(() -> onOrderCancelConfirmed(), e -> onOrderCancelError(e));
    }

    /**
     * Same exit as the generic create error, with a message about invalid order data.
     */
    private void showCreateOrderDataErrorDialog() {
        MessageDialog alertDialog = new MessageDialog();
        alertDialog.setTitle(getString(R.string.available_crews_status_create_order_error_title));
        alertDialog.setMessage(getString(R.string.available_crews_status_create_order_data_error_message));
        alertDialog.setOkText(getString(R.string.app_ok));
        alertDialog.setOnOk(this::closeAfterError);
        alertDialog.show(getSupportFragmentManager(), null, this);
    }

    /**
     * Null when there is no current order or the order has no crew yet.
     */
    private Crew getOrderCrew() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order == null) {
            return null;
        }
        return order.getCrew();
    }

    /**
     * Runs after the cancel overlay has hidden; the state the overlay was opened with decides
     * which close path runs, and any state other than the two listed uses closeAfterCancel.
     */
    private void onCancelConfirmed() {
        switch (cancelOrderView.getCancelState()) {
            case AUTO_SEARCH_CANCELED:
                closeAfterAutoSearchCancel();
                break;
            case CHECKING_CREW_AVAILABILITY_CANCELED:
                closeAfterCheckingCancel();
                break;
            default:
                closeAfterCancel();
                break;
        }
        // Reset after the close call because finish only schedules the end of the activity and
        // this instance keeps running until then.
        overlayHidden = true;
        savedBottomContainerHeight = 0;
    }

    /**
     * Handler for CHECKING_CREW_AVAILABILITY_CANCELED: stops polling, clears payment data and
     * cancels on the server; success closes the screen through onCheckingCancelConfirmed.
     */
    private void onCheckingCancelled() {
        hideProgress();
        OrderManager.getInstance().cancelPendingRequests();
        OrderManager.getInstance().stopAvailabilityCheck();
        TariffManager.getInstance().stopUpdates();
        clearPaymentData();
        cancelOrder(() -> onCheckingCancelConfirmed(), e -> onCheckingCancelError(e));
    }

    /**
     * Only one payment dialog is shown at a time: the payment-changed dialog is dismissed first.
     * Confirming asks the server for the next payment command.
     */
    private void showHoldWaitDialog() {
        dismissPaymentChangedDialog();
        holdWaitDialog = new HoldWaitDialog();
        holdWaitDialog.setTitle(R.string.select_crew_status_view_payment_type_changed_title);
        holdWaitDialog.setMessage(R.string.select_crew_status_view_hold_confirm_wait);
        holdWaitDialog.setButtonText(R.string.select_crew_status_view_hold_confirm_wait_ok_button);
        holdWaitDialog.setOnConfirm(() -> requestPaymentCommand());
        holdWaitDialog.setCancelable(false);
        holdWaitDialog.show(getSupportFragmentManager(), null, this);
    }

    /**
     * Passed to PanelAnimator.hideOverlay so the cancel close path runs only after the overlay has
     * finished hiding.
     */
    private AccelerationView.CloseAction createCancelConfirmedAction() {
        return () -> onCancelConfirmed();
    }

    /**
     * End of the single-item animation: the select button is enabled only when the list has crews,
     * the status view is made fully opaque and its flap hidden, and in CREW_AVAILABLE the flap is
     * shown again.
     */
    private void onSingleItemFinished() {
        crewsPanel.closeDetails();
        selectCrewButtonsView.setSelectEnabled(!crewsPanel.hasNoAvailableCrews());
        crewsPanel.onCollapsed();
        orderStatusView.getStatusView().setAlpha(1.0f);
        orderStatusView.getFlapView().setVisibility(View.GONE);
        // The divider is turned on only when isBottomDividerNeeded allows it and it is not already
        // visible.
        if (isBottomDividerNeeded() && orderStatusView.getBottomDivider().getVisibility() != View.VISIBLE) {
            orderStatusView.getBottomDivider().setVisibility(View.VISIBLE);
        }
        if (currentOrderState == OrderState.CREW_AVAILABLE) {
            if (orderStatusView != null) {
                orderStatusView.setFlapShown(true);
            }
        }
    }

    /**
     * The emitted list is not used here; onCrewsUpdated only re-renders the panel and map.
     */
    private void onCrewsLoaded(List<?> crews) throws Exception {
        onCrewsUpdated();
    }

    /**
     * Result of createOrder. A created order starts order-state tracking; insufficient funds hides
     * the whole screen behind its dialog. Otherwise a busy crew gives the generic error, while a
     * free crew with a data error or a server message gets that specific dialog. Example:
     * isCrewBusy true skips both inner checks and shows the generic create-order error.
     */
    private void onOrderCreated(OrderForCreatingResponse response) {
        enableOrdersButton();
        if (response.isCreated()) {
            subscribeToOrderState();
        } else if (response.isInsufficientFunds()) {
            hideTopButtons();
            hideContainers();
            showInsufficientFundsDialog();
        } else {
            if (!response.isCrewBusy()) {
                if (response.isDataError()) {
                    showCreateOrderDataErrorDialog();
                    return;
                }
                if (response.hasServerMessage()) {
                    OrderManager.getInstance().saveCreateResponse(response);
                    // The response is saved before the message so the main screen can read it
                    // after returnToMain.
                    showServerMessage(response.getServerMessage(), () -> returnToMain());
                    return;
                }
            }
            showCreateOrderErrorDialog();
        }
    }

    /**
     * progressDialog exists only when holds are enabled; the white background is shown either way.
     */
    private void showProgress() {
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
        whiteBackground.setVisibility(View.VISIBLE);
    }

    /**
     * Non-Gpay orders get GpayTransaction.EMPTY_TRAN so the flatMap in createOrder still runs.
     */
    private Single<GpayTransaction> loadGpayTransaction() {
        if (OrderManager.getInstance().isGpayPayment()) {
            return PaymentManager.getInstance().loadGpayTransaction();
        }
        return Single.just(GpayTransaction.EMPTY_TRAN);
    }

    /**
     * Handler for CREW_ARRIVED_TO_DEPARTURE_ADDRESS: stops polling, shows the at-place layout and
     * markers, refreshes chat info and logs the status once.
     */
    private void onCrewAtPlace() {
        hideProgress();
        OrderManager.getInstance().cancelPendingRequests();
        OrderManager.getInstance().stopAvailabilityCheck();
        TariffManager.getInstance().stopUpdates();
        // The flap is redrawn only on a real state change that does not come from CREW_AVAILABLE.
        boolean redrawFlap = previousOrderState != OrderState.CREW_AVAILABLE && isStateChanged();
        if (orderStatusView != null) {
            orderStatusView.showCrewAtPlace(redrawFlap);
        }
        showCrewAtPlaceState();
        if (!currentOrderState.equals(previousOrderState)) {
            layoutListenersAdded = false;
            addLayoutListeners();
        }
        if (OrderManager.getInstance().isChatAvailable()) {
            updateChatIcon(false);
            updateUnreadCounter(false);
            if (chatView != null) {
                chatView.setCreatedOrder(OrderManager.getInstance().getCurrentOrder());
            }
        }
        crewSelectionShown = false;
        if (!crewAtPlaceLogged) {
            crewAtPlaceLogged = true;
            logCrewAtPlace();
        }
    }

    /**
     * Only one payment dialog is shown at a time: the hold dialog is dismissed first. The user
     * either switches to the default payment or cancels the unpaid order.
     */
    private void showPaymentChangedDialog() {
        dismissHoldDialog();
        paymentChangedDialog = new PaymentChangedDialog();
        paymentChangedDialog.setOnChangePayment(() -> switchPaymentToDefault());
        paymentChangedDialog.setOnCancelOrder(() -> cancelUnpaidOrder());
        paymentChangedDialog.setCancelable(false);
        paymentChangedDialog.show(getSupportFragmentManager(), null, this);
    }

    /**
     * Completes at once unless the options say Gpay, an order exists, the Gpay payment was not
     * processed yet and a transaction is stored; in that case the payment result is dropped and
     * only completion or error is passed on.
     */
    private Completable confirmGpayPayment() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        OrderManager orderManager = OrderManager.getInstance();
        GpayTransaction transaction = paymentManager.getOptions().getGpayTransaction();
        if (paymentManager.getOptions().isGpay() && orderManager.getCurrentOrder() != null
                && !paymentManager.isGpayProcessed() && transaction != null) {
            return paymentManager.getGpayPayment().ignoreElement();
        }
        return Completable.complete();
    }

    /**
     * CloseAction for the acceleration overlay: marks it hidden and forgets the saved height so
     * restoreBottomContainer does nothing.
     */
    private void onOverlayClosed() {
        overlayHidden = true;
        savedBottomContainerHeight = 0;
    }

    /**
     * Handler for CREW_AVAILABLE_AND_ASSIGNED. A fresh order shows the found status and moves to
     * AWAITING after 2 s; a restored order moves there at once. This Handler is not stored, so
     * cancelDelayedTask cannot remove it.
     */
    private void onCrewFound() {
        hideProgress();
        if (screenMode != ScreenMode.RESTORING_EXISTING_ORDER) {
            OrderManager.getInstance().cancelPendingRequests();
            if (orderStatusView != null) {
                orderStatusView.showCrewFound();
            }
            OrderManager.getInstance().stopAvailabilityCheck();
            TariffManager.getInstance().stopUpdates();
            new Handler().postDelayed(() -> showAwaitingArrival(), 2000L);
        } else {
            OrderManager.getInstance().cancelPendingRequests();
            setOrderState(OrderState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS);
            applyOrderState();
        }
        crewSelectionShown = false;
    }

    /**
     * Runs on every applyOrderState. For a current order with a status that is neither paid nor
     * hold-confirmed, a changed payment type takes priority over a required hold, and each dialog
     * appears at most once per instance.
     */
    private void checkPaymentDialogs() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null && order.getState() != null) {
            PaymentOptions options = PaymentManager.getInstance().getOptions();
            if (options.isPaymentTypeChanged()) {
                if (!paymentChangedDialogShown && !order.isPaid() && !order.isHoldConfirmed()) {
                    paymentChangedDialogShown = true;
                    showPaymentChangedDialog();
                }
            } else if (options.isHoldRequired() && !holdDialogShown && !order.isPaid() && !order.isHoldConfirmed()) {
                holdDialogShown = true;
                showHoldWaitDialog();
            }
        }
    }

    /**
     * Fire-and-forget Gpay confirmation; its errors are only reported.
     */
    private void runGpayPayment() {
        Disposable disposable = confirmGpayPayment()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                }, ErrorReporter.getInstance()::report);
        disposables.add(disposable);
    }

    /**
     * Streams order updates; on error shouldRetryOrderState decides whether to resubscribe.
     */
    private Publisher<Order> loadOrderState(OrderManager orderManager, Long orderId) throws Exception {
        return orderManager.getOrderUpdates().retry(e -> shouldRetryOrderState(e)).subscribeOn(Schedulers.io());
    }

    /**
     * Handler for CREW_AVAILABLE: single-crew mode follows crew preselection, order tracking
     * starts, polling stops, and movingStateApplied and statusShown are cleared so the next
     * assigned or moving state runs its full setup again.
     */
    private void onCrewAvailable() {
        OrderManager orderManager = OrderManager.getInstance();
        CrewsManager.getInstance().setSingleCrewMode(orderManager.isCrewPreselected());
        hideProgress();
        subscribeToOrderState();
        orderManager.cancelPendingRequests();
        orderManager.stopAvailabilityCheck();
        TariffManager.getInstance().stopUpdates();
        movingStateApplied = false;
        orderStatusView.showCheckingCrew(isStateChanged());
        statusShown = false;
        showAvailableCrewsState();
        if (!currentOrderState.equals(previousOrderState)) {
            layoutListenersAdded = false;
            addLayoutListeners();
        }
        if (crewsPanel != null) {
            crewsPanel.render();
        }
    }

    /**
     * Uses the server's status text for the current order when it is non-empty, otherwise the
     * built-in message; OK closes the screen without relaunch.
     */
    private void showOrderCancelledDialog() {
        MessageDialog alertDialog = new MessageDialog();
        alertDialog.setTitle(getString(R.string.finish_order_cancelled_warning_title));
        Order order = OrderManager.getInstance().getCurrentOrder();
        String orderStatusText;
        if (order != null) {
            orderStatusText = order.getStateText();
        } else {
            orderStatusText = "";
        }
        alertDialog.setMessage(TextUtils.isEmpty(orderStatusText)
                ? getString(R.string.finish_order_cancelled_warning_msg) : orderStatusText);
        alertDialog.setOkText(getString(R.string.app_ok));
        alertDialog.setOnOk(() -> finishWithoutLaunch());
        alertDialog.show(getSupportFragmentManager(), null, this);
    }

    /**
     * Null when no crew is known; some callers test it with TextUtils.isEmpty.
     */
    private String getCrewPhone() {
        Crew crew = getOrderCrew();
        if (crew == null) {
            return null;
        }
        return crew.getPhone();
    }

    private void onCurrentLocationClicked(View view) {
        moveToCurrentLocation();
    }

    /**
     * Result of the location request from the chat map picker: stores it as the client location,
     * shows it in the pick view and switches the map to chat markers.
     */
    private void onChatLocationReceived(Location location) {
        OrderManager.getInstance().setClientLocation(location);
        if (mapPickView != null) {
            mapPickView.setLocation(location);
        }
        if (mapView != null) {
            mapView.setMapVisible(true);
            mapView.setMarkersDisplayingType(MarkersDisplayType.CHAT);
            mapView.render();
        }
    }

    /**
     * Handler for CREW_IS_ON_THE_WAY. On a state change it only clears layoutListenersAdded, and
     * showOnTheWayState below registers the listeners again because of that flag. The
     * payment-changed dialog is hidden rather than dismissed.
     */
    private void onCrewOnTheWay() {
        hideProgress();
        cancelCrewsSubscription();
        OrderManager.getInstance().cancelPendingRequests();
        OrderManager.getInstance().stopAvailabilityCheck();
        TariffManager.getInstance().stopUpdates();
        if (orderStatusView != null) {
            orderStatusView.showCrewOnTheWay(isStateChanged());
        }
        if (paymentChangedDialog != null && paymentChangedDialog.isShown()) {
            paymentChangedDialog.hide();
        }
        if (!currentOrderState.equals(previousOrderState)) {
            layoutListenersAdded = false;
        }
        if (crewsPanel != null) {
            crewsPanel.render();
        }
        showOnTheWayState();
        if (OrderManager.getInstance().isChatAvailable()) {
            updateChatIcon(false);
            updateUnreadCounter(false);
            if (chatView != null) {
                chatView.setCreatedOrder(OrderManager.getInstance().getCurrentOrder());
            }
        }
        crewSelectionShown = false;
        if (!crewOnTheWayLogged) {
            crewOnTheWayLogged = true;
            logCrewOnTheWay();
        }
    }

    /**
     * The neutral button only dismisses, so the screen stays on the order.
     */
    private void showUpdateOrderErrorDialog() {
        MessageDialog alertDialog = new MessageDialog();
        alertDialog.setTitle(getString(R.string.dialog_alert_title));
        alertDialog.setMessage(getString(R.string.update_order_error_message));
        alertDialog.setNeutralText(getString(R.string.app_ok));
        alertDialog.setOnNeutral(alertDialog::dismiss);
        alertDialog.show(getSupportFragmentManager(), null, this);
    }

    /**
     * Map bottom padding is the visible height of the crews panel plus the measured height of the
     * status view. Only when the order is created, the server status is "driver_refused" and the
     * panel is fully expanded is the panel's full measured height used instead. Example: visible
     * 200, measured 600, status 150 gives 350, or 750 in that special case.
     */
    private int calculateBottomPadding() {
        int result = 0;
        if (crewsPanel != null) {
            if (crewsPanel.isOrderCreated()) {
                Order current = OrderManager.getInstance().getCurrentOrder();
                if (current != null) {
                    if (current.getState() == null || !current.getState().equals("driver_refused")
                            || crewsPanel.getAnimatingState() != ContainerState.FULLY_EXPANDED) {
                        result += crewsPanel.getVisibleHeight();
                    } else {
                        result += crewsPanel.getMeasuredHeight();
                    }
                } else {
                    result += crewsPanel.getVisibleHeight();
                }
            } else {
                result += crewsPanel.getVisibleHeight();
            }
        }
        return orderStatusView != null ? result + orderStatusView.getMeasuredHeight() : result;
    }

    /**
     * Preliminary info is retried while handleRequestError returns true for the error.
     */
    private Publisher<OrderPreliminaryInfo> loadPreliminaryInfoFor(Order order) throws Exception {
        return loadPreliminaryInfo().retry(e -> handleRequestError(e)).subscribeOn(Schedulers.io());
    }

    /**
     * Handler for CREW_UNAVAILABLE: the selected crew is excluded once per episode, the crews
     * stream restarts, and after 2 s onUnavailableTimeout either starts auto search or shows crew
     * selection.
     */
    private void onCrewUnavailable() {
        OrderManager orderManager = OrderManager.getInstance();
        hideProgress();
        orderManager.cancelPendingRequests();
        if (orderManager.getSelectedCrew() != null && !crewSelectionShown) {
            orderManager.excludeCrew(orderManager.getSelectedCrew());
            excludeSelectedCrew();
        }
        orderStatusView.showCrewUnavailable(isStateChanged());
        orderManager.stopAvailabilityCheck();
        TariffManager.getInstance().stopUpdates();
        cancelCrewsSubscription();
        subscribeToCrews();
        // The handler and runnable are stored so cancelDelayedTask can remove the timeout if a NEW
        // or auto-search state arrives first.
        delayHandler = new Handler();
        delayedRunnable = () -> onUnavailableTimeout(orderManager);
        delayHandler.postDelayed(delayedRunnable, 2000L);
    }

    /**
     * Clears the static chat flag so a normal launch does not open the chat left over from an
     * earlier startWithChat.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, SelectCrewActivity.class);
        openChatOnStart = false;
        context.startActivity(intent);
    }

    /**
     * First padding guess before layout: measured status and cancel-button heights plus the
     * panel's measured height. A fully expanded panel instead adds its visible height only when a
     * crew is selected. Example: 120 + 60 with an expanded panel and no crew gives 180.
     */
    private int calculateInitialBottomPadding() {
        int result = PanelAnimator.measureHeight(orderStatusView.statusView)
                + PanelAnimator.measureHeight(orderStatusView.cancelButton);
        if (crewsPanel.getAnimatingState() != ContainerState.FULLY_EXPANDED) {
            result += PanelAnimator.measureHeight(crewsPanel);
        } else {
            if (OrderManager.getInstance().getSelectedCrew() == null) {
                return result;
            }
            result += crewsPanel.getVisibleHeight();
        }
        return result;
    }

    /**
     * A finger lift on the dim background closes the open overlay; other actions are not consumed.
     */
    private boolean onBackgroundTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            closeOverlays();
            return true;
        }
        return false;
    }

    /**
     * Centres the map on the device location only while an order draft exists and a location was
     * obtained.
     */
    private void onCurrentLocationReceived(Location location) {
        if (OrderManager.getInstance().getOrderDraft() != null && location != null) {
            MapPoint point = new MapPoint();
            point.setLatitude(location.getLatitude());
            point.setLongitude(location.getLongitude());
            if (mapView != null) {
                mapView.moveTo(point, true);
            }
        }
    }

    /**
     * Handler for ORDER_STATE_WAITING_HOLD: shows the searching status, and a blocking progress
     * while the hold is unconfirmed and holds are enabled.
     */
    private void onWaitingHold() {
        if (orderStatusView != null) {
            orderStatusView.showSearching(isStateChanged());
        }
        if (!OrderManager.getInstance().isHoldConfirmed() && PaymentManager.getInstance().isHoldEnabled()) {
            showProgress();
        }
    }

    /**
     * Sets the static flag before starting, so the new or brought-forward screen opens the chat
     * once the order is active.
     */
    public static void startWithChat(Context context) {
        Intent intent = new Intent(context, SelectCrewActivity.class);
        openChatOnStart = true;
        context.startActivity(intent);
    }

    /**
     * CloseAction for the acceleration overlay, run by PanelAnimator.hideOverlay after the hide
     * animation.
     */
    private AccelerationView.CloseAction createOverlayClosedAction() {
        return () -> onOverlayClosed();
    }

    /**
     * The preliminary info itself is ignored; the current order held by OrderManager is mapped to
     * a screen state.
     */
    private void onPreliminaryInfoLoaded(OrderPreliminaryInfo info) throws Exception {
        Order updatedOrder = OrderManager.getInstance().getCurrentOrder();
        if (updatedOrder != null) {
            handleOrderState(updatedOrder);
        }
    }

    /**
     * Handler for IN_QUEUE: closes the chat, clears chat, push and location caches, shows the
     * queued status and reuses the at-place map and panel layout.
     */
    private void onInQueue() {
        if (chatView.getDisplayState() == DisplayState.VISIBLE) {
            hideChat();
        }
        hideProgress();
        OrderManager.getInstance().cancelPendingRequests();
        OrderManager.getInstance().clearChatHistory();
        OrderManager.getInstance().clearPushMessages();
        OrderManager.getInstance().clearCrewLocations();
        if (orderStatusView != null) {
            orderStatusView.showInQueue();
        }
        showCrewAtPlaceState();
    }

    /**
     * Picks the crews source. With crew selection enabled and no new order without a crew, an
     * existing order streams its own crews and no order streams online crews; otherwise online
     * crews are streamed unless crew updates are disabled, in which case nothing is subscribed.
     */
    private void subscribeToCrews() {
        if (crewsSubscription != null) {
            return;
        }
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        Flowable<? extends List<?>> crewsSource = null;
        CrewsManager crewsManager = CrewsManager.getInstance();
        if (crewsManager.isCrewSelectionEnabled() && !isNewOrderWithoutCrew()) {
            if (currentOrder != null) {
                crewsSource = crewsManager.getCrewsForOrder();
            } else {
                crewsSource = crewsManager.getOnlineCrews();
            }
        } else if (!crewsManager.isCrewsUpdatesDisabled()) {
            crewsSource = crewsManager.getOnlineCrews();
        }
        if (crewsSource != null) {
            crewsSubscription = crewsSource
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(crews -> onCrewsLoaded(crews), e -> ErrorReporter.getInstance().report(e));
            disposables.add(crewsSubscription);
        }
    }

    /**
     * Loads preliminary info only when OrderManager needs it, otherwise emits an empty info so the
     * chain continues.
     */
    private Flowable<OrderPreliminaryInfo> loadPreliminaryInfo() {
        if (OrderManager.getInstance().needsPreliminaryInfo()) {
            return OrderManager.getInstance().loadPreliminaryInfo().toFlowable();
        }
        return Flowable.just(new OrderPreliminaryInfo());
    }

    /**
     * A finger lift on the back button closes the open overlay.
     */
    private boolean onBackButtonTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            closeOverlays();
            return true;
        }
        return false;
    }

    /**
     * Ends the price spinner only if the panel is waiting for a price; the info argument is not
     * read and the panel refreshes the price itself.
     */
    private void onPriceRecalculated(OrderPreliminaryInfo info) throws Exception {
        if (crewsPanel != null && crewsPanel.isPriceLoading()) {
            crewsPanel.setPriceLoading(false);
            crewsPanel.updatePrice();
        }
    }

    /**
     * Handler for NEW, meaning the order is back in search. It removes a pending unavailability
     * timeout, restarts the crews stream, shows the search ripple, resets acceleration and clears
     * statusShown so a later assignment shows the status again.
     */
    private void onNewOrder() {
        cancelDelayedTask();
        subscribeToCrews();
        hideProgress();
        showAutoSearchState();
        if (accelerationView != null) {
            accelerationView.reset();
        }
        OrderManager.getInstance().cancelPendingRequests();
        statusShown = false;
        // A crew decline is assumed only when the order had reached assignment, awaiting or
        // arrival before returning to NEW.
        if (previousOrderState != null && (previousOrderState.equals(OrderState.CREW_AVAILABLE_AND_ASSIGNED)
                || previousOrderState.equals(OrderState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS)
                || previousOrderState.equals(OrderState.CREW_ARRIVED_TO_DEPARTURE_ADDRESS))) {
            showCrewDeclinedDialog();
        }
        if (orderStatusView != null) {
            orderStatusView.showSearching(isStateChanged());
        }
        if (mapView != null) {
            // Padding goes back to the initial estimate because the search layout replaces the
            // crew layout.
            mapView.setBottomPadding(calculateInitialBottomPadding());
        }
        // An acceleration in progress is closed, and order-state updates no longer feed the
        // acceleration view, so the search can be accelerated again.
        if (accelerationView.isAccelerated()) {
            accelerationView.setListenOrderStateUpdate(false);
            accelerationView.close();
            accelerationView.setCanAccelerate(true);
        }
        if (crewsPanel != null) {
            crewsPanel.render();
        }
    }

    /**
     * Order tracking chain: loadOrderId, then the order update stream, then preliminary info, then
     * handleOrderState on the main thread, then price info. takeWhile completes the chain once the
     * current order has finish info, and repeatWhen starts it again each time the account session
     * emits an update. Terminal errors go to onOrderStateError. The empty onNext is intended,
     * because the work happens in doOnNext.
     */
    private void subscribeToOrderState() {
        if (mapView != null) {
            // Crews on the map are refreshed even when an existing subscription makes the method
            // return early.
            mapView.updateCrews();
        }
        // The field is disposed but not nulled by cancelOrderStateSubscription, so isDisposed
        // rather than null decides whether a new chain is started.
        if (orderStateSubscription != null && !orderStateSubscription.isDisposed()) {
            return;
        }
        OrderManager orderManager = OrderManager.getInstance();
        AccountSession accountSession = AccountSession.getInstance();
        orderStateSubscription = loadOrderId()
                .flatMap(orderId -> loadOrderState(orderManager, orderId))
                .subscribeOn(Schedulers.io())
                .flatMap(order -> loadPreliminaryInfoFor(order))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(info -> onPreliminaryInfoLoaded(info))
                .flatMap(info -> loadPriceInfo(info))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .takeWhile(info -> isOrderActive(info))
                .repeatWhen(completions -> accountSession.getUpdates())
                .subscribe(info -> {
                }, e -> onOrderStateError(e));
        disposables.add(orderStateSubscription);
    }

    /**
     * Active orders plus external orders when those are enabled.
     */
    private int getOrdersCount() {
        return OrderManager.getInstance().getActiveOrdersCount()
                + (isExternalOrdersEnabled() ? ExternalOrders.getInstance().getCount() : 0);
    }

    /**
     * Price info is retried while handleRequestError returns true.
     */
    private Publisher<OrderPreliminaryInfo> loadPriceInfo(OrderPreliminaryInfo info) throws Exception {
        return getPriceInfo().retry(e -> handleRequestError(e)).subscribeOn(Schedulers.io());
    }

    /**
     * Handler for PAY_TYPE_DEFINED: closes the chat, stops polling, clears caches and opens the
     * finish screen, then dismisses the payment dialogs.
     */
    private void onPayTypeDefined() {
        if (chatView.getDisplayState() == DisplayState.VISIBLE) {
            hideChat();
        }
        hideProgress();
        OrderManager.getInstance().cancelPendingRequests();
        OrderManager.getInstance().stopAvailabilityCheck();
        TariffManager.getInstance().stopUpdates();
        OrderManager.getInstance().clearChatHistory();
        OrderManager.getInstance().clearPushMessages();
        OrderManager.getInstance().clearCrewLocations();
        orderStatusView.showPayTypeDefined();
        openFinishOrderAfterPayType();
        dismissPaymentDialogs();
    }

    /**
     * Keeps the orders badge in sync; retry resubscribes while handleRequestError returns true,
     * and later errors are only reported.
     */
    private void subscribeToActiveOrders() {
        Disposable disposable = OrderManager.getInstance().getActiveOrders()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retry(e -> handleRequestError(e))
                .subscribe(orders -> updateOrdersCount(orders), ErrorReporter.getInstance()::report);
        disposables.add(disposable);
    }

    /**
     * Shows the chat content once the chat panel is in place, with the selected crew as the chat
     * partner.
     */
    private void showChat() {
        if (chatView != null) {
            chatView.setDisplayState(DisplayState.VISIBLE);
            chatView.setCrewInfo(OrderManager.getInstance().getSelectedCrew());
            chatView.render();
        }
    }

    /**
     * On failure the spinner stops and the old price stays.
     */
    private void onPriceRecalculationError(Throwable e) throws Exception {
        ErrorReporter.getInstance().report(e);
        if (crewsPanel != null) {
            crewsPanel.setPriceLoading(false);
        }
    }

    /**
     * Handler for RESTORE_EXISTING_ORDER: sets up the panel for an existing order and starts
     * tracking; the first server status then replaces this state.
     */
    private void onRestoreExistingOrder() {
        hideProgress();
        setupRestoredOrderPanel();
        subscribeToOrderState();
    }

    /**
     * Both the app setting and the manager must allow road events. The initial load is awaited and
     * its result dropped, then live updates follow; a subscription is created only when none is
     * held.
     */
    private void subscribeToRoadEvents() {
        if (!AppSettings.getInstance().isRoadEventsEnabled()) {
            return;
        }
        RoadEventsManager roadEventsManager = RoadEventsManager.getInstance();
        if (!roadEventsManager.isEnabled()) {
            return;
        }
        if (roadEventsSubscription == null) {
            roadEventsSubscription = roadEventsManager.loadEvents()
                    .ignoreElement()
                    .subscribeOn(Schedulers.io())
                    .andThen(roadEventsManager.getEventsUpdates())
                    .retry(e -> handleRequestError(e))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(events -> onRoadEventsLoaded(events), ErrorReporter.getInstance()::report);
        }
    }

    /**
     * Unread count from the chat view, falling back to OrderManager's buffered count when the view
     * reports 0 and skipBuffered is false. Example: view 0, buffered 3 gives 3, or 0 with
     * skipBuffered true. Without chat it is always 0.
     */
    private int getUnreadCount(boolean skipBuffered) {
        boolean chatAvailable = OrderManager.getInstance().isChatAvailable();
        int result = 0;
        if (chatAvailable) {
            if (chatView != null) {
                result = chatView.getUnreadCount();
            }
            if (result == 0 && !skipBuffered) {
                result = OrderManager.getInstance().getBufferedUnreadCount();
            }
        }
        return result;
    }

    /**
     * takeWhile predicate: the info is ignored and tracking continues while the current order
     * exists without finish info.
     */
    private boolean isOrderActive(OrderPreliminaryInfo info) throws Exception {
        return hasNoFinishInfo();
    }

    /**
     * Non-Gpay orders count as ready.
     */
    private Single<Boolean> checkGpayReady() {
        if (OrderManager.getInstance().isGpayPayment()) {
            return PaymentManager.getInstance().checkGpayReady();
        }
        return Single.just(Boolean.TRUE);
    }

    /**
     * Success path of the auto-search cancel: shows the cancelled status, then closes the screen.
     */
    private void onAutoSearchCancelConfirmed() {
        orderStatusView.showAutoSearchCancelled();
        closeAfterAutoSearchCancel();
    }

    /**
     * Handler for TRIP_COMPLETED: stops all polling and caches, detaches the panel from the order
     * and hands over to FinishOrderActivity.
     */
    private void onTripCompleted() {
        hideProgress();
        OrderManager.getInstance().cancelPendingRequests();
        OrderManager.getInstance().stopAvailabilityCheck();
        TariffManager.getInstance().stopUpdates();
        OrderManager.getInstance().clearChatHistory();
        OrderManager.getInstance().clearPushMessages();
        OrderManager.getInstance().clearCrewLocations();
        cancelCrewsSubscription();
        if (crewsPanel != null) {
            crewsPanel.setOrderState(null);
        }
        FinishOrderActivity.start(this);
        finish();
    }

    /**
     * hide keeps the dialog instance so showProgress can show it again; the white background is
     * removed either way.
     */
    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.hide();
        }
        whiteBackground.setVisibility(View.GONE);
    }

    /**
     * Referral token result; stored on the panel when one exists.
     */
    private void onVisitTokenReceived(String visitToken) throws Exception {
        if (crewsPanel != null) {
            crewsPanel.setVisitToken(visitToken);
        }
    }

    /**
     * Opens the chat when a launch flag or pending push asks for it, chat is available, the chat
     * is hidden and the order is in an active state; the pending push is cleared so it opens once.
     * When that branch does not return, a visible chat is hidden.
     */
    private void openChatIfRequested() {
        if ((openChatOnStart || PushManager.getInstance().hasPendingChat())
                && OrderManager.getInstance().isChatAvailable()) {
            if (chatView != null && chatView.getDisplayState() != DisplayState.VISIBLE && isOrderInActiveState()) {
                PushManager.getInstance().setPendingChat(null);
                showChatPanel();
                return;
            }
        }
        if (chatView != null && chatView.getDisplayState() == DisplayState.VISIBLE) {
            hideChat();
        }
    }

    /**
     * Used when the screen is replaced by a blocking dialog, so no toolbar, orders or back buttons
     * remain.
     */
    private void hideTopButtons() {
        toolbar.setVisibility(View.GONE);
        findViewById(R.id.orders_button).setVisibility(View.GONE);
        findViewById(R.id.back_button).setVisibility(View.GONE);
    }

    /**
     * Failure of the auto-search cancel: the order stays and the user is told it cannot be
     * cancelled.
     */
    private void onCancelError(Throwable e) {
        showCancelUnavailableDialog();
        ErrorReporter.getInstance().report(e);
    }

    /**
     * Acts only on an active command with a non-empty type. "amount" opens the card auth dialog,
     * whose value returns through onPaymentAuthValue; "web_form" with a URL stores the URL and
     * opens PaymentAuthActivity. Other types are ignored.
     */
    private void onPaymentCommand(PaymentCommand command) {
        if (command == null) {
            return;
        }
        String type = command.getCommand();
        if (!TextUtils.isEmpty(type) && command.isActive()) {
            if (type.equals("amount")) {
                CardAuthDialog cardAuthDialog = new CardAuthDialog();
                cardAuthDialog.setListener(this);
                cardAuthDialog.setCancelable(false);
                cardAuthDialog.show(getSupportFragmentManager(), "CARD_AUTH_DIALOG_TAG", this);
            } else if (type.equals("web_form") && !TextUtils.isEmpty(command.getUrl())) {
                PaymentManager.getInstance().setAuthUrl(command.getUrl());
                PaymentAuthActivity.start(this);
            }
        }
    }

    /**
     * Leaves only the dim background behind the insufficient-funds dialog.
     */
    private void hideContainers() {
        findViewById(R.id.select_crew_activity_bottom_container).setVisibility(View.GONE);
        findViewById(R.id.select_crew_activity_main_container).setVisibility(View.GONE);
        findViewById(R.id.select_crew_activity_map_container).setVisibility(View.GONE);
        findViewById(R.id.select_crew_activity_transparent_black_background).setVisibility(View.VISIBLE);
    }

    private void renderPin() {
        mapPositionPin.render();
    }

    /**
     * Terminal error of the order tracking chain. A message equal to ORDER_NOT_FOUND_CODE confirms
     * any Gpay payment and shows the cancelled dialog. A non-numeric message raises
     * NumberFormatException, which is reported in addition to the original error. Example: "104"
     * shows the dialog; "abc" gives two reports.
     */
    private void onOrderStateError(Throwable e) throws Exception {
        if (e.getMessage() != null && !e.getMessage().isEmpty()) {
            try {
                if (Integer.parseInt(e.getMessage()) == ORDER_NOT_FOUND_CODE) {
                    runGpayPayment();
                    showOrderCancelledDialog();
                }
            } catch (NumberFormatException parseError) {
                ErrorReporter.getInstance().report(parseError);
            }
        }
        ErrorReporter.getInstance().report(e);
    }

    /**
     * Payment failure is reported, shown as a long toast and passed to PaymentManager with the
     * order id, or 0 when there is no order.
     */
    private void onPaymentError(Throwable e) {
        ErrorReporter.getInstance().report(e);
        Toast.makeText(this, R.string.activity_finish_order_payment_error, Toast.LENGTH_LONG).show();
        Order lastOrder = OrderManager.getInstance().getCurrentOrder();
        PaymentManager.getInstance().onPaymentFailed(lastOrder != null ? lastOrder.getId() : 0L);
    }

    /**
     * The screen moves to ORDER_CANCELED only when OrderManager accepts the cancel; that state
     * then runs onOrderCancelled.
     */
    private void cancelUnpaidOrder() {
        if (OrderManager.getInstance().cancelUnpaidOrder()) {
            setOrderState(OrderState.ORDER_CANCELED);
            applyOrderState();
        }
    }

    /**
     * With a null callback nothing happens here, including the analytics. A temporary crew type is
     * flagged for reset. logOrderCancel must run before cancelledOrderState is cleared, because it
     * reads that field.
     */
    private void onOrderCancelSuccess(OrderStatusView.SuccessCallback onSuccess) throws Exception {
        if (onSuccess != null) {
            CrewType crewType = CrewTypesManager.getInstance().getSelected();
            if (crewType != null && crewType.isTemporary()) {
                CrewTypesManager.getInstance().setResetRequired(true);
            }
            onSuccess.onSuccess();
            logOrderCancel();
            cancelledOrderState = null;
        }
    }

    /**
     * Central dispatcher for screen states; it does nothing while a crew check is running. States
     * without a branch here, such as the two crew-checking states, change nothing. AWAITING maps
     * to onCrewAssigned and CREW_AVAILABLE_AND_ASSIGNED to onCrewFound.
     */
    private void applyOrderState() {
        if (checkingCrew) {
            return;
        }
        // Payment dialogs are checked on every dispatch, before the state handler runs.
        checkPaymentDialogs();
        if (currentOrderState != null) {
            if (currentOrderState.equals(OrderState.ORDER_STATE_WAITING_HOLD)) {
                onWaitingHold();
            } else if (currentOrderState.equals(OrderState.AUTO_SEARCH)) {
                onAutoSearch();
            } else if (currentOrderState.equals(OrderState.AUTO_SEARCH_FOR_EXISTING_ORDER)) {
                onAutoSearchForExistingOrder();
            } else if (currentOrderState.equals(OrderState.NEW)) {
                // The selected crew is cleared before the NEW handler so a returning order does
                // not keep the crew that declined.
                OrderManager.getInstance().setSelectedCrew(null);
                onNewOrder();
            } else if (currentOrderState.equals(OrderState.AUTO_SEARCH_CANCELED)) {
                onAutoSearchCancelled();
            } else if (currentOrderState.equals(OrderState.CHECKING_CREW_AVAILABILITY_CANCELED)) {
                onCheckingCancelled();
            } else if (currentOrderState.equals(OrderState.CREW_UNAVAILABLE)) {
                onCrewUnavailable();
            } else if (currentOrderState.equals(OrderState.CREW_AVAILABLE)) {
                onCrewAvailable();
            } else if (currentOrderState.equals(OrderState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS)) {
                onCrewAssigned();
            } else if (currentOrderState.equals(OrderState.MOVING_TO_SOURCE_ADDRESS)) {
                onMovingToSourceAddress();
            } else if (currentOrderState.equals(OrderState.CREW_AVAILABLE_AND_ASSIGNED)) {
                onCrewFound();
            } else if (currentOrderState.equals(OrderState.CREW_ARRIVED_TO_DEPARTURE_ADDRESS)) {
                onCrewAtPlace();
            } else if (currentOrderState.equals(OrderState.CREW_IS_ON_THE_WAY)) {
                onCrewOnTheWay();
            } else if (currentOrderState.equals(OrderState.ORDER_CALCULATION_COMPLETED)) {
                onCalculationCompleted();
            } else if (currentOrderState.equals(OrderState.PAY_TYPE_DEFINED)) {
                onPayTypeDefined();
            } else if (currentOrderState.equals(OrderState.TRIP_COMPLETED)) {
                onTripCompleted();
            } else if (currentOrderState.equals(OrderState.ORDER_ABORTED)) {
                onOrderAborted();
            } else if (currentOrderState.equals(OrderState.ORDER_CANCELED)) {
                onOrderCancelled();
            } else if (currentOrderState.equals(OrderState.RESTORE_EXISTING_ORDER)) {
                onRestoreExistingOrder();
            } else if (currentOrderState.equals(OrderState.IN_QUEUE)) {
                onInQueue();
            }
        }
    }

    /**
     * Drops the stored card, returns to the default payment type with zero amount and sends the
     * change to the server.
     */
    private void switchPaymentToDefault() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        paymentManager.getOptions().resetCard();
        paymentManager.getOptions().setPaymentType(paymentManager.getOptions().getDefaultPaymentType());
        paymentManager.getOptions().setAmount(0.0);
        updatePaymentMethod();
    }

    /**
     * Marks road events as updated; the map redraws only while the chat is hidden.
     */
    private void onRoadEventsLoaded(List<RoadEvent> events) throws Exception {
        RoadEventsManager.getInstance().setUpdated(true);
        if (mapView != null) {
            if (chatView != null && chatView.getDisplayState() == DisplayState.HIDDEN) {
                mapView.updateCrews();
                mapView.render();
            }
        }
    }

    /**
     * Logs the last acceleration value chosen in the acceleration view.
     */
    private void logAcceleration() {
        Bundle bundle = new Bundle();
        bundle.putDouble("value", accelerationView.getLastAccelerationValue());
        Analytics.getInstance().logEvent("on_accelerate", bundle);
    }

    private void initAccelerationView() {
        accelerationView = new AccelerationView(this);
        accelerationView.setAccelerationCompletedListener(this);
    }

    /**
     * Retry predicate for order updates. A message equal to ORDER_NOT_FOUND_CODE stops the
     * retries, because the order no longer exists. Any other message is retried. Without a
     * message, it retries only when handleRequestError returns false.
     */
    private boolean shouldRetryOrderState(Throwable e) throws Exception {
        // The message test runs first, so handleRequestError is consulted only for errors without
        // a message.
        String message = e.getMessage();
        if (message != null && !message.isEmpty()) {
            return !message.equals(String.valueOf(ORDER_NOT_FOUND_CODE));
        }
        return !handleRequestError(e);
    }

    /**
     * The stored cancel state is cleared whether or not an error callback was supplied.
     */
    private void onOrderCancelFailure(OrderStatusView.ErrorCallback onError, Throwable e) throws Exception {
        if (onError != null) {
            onError.onError(e);
        }
        cancelledOrderState = null;
    }

    private void logAutoSearchOpen() {
        Analytics.getInstance().logEvent("on_auto_search_open", new Bundle());
    }

    /**
     * Default label; setActionButtonText replaces it when a child view needs another one.
     */
    private void initActionButton() {
        universalActionButton = findViewById(R.id.universal_action_button);
        universalActionButton.setText(R.string.fragment_referral_code_checked_button);
    }

    private void logCall() {
        Analytics.getInstance().logEvent("on_call", new Bundle());
    }

    /**
     * Chooses the screen mode. An existing order means restore, with the main container hidden.
     * Otherwise auto search is used when crew selection is not allowed, or when selection is
     * enabled but no crews are available, and only if auto search is pending; that flag is
     * consumed. Example: no order, selection allowed, no crews, pending true gives
     * CREATING_NEW_ORDER_AUTO_SEARCH. Without the pending flag, screenMode stays null.
     */
    private void defineScreenMode() {
        OrderManager orderManager = OrderManager.getInstance();
        CrewsManager crewsManager = CrewsManager.getInstance();
        if (orderManager.hasExistingOrder()) {
            screenMode = ScreenMode.RESTORING_EXISTING_ORDER;
            hideMainContainer();
        } else if (!orderManager.getSearchSettings().isCrewSelectionAllowed()) {
            if (!orderManager.isAutoSearchPending()) {
                return;
            }
            orderManager.setAutoSearchPending(false);
            screenMode = ScreenMode.CREATING_NEW_ORDER_AUTO_SEARCH;
        } else if (crewsManager.isCrewSelectionEnabled() && crewsManager.hasAvailableCrews()) {
            screenMode = ScreenMode.CREATING_NEW_ORDER;
        } else {
            if (!orderManager.isAutoSearchPending()) {
                return;
            }
            orderManager.setAutoSearchPending(false);
            screenMode = ScreenMode.CREATING_NEW_ORDER_AUTO_SEARCH;
        }
    }

    /**
     * Drops the pin after it fades in, if it is still lifted.
     */
    private void dropPin() {
        if (mapPositionPin.isLifted()) {
            mapPositionPin.drop(null);
        }
    }

    /**
     * Success path of the order cancel: shows the cancelled status, then closes the screen.
     */
    private void onOrderCancelConfirmed() {
        orderStatusView.showOrderCancelled();
        closeAfterCheckingCancel();
    }

    private void logCrewAssigned() {
        Analytics.getInstance().logEvent("on_status_crew_assigned", new Bundle());
    }

    /**
     * The chat runs in STATE mode on this screen.
     */
    private void initChatView() {
        chatView = new ChatView(this);
        chatView.setWorkMode(ChatView.WorkMode.STATE);
        chatView.setListener(this);
    }

    private void logCrewAtPlace() {
        Analytics.getInstance().logEvent("on_status_crew_at_place", new Bundle());
    }

    /**
     * The progress dialog exists only when holds are enabled; otherwise showProgress and
     * hideProgress toggle only the white background.
     */
    private void initProgressDialog() {
        if (PaymentManager.getInstance().isHoldEnabled()) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getString(R.string.payment_hold_wait_msg));
            progressDialog.setCancelable(false);
        }
    }

    private void onOrderCancelError(Throwable e) {
        showCancelUnavailableDialog();
        ErrorReporter.getInstance().report(e);
    }

    private void showMap() throws Exception {
        if (mapView != null) {
            mapView.setMapVisible(true);
        }
    }

    private void logCrewOnTheWay() {
        Analytics.getInstance().logEvent("on_status_crew_on_the_way", new Bundle());
    }

    /**
     * Clicks go to the inner clickable view, and the icon is tinted like the other map buttons.
     */
    private void initCurrentLocationButton() {
        currentLocationButton.findViewById(R.id.current_location_button_clickable)
                .setOnClickListener(view -> onCurrentLocationClicked(view));
        Drawable drawable = DrawableUtils.getTintedDrawable(R.drawable.icon_pointer_active, R.color.map_buttons_color);
        ((ImageView) findViewById(R.id.current_location_button_image)).setImageDrawable(drawable);
    }

    private void logDriverCall() {
        Analytics.getInstance().logEvent("on_driver_call", new Bundle());
    }

    private void initMapPickView() {
        mapPickView = new MapPickView(this);
        mapPickView.setListener(this);
    }

    /**
     * Success path of the crew-check cancel: shows the cancelled status, then closes the screen.
     */
    private void onCheckingCancelConfirmed() {
        orderStatusView.showCheckingCancelled();
        closeAfterCheckingCancel();
    }

    /**
     * Result of applyOrderChanges. On success the edited address is cleared if addresses changed,
     * the next tracking pass recalculates the price and confirms the acceleration, and an editable
     * draft is applied and drawn. A failure with a message reselects the draft's crew type after
     * the message; any other failure shows the generic dialog. Every result restarts the tracking
     * that applyOrderChanges stopped and unblocks the panel.
     */
    private void onOrderUpdated(boolean addressesChanged, OrderManager orderManager, OrderDraft.UpdateResult result)
            throws Exception {
        int code = result.code;
        if (code == OrderDraft.UPDATE_SUCCESS) {
            if (addressesChanged) {
                orderManager.setEditedAddress(null);
            }
            priceRecalculationNeeded = true;
            accelerationPending = true;
            accelerationView.onAccelerationSent();
            accelerationView.setListenOrderStateUpdate(true);
            crewsPanel.onOrderUpdated();
            if (mapView != null && orderManager.isOrderEditable()) {
                orderManager.applyDraft();
                mapView.render();
            }
        } else if (code == OrderDraft.UPDATE_FAILED_WITH_MESSAGE) {
            showServerMessage(result.message, () -> {
                OrderDraft savedDraft = orderManager.getOrderDraft();
                if (savedDraft != null) {
                    TariffManager.getInstance().selectCrewType(savedDraft.getCrewType());
                }
            });
        } else {
            showUpdateOrderErrorDialog();
        }
        subscribeToActiveOrders();
        subscribeToOrderState();
        crewsPanel.setOrderUpdatedNow(false);
        crewsPanel.setActionsBlocked(false);
    }

    private void logMovingToSource() {
        Analytics.getInstance().logEvent("on_status_moving_to_source_address", new Bundle());
    }

    /**
     * A restored order disables map gestures; the panel shows a single item in single-crew mode
     * and is fully expanded otherwise.
     */
    private void setupRestoredOrderPanel() {
        if (mapView != null) {
            mapTouchLayer.setMapUserInteractionEnabled(false);
            mapTouchLayer.setLongPressable(false);
        }
        setContainerState(crewsPanel != null && CrewsManager.getInstance().isSingleCrewMode()
                ? ContainerState.SINGLE_ITEM : ContainerState.FULLY_EXPANDED);
        crewSelectionShown = false;
    }

    private void initCancelOrderView() {
        cancelOrderView = new CancelOrderView(this);
        cancelOrderView.setViewCloseListener(this);
        cancelOrderView.setListener(this);
    }

    /**
     * The response is not read; hide wraps the Single so only its value and completion pass on.
     */
    private SingleSource<Boolean> checkGpayAfterCreate(OrderForCreatingResponse response) throws Exception {
        return checkGpayReady().hide().subscribeOn(Schedulers.io());
    }

    /**
     * Logged only when a non-empty server state was captured, which getOrderState prevents when
     * there was no order.
     */
    private void logOrderCancel() {
        String state = cancelledOrderState;
        if (state != null && !state.isEmpty()) {
            Bundle bundle = new Bundle();
            bundle.putString("order_state", cancelledOrderState);
            Analytics.getInstance().logEvent("on_order_cancel", bundle);
            Analytics.getInstance().onCancelReported();
        }
    }

    /**
     * The pin starts hidden and dropped in update-order mode; startAddressSelection fades it in.
     */
    private void initMapPin() {
        if (mapPositionPin != null) {
            mapPositionPin.setDisplayType(PinView.DisplayType.UPDATE_ORDER);
            mapPositionPin.setLifted(false);
            mapPositionPin.setVisibility(View.GONE);
        }
    }

    /**
     * Failure of the crew-check cancel: the user is told the order cannot be cancelled.
     */
    private void onCheckingCancelError(Throwable e) {
        showCancelUnavailableDialog();
        ErrorReporter.getInstance().report(e);
    }

    /**
     * The panel is unblocked, the acceleration error is shown, and tracking restarts because
     * applyOrderChanges stopped it.
     */
    private void onOrderUpdateError(Throwable e) throws Exception {
        crewsPanel.setActionsBlocked(false);
        accelerationView.onAccelerationError(e);
        crewsPanel.setOrderUpdatedNow(false);
        showUpdateOrderErrorDialog();
        subscribeToOrderState();
    }

    private void logOrderEditOpen() {
        Analytics.getInstance().logEvent("on_order_edit_open", new Bundle());
    }

    /**
     * Touches on the dim background close open overlays through onBackgroundTouch.
     */
    private void initTransparentBackground() {
        transparentBackground.setOnTouchListener((view, event) -> onBackgroundTouch(view, event));
    }

    /**
     * The readiness value is not read; crews are refreshed after order creation whatever the check
     * result.
     */
    private void onGpayChecked(Boolean ready) throws Exception {
        cancelCrewsSubscription();
        refreshCrews();
    }

    private void logScreenView() {
        Analytics.getInstance().logScreen(this, AnalyticsScreens.SELECT_CREW, getClass(), new Bundle());
    }

    /**
     * Stops crew updates and animations while the screen is paused.
     */
    private void pauseMap() {
        if (mapView != null) {
            mapView.stopCrewsUpdates();
            mapView.stopAnimations();
        }
    }

    /**
     * Starts hidden; restoreBottomContainer hides it again when the bottom container is restored.
     */
    private void initBackButton() {
        backButton = findViewById(R.id.back_button);
        backButton.setVisibility(View.GONE);
        backButton.setOnTouchListener((view, event) -> onBackButtonTouch(view, event));
    }

    /**
     * Server-message exit after createOrder: clears the selected crew and returns to the main
     * screen.
     */
    private void returnToMain() {
        OrderManager.getInstance().setSelectedCrew(null);
        MainActivity.start(this);
        finish();
    }

    private void logCrewSelectedOnMap() {
        Analytics.getInstance().logEvent("on_crew_select_on_map", new Bundle());
    }

    /**
     * Nulling the field lets subscribeToCrews start a new stream; the disposed one stays in the
     * composite until it is cleared.
     */
    private void cancelCrewsSubscription() {
        if (crewsSubscription != null && !crewsSubscription.isDisposed()) {
            crewsSubscription.dispose();
        }
        crewsSubscription = null;
    }

    /**
     * Must run after defineScreenMode, since the select button's initial state depends on
     * screenMode; in single-crew new-order mode the button starts disabled. Views created here are
     * attached later by setupMainContainer, attachBottomCrewView and setupOrderStatusView.
     */
    private void initViews() {
        mainContainer = findViewById(R.id.select_crew_activity_main_container);
        bottomContainer = findViewById(R.id.select_crew_activity_bottom_container);
        mapPositionPin = findViewById(R.id.map_position_pin);
        currentLocationButton = findViewById(R.id.find_current_location_button);
        indicatorTabs = findViewById(R.id.indicator);
        rootView = findViewById(R.id.select_crew_activity_root_view);
        transparentBackground = findViewById(R.id.select_crew_activity_transparent_black_background);
        crewsPanel = new CrewsPanelView(this);
        selectCrewButtonsView = new SelectCrewButtonsView(this);
        orderStatusView = new OrderStatusView(this);
        whiteBackground = findViewById(R.id.white_background_view);
        Crew selectedCrew = OrderManager.getInstance().getSelectedCrew();
        if (screenMode == ScreenMode.RESTORING_EXISTING_ORDER) {
            selectCrewButtonsView.setSelectButtonState(selectedCrew != null, crewsPanel.getAnimatingState());
        } else if (screenMode == ScreenMode.CREATING_NEW_ORDER) {
            if (CrewsManager.getInstance().isSingleCrewMode()) {
                selectCrewButtonsView.setSelectButtonState(false, crewsPanel.getAnimatingState());
            } else {
                selectCrewButtonsView.setSelectButtonState(selectedCrew != null, crewsPanel.getAnimatingState());
            }
        }
        initActionButton();
    }

    /**
     * Creation failure shows the error dialog and re-enables the orders button that createOrder
     * disabled.
     */
    private void onCreateOrderError(Throwable e) throws Exception {
        showCreateOrderErrorDialog();
        enableOrdersButton();
        ErrorReporter.getInstance().report(e);
    }

    private void logSelectCrewOpen() {
        Analytics.getInstance().logEvent("on_select_crew_screen_open", new Bundle());
    }

    private void cancelOrderStateSubscription() {
        if (orderStateSubscription != null && !orderStateSubscription.isDisposed()) {
            orderStateSubscription.dispose();
        }
    }

    /**
     * Collapsed height is the panel's draggable strip plus the small and micro margins. Example:
     * 64 + 8 + 4 gives a 76 px container.
     */
    private void collapseMainContainer() {
        setContainerState(ContainerState.FULLY_COLLAPSED);
        transparentBackground.setAlpha(0.0f);
        crewsPanel.prepareCollapsed();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mainContainer.getLayoutParams();
        params.height = crewsPanel.getDraggableViewHeight()
                + (int) getResources().getDimension(R.dimen.small_margin)
                + (int) getResources().getDimension(R.dimen.micro_margin);
        mainContainer.setLayoutParams(params);
        mainContainer.requestLayout();
    }

    /**
     * Delayed second step of onCrewFound, moving to the awaiting state.
     */
    private void showAwaitingArrival() {
        setOrderState(OrderState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS);
        applyOrderState();
    }

    /**
     * Parses the referral link returned by the opened activity; a null intent or data is ignored.
     */
    private void handleReferralResult(Intent intent) {
        if (intent == null) {
            return;
        }
        Uri data = intent.getData();
        if (data == null) {
            return;
        }
        Disposable disposable = OrderManager.getInstance().parseReferralLink(data)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(token -> onVisitTokenReceived(token), ErrorReporter.getInstance()::report);
        disposables.add(disposable);
    }

    /**
     * End of the chat hide animation: status view back in the bottom container, drawer and menu
     * unlocked, the launch chat flag cleared so it does not reopen, and the translations left by
     * the animation reset.
     */
    private void onChatHidden() {
        overlayHidden = true;
        savedBottomContainerHeight = 0;
        orderStatusView.setAlpha(1.0f);
        replaceInContainer(R.id.select_crew_activity_bottom_container, orderStatusView);
        bottomContainer.setClickable(true);
        bottomContainer.setFocusable(true);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        menuEnabled = true;
        openChatOnStart = false;
        PanelAnimator.resetTranslation(orderStatusView);
        PanelAnimator.resetTranslation(bottomContainer);
    }

    /**
     * Subscribes only when the order is editable at creation time. Each draft emission
     * recalculates the cost of OrderManager's current draft rather than the emitted one, and the
     * results are dropped.
     */
    private void subscribeToDraftUpdates() {
        OrderManager orderManager = OrderManager.getInstance();
        if (orderManager.isOrderEditable()) {
            Disposable disposable = orderManager.getDraftUpdates()
                    .flatMap(draft -> orderManager.calculatePreliminaryCost(orderManager.getOrderDraft()).toObservable()
                            .subscribeOn(Schedulers.io()))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(info -> {
                    }, ErrorReporter.getInstance()::report);
            disposables.add(disposable);
        }
    }

    /**
     * End of the chat show animation: the chat replaces the status view, its content appears 500
     * ms later through showChat, and the drawer and menu are locked while it is open.
     */
    private void onChatShown() {
        transparentBackground.setVisibility(View.GONE);
        chatView.setAlpha(1.0f);
        replaceInContainer(R.id.select_crew_activity_bottom_container, chatView);
        chatView.postDelayed(() -> showChat(), 500L);
        bottomContainer.setClickable(false);
        bottomContainer.setFocusable(false);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        menuEnabled = false;
    }

    private void hideMap() {
        if (mapView != null) {
            mapView.setMapVisible(false);
        }
    }

    /**
     * Only orders with a positive id are removed from the order stack.
     */
    private void removeOrderFromStack() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null && order.getId() > 0L) {
            OrderManager.getInstance().removeFromStack(String.valueOf(order.getId()));
        }
    }

    /**
     * Sends the user to the launcher without finishing this screen, so the order stays open in the
     * background.
     */
    private void goToHome() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private boolean isAccelerationRequested() {
        return accelerationView != null && accelerationView.isAccelerationRequested();
    }

    /**
     * Fires 2 s after a crew became unavailable. Auto search starts when allowed and the current
     * order is still in the stack, and the order then leaves the stack; otherwise crew selection
     * opens, which happens only while the state is still CREW_UNAVAILABLE.
     */
    private void onUnavailableTimeout(OrderManager orderManager) {
        orderStatusView.onUnavailableTimeout();
        Order order = orderManager.getCurrentOrder();
        if (orderManager.isAutoSearchAllowed() && order != null
                && orderManager.isOrderInStack(String.valueOf(order.getId()))) {
            selectCrewButtonsView.hideSelectButton();
            startAutoSearch();
            removeOrderFromStack();
        } else {
            showCrewSelection();
        }
    }

    /**
     * True only for a real change between two non-null states. A return to NEW from awaiting or
     * arrival counts as no change, so those views redraw without a transition. Example: null to
     * NEW is false, NEW to CREW_AVAILABLE is true.
     */
    private boolean isStateChanged() {
        if (previousOrderState == OrderState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS
                && currentOrderState == OrderState.NEW) {
            return false;
        }
        if (previousOrderState == OrderState.CREW_ARRIVED_TO_DEPARTURE_ADDRESS
                && currentOrderState == OrderState.NEW) {
            return false;
        }
        return previousOrderState != null && currentOrderState != null
                && !previousOrderState.equals(currentOrderState);
    }

    /**
     * Removes the selected crew from the list getCrews returns, then clears the selection.
     */
    private void excludeSelectedCrew() {
        Crew selectedCrew = OrderManager.getInstance().getSelectedCrew();
        List<Crew> crews = CrewsManager.getInstance().getCrews();
        if (crews != null && !crews.isEmpty() && selectedCrew != null) {
            crews.remove(selectedCrew);
        }
        OrderManager.getInstance().setSelectedCrew(null);
    }

    /**
     * Shows the map one second after resume; onPause hides it.
     */
    private void scheduleMapShow() {
        Disposable disposable = Completable.timer(1000L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> showMap(), ErrorReporter.getInstance()::report);
        disposables.add(disposable);
    }

    private boolean isOrderInActiveState() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            // Active means the server status of the current order is one of Order.getActiveStates.
            return Order.getActiveStates().contains(order.getState());
        }
        return false;
    }

    /**
     * Before any screen state, this needs server status "new" with no crew; afterwards it needs
     * screen state NEW, no crew and any non-null server status.
     */
    private boolean isNewOrderWithoutCrew() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (currentOrderState == null) {
            return order != null && order.getCrew() == null && order.getState() != null
                    && order.getState().equals("new");
        }
        return currentOrderState.equals(OrderState.NEW) && order != null && order.getCrew() == null
                && order.getState() != null;
    }

    /**
     * Result of checkCrewForExistingOrder. checkingCrew is cleared first, or applyOrderState would
     * return without doing anything; null shows the create error.
     */
    private void onCrewAvailability(Boolean available) throws Exception {
        checkingCrew = false;
        if (available == null) {
            showCreateOrderErrorDialog();
        } else {
            setOrderState(available ? OrderState.CREW_AVAILABLE : OrderState.CREW_UNAVAILABLE);
            applyOrderState();
        }
    }

    /**
     * Also false when there is no current order, which ends the tracking chain's takeWhile.
     */
    private boolean hasNoFinishInfo() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        return order != null && order.getFinishInfo() == null;
    }

    /**
     * Removes the pending unavailability timeout and forgets it; nothing happens when none is
     * pending.
     */
    private void cancelDelayedTask() {
        if (delayHandler != null && delayedRunnable != null) {
            delayHandler.removeCallbacks(delayedRunnable);
            delayHandler = null;
            delayedRunnable = null;
        }
    }

    private void cancelRoadEventsSubscription() {
        if (roadEventsSubscription != null) {
            roadEventsSubscription.dispose();
            roadEventsSubscription = null;
        }
    }

    /**
     * Clears the stored transaction, hold and commands of the current order; does nothing without
     * an order.
     */
    private void clearPaymentData() {
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        if (currentOrder != null) {
            PaymentManager.getInstance().clearTransaction(currentOrder.getId());
            PaymentManager.getInstance().clearHold(currentOrder.getId());
            PaymentManager.getInstance().clearCommands(currentOrder.getId());
        }
    }

    /**
     * && binds tighter than ||: the button shows for an authorised user with the order list
     * enabled, or whenever external orders are enabled.
     */
    private boolean isOrdersButtonEnabled() {
        return OrderManager.getInstance().isOrdersListEnabled() && OrderManager.getInstance().isAuthorized()
                || isExternalOrdersEnabled();
    }

    /**
     * End of the hide animation for address selection: the pin and location button fade in, the
     * map enters pick mode, and the action button runs the caller's listener when one was given.
     */
    private void onAddressSelectionShown(Runnable buttonListener) {
        ViewFader.setVisibleAnimated(mapPositionPin, true, () -> dropPin());
        ViewFader.setVisibleAnimated(currentLocationButton, true, null);
        if (mapView != null) {
            mapView.enterPickMode();
        }
        universalActionButton.setOnClickListener(view -> {
            if (buttonListener != null) {
                buttonListener.run();
            }
        });
    }

    /**
     * && binds tighter than ||: the divider is needed when there is no order or status, or when
     * the status is not "client_inside" and the screen is not in CREW_AVAILABLE_AND_ASSIGNED.
     */
    private boolean isBottomDividerNeeded() {
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        return currentOrder == null || currentOrder.getState() == null
                || !currentOrder.getState().equals("client_inside")
                && !currentOrderState.equals(OrderState.CREW_AVAILABLE_AND_ASSIGNED);
    }

    /**
     * Checks crew availability after auto search starts; the answer goes to
     * onAutoSearchAvailability.
     */
    private void startAutoSearchCheck() {
        crewSelectionShown = false;
        Disposable disposable = OrderManager.getInstance().checkCrewAvailability()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(available -> onAutoSearchAvailability(available),
                        e -> ErrorReporter.getInstance().report(e));
        disposables.add(disposable);
    }

    /**
     * Shows the unread count on the status view; the assignment inside the condition runs only
     * when chat is available. The phone vibrates when the counter goes from empty to a positive
     * number while the chat is not visible.
     */
    private void updateUnreadCounter(boolean skipBuffered) {
        int unreadCount;
        if (OrderManager.getInstance().isChatAvailable() && (unreadCount = getUnreadCount(skipBuffered)) > 0) {
            if (orderStatusView.getMsgCount().getText() == null
                    || orderStatusView.getMsgCount().getText().toString().isEmpty()) {
                if (chatView != null && chatView.getDisplayState() != DisplayState.VISIBLE) {
                    vibrateOnce();
                }
            }
            orderStatusView.getMsgCount().setText(String.valueOf(unreadCount));
            orderStatusView.getMsgCount().setVisibility(View.VISIBLE);
        } else {
            orderStatusView.getMsgCount().setText(null);
            orderStatusView.getMsgCount().setVisibility(View.INVISIBLE);
        }
    }

    /**
     * With cached crews the cache is cleared, otherwise the crews are reloaded.
     */
    private void refreshCrews() {
        if (CrewsManager.getInstance().hasCachedCrews()) {
            CrewsManager.getInstance().clearCache();
        } else {
            CrewsManager.getInstance().reloadCrews();
        }
    }

    /**
     * Fixed false, so the expand and single-item animations run at normal speed.
     */
    private boolean isFastAnimation() {
        return false;
    }

    /**
     * A failed check is reported and the dispatch lock lifted; the state stays where
     * orderWithSelectedCrew left it.
     */
    private void onCrewAvailabilityError(Throwable e) throws Exception {
        ErrorReporter.getInstance().report(e);
        checkingCrew = false;
    }

    /**
     * Runs only when an overlay saved a height and is still marked open. The container returns to
     * wrap-content at the bottom, the back button is hidden, and the acceleration view is replaced
     * by the status view.
     */
    private void restoreBottomContainer() {
        if (savedBottomContainerHeight != 0 && !overlayHidden) {
            transparentBackground.setAlpha(0.0f);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottomContainer.getLayoutParams();
            params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            bottomContainer.setLayoutParams(params);
            bottomContainer.requestLayout();
            backButton.setVisibility(View.GONE);
            if (bottomContainer.getChildCount() > 0 && bottomContainer.getChildAt(0) instanceof AccelerationView) {
                replaceInContainer(R.id.select_crew_activity_bottom_container, orderStatusView);
            }
        }
    }

    /**
     * Picks the chat icon with or without a counter badge from the unread count; does nothing when
     * chat is unavailable.
     */
    private void updateChatIcon(boolean skipBuffered) {
        if (OrderManager.getInstance().isChatAvailable()) {
            Drawable withoutCounter = DrawableUtils.getDrawable(R.drawable.ic_chat_without_counter);
            Drawable withCounter = DrawableUtils.getDrawable(R.drawable.ic_chat_with_counter);
            if (getUnreadCount(skipBuffered) > 0) {
                orderStatusView.setChatIcon(withCounter);
            } else {
                orderStatusView.setChatIcon(withoutCounter);
            }
        }
    }

    /**
     * Stops outstanding order requests before a new order is created.
     */
    private void stopOrderRequests() {
        OrderManager.getInstance().cancelPendingRequests();
    }

    /**
     * End of address selection: the action button gets the caller's listener, and the markers
     * saved before editing come back. Map gestures stay off for the ripple and availability modes
     * and are on otherwise.
     */
    private void onAddressSelectionHidden(Runnable buttonListener) {
        universalActionButton.setOnClickListener(view -> {
            if (buttonListener != null) {
                buttonListener.run();
            }
        });
        if (savedMarkersType != null && mapView != null) {
            boolean interactive = savedMarkersType != MarkersDisplayType.RIPPLE_ANIMATION
                    && savedMarkersType != MarkersDisplayType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS;
            mapTouchLayer.setMapUserInteractionEnabled(interactive);
            mapTouchLayer.setLongPressable(interactive);
            mapView.setMarkersDisplayingType(savedMarkersType);
            mapView.setAddressTypeToSelectByMoving(null);
            mapView.render();
        }
    }

    /**
     * Empty when there is no order, so logOrderCancel skips logging.
     */
    private String getOrderState() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            return order.getState();
        }
        return "";
    }

    /**
     * Registers one-shot layout listeners on both containers, and each removes itself on its first
     * callback; the map padding is recalculated once both heights are above zero. The flag is set
     * even when the map or panels are missing and no listener is added.
     */
    private void addLayoutListeners() {
        layoutListenersAdded = true;
        if (mapView != null && orderStatusView != null && crewsPanel != null) {
            ViewTreeObserver mainObserver = mainContainer.getViewTreeObserver();
            if (mainObserver.isAlive()) {
                mainObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        mainContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        if (mainContainer.getMeasuredHeight() == 0) {
                            // A zero measured height means the container was not laid out yet, so
                            // measure(0, 0) asks for its unconstrained size.
                            mainContainer.measure(0, 0);
                        }
                        mainContainerHeight = mainContainer.getMeasuredHeight();
                        if (mainContainerHeight > 0 && bottomContainerHeight > 0 && mapView != null) {
                            mapView.setBottomPadding(calculateBottomPadding());
                        }
                    }
                });
            }
            ViewTreeObserver bottomObserver = bottomContainer.getViewTreeObserver();
            if (bottomObserver.isAlive()) {
                bottomObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        bottomContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // A zero height keeps the earlier value, so padding is never calculated
                        // from an empty container.
                        if (bottomContainer.getMeasuredHeight() != 0) {
                            bottomContainerHeight = bottomContainer.getMeasuredHeight();
                            if (mainContainerHeight > 0 && bottomContainerHeight > 0 && mapView != null) {
                                mapView.setBottomPadding(calculateBottomPadding());
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Dismisses only when the hold dialog exists and is shown.
     */
    private void dismissHoldDialog() {
        if (holdWaitDialog != null && holdWaitDialog.isShown()) {
            holdWaitDialog.dismiss();
        }
    }

    /**
     * Crews redraw in the panel unless a check runs or the list is frozen; the map redraws unless
     * a check runs. Missing layout listeners are registered on the way.
     */
    private void onCrewsUpdated() {
        if (crewsPanel != null && !checkingCrew && !CrewsManager.getInstance().isListFrozen()) {
            crewsPanel.render();
        }
        if (mapView != null && !checkingCrew) {
            mapView.updateCrews();
            mapView.render();
        }
        if (!layoutListenersAdded) {
            addLayoutListeners();
        }
    }

    /**
     * Each order emission first confirms a pending acceleration. Aborted, finished, calc_completed
     * and pay_type_defined apply only when not already current, so repeated emissions do not run
     * their handlers again; the other statuses are applied on every emission. Unknown statuses
     * keep the current state.
     */
    private void handleOrderState(Order updatedOrder) {
        if (accelerationPending) {
            accelerationPending = false;
            accelerationView.onAccelerationApplied();
            orderStatusView.onAccelerationApplied();
        }
        if (updatedOrder != null && updatedOrder.getState() != null) {
            // Maps the server status of the order to the screen state
            switch (updatedOrder.getState()) {
                case "moving_to_source_address":
                    setOrderState(OrderState.MOVING_TO_SOURCE_ADDRESS);
                    applyOrderState();
                    break;
                case "aborted":
                    if (!currentOrderState.equals(OrderState.ORDER_ABORTED)) {
                        setOrderState(OrderState.ORDER_ABORTED);
                        applyOrderState();
                    }
                    break;
                case "finished":
                    if (!currentOrderState.equals(OrderState.TRIP_COMPLETED)) {
                        setOrderState(OrderState.TRIP_COMPLETED);
                        applyOrderState();
                    }
                    break;
                case "calc_completed":
                    if (!currentOrderState.equals(OrderState.ORDER_CALCULATION_COMPLETED)) {
                        setOrderState(OrderState.ORDER_CALCULATION_COMPLETED);
                        applyOrderState();
                    }
                    break;
                case "crew_assigned":
                    setOrderState(OrderState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS);
                    applyOrderState();
                    break;
                case "crew_at_place":
                    setOrderState(OrderState.CREW_ARRIVED_TO_DEPARTURE_ADDRESS);
                    applyOrderState();
                    break;
                case "in_queue":
                    setOrderState(OrderState.IN_QUEUE);
                    applyOrderState();
                    break;
                case "new":
                    setOrderState(OrderState.NEW);
                    applyOrderState();
                    break;
                case "client_inside":
                    setOrderState(OrderState.CREW_IS_ON_THE_WAY);
                    applyOrderState();
                    break;
                case "waiting_confirm":
                    setOrderState(OrderState.CREW_AVAILABLE);
                    applyOrderState();
                    break;
                case "pay_type_defined":
                    if (!currentOrderState.equals(OrderState.PAY_TYPE_DEFINED)) {
                        setOrderState(OrderState.PAY_TYPE_DEFINED);
                        applyOrderState();
                    }
                    break;
                case "waiting_hold":
                    setOrderState(OrderState.ORDER_STATE_WAITING_HOLD);
                    applyOrderState();
                    break;
                case "driver_refused":
                    setOrderState(OrderState.CREW_UNAVAILABLE);
                    applyOrderState();
                    break;
                default:
                    break;
            }
            ErrorReporter.getInstance().log(getClass(), currentOrderState.name());
        }
    }

    /**
     * Dismisses both payment dialogs and disposes the pending payment requests.
     */
    private void dismissPaymentDialogs() {
        dismissPaymentChangedDialog();
        dismissHoldDialog();
        if (!paymentDisposables.isDisposed()) {
            paymentDisposables.dispose();
        }
    }

    private SingleSource<Boolean> checkGpayAfterCreateWithCrew(OrderForCreatingResponse response) throws Exception {
        return checkGpayReady().hide().subscribeOn(Schedulers.io());
    }

    /**
     * The panel is told about the click before the caller's listener runs.
     */
    private void onActionButtonClicked(Runnable buttonListener, View view) {
        if (crewsPanel != null) {
            crewsPanel.onActionButtonClicked();
        }
        buttonListener.run();
    }

    /**
     * Result of createOrderWithCrew. The lock is lifted first. A created order goes to
     * CREW_AVAILABLE, and a busy or unavailable crew goes back to crew selection through
     * CREW_UNAVAILABLE. Funds, data and message failures show their dialog and leave the state as
     * it is.
     */
    private void onOrderCreatedWithCrew(OrderForCreatingResponse response) {
        enableOrdersButton();
        checkingCrew = false;
        OrderState state;
        if (response.isCreated()) {
            OrderManager.getInstance().setCrewUnavailable(false);
            state = OrderState.CREW_AVAILABLE;
        } else {
            if (response.isInsufficientFunds()) {
                hideTopButtons();
                hideContainers();
                showInsufficientFundsDialog();
                return;
            }
            if (!response.isCrewBusy() && !response.isCrewUnavailable()) {
                if (response.isDataError()) {
                    showCreateOrderDataErrorDialog();
                    return;
                }
                if (response.hasServerMessage()) {
                    OrderManager.getInstance().saveCreateResponse(response);
                    showServerMessage(response.getServerMessage(), () -> navigateToMain());
                    return;
                }
                showCreateOrderErrorDialog();
                return;
            }
            cancelCrewsSubscription();
            OrderManager.getInstance().setCrewUnavailable(true);
            crewsPanel.setOrderState(CrewsPanelState.SELECTING_AVAILABLE_CREW);
            state = OrderState.CREW_UNAVAILABLE;
        }
        setOrderState(state);
        applyOrderState();
    }

    /**
     * Forwards a touch from the touch layer to the map container beneath it.
     */
    private void dispatchToMap(MotionEvent event) {
        findViewById(R.id.select_crew_activity_map_container).dispatchTouchEvent(event);
    }

    /**
     * Shows the button whenever orders are enabled, even with a count of 0; updateOrdersCount also
     * hides it at 0.
     */
    private void refreshOrdersButton() {
        ordersButton.setVisibility(isOrdersButtonEnabled() ? View.VISIBLE : View.GONE);
        ordersCount.setText(String.valueOf(getOrdersCount()));
    }

    private void dismissPaymentChangedDialog() {
        if (paymentChangedDialog != null && paymentChangedDialog.isShown()) {
            paymentChangedDialog.dismiss();
        }
    }

    /**
     * -1 means the marker has no road event. A dialog opens for each event whose id matches.
     */
    private void showRoadEvent(MarkerInfo markerInfo) {
        if (markerInfo != null && markerInfo.getRoadEventId() != -1L) {
            List<RoadEvent> events = RoadEventsManager.getInstance().getEvents();
            if (!events.isEmpty()) {
                for (RoadEvent event : events) {
                    if (event != null && event.getId() == markerInfo.getRoadEventId()) {
                        RoadEventDialog roadEventDialog = new RoadEventDialog();
                        roadEventDialog.setEvent(event);
                        roadEventDialog.show(getSupportFragmentManager(), "ROAD_EVENT_VIEW_DIALOG_TAG", this);
                    }
                }
            }
        }
    }

    /**
     * Sends the payment method change; the request is added to both composites, so either one can
     * drop it.
     */
    private void updatePaymentMethod() {
        Disposable disposable = PaymentManager.getInstance().updatePaymentMethod(false)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                }, e -> ErrorReporter.getInstance().report(e));
        paymentDisposables.add(disposable);
        disposables.add(disposable);
    }

    /**
     * With the list enabled, the count is external orders plus the active orders received, and the
     * button is hidden at 0. Example: 1 external and 2 active gives 3.
     */
    private void updateOrdersCount(List<ActiveOrderInfo> orders) {
        if (isOrdersButtonEnabled()) {
            int count = (isExternalOrdersEnabled() ? ExternalOrders.getInstance().getCount() : 0)
                    + (orders != null ? orders.size() : 0);
            ordersButton.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
            ordersCount.setText(String.valueOf(count));
        } else {
            ordersButton.setVisibility(View.GONE);
        }
    }

    /**
     * Closes the acceleration overlay first; the cancel overlay closes only when acceleration is
     * not shown.
     */
    private void closeOverlays() {
        if (accelerationView.getDisplayState() == DisplayState.VISIBLE) {
            closeAccelerationView();
        } else if (cancelOrderView.getDisplayState() == DisplayState.VISIBLE) {
            closeCancelView(false);
        }
    }

    /**
     * Cancel overlay closed without confirming, so only the hidden flag changes.
     */
    private void onCancelViewClosed() {
        overlayHidden = true;
    }

    /**
     * After an order update the price is recalculated once from the draft. Otherwise the cached
     * preliminary info is reused, or an empty one when there is none.
     */
    private Flowable<OrderPreliminaryInfo> getPriceInfo() {
        if (priceRecalculationNeeded) {
            priceRecalculationNeeded = false;
            OrderManager orderManager = OrderManager.getInstance();
            return orderManager.calculatePreliminaryCost(orderManager.getOrderDraft()).toFlowable();
        }
        if (OrderManager.getInstance().getPreliminaryInfo() != null) {
            return Flowable.just(OrderManager.getInstance().getPreliminaryInfo());
        }
        return Flowable.just(new OrderPreliminaryInfo());
    }

    /**
     * An arrival edit uses the final-arrival pin only when the last address is edited. Example:
     * with 3 addresses, index 2 gives pin 1 and index 1 gives pin 2.
     */
    private void updatePinPoint(AddressType addressType, OrderDraft order) {
        if (order != null && addressType != null) {
            int editedIndex = order.getEditedAddressIndex();
            int lastIndex = order.getAddressCount() - 1;
            // Pin point: 0 - departure, 1 - final arrival, 2 - intermediate stop
            switch (addressType) {
                case DEPARTURE:
                    mapPositionPin.setPoint(0);
                    break;
                case ARRIVAL:
                    if (editedIndex == lastIndex) {
                        mapPositionPin.setPoint(1);
                    } else {
                        mapPositionPin.setPoint(2);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Zero height hides the main container for restored orders without changing its visibility.
     */
    private void hideMainContainer() {
        View container = findViewById(R.id.select_crew_activity_main_container);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container.getLayoutParams();
        params.height = 0;
        container.setLayoutParams(params);
    }

    /**
     * Failure of createOrderWithCrew: orders button back on, lock lifted, error reported; no
     * dialog is shown.
     */
    private void onCreateOrderWithCrewError(Throwable e) throws Exception {
        enableOrdersButton();
        checkingCrew = false;
        ErrorReporter.getInstance().report(e);
    }

    /**
     * Always shifts, even for the same state, so a repeated state leaves previous equal to current
     * and isStateChanged returns false.
     */
    private void setOrderState(OrderState state) {
        previousOrderState = currentOrderState;
        currentOrderState = state;
    }

    /**
     * Records the panel state and switches between the expanded layout and the shared layout for
     * single-item and collapsed states.
     */
    private void setContainerState(ContainerState containerState) {
        crewsPanel.setAnimatingContainerState(containerState);
        switch (containerState) {
            case FULLY_EXPANDED:
                crewsPanel.showExpandedLayout();
                break;
            case SINGLE_ITEM:
            case FULLY_COLLAPSED:
                crewsPanel.showCollapsedLayout();
                break;
            default:
                break;
        }
    }

    /**
     * The factory may return no map; then mapView and mapTouchLayer stay null, and map code checks
     * mapView first. The initial padding needs orderStatusView and crewsPanel, so initViews must
     * run first.
     */
    private void initMapView() {
        MapContainerView createdMap = new MapViewFactory().create(this, this);
        mapView = createdMap;
        if (createdMap != null) {
            addToContainer(R.id.select_crew_activity_map_container, createdMap);
            mapTouchLayer = findViewById(R.id.select_crew_activity_map_touchable_layer);
            mapTouchLayer.setListener(this);
            mapTouchLayer.setMapUserInteractionEnabled(true);
            boolean isLongPressActionEnabled = RoadEventsManager.getInstance().isEnabled();
            mapTouchLayer.setLongPressable(isLongPressActionEnabled);
            mapView.setShouldUseCoordinatesCorrection(true);
            mapView.setBottomPadding(calculateInitialBottomPadding());
        }
    }

    /**
     * Ignored while the chat is visible; otherwise this screen closes behind the orders list.
     */
    private void onOrdersClicked(View view) {
        if (chatView.getDisplayState() != DisplayState.VISIBLE) {
            OrdersActivity.start(this);
            finish();
        }
    }

    /**
     * With a known id, chat available, an active order and the order not closed, the order is
     * reloaded before tracking; otherwise the id is emitted as is, which can be -1.
     */
    private Flowable<Long> loadOrderId() {
        OrderManager orderManager = OrderManager.getInstance();
        long orderId = orderManager.getOrderId();
        if (orderId != -1L && orderManager.isChatAvailable() && isOrderInActiveState() && !orderManager.isOrderClosed()) {
            return orderManager.loadOrder(orderId).toFlowable();
        }
        return Flowable.just(orderId);
    }

    /**
     * Chat opened at launch gets the full screen height at once instead of the show animation.
     */
    private void resizeBottomContainer() {
        ViewGroup.LayoutParams params = bottomContainer.getLayoutParams();
        params.height = ScreenUtils.getScreenHeight();
        bottomContainer.setLayoutParams(params);
        bottomContainer.requestLayout();
        chatView.setCreatedOrder(OrderManager.getInstance().getCurrentOrder());
    }

    /**
     * Calls the dispatcher only when a phone number is known.
     */
    @Override
    public void callDispatcher() {
        String phone = DispatcherInfo.getInstance().getPhone();
        if (phone != null) {
            PhoneUtils.call(this, phone);
        }
    }

    /**
     * Call request mode needs a selected crew; crew and dispatcher modes dial directly. In request
     * mode the button is disabled for ten seconds even when no request was sent. Analytics tell a
     * call while the order is "new" apart from a call once a driver is involved.
     */
    @Override
    public void onCallClicked() {
        Crew crew = OrderManager.getInstance().getSelectedCrew();
        if (orderStatusView.isCallRequestMode() && crew != null) {
            requestCall();
        } else if (orderStatusView.isCrewCallMode()) {
            PhoneUtils.call(this, getCrewPhone());
        } else if (orderStatusView.isDispatcherCallMode()) {
            PhoneUtils.call(this, DispatcherInfo.getInstance().getPhone());
        }
        if (orderStatusView.isCallRequestMode()) {
            orderStatusView.disableCallButton();
            scheduleCallButtonEnable();
        }
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            String orderState = order.getState();
            if (orderState != null) {
                if ("new".equals(orderState)) {
                    logCall();
                } else {
                    logDriverCall();
                }
            }
        }
    }

    /**
     * Hides the acceleration overlay back to the saved height; the boolean tells PanelAnimator the
     * panel is not fully expanded.
     */
    @Override
    public void closeAccelerationView() {
        if (orderStatusView != null) {
            PanelAnimator.hideOverlay(bottomContainer, accelerationView, orderStatusView, transparentBackground,
                    backButton, savedBottomContainerHeight,
                    crewsPanel.getAnimatingState() != ContainerState.FULLY_EXPANDED, createOverlayClosedAction());
        }
    }

    /**
     * Orders the selected crew. The lock stops state dispatch until the answer arrives. An order
     * with an id gets an availability check, otherwise a new order is created with the crew. The
     * checking state is set without applyOrderState, and auto search is turned off.
     */
    @Override
    public void orderWithSelectedCrew() {
        checkingCrew = true;
        if (crewSelectedOnMap) {
            Analytics.getInstance().onCrewSelected();
            logCrewSelectedOnMap();
            crewSelectedOnMap = false;
        }
        if (crewsPanel != null) {
            crewsPanel.setOrderState(CrewsPanelState.UPDATING_CREATED_ORDER_STATE);
            crewsPanel.closeDetails();
            crewsPanel.render();
        }
        if (orderStatusView != null) {
            Order lastOrder = OrderManager.getInstance().getCurrentOrder();
            if (lastOrder != null && lastOrder.getId() != 0L) {
                setOrderState(OrderState.CHECKING_CREW_AVAILABILITY_FOR_EXISTING_ORDER);
                orderStatusView.showCheckingCrew(isStateChanged());
                if (OrderManager.getInstance().getSearchSettings() != null) {
                    OrderManager.getInstance().getSearchSettings().setAutoSearchEnabled(false);
                }
                checkCrewForExistingOrder();
            } else {
                setOrderState(OrderState.CHECKING_CREW_AVAILABILITY);
                orderStatusView.showCheckingCrew(isStateChanged());
                if (OrderManager.getInstance().getSearchSettings() != null) {
                    OrderManager.getInstance().getSearchSettings().setAutoSearchEnabled(false);
                }
                createOrderWithCrew();
            }
            showCheckingState();
            replaceInContainer(R.id.select_crew_activity_bottom_container, orderStatusView);
        }
        if (mapView != null) {
            mapView.render();
        }
    }

    /**
     * Collapses the panel and hides editors and details. The status view is kept during an update,
     * before any state, or in NEW, auto-search and unavailable states.
     */
    @Override
    public void collapsePanel(View bottomDivider, View topDivider, View largeDivider) {
        setContainerState(ContainerState.FULLY_COLLAPSED);
        crewsPanel.hideAddressEditor();
        universalActionButton.setVisibility(View.GONE);
        crewsPanel.hideOptions();
        orderStatusView.hideDetails();
        crewsPanel.resetFocusState();
        boolean keepStatusView = OrderManager.getInstance().isOrderUpdating() || currentOrderState == null
                || currentOrderState == OrderState.NEW
                || currentOrderState == OrderState.AUTO_SEARCH_FOR_EXISTING_ORDER
                || currentOrderState == OrderState.CREW_UNAVAILABLE
                || currentOrderState == OrderState.AUTO_SEARCH;
        PanelAnimator.collapse(mainContainer, bottomDivider, topDivider, transparentBackground, selectCrewButtonsView,
                largeDivider, crewsPanel.getOrderDetailView(), orderStatusView, crewsPanel.getAnimatingState(),
                overlayHidden, keepStatusView, () -> onCollapseFinished());
    }

    /**
     * Opens the chat map picker. Toolbar and orders button are hidden, the zoom and camera saved,
     * and pick mode and geocoding enabled. The map stays hidden until onMapPickerReady sets it up
     * for the chosen mode.
     */
    @Override
    public void openMapPicker(MarkersDisplayType displayType) {
        if (toolbar != null) {
            toolbar.setVisibility(View.INVISIBLE);
        }
        if (ordersButton != null) {
            ordersButton.setVisibility(View.INVISIBLE);
        }
        if (mapView != null) {
            mapTouchLayer.setMapUserInteractionEnabled(true);
            mapView.setShouldUseCoordinatesCorrection(false);
            mapView.setMarkersDisplayingType(displayType);
            mapView.setMapVisible(false);
            mapView.render();
            savedZoom = mapView.getCurrentZoom();
            mapView.saveCamera();
            mapView.enterPickMode();
            mapView.setCanGeocodeFromCurrentPosition(true);
            mapView.setCanGeocodeFromMapPosition(true);
        }
        if (mapPickView != null) {
            if (displayType == MarkersDisplayType.CHAT) {
                mapPickView.setTopBarTitle(R.string.chat_msg_map_header);
                mapPickView.setWorkMode(MapPickView.WorkMode.CHAT);
                mapPickView.render();
            } else if (displayType == MarkersDisplayType.DRIVER_LOCATION) {
                mapPickView.setTopBarTitle(R.string.chat_msg_driver_coords_header);
                mapPickView.setWorkMode(MapPickView.WorkMode.DRIVER_LOCATION);
                mapPickView.render();
            }
            replaceInContainer(R.id.select_crew_activity_bottom_container, mapPickView);
            mapPickView.setDisplayState(DisplayState.VISIBLE);
        }
    }

    /**
     * The panel follows the finger; the final state is settled on lift. A single item that cannot
     * be selected collapses when crews exist. Expanded always stays, and a collapse with no crews
     * becomes a single item. Example: FULLY_COLLAPSED with no crews gives SINGLE_ITEM.
     */
    @Override
    public void onPanelDrag(MotionEvent event, View secondBackground, View bottomDivider, View topDivider,
            View largeDivider, View flap) {
        ContainerState finalState = PanelAnimator.onPanelDrag(event, selectCrewButtonsView, mainContainer, rootView,
                secondBackground, largeDivider, crewsPanel.getAnimatingState(),
                crewsPanel.getMainContainerMinHeight(), OrderManager.getInstance().getSelectedCrew() != null);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            ContainerState displayState = ContainerState.SINGLE_ITEM;
            if (finalState == ContainerState.SINGLE_ITEM && !OrderManager.getInstance().canSelectCrew()
                    && !crewsPanel.hasNoAvailableCrews()) {
                displayState = ContainerState.FULLY_COLLAPSED;
            } else if (finalState == ContainerState.FULLY_EXPANDED || !crewsPanel.hasNoAvailableCrews()) {
                displayState = finalState;
            }
            applyPanelState(displayState, secondBackground, bottomDivider, topDivider, largeDivider, flap);
        }
    }

    @Override
    public void setMainContainerVisibility(int visibility) {
        mainContainer.setVisibility(visibility);
    }

    /**
     * Long press opens the road event dialog for the map point under the finger, when road events
     * are enabled.
     */
    @Override
    public void onMapLongPress(MotionEvent event) {
        if (RoadEventsManager.getInstance().isEnabled()) {
            MapPoint point = mapView.pointAt(event.getX(), event.getY());
            RoadEventCreationDialog roadEventDialog = new RoadEventCreationDialog();
            roadEventDialog.setListener(this);
            roadEventDialog.setPoint(point);
            roadEventDialog.show(getSupportFragmentManager(), "ROAD_EVENT_CREATION_DIALOG_TAG", this);
        }
    }

    @Override
    public void onMapCameraIdle() {
    }

    @Override
    public void setIndicatorVisible(boolean visible) {
        indicatorTabs.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * A valid map centre becomes the client location; the pick view follows it only while no
     * finger is down.
     */
    @Override
    public void onMapPositionChanged(MapPoint point) {
        if (point != null && point.isValid()) {
            Location location = new Location("");
            location.setLatitude(point.getLatitude());
            location.setLongitude(point.getLongitude());
            OrderManager.getInstance().setClientLocation(location);
            if (mapPickView != null && !mapTouched) {
                mapPickView.setLocation(location);
                mapPickView.setFinishButtonEnabled(true);
            }
        }
    }

    /**
     * Expands the panel and hides the status flap; the expand is treated as editing when asked or
     * when the list is open.
     */
    @Override
    public void expandPanel(View secondBackground, View bottomDivider, View topDivider, View largeDivider, View flap,
            boolean editing) {
        setContainerState(ContainerState.FULLY_EXPANDED);
        if (orderStatusView != null) {
            orderStatusView.setFlapShown(false);
        }
        PanelAnimator.expand(selectCrewButtonsView, mainContainer, rootView, secondBackground, bottomDivider,
                topDivider, largeDivider, transparentBackground, flap, orderStatusView,
                crewsPanel.getAnimatingState(), overlayHidden, editing || selectCrewButtonsView.isListOpen(),
                isFastAnimation(), () -> onExpandFinished(editing));
    }

    @Override
    public void onMapCameraMove() {
    }

    /**
     * && binds tighter than ||: updates are sent when the draft has changes that may be sent, or
     * when acceleration is requested. Tracking stops during the update so an old status cannot
     * overwrite the panel, and onOrderUpdated or onOrderUpdateError restarts it.
     */
    @Override
    public void applyOrderChanges() {
        OrderManager orderManager = OrderManager.getInstance();
        if (orderManager.hasChanges(OrderDraft.ChangeType.ALL) && orderManager.canUpdateOrder()
                || isAccelerationRequested()) {
            // Read before the update because a successful update clears the edited address.
            boolean addressesChanged = orderManager.hasChanges(OrderDraft.ChangeType.ADDRESSES);
            crewsPanel.setActionsBlocked(true);
            crewsPanel.setOrderUpdatedNow(true);
            cancelOrderStateSubscription();
            if (isAccelerationRequested()) {
                logAcceleration();
            }
            Disposable disposable = orderManager.updateOrder()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(result -> onOrderUpdated(addressesChanged, orderManager, result),
                            e -> onOrderUpdateError(e));
            disposables.add(disposable);
        }
    }

    @Override
    public void allowBackNavigation() {
        backNavigationAllowed = true;
    }

    /**
     * Restarts the road events stream to load the changed events.
     */
    @Override
    public void onRoadEventsChanged() {
        cancelRoadEventsSubscription();
        subscribeToRoadEvents();
    }

    /**
     * Hiding the button also submits pending order changes through applyOrderChanges.
     */
    @Override
    public void showActionButton(boolean visible, Runnable buttonListener) {
        universalActionButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (buttonListener != null) {
            universalActionButton.setOnClickListener(view -> onActionButtonClicked(buttonListener, view));
        } else {
            universalActionButton.setOnClickListener(null);
        }
        if (!visible) {
            applyOrderChanges();
        }
    }

    @Override
    public boolean onRequestError(Throwable e) {
        return handleRequestError(e);
    }

    @Override
    public void onChatOpened() {
    }

    @Override
    public void onRoadEventsHistoryRequested() {
    }

    /**
     * Starts the chat hide animation, and the dim background returns when no order exists yet; the
     * chat icon and counter then ignore buffered messages.
     */
    @Override
    public void hideChat() {
        if (orderStatusView != null) {
            if (!crewsPanel.isOrderCreated()) {
                transparentBackground.setVisibility(View.VISIBLE);
            }
            chatView.setDisplayState(DisplayState.HIDDEN);
            PanelAnimator.hideChat(bottomContainer, mainContainer, savedBottomContainerHeight, () -> onChatHidden());
            if (OrderManager.getInstance().isChatAvailable()) {
                updateChatIcon(true);
                updateUnreadCounter(true);
            }
        }
    }

    /**
     * Orders the chosen crew when selection is possible, otherwise starts auto search.
     */
    @Override
    public void onSelectCrewConfirmed() {
        if (OrderManager.getInstance().canSelectCrew()) {
            crewsPanel.prepareForCrewOrder();
            orderWithSelectedCrew();
        } else {
            startAutoSearch();
        }
    }

    @Override
    public void setActionButtonText(String title) {
        universalActionButton.setText(title);
    }

    @Override
    public void onDialogDismissed() {
    }

    /**
     * Resets the order and booking. A new order just finishes; a restored order returns to the
     * main screen first; auto-search mode returns without finishing.
     */
    @Override
    public void onCloseClicked() {
        OrderManager.reset();
        BookingState.getInstance().clear();
        if (!screenMode.equals(ScreenMode.CREATING_NEW_ORDER)) {
            if (!screenMode.equals(ScreenMode.RESTORING_EXISTING_ORDER)) {
                return;
            }
            OrderManager.getInstance().setSelectedCrew(null);
            MainActivity.start(this);
        }
        finish();
    }

    public TabLayout getTabLayout() {
        return indicatorTabs;
    }

    /**
     * Each draft change recalculates the price with a spinner, only for editable orders.
     */
    @Override
    public void onOrderDraftChanged(OrderDraft draft) {
        OrderManager orderManager = OrderManager.getInstance();
        if (orderManager.isOrderEditable()) {
            if (crewsPanel != null) {
                crewsPanel.setPriceLoading(true);
            }
            Disposable disposable = orderManager.calculatePreliminaryCost(draft)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(info -> onPriceRecalculated(info), e -> onPriceRecalculationError(e));
            disposables.add(disposable);
        }
    }

    /**
     * Saves the bottom height, measuring it when the container has no height yet. A launch chat
     * request opens at once, otherwise the chat animates in.
     */
    public void showChatPanel() {
        if (chatView != null) {
            savedBottomContainerHeight = bottomContainer.getHeight() != 0
                    ? bottomContainer.getHeight() : PanelAnimator.measureHeight(bottomContainer);
            if (openChatOnStart) {
                resizeBottomContainer();
                onChatShown();
            } else {
                PanelAnimator.showChat(bottomContainer, mainContainer, rootView.getHeight(), () -> onChatShown());
            }
        }
    }

    /**
     * Shows the search ripple and blocks map gestures. While the chat is open or the panel is
     * edited, the ripple is stored for later instead.
     */
    public void showAutoSearchState() {
        if (mapView != null) {
            if (chatView.getDisplayState() == DisplayState.HIDDEN && !crewsPanel.isEditing()) {
                mapView.setMarkersDisplayingType(MarkersDisplayType.RIPPLE_ANIMATION);
                mapTouchLayer.setMapUserInteractionEnabled(false);
                mapTouchLayer.setLongPressable(false);
                mapView.setBottomPadding(calculateInitialBottomPadding());
                mapView.render();
            } else {
                savedMarkersType = MarkersDisplayType.RIPPLE_ANIMATION;
            }
        }
        if (crewsPanel != null) {
            crewsPanel.setOrderState(CrewsPanelState.ORDER_AUTO_SEARCH);
            crewsPanel.render();
        }
    }

    /**
     * Launch data is read before the booking is cleared and restored when relaunching; the pending
     * payment flag read at the start is set back before finishing. Restored orders go back to the
     * main screen.
     */
    @Override
    public void closeFinishedOrder(boolean relaunch) {
        LaunchData launchData = OrderManager.getInstance().getLaunchData();
        boolean paymentPending = PaymentManager.getInstance().isPaymentPending();
        BookingState.getInstance().clear();
        removeOrderFromStack();
        if (relaunch) {
            OrderManager.getInstance().restoreLaunchData(launchData);
        }
        if (screenMode.equals(ScreenMode.RESTORING_EXISTING_ORDER)) {
            OrderManager.getInstance().setSelectedCrew(null);
            MainActivity.start(this);
        }
        PaymentManager.getInstance().setPaymentPending(paymentPending);
        finish();
    }

    /**
     * Closes after the auto-search cancel: the order and booking are reset, payment is marked
     * pending, and a restored order returns to the main screen.
     */
    public void closeAfterAutoSearchCancel() {
        removeOrderFromStack();
        Analytics.getInstance().onOrderCancelled();
        OrderManager.reset();
        BookingState.getInstance().clear();
        PaymentManager.getInstance().setPaymentPending(true);
        if (!screenMode.equals(ScreenMode.CREATING_NEW_ORDER)) {
            if (screenMode.equals(ScreenMode.RESTORING_EXISTING_ORDER)) {
                OrderManager.getInstance().setSelectedCrew(null);
                MainActivity.start(this);
                finish();
            } else if (screenMode.equals(ScreenMode.CREATING_NEW_ORDER_AUTO_SEARCH)) {
                finish();
            }
        } else {
            finish();
        }
        crewSelectedOnMap = false;
    }

    /**
     * Assigned crew layout: the crews stream stops, the bottom container is restored unless the
     * cancel overlay is open, and the map shows the ordered crew with gestures on. A list not in
     * single-item state is collapsed.
     */
    public void showAssignedCrewState() {
        cancelCrewsSubscription();
        if (cancelOrderView.getDisplayState() != DisplayState.VISIBLE) {
            restoreBottomContainer();
        }
        if (mapView != null) {
            if (chatView.getDisplayState() == DisplayState.HIDDEN && !crewsPanel.isEditing()) {
                mapView.setMarkersDisplayingType(MarkersDisplayType.ORDERED_CREW_AND_DEPARTURE_ADDRESS);
                mapTouchLayer.setMapUserInteractionEnabled(true);
                boolean isLongPressActionEnabled = RoadEventsManager.getInstance().isEnabled();
                mapTouchLayer.setLongPressable(isLongPressActionEnabled);
                mapView.render();
            } else {
                savedMarkersType = MarkersDisplayType.ORDERED_CREW_AND_DEPARTURE_ADDRESS;
            }
        }
        if (crewsPanel != null) {
            crewsPanel.render();
            if (crewsPanel.getAnimatingState() != ContainerState.SINGLE_ITEM) {
                crewsPanel.collapseList();
            }
        }
    }

    @Override
    public void disableActionButton() {
        universalActionButton.setEnabled(false);
    }

    /**
     * A tap on the touch layer is replayed on the map as DOWN then UP, reusing the same event.
     */
    @Override
    public void onMapTap(MotionEvent event) {
        event.setAction(MotionEvent.ACTION_DOWN);
        dispatchToMap(event);
        event.setAction(MotionEvent.ACTION_UP);
        dispatchToMap(event);
    }

    /**
     * Detaches the panel from the order and replaces this screen with FinishOrderActivity.
     */
    public void openFinishOrder() {
        cancelCrewsSubscription();
        if (crewsPanel != null) {
            crewsPanel.setOrderState(null);
        }
        FinishOrderActivity.start(this);
        finish();
    }

    /**
     * The chat switches to offline mode, and the offline dialog is shown once.
     */
    @Override
    protected void onInternetLost() {
        if (chatView != null) {
            chatView.setInternetAvailable(false);
        }
        if (!isOfflineDialogShown()) {
            showOfflineDialog();
        }
    }

    /**
     * Checking layout: the map shows the departure with available crews and blocks gestures, or
     * stores that mode for later.
     */
    public void showCheckingState() {
        if (mapView != null) {
            if (chatView.getDisplayState() == DisplayState.HIDDEN && !crewsPanel.isEditing()) {
                mapView.setMarkersDisplayingType(MarkersDisplayType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS);
                mapTouchLayer.setMapUserInteractionEnabled(false);
                mapTouchLayer.setLongPressable(false);
                mapView.render();
            } else {
                savedMarkersType = MarkersDisplayType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS;
            }
        }
    }

    /**
     * Shrinks the panel to one item and hides editors and the action button. The state before the
     * change is passed so the animation starts from it.
     */
    @Override
    public void showSingleItem(View secondBackground, View bottomDivider, View topDivider, View largeDivider,
            View flap) {
        ContainerState lastState = crewsPanel.getAnimatingState();
        setContainerState(ContainerState.SINGLE_ITEM);
        universalActionButton.setVisibility(View.GONE);
        universalActionButton.setOnClickListener(null);
        crewsPanel.hideAddressEditor();
        crewsPanel.hideOptions();
        crewsPanel.resetFocusState();
        orderStatusView.getLargeDivider().setVisibility(View.INVISIBLE);
        PanelAnimator.showSingleItem(mainContainer, secondBackground, bottomDivider, topDivider, largeDivider, flap,
                transparentBackground, lastState, overlayHidden, selectCrewButtonsView,
                crewsPanel.getOrderDetailView(), orderStatusView, OrderManager.getInstance().isOrderUpdating(),
                isFastAnimation(), () -> onSingleItemFinished());
    }

    /**
     * Shown details hide the status view's top divider; hidden details bring it back.
     */
    @Override
    public void setDetailsShown(boolean shown) {
        if (orderStatusView != null) {
            if (shown) {
                orderStatusView.showDetails();
                orderStatusView.topDivider.setAlpha(0.0f);
            } else {
                orderStatusView.hideDetails();
                orderStatusView.topDivider.setAlpha(1.0f);
            }
        }
    }

    /**
     * Closes after a checking or order cancel; a restored order returns to the main screen, and
     * other modes simply finish.
     */
    public void closeAfterCheckingCancel() {
        OrderManager.reset();
        removeOrderFromStack();
        BookingState.getInstance().clear();
        if (!screenMode.equals(ScreenMode.CREATING_NEW_ORDER)
                && !screenMode.equals(ScreenMode.CREATING_NEW_ORDER_AUTO_SEARCH)) {
            if (screenMode.equals(ScreenMode.RESTORING_EXISTING_ORDER)) {
                OrderManager.getInstance().setSelectedCrew(null);
                MainActivity.start(this);
                finish();
            }
        } else {
            finish();
        }
        crewSelectedOnMap = false;
    }

    /**
     * Touches go on to the map. A press marks the finger down, stops the reset timer and, in map
     * selection, lifts the pin for geocoding. A lift starts the reset timer.
     */
    @Override
    public void onMapTouch(MotionEvent event) {
        findViewById(R.id.select_crew_activity_map_container).dispatchTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mapTouched = true;
            if (mapPickView != null && chatView.getDisplayState() == DisplayState.VISIBLE) {
                mapPickView.setFinishButtonEnabled(false);
            }
            if (mapInteractionTimer != null && !mapInteractionTimer.isDisposed()) {
                mapInteractionTimer.dispose();
            }
            mapView.setUserInteracted(true);
            if (crewsPanel != null && crewsPanel.isSelectingOnMap()) {
                if (mapView != null) {
                    mapView.setCanGeocodeFromMapPosition(true);
                    if (mapPositionPin != null && !mapPositionPin.isLifted()) {
                        mapPositionPin.setGeocodeInProgress(true);
                        mapPositionPin.setLifted(true);
                    }
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            mapTouched = false;
            scheduleMapInteractionReset();
        }
    }

    /**
     * Shows the status view unless the cancel overlay or the chat is up; once a crew is known, the
     * panel shows the created order.
     */
    @Override
    public void showOrderStatus() {
        if (orderStatusView != null) {
            if (cancelOrderView.getDisplayState() != DisplayState.VISIBLE
                    && chatView.getDisplayState() != DisplayState.VISIBLE && !openChatOnStart) {
                replaceInContainer(R.id.select_crew_activity_bottom_container, orderStatusView);
            }
        }
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null && order.getCrew() != null) {
            if (crewsPanel != null) {
                crewsPanel.setOrderState(CrewsPanelState.UPDATING_CREATED_ORDER_STATE);
                crewsPanel.render();
            }
        }
    }

    /**
     * Restarts tracking, closes the offline dialog and reloads the chat.
     */
    @Override
    protected void onInternetRestored() {
        subscribeToOrderState();
        hideOfflineDialog();
        if (chatView != null) {
            chatView.setInternetAvailable(true);
            chatView.reload();
        }
    }

    /**
     * Re-enables the button and refreshes its visibility and count.
     */
    public void enableOrdersButton() {
        ordersButton.setEnabled(true);
        refreshOrdersButton();
    }

    public void disableOrdersButton() {
        ordersButton.setEnabled(false);
    }

    /**
     * Closing the search returns a restored order to the main screen and finishes in the creation
     * modes.
     */
    @Override
    public void onSearchClosed() {
        BookingState.getInstance().clear();
        if (!screenMode.equals(ScreenMode.CREATING_NEW_ORDER)) {
            if (screenMode.equals(ScreenMode.RESTORING_EXISTING_ORDER)) {
                OrderManager.getInstance().setSelectedCrew(null);
                MainActivity.start(this);
                finish();
            } else if (screenMode.equals(ScreenMode.CREATING_NEW_ORDER_AUTO_SEARCH)) {
                finish();
            }
        } else {
            finish();
        }
        crewSelectedOnMap = false;
    }

    /**
     * Auto search: the panel shows the search animation, the state becomes auto search for an
     * order with an id or a new one, the map shows the ripple, and the availability check starts.
     */
    @Override
    public void startAutoSearch() {
        if (crewsPanel != null) {
            crewsPanel.setOrderState(CrewsPanelState.ORDER_AUTO_SEARCH);
            crewsPanel.closeDetails();
            crewsPanel.startSearchAnimation();
            crewsPanel.render();
        }
        if (orderStatusView != null) {
            replaceInContainer(R.id.select_crew_activity_bottom_container, orderStatusView);
            Order order = OrderManager.getInstance().getCurrentOrder();
            setOrderState(order != null && order.getId() != 0L
                    ? OrderState.AUTO_SEARCH_FOR_EXISTING_ORDER : OrderState.AUTO_SEARCH);
            applyOrderState();
        }
        if (mapView != null) {
            if (chatView.getDisplayState() == DisplayState.HIDDEN && !crewsPanel.isEditing()) {
                mapView.setMarkersDisplayingType(MarkersDisplayType.RIPPLE_ANIMATION);
                mapTouchLayer.setMapUserInteractionEnabled(false);
                mapTouchLayer.setLongPressable(false);
                mapView.render();
            } else {
                savedMarkersType = MarkersDisplayType.RIPPLE_ANIMATION;
            }
        }
        startAutoSearchCheck();
    }

    /**
     * The entered code is sent only when card auth is required, a value and an order exist and the
     * order has an auth session.
     */
    @Override
    public void onPaymentAuthValue(String value) {
        PaymentManager paymentManager = PaymentManager.getInstance();
        if (!paymentManager.getOptions().isCardAuthRequired()) {
            return;
        }
        if (!TextUtils.isEmpty(value)) {
            Order lastOrder = OrderManager.getInstance().getCurrentOrder();
            if (lastOrder == null) {
                return;
            }
            String sessionId = paymentManager.getAuthSessionId(lastOrder.getId());
            if (!TextUtils.isEmpty(sessionId)) {
                Disposable disposable = paymentManager.sendAuthValue(sessionId, value)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(result -> {
                        }, e -> onPaymentError(e));
                paymentDisposables.add(disposable);
            }
        }
    }

    /**
     * At-place layout: the crews stream stops, the map shows the ordered crew with gestures on,
     * and the bottom container is restored. With a known crew the panel shows the created order.
     */
    public void showCrewAtPlaceState() {
        cancelCrewsSubscription();
        if (mapView != null) {
            if (chatView.getDisplayState() == DisplayState.HIDDEN && !crewsPanel.isEditing()) {
                mapTouchLayer.setMapUserInteractionEnabled(true);
                boolean isLongPressActionEnabled = RoadEventsManager.getInstance().isEnabled();
                mapTouchLayer.setLongPressable(isLongPressActionEnabled);
                mapView.setMarkersDisplayingType(MarkersDisplayType.ORDERED_CREW_AND_DEPARTURE_ADDRESS);
                mapView.render();
            } else {
                savedMarkersType = MarkersDisplayType.ORDERED_CREW_AND_DEPARTURE_ADDRESS;
            }
        }
        if (cancelOrderView.getDisplayState() != DisplayState.VISIBLE) {
            restoreBottomContainer();
        }
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null && order.getCrew() != null) {
            if (crewsPanel != null) {
                crewsPanel.setOrderState(CrewsPanelState.UPDATING_CREATED_ORDER_STATE);
                crewsPanel.render();
            }
        }
    }

    /**
     * Error exit: clears the booking; a restored order goes back to the main screen first.
     */
    public void closeAfterError() {
        BookingState.getInstance().clear();
        if (screenMode.equals(ScreenMode.RESTORING_EXISTING_ORDER)) {
            OrderManager.getInstance().setSelectedCrew(null);
            MainActivity.start(this);
        }
        finish();
    }

    /**
     * State change reported by a child view; it goes through the same dispatcher as server
     * statuses.
     */
    @Override
    public void onOrderStateChanged(OrderState state) {
        setOrderState(state);
        applyOrderState();
    }

    /**
     * Closes after a confirmed cancel: the order leaves the stack, crews stop and state resets,
     * and a restored order returns to the main screen.
     */
    public void closeAfterCancel() {
        removeOrderFromStack();
        cancelCrewsSubscription();
        Analytics.getInstance().onOrderCancelled();
        OrderManager.reset();
        BookingState.getInstance().clear();
        if (screenMode.equals(ScreenMode.RESTORING_EXISTING_ORDER)) {
            OrderManager.getInstance().setSelectedCrew(null);
            MainActivity.start(this);
        }
        finish();
        crewSelectedOnMap = false;
    }

    /**
     * Resize mode lets the layout shrink when the keyboard opens.
     */
    @Override
    public void setAdjustResize() {
        Window window = getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    /**
     * On-the-way layout: listeners are registered again when cleared, the panel shows trip
     * details, and the map shows the ordered crew and arrival address.
     */
    public void showOnTheWayState() {
        cancelCrewsSubscription();
        if (!layoutListenersAdded) {
            addLayoutListeners();
        }
        if (crewsPanel != null) {
            if (cancelOrderView.getDisplayState() != DisplayState.VISIBLE) {
                restoreBottomContainer();
            }
            crewsPanel.showTripDetails();
        }
        if (mapView != null) {
            if (chatView.getDisplayState() == DisplayState.HIDDEN && !crewsPanel.isEditing()) {
                mapTouchLayer.setMapUserInteractionEnabled(true);
                boolean isLongPressActionEnabled = RoadEventsManager.getInstance().isEnabled();
                mapTouchLayer.setLongPressable(isLongPressActionEnabled);
                mapView.setMarkersDisplayingType(MarkersDisplayType.ORDERED_CREW_AND_ARRIVAL_ADDRESS);
                mapView.render();
            } else {
                savedMarkersType = MarkersDisplayType.ORDERED_CREW_AND_ARRIVAL_ADDRESS;
            }
        }
    }

    /**
     * Leaves map pick mode, fades out the pin and location button and animates the panels back;
     * the listener then comes back through onAddressSelectionHidden.
     */
    @Override
    public void finishAddressSelection(Runnable mapPositionAcceptListener) {
        if (mapView != null) {
            mapView.exitPickMode();
            mapView.setCanGeocodeFromCurrentPosition(false);
            mapView.setCanGeocodeFromMapPosition(false);
        }
        ViewFader.setVisibleAnimated(mapPositionPin, false, null);
        ViewFader.setVisibleAnimated(currentLocationButton, false, null);
        PanelAnimator.showAfterAddressSelection(mainContainer, bottomContainer, transparentBackground,
                () -> onAddressSelectionHidden(mapPositionAcceptListener));
    }

    /**
     * Same hand-over to FinishOrderActivity, used when the pay type is defined.
     */
    public void openFinishOrderAfterPayType() {
        cancelCrewsSubscription();
        if (crewsPanel != null) {
            crewsPanel.setOrderState(null);
        }
        FinishOrderActivity.start(this);
        finish();
    }

    /**
     * Callback request; the view's success or error callback runs on the main thread when
     * supplied.
     */
    @Override
    public void requestCallback(OrderStatusView.SuccessCallback onSuccess, OrderStatusView.ErrorCallback onError) {
        Disposable disposable = CallbackService.getInstance().requestCallback()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    if (onSuccess != null) {
                        onSuccess.onSuccess();
                    }
                }, e -> {
                    if (onError != null) {
                        onError.onError(e);
                    }
                });
        disposables.add(disposable);
    }

    /**
     * The server status is captured before cancelling for analytics. defer builds the Gpay
     * confirmation only after the cancel completes, so it sees the state after the cancel.
     */
    @Override
    public void cancelOrder(OrderStatusView.SuccessCallback onSuccess, OrderStatusView.ErrorCallback onError) {
        cancelledOrderState = getOrderState();
        Disposable disposable = OrderManager.getInstance().cancelOrder()
                .subscribeOn(Schedulers.io())
                .andThen(Completable.defer(() -> confirmGpayPayment()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(() -> onOrderCancelSuccess(onSuccess), e -> onOrderCancelFailure(onError, e));
        disposables.add(disposable);
    }

    /**
     * Availability layout: the crews stream stops, the map shows the departure with available
     * crews, and gestures and crew updates stop.
     */
    public void showAvailableCrewsState() {
        crewSelectionShown = false;
        cancelCrewsSubscription();
        if (mapView != null) {
            if (chatView.getDisplayState() == DisplayState.HIDDEN && !crewsPanel.isEditing()) {
                mapView.setMarkersDisplayingType(MarkersDisplayType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS);
                mapTouchLayer.setMapUserInteractionEnabled(false);
                mapTouchLayer.setLongPressable(false);
                mapView.stopCrewsUpdates();
                mapView.render();
            } else {
                savedMarkersType = MarkersDisplayType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS;
            }
        }
    }

    /**
     * Pan mode keeps the layout size and slides it above the keyboard.
     */
    @Override
    public void setAdjustPan() {
        Window window = getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    /**
     * Hides the cancel overlay to the saved height; a confirmed cancel runs onCancelConfirmed once
     * the hide animation ends.
     */
    @Override
    public void closeCancelView(boolean confirmed) {
        if (orderStatusView != null) {
            PanelAnimator.hideOverlay(bottomContainer, cancelOrderView, orderStatusView, transparentBackground,
                    backButton, savedBottomContainerHeight,
                    crewsPanel.getAnimatingState() != ContainerState.FULLY_EXPANDED,
                    confirmed ? createCancelConfirmedAction() : () -> onCancelViewClosed());
        }
    }

    /**
     * Acts only in CREW_UNAVAILABLE. The first call of an episode clears the list, leaves
     * single-crew mode, shows the select buttons and expands the list when crews exist; later
     * calls just render. The map allows gestures again.
     */
    public void showCrewSelection() {
        if (!currentOrderState.equals(OrderState.CREW_UNAVAILABLE)) {
            return;
        }
        if (crewsPanel != null) {
            crewsPanel.setOrderState(CrewsPanelState.SELECTING_AVAILABLE_CREW);
            crewsPanel.resetSelection();
            if (!crewSelectionShown) {
                crewSelectionShown = true;
                checkingCrew = false;
                crewsPanel.clearCrews();
                crewsPanel.setCurrentTabsState(CrewsTab.NEAREST);
                CrewsManager.getInstance().setSingleCrewMode(false);
                crewsPanel.setListItemSelected(false);
                crewsPanel.setCrewsVisible(true);
                if (selectCrewButtonsView != null) {
                    replaceInContainer(R.id.select_crew_activity_bottom_container, selectCrewButtonsView);
                    Crew selectedCrew = OrderManager.getInstance().getSelectedCrew();
                    selectCrewButtonsView.setSelectEnabled(selectedCrew != null);
                }
                List<Crew> availableCrews = CrewsManager.getInstance().getCrews();
                if (availableCrews != null && !availableCrews.isEmpty()
                        && !CrewsManager.getInstance().isSingleCrewMode()) {
                    crewsPanel.expandList();
                } else {
                    crewsPanel.collapseList();
                }
            }
            crewsPanel.render();
        }
        if (mapView != null) {
            if (chatView.getDisplayState() == DisplayState.HIDDEN && !crewsPanel.isEditing()) {
                mapView.setMarkersDisplayingType(MarkersDisplayType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS);
                mapTouchLayer.setMapUserInteractionEnabled(true);
                boolean isLongPressActionEnabled = RoadEventsManager.getInstance().isEnabled();
                mapTouchLayer.setLongPressable(isLongPressActionEnabled);
                mapView.render();
            } else {
                savedMarkersType = MarkersDisplayType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS;
            }
        }
        if (selectCrewButtonsView != null) {
            Crew selectedCrew = OrderManager.getInstance().getSelectedCrew();
            selectCrewButtonsView.setSelectButtonState(selectedCrew != null, crewsPanel.getAnimatingState());
        }
    }

    /**
     * A marker with a positive crew id selects the matching crew and marks the choice as made on
     * the map. A road event marker opens its event when events are loaded and enabled.
     */
    @Override
    public void onMarkerClicked(MarkerInfo markerInfo) {
        List<Crew> availableCrews = CrewsManager.getInstance().getCrews();
        if (availableCrews != null && !availableCrews.isEmpty() && markerInfo != null) {
            Integer targetCrewId = markerInfo.getCrewId();
            if (targetCrewId != null && targetCrewId > 0) {
                for (Crew crew : availableCrews) {
                    if (crew != null && crew.getId() == targetCrewId) {
                        crewsPanel.setListItemSelected(true);
                        OrderManager.getInstance().setSelectedCrew(crew);
                        selectCrewButtonsView.setSelectButtonState(true, crewsPanel.getAnimatingState());
                        crewsPanel.collapseList();
                        crewsPanel.render();
                        mapView.render();
                        crewSelectedOnMap = true;
                    }
                }
            }
        }
        if (!RoadEventsManager.getInstance().getEvents().isEmpty() && markerInfo != null
                && markerInfo.getCrewId() != null && markerInfo.getCrewId() == MapContainerView.ROAD_EVENT_ID
                && RoadEventsManager.getInstance().isEnabled()) {
            showRoadEvent(markerInfo);
        }
    }

    /**
     * After sending, the picker closes and the client location is added to the chat.
     */
    @Override
    public void onLocationSent() {
        closeMapPicker();
        if (chatView != null) {
            chatView.addClientLocation(OrderManager.getInstance().getClientLocation());
        }
    }

    /**
     * Leaves the map picker: toolbar and orders button return, gestures and geocoding stop, the
     * saved zoom returns, and the chat replaces the pick view. The picked location is cleared.
     */
    @Override
    public void closeMapPicker() {
        if (toolbar != null) {
            toolbar.setVisibility(View.VISIBLE);
        }
        if (ordersButton != null) {
            ordersButton.setVisibility(View.VISIBLE);
        }
        if (mapView != null) {
            mapTouchLayer.setMapUserInteractionEnabled(false);
            mapView.setCanGeocodeFromCurrentPosition(false);
            mapView.setCanGeocodeFromMapPosition(false);
            mapView.exitPickMode();
            mapView.setShouldUseCoordinatesCorrection(true);
            mapView.render();
            mapView.setZoom(savedZoom);
        }
        if (chatView != null) {
            replaceInContainer(R.id.select_crew_activity_bottom_container, chatView);
            mapPickView.setDisplayState(DisplayState.HIDDEN);
        }
        OrderManager.getInstance().setPickedLocation(null);
    }

    /**
     * Opens the chat with the selected crew only when chat is available.
     */
    @Override
    public void openChat() {
        if (OrderManager.getInstance().isChatAvailable()) {
            if (chatView != null) {
                chatView.setCrewInfo(OrderManager.getInstance().getSelectedCrew());
                showChatPanel();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for request code 422 is treated as a referral link.
        if (resultCode == RESULT_OK && requestCode == 422) {
            handleReferralResult(data);
        }
    }

    /**
     * Back closes overlays first. While back navigation is not allowed it goes home. After that it
     * closes the map picker, chat, tariff list or options in turn. With an order it clears the
     * order through the inherited back action; otherwise it resets and finishes.
     */
    @Override
    public void onBackPressed() {
        if (accelerationView.getDisplayState() == DisplayState.VISIBLE) {
            closeAccelerationView();
        } else if (cancelOrderView.getDisplayState() == DisplayState.VISIBLE) {
            closeCancelView(false);
        } else if (!backNavigationAllowed) {
            goToHome();
        } else if (mapPickView.getDisplayState() == DisplayState.VISIBLE) {
            closeMapPicker();
        } else if (chatView.getDisplayState() == DisplayState.VISIBLE) {
            hideChat();
        } else if (crewsPanel.isTariffListOpen()) {
            crewsPanel.closeTariffList();
        } else if (crewsPanel.isOptionsOpen()) {
            crewsPanel.closeOptions();
        } else if (OrderManager.getInstance().getCurrentOrder() != null) {
            backPressedAction = () -> OrderManager.getInstance().clearCurrentOrder();
            super.onBackPressed();
        } else {
            OrderManager.reset();
            finish();
        }
    }

    /**
     * Streams start before the layout is set. With no screen mode only the launch dialog is shown.
     * The init order matters: views first, then the overlays and map, then the panel states that
     * read them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        subscribeToCrews();
        subscribeToDraftUpdates();
        subscribeToActiveOrders();
        setCurrentScreen(MenuActivity.Screen.SELECT_CREW_ACTIVITY);
        setContentLayout(R.layout.activity_select_crew);
        defineScreenMode();
        if (screenMode == null) {
            hideTopButtons();
            showLaunchTypeDialog();
            return;
        }
        initViews();
        initAccelerationView();
        initChatView();
        initMapPickView();
        initBackButton();
        initTransparentBackground();
        initCancelOrderView();
        initProgressDialog();
        initOrdersButton();
        initMapView();
        setupMainContainer();
        attachBottomCrewView();
        setupOrderStatusView();
        showReferralWarning();
        setContainerState(crewsPanel.getAnimatingState());
        initMapPin();
        initCurrentLocationButton();
        if (PushManager.getInstance().hasNews()) {
            NewsActivity.start(this, true, -1, -1, false);
        }
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        OrderManager.getInstance().startTracking();
        TrackingService.getInstance().start();
    }

    /**
     * clear disposes the held subscriptions but keeps the composites usable. The map is destroyed
     * and nulled so late callbacks skip it, and Glide's memory cache is cleared.
     */
    @Override
    protected void onDestroy() {
        disposables.clear();
        paymentDisposables.clear();
        if (crewsPanel != null) {
            crewsPanel.release();
        }
        if (mapView != null) {
            mapView.destroy();
            mapView = null;
        }
        if (chatView != null) {
            chatView.release();
        }
        com.bumptech.glide.Glide.get(this).clearMemory();
        super.onDestroy();
    }

    /**
     * A recreate is requested when OrderManager needs one; the referral warning and chat request
     * are handled for the new intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (OrderManager.getInstance().needsRecreate()) {
            recreate();
        }
        showReferralWarning();
        openChatIfRequested();
    }

    /**
     * Pauses and hides the map, stops the network callback and road events, and switches an
     * editable order to resize mode.
     */
    @Override
    protected void onPause() {
        pauseMap();
        hideMap();
        unregisterNetworkCallback();
        cancelRoadEventsSubscription();
        if (OrderManager.getInstance().isOrderEditable()) {
            setAdjustResize();
        }
        super.onPause();
    }

    /**
     * Mode-dependent work runs only when a screen mode exists; the map is shown one second later.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (screenMode != null) {
            subscribeToRoadEvents();
            registerNetworkCallback();
            refreshMenu();
            refreshOrdersButton();
        }
        scheduleMapShow();
        hideSoftInput();
        logScreenView();
    }

    /**
     * Stops the map when the screen is no longer visible.
     */
    @Override
    protected void onStop() {
        if (mapView != null) {
            mapView.stop();
        }
        super.onStop();
    }

    /**
     * Geocoding finished: the action button is enabled again, and a lifted pin drops and redraws.
     */
    @Override
    public void onGeocodeFinished() {
        mapPositionPin.setGeocodeInProgress(false);
        universalActionButton.setEnabled(true);
        if (mapPositionPin.isLifted()) {
            mapPositionPin.drop(() -> renderPin());
        }
    }

    /**
     * Saves the bottom height before the acceleration overlay grows it and marks the overlay open.
     */
    @Override
    public void showAccelerationView() {
        if (accelerationView != null) {
            overlayHidden = false;
            savedBottomContainerHeight = bottomContainer.getHeight();
            PanelAnimator.showOverlay(rootView, bottomContainer, orderStatusView, accelerationView,
                    transparentBackground, backButton);
        }
    }

    /**
     * Driver-location mode only shows markers; chat mode disables sending until the device
     * location arrives.
     */
    @Override
    public void onMapPickerReady() {
        if (mapPickView.getWorkMode() == MapPickView.WorkMode.DRIVER_LOCATION) {
            if (mapView != null) {
                mapView.setMarkersDisplayingType(MarkersDisplayType.DRIVER_LOCATION);
                mapView.render();
            }
        } else {
            mapPickView.setSendEnabled(false);
            requestLocation(location -> onChatLocationReceived(location), true);
        }
    }

    /**
     * Keeps the keyboard hidden when the screen resumes.
     */
    public void hideSoftInput() {
        Window window = getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
    }

    /**
     * Starts editing an address: the current markers are saved for later, the map and pin get the
     * draft and address type, gestures are enabled, and the panels hide before the pin appears.
     */
    @Override
    public void startAddressSelection(AddressType addressType, OrderDraft order, Runnable mapDataListener) {
        if (mapView != null) {
            savedMarkersType = mapView.getMarkersDisplayingType();
            mapView.setUpdatedOrderWorkCopy(order);
            mapView.setMarkersDisplayingType(MarkersDisplayType.ORDER_EDIT);
            mapView.setAddressTypeToSelectByMoving(addressType);
            mapView.render();
        }
        if (mapTouchLayer != null) {
            mapTouchLayer.setMapUserInteractionEnabled(true);
            mapTouchLayer.setLongPressable(true);
        }
        if (mapPositionPin != null) {
            mapPositionPin.setUpdatedOrderWorkCopy(order);
            updatePinPoint(addressType, order);
            mapPositionPin.render();
        }
        PanelAnimator.hideForAddressSelection(mainContainer, bottomContainer, transparentBackground,
                () -> onAddressSelectionShown(mapDataListener));
    }

    /**
     * Starts the launcher activity as a new task, then ends the process with exit code 0.
     */
    @Override
    public void restartApp() {
        PackageManager packageManager = getPackageManager();
        if (packageManager != null) {
            Intent launchIntent = packageManager.getLaunchIntentForPackage(getPackageName());
            if (launchIntent != null) {
                startActivity(Intent.makeRestartActivityTask(launchIntent.getComponent()));
                Runtime.getRuntime().exit(0);
            }
        }
    }

    /**
     * Saves the bottom height and the state the cancel was opened in, then shows the cancel
     * overlay.
     */
    @Override
    public void showCancelView(OrderState cancelState) {
        if (cancelOrderView != null) {
            overlayHidden = false;
            cancelOrderView.setCancelState(cancelState);
            savedBottomContainerHeight = bottomContainer.getHeight();
            PanelAnimator.showOverlay(rootView, bottomContainer, orderStatusView, cancelOrderView,
                    transparentBackground, backButton);
        }
    }

    /**
     * Auto-search creation: the orders button is disabled and requests stopped. After the
     * transaction, the order is created, its response handled on the main thread, and the Gpay
     * check then refreshes crews.
     */
    public void createOrder() {
        disableOrdersButton();
        stopOrderRequests();
        Disposable disposable = loadGpayTransaction()
                .flatMap(transaction -> OrderManager.getInstance().createOrder().subscribeOn(Schedulers.io()))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(response -> onOrderCreated(response))
                .flatMap(response -> checkGpayAfterCreate(response))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ready -> onGpayChecked(ready), e -> onCreateOrderError(e));
        disposables.add(disposable);
    }

    public void showKey(View view) {
        showKeyboard(view);
    }

    /**
     * Tab changes filter both the map markers and the select buttons.
     */
    @Override
    public void onTabSelected(CrewsTab tab) {
        if (mapView != null) {
            mapView.setSelectedListTab(tab);
            mapView.render();
        }
        if (selectCrewButtonsView != null) {
            selectCrewButtonsView.setFilterState(tab);
        }
    }

    /**
     * Availability check for an existing order with a 2 s delay; the lock set here is lifted in
     * both result handlers.
     */
    public void checkCrewForExistingOrder() {
        checkingCrew = true;
        crewSelectionShown = false;
        Disposable disposable = OrderManager.getInstance().checkCrewAvailability()
                .subscribeOn(Schedulers.io())
                .delay(2000L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(available -> onCrewAvailability(available), e -> onCrewAvailabilityError(e));
        disposables.add(disposable);
    }

    /**
     * Creation with a selected crew holds the dispatch lock; onOrderCreatedWithCrew lifts it and
     * sets the state.
     */
    public void createOrderWithCrew() {
        checkingCrew = true;
        disableOrdersButton();
        stopOrderRequests();
        Disposable disposable = loadGpayTransaction()
                .flatMap(transaction -> OrderManager.getInstance().createOrder().subscribeOn(Schedulers.io()))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(response -> onOrderCreatedWithCrew(response))
                .subscribeOn(Schedulers.io())
                .flatMap(response -> checkGpayAfterCreateWithCrew(response))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ready -> {
                }, e -> onCreateOrderWithCrewError(e));
        disposables.add(disposable);
    }

    /**
     * Stores the crew picked in the list and redraws the map to highlight it.
     */
    @Override
    public void onCrewSelected(Crew crew) {
        OrderManager.getInstance().setSelectedCrew(crew);
        if (mapView != null) {
            mapView.render();
        }
    }

    /**
     * Close of the insufficient-funds dialog: clears the crew and returns to the main screen.
     */
    public void returnToMainAfterFunds() {
        OrderManager.getInstance().setSelectedCrew(null);
        MainActivity.start(this);
        finish();
    }

    /**
     * Lets the map geocode its new position and asks for the device location.
     */
    public void moveToCurrentLocation() {
        if (mapView != null) {
            mapView.setCanGeocodeFromCurrentPosition(true);
        }
        requestLocation(location -> onCurrentLocationReceived(location), true);
    }

    /**
     * The refreshed data reaches the status view through onCrewInfoRefreshed.
     */
    @Override
    public void refreshCrewInfo() {
        Disposable disposable = OrderManager.getInstance().refreshCrewInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> onCrewInfoRefreshed(), e -> ErrorReporter.getInstance().report(e));
        disposables.add(disposable);
    }

    /**
     * Only flags the map; the crews are refreshed on its next render.
     */
    public void requestCrewsUpdate() {
        if (mapView != null) {
            mapView.setNeedToUpdateCrews(true);
        }
    }
}
