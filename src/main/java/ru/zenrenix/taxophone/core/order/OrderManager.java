package ru.zenrenix.taxophone.core.order;

import android.location.Location;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import com.google.android.gms.maps.model.LatLng;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;
import ru.zenrenix.taxophone.core.api.ApiClient;
import ru.zenrenix.taxophone.core.api.ChatApi;
import ru.zenrenix.taxophone.core.api.OrdersApi;
import ru.zenrenix.taxophone.core.api.ServerException;
import ru.zenrenix.taxophone.core.order.model.LaunchData;
import ru.zenrenix.taxophone.core.order.model.SearchSettings;
import ru.zenrenix.taxophone.core.order.model.errors.CallUnavailableException;
import ru.zenrenix.taxophone.core.orders.models.address.OrderPoint;
import ru.zenrenix.taxophone.core.payment.PaymentManager;
import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.provider.chat_provider.models.ChatMessage;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewPosition;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.ActiveOrderInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.settings_provider.models.CompanySettings;
import ru.zenrenix.taxophone.view.view.overlays.markers.MarkerUtils;

/**
 * The client's order: the draft that books it, the order as the server last told of it, the crew the
 * client picked, and its chat. reset() forgets all of it.
 */
public class OrderManager {

    /** Seconds between two looks at the order on the server. */
    private static final long ORDER_UPDATE_SECONDS = 3;

    /** The server's code for a call request that it takes not now. */
    private static final int CALL_UNAVAILABLE_CODE = 107;

    /** The states in which the order's addresses and crew type may still change. */
    private static final Set<String> EDITABLE_STATES = new HashSet<>(Arrays.asList(
            "new", "waiting_confirm", "crew_assigned", "moving_to_source_address"));

    private static OrderManager instance;

    private volatile Order currentOrder;
    /** The order the screen follows since startTracking(). */
    private long trackedOrderId = -1;

    private volatile OrderDraft orderDraft;
    /** The draft as the server last took it; the changes are what differs from it. */
    private volatile OrderDraft sentDraft;
    private final Subject<OrderDraft> draftUpdates = PublishSubject.<OrderDraft>create().toSerialized();
    private volatile OrderPreliminaryInfo preliminaryInfo;
    private volatile boolean orderUpdating;

    private final SearchSettings searchSettings = new SearchSettings();
    private volatile boolean autoSearchPending;
    private volatile Crew selectedCrew;
    /** The crews that turned the order down. */
    private final Set<Integer> excludedCrews = new HashSet<>();
    private volatile boolean crewUnavailable;
    private OrderForCreatingResponse createResponse;

    private volatile List<ActiveOrderInfo> activeOrders;
    /** The orders made here and still open, by id. */
    private final Set<String> orderStack = new LinkedHashSet<>();

    private volatile Location clientLocation;
    private Location pickedLocation;

    private final List<ChatMessage> chatHistory = new ArrayList<>();
    /** The driver's messages that the order's updates announced and the chat has not loaded yet. */
    private volatile int bufferedUnreadCount;
    /** The positions the order's crew reported, oldest first. */
    private final List<CrewPosition> crewLocations = new ArrayList<>();

    /** Requests that a change of the order's state makes stale: new orders and prices. */
    private final CompositeDisposable pendingRequests = new CompositeDisposable();
    private final CompositeDisposable availabilityCheck = new CompositeDisposable();

    public static synchronized OrderManager getInstance() {
        if (instance == null)
            instance = new OrderManager();
        return instance;
    }

    /** Forgets the order and its draft; requests still running are dropped. */
    public static synchronized void reset() {
        if (instance != null) {
            instance.pendingRequests.dispose();
            instance.availabilityCheck.dispose();
        }
        instance = null;
    }

    private static OrdersApi api() {
        return ApiClient.create(OrdersApi.class);
    }

    // The order

    public Order getCurrentOrder() {
        return currentOrder;
    }

    /** The crew has taken the order; one that it waits for (waiting_confirm) may still turn it down. */
    public boolean isCrewAssigned() {
        Order order = currentOrder;
        return order != null && order.getCrew() != null && !"waiting_confirm".equals(order.getState());
    }

    /** -1 when there is no order. */
    public long getOrderId() {
        Order order = currentOrder;
        return order != null ? order.getId() : -1;
    }

    private synchronized void setCurrentOrder(Order order) {
        currentOrder = order;
        bufferedUnreadCount = order.getUnreadMessages();
        Crew crew = order.getCrew();
        if (crew != null)
            selectedCrew = crew;
        if (crew != null && (crew.getLatitude() != 0 || crew.getLongitude() != 0)) {
            CrewPosition position = new CrewPosition(new LatLng(crew.getLatitude(), crew.getLongitude()),
                    Calendar.getInstance(), crew.getCourse(), 0);
            if (crewLocations.isEmpty() || !crewLocations.get(crewLocations.size() - 1).isSameLocation(position))
                crewLocations.add(position);
        }
    }

    /** The back button leaves the order to the server: this app follows it no more. */
    public void clearCurrentOrder() {
        currentOrder = null;
        selectedCrew = null;
    }

    /**
     * Loads the order and its payment options from the server and makes it the current one. Another
     * order, or one restored without a draft, gets its draft as it was sent, so it can be edited and
     * sped up.
     */
    public Single<Long> loadOrder(long orderId) {
        return Single.defer(() -> getOrder(orderId)).doOnSuccess(order -> {
            if (orderDraft == null || order.getId() != getOrderId()) {
                selectedCrew = null;
                restoreDraft(order);
            }
            setCurrentOrder(order);
        }).map(Order::getId);
    }

    private void restoreDraft(Order order) {
        CrewType crewType = null;
        for (CrewType type : MarkerUtils.getCrewTypes())
            if (type.getId() == order.getCrewTypeId())
                crewType = type;
        OrderPoint[] addresses = order.getAddresses() != null ? order.getAddresses() : new OrderPoint[0];
        orderDraft = new OrderDraft(new ArrayList<>(Arrays.asList(addresses)), crewType, -1, order.getAcceleration());
        sentDraft = orderDraft.copy();
    }

    /** The order, once the payment prompts have its payment options. */
    private static Single<Order> getOrder(long orderId) {
        return api().getOrder(orderId).flatMap(order -> PaymentManager.getInstance().loadOptions(orderId).map(options -> order));
    }

    /**
     * The order as the server has it, with its payment options, every few seconds, until it has finish
     * info. An order that the server has lost ends it with error 104.
     */
    public Flowable<Order> getOrderUpdates() {
        return Flowable.interval(0, ORDER_UPDATE_SECONDS, TimeUnit.SECONDS)
                .onBackpressureDrop()
                .filter(tick -> getOrderId() != -1)
                .concatMapSingle(tick -> getOrder(getOrderId()))
                .doOnNext(this::setCurrentOrder)
                .takeUntil(order -> order.getFinishInfo() != null);
    }

    public boolean hasExistingOrder() {
        return getOrderId() != -1 && !isOrderClosed();
    }

    /** Closed once it has finish info: calculated, finished, aborted or cancelled. */
    public boolean isOrderClosed() {
        Order order = currentOrder;
        return order != null && order.getFinishInfo() != null;
    }

    /** An order that has no crew yet while the service searches for one. */
    public boolean isSearching() {
        Order order = currentOrder;
        return order != null && order.getCrew() == null && "new".equals(order.getState());
    }

    /** The order's state changes nothing on screen while the order is being updated or is closed. */
    public boolean isOrderStateLocked() {
        return orderUpdating || isOrderClosed();
    }

    public boolean isHoldConfirmed() {
        Order order = currentOrder;
        return order != null && order.isHoldConfirmed();
    }

    public boolean isGpayPayment() {
        return PaymentManager.getInstance().getOptions().isGpay();
    }

    /** True when the unpaid order may be cancelled; the cancel itself is cancelOrder(). */
    public boolean cancelUnpaidOrder() {
        Order order = currentOrder;
        return order != null && !order.isPaid();
    }

    // Booking and editing

    public OrderDraft getOrderDraft() {
        return orderDraft;
    }

    /** The order to book or the edited one; each change goes to getDraftUpdates(), null drops it. */
    public void setOrderDraft(OrderDraft draft) {
        orderDraft = draft;
        preliminaryInfo = null;
        if (draft != null)
            draftUpdates.onNext(draft);
    }

    public Observable<OrderDraft> getDraftUpdates() {
        return draftUpdates.hide();
    }

    /** Puts the address picked on the map in the draft at the edited index; null ends the editing. */
    public void setEditedAddress(OrderPoint address) {
        OrderDraft draft = orderDraft;
        if (draft == null)
            return;
        int index = draft.getEditedAddressIndex();
        if (address == null)
            draft.setEditedAddressIndex(-1);
        else if (index >= 0 && index < draft.getAddressCount())
            draft.getAddresses().set(index, address);
        else
            draft.getAddresses().add(address);
        setOrderDraft(draft);
    }

    /** Before it is created, the order can always be edited; then only until the trip starts. */
    public boolean isOrderEditable() {
        Order order = currentOrder;
        return orderDraft != null && (order == null || EDITABLE_STATES.contains(order.getState()));
    }

    public boolean canUpdateOrder() {
        Order order = currentOrder;
        return order != null && !orderUpdating && EDITABLE_STATES.contains(order.getState());
    }

    public boolean isOrderUpdating() {
        return orderUpdating;
    }

    public boolean hasChanges(OrderDraft.ChangeType type) {
        OrderDraft draft = orderDraft;
        OrderDraft sent = sentDraft;
        if (draft == null || sent == null)
            return false;
        boolean addresses = !draft.getAddresses().equals(sent.getAddresses());
        return type == OrderDraft.ChangeType.ADDRESSES ? addresses
                : addresses || crewTypeId(draft) != crewTypeId(sent) || draft.getAcceleration() != sent.getAcceleration();
    }

    /** Sends the draft's changes and its acceleration; the server answers with the new price or a refusal. */
    public Single<OrderDraft.UpdateResult> updateOrder() {
        return Single.defer(() -> {
            OrderDraft draft = orderDraft.copy();
            orderUpdating = true;
            return api().updateOrder(getOrderId(), body(draft, null)).doOnSuccess(result -> {
                if (result.code == OrderDraft.UPDATE_SUCCESS)
                    sentDraft = draft;
            });
        }).doFinally(() -> orderUpdating = false);
    }

    /** The current order takes the draft's addresses, as the server took them. */
    public void applyDraft() {
        Order order = currentOrder;
        OrderDraft draft = orderDraft;
        if (order != null && draft != null && draft.getAddressCount() > 0) {
            order.setAddresses(draft.getAddresses().toArray(new OrderPoint[0]));
            order.setSearchPoint(draft.getAddresses().get(0));
        }
    }

    public boolean needsPreliminaryInfo() {
        return orderDraft != null && preliminaryInfo == null;
    }

    public Single<OrderPreliminaryInfo> loadPreliminaryInfo() {
        return Single.defer(() -> calculatePreliminaryCost(orderDraft));
    }

    public OrderPreliminaryInfo getPreliminaryInfo() {
        return preliminaryInfo;
    }

    /** The price of the draft's trip, with its acceleration, as the server works it out. */
    public Single<OrderPreliminaryInfo> calculatePreliminaryCost(OrderDraft draft) {
        return Single.defer(() -> api().calculateCost(body(draft, null)))
                .doOnSuccess(info -> preliminaryInfo = info)
                .doOnSubscribe(pendingRequests::add);
    }

    private static int crewTypeId(OrderDraft draft) {
        return draft.getCrewType() != null ? draft.getCrewType().getId() : 0;
    }

    private static Map<String, Object> body(OrderDraft draft, Crew crew) {
        Map<String, Object> body = new HashMap<>();
        body.put("addresses", draft.getAddresses());
        body.put("crewTypeId", crewTypeId(draft));
        body.put("acceleration", draft.getAcceleration());
        if (crew != null)
            body.put("crewId", crew.getId());
        return body;
    }

    /**
     * Books the draft: with the picked crew, or for the service to search when auto search is on. A
     * created order becomes the current one, with its payment options, and goes on the stack. An order
     * that still searches is searched on, not booked again.
     */
    public Single<OrderForCreatingResponse> createOrder() {
        return Single.defer(() -> {
            OrderDraft draft = orderDraft != null ? orderDraft.copy() : new OrderDraft();
            Crew crew = searchSettings.isAutoSearchEnabled() ? null : selectedCrew;
            return api().createOrder(body(draft, crew)).flatMap(response -> response.isCreated()
                    ? PaymentManager.getInstance().loadOptions(response.getOrder().getId()).map(options -> response)
                    : Single.just(response)).doOnSuccess(response -> {
                if (response.isCreated()) {
                    sentDraft = draft;
                    setCurrentOrder(response.getOrder());
                    trackedOrderId = getOrderId();
                    orderStack.add(String.valueOf(trackedOrderId));
                }
            });
        }).doOnSubscribe(pendingRequests::add);
    }

    public void saveCreateResponse(OrderForCreatingResponse response) {
        createResponse = response;
    }

    public Completable cancelOrder() {
        return Completable.defer(() -> api().cancelOrder(getOrderId()));
    }

    /** Asks for a call from the crew; when the server takes none now, ends with CallUnavailableException. */
    public Completable requestCall() {
        return Completable.defer(() -> api().requestCall(getOrderId())).onErrorResumeNext(e -> Completable.error(
                e instanceof ServerException && ((ServerException) e).getCode() == CALL_UNAVAILABLE_CODE
                        ? new CallUnavailableException() : e));
    }

    /** Loads the order again, for its crew's details. */
    public Completable refreshCrewInfo() {
        return Completable.defer(() -> api().getOrder(getOrderId()).doOnSuccess(this::setCurrentOrder).ignoreElement());
    }

    /** The client's orders in progress on the server. */
    public Flowable<List<ActiveOrderInfo>> getActiveOrders() {
        return Single.defer(() -> api().getActiveOrders()).doOnSuccess(orders -> activeOrders = orders).toFlowable();
    }

    /** As last loaded; 0 before. */
    public int getActiveOrdersCount() {
        List<ActiveOrderInfo> orders = activeOrders;
        return orders != null ? orders.size() : 0;
    }

    /** The orders list shows once the client's active orders have loaded. */
    public boolean isOrdersListEnabled() {
        return activeOrders != null;
    }

    public boolean isAuthorized() {
        return AppSettings.getInstance().getClientPhone() != null;
    }

    /** A referral link ends with the visit token. */
    public Single<String> parseReferralLink(Uri data) {
        return Single.fromCallable(() -> {
            String token = data.getLastPathSegment();
            if (token == null)
                throw new IllegalArgumentException("No visit token in " + data);
            return token;
        });
    }

    public void cancelPendingRequests() {
        pendingRequests.clear();
    }

    public void stopAvailabilityCheck() {
        availabilityCheck.clear();
    }

    public boolean isOrderInStack(String orderId) {
        return orderStack.contains(orderId);
    }

    public void removeFromStack(String orderId) {
        orderStack.remove(orderId);
    }

    public LaunchData getLaunchData() {
        return new LaunchData(orderDraft != null ? orderDraft.copy() : null);
    }

    /** The finished order's draft books its trip again. */
    public void restoreLaunchData(LaunchData data) {
        if (data != null && data.getDraft() != null)
            setOrderDraft(data.getDraft());
    }

    /** Begins to follow the current order; needsRecreate() tells when another one takes its place. */
    public void startTracking() {
        trackedOrderId = getOrderId();
    }

    public boolean needsRecreate() {
        return getOrderId() != trackedOrderId;
    }

    // Crews

    /** The crew picked for the order, or the one that took it. */
    public Crew getSelectedCrew() {
        return selectedCrew;
    }

    public void setSelectedCrew(Crew crew) {
        selectedCrew = crew;
    }

    public SearchSettings getSearchSettings() {
        return searchSettings;
    }

    public boolean isAutoSearchPending() {
        return autoSearchPending;
    }

    public void setAutoSearchPending(boolean autoSearchPending) {
        this.autoSearchPending = autoSearchPending;
    }

    /** The company's setting; no auto search until its settings load. */
    public boolean isAutoSearchAllowed() {
        CompanySettings settings = AppSettings.getInstance().getCompanySettings();
        return settings != null && settings.getAutoSearchAllowed();
    }

    /** The client picked the crew before ordering, and it has not turned out unavailable. */
    public boolean isCrewPreselected() {
        return selectedCrew != null && !crewUnavailable;
    }

    public void setCrewUnavailable(boolean crewUnavailable) {
        this.crewUnavailable = crewUnavailable;
    }

    public boolean canSelectCrew() {
        return selectedCrew != null && searchSettings.isCrewSelectionAllowed();
    }

    /** The crew turned the order down: the crews lists leave it out from now on. */
    public synchronized void excludeCrew(Crew crew) {
        excludedCrews.add(crew.getId());
    }

    public synchronized boolean isCrewExcluded(Crew crew) {
        return excludedCrews.contains(crew.getId());
    }

    /**
     * Asks whether the picked crew, or with auto search any crew, can take the order. An existing
     * order gets that crew, or goes back to the search.
     */
    public Single<Boolean> checkCrewAvailability() {
        return Single.defer(() -> {
            Map<String, Object> request = new HashMap<>();
            long orderId = getOrderId();
            if (orderId != -1)
                request.put("orderId", orderId);
            if (!searchSettings.isAutoSearchEnabled() && selectedCrew != null)
                request.put("crewId", selectedCrew.getId());
            return api().checkAvailability(request).map(answer -> answer.get("available").getAsBoolean());
        }).doOnSubscribe(availabilityCheck::add);
    }

    // Where the client and the crew are

    public Location getClientLocation() {
        return clientLocation;
    }

    public void setClientLocation(Location location) {
        clientLocation = location;
    }

    public void setPickedLocation(Location location) {
        pickedLocation = location;
    }

    public synchronized List<CrewPosition> getCrewLocations() {
        return new ArrayList<>(crewLocations);
    }

    public synchronized void clearCrewLocations() {
        crewLocations.clear();
    }

    // Chat with the driver

    /** While the order is in progress with its crew. */
    public boolean isChatAvailable() {
        Order order = currentOrder;
        return order != null && order.getCrew() != null && Order.getActiveStates().contains(order.getState());
    }

    public int getBufferedUnreadCount() {
        return bufferedUnreadCount;
    }

    public void clearPushMessages() {
        bufferedUnreadCount = 0;
    }

    /** The whole chat: what came after the last message known here is loaded and added. */
    public Single<List<ChatMessage>> loadChatMessages() {
        return Single.defer(() -> ApiClient.create(ChatApi.class).getMessages(getOrderId(), lastMessageId()))
                .map(messages -> {
                    synchronized (this) {
                        chatHistory.addAll(messages);
                        bufferedUnreadCount = 0;
                        return new ArrayList<>(chatHistory);
                    }
                });
    }

    private synchronized long lastMessageId() {
        return chatHistory.isEmpty() ? 0 : chatHistory.get(chatHistory.size() - 1).getId();
    }

    public synchronized void clearChatHistory() {
        chatHistory.clear();
    }

    public Completable sendChatMessage(String text) {
        Map<String, Object> message = new HashMap<>();
        message.put("text", text);
        return Completable.defer(() -> ApiClient.create(ChatApi.class).send(getOrderId(), message));
    }

    public Completable sendChatLocation(Location location) {
        Map<String, Object> message = new HashMap<>();
        message.put("latitude", location.getLatitude());
        message.put("longitude", location.getLongitude());
        return Completable.defer(() -> ApiClient.create(ChatApi.class).send(getOrderId(), message));
    }
}
