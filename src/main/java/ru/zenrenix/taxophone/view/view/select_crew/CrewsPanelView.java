/*
 * Keeps the panel's UI flags in fields and redraws everything from them in render, which most
 * setters call. The data is read anew on each render from the OrderManager, CrewsManager and
 * CrewTypesManager singletons. Drags and moves to expanded or single-item height are handed to the
 * listener together with the dividers, second background and flap, so the listener does the
 * animation. Editing works on OrderManager's draft: address options, picking on the map, removing
 * an address and choosing a tariff change the draft and report it to the listener. init wires the
 * header, buttons and the activity's tabs, so it must run after setListener, and release detaches
 * the tab listener.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.crews.CrewsManager;
import ru.zenrenix.taxophone.core.crewtypes.CrewTypesManager;
import ru.zenrenix.taxophone.core.order.OrderManager;
import ru.zenrenix.taxophone.core.orders.models.address.OrderPoint;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.utils.animation.PanelAnimator;
import ru.zenrenix.taxophone.view.view.models.AddressType;
import ru.zenrenix.taxophone.view.view.models.ContainerState;
import ru.zenrenix.taxophone.view.view.models.CrewsPanelState;
import ru.zenrenix.taxophone.view.view.models.CrewsTab;
import ru.zenrenix.taxophone.view.view.overlays.markers.MarkerUtils;

/**
 * The draggable panel above the bottom views: the crews list with its tabs and the selected crew,
 * the order's details and price, and the editor of a created order (its addresses, picked on the
 * map, and its tariff).
 */
public class CrewsPanelView extends LinearLayout {

    public interface Listener {
        void onCrewSelected(Crew crew);

        void onTabSelected(CrewsTab tab);

        void collapsePanel(View bottomDivider, View topDivider, View largeDivider);

        void expandPanel(View secondBackground, View bottomDivider, View topDivider, View largeDivider, View flap,
                boolean editing);

        void showSingleItem(View secondBackground, View bottomDivider, View topDivider, View largeDivider, View flap);

        void onPanelDrag(MotionEvent event, View secondBackground, View bottomDivider, View topDivider,
                View largeDivider, View flap);

        void setMainContainerVisibility(int visibility);

        void setIndicatorVisible(boolean visible);

        void setDetailsShown(boolean shown);

        void showActionButton(boolean visible, Runnable buttonListener);

        void setActionButtonText(String title);

        void disableActionButton();

        void onOrderDraftChanged(OrderDraft draft);

        void applyOrderChanges();

        void startAddressSelection(AddressType addressType, OrderDraft order, Runnable mapDataListener);

        void finishAddressSelection(Runnable mapPositionAcceptListener);

        void orderWithSelectedCrew();

        void showOrderStatus();

        void allowBackNavigation();
    }

    private Listener listener;
    /**
     * Taken from the activity, not from this panel's layout; it stays null until init runs.
     */
    private TabLayout tabs;
    /**
     * Picks the title, the edit button and whether the crews list applies; null hides the
     * container.
     */
    private CrewsPanelState orderState;
    /**
     * Set and read from outside; render does not use it.
     */
    private ContainerState animatingState = ContainerState.FULLY_EXPANDED;
    private CrewsTab tab = CrewsTab.NEAREST;
    /**
     * The list shows only while a crew is being selected and this flag, listExpanded and
     * crewsVisible are all true.
     */
    private boolean expandedLayout = true;
    private boolean listExpanded = true;
    private boolean crewsVisible = true;
    /**
     * Highlights the selected crew's row. It is set by a row tap and cleared by resetSelection.
     */
    private boolean listItemSelected;
    private boolean detailsOpen;
    private boolean editing;
    /**
     * True from pickOnMap until the picked point is accepted.
     */
    private boolean selectingOnMap;
    private boolean tariffListOpen;
    /** The address whose options are open; -1 when none. */
    private int optionsIndex = -1;
    private boolean priceLoading;
    private boolean actionsBlocked;
    /**
     * While true, the price line reads as updating instead of showing a price.
     */
    private boolean orderUpdatedNow;
    private boolean orderMarkShown;
    private boolean searchAnimation;
    /**
     * Null hides the token line.
     */
    private String visitToken;
    /**
     * The crews last drawn. They stay as they are while the list is frozen or no crews are known.
     */
    private List<Crew> crews = new ArrayList<>();
    private final View header;
    private final View flap;
    private final View secondBackground;
    private final View topDivider;
    private final View bottomDivider;
    private final View largeDivider;
    private final TextView title;
    private final View searchProgress;
    private final TextView mark;
    private final Button editButton;
    private final TextView noCrewsText;
    private final View listScroll;
    private final LinearLayout list;
    private final TextView selectedCrew;
    private final View crewDetails;
    private final TextView crewDetailsText;
    private final View orderCrewButton;
    private final View orderDetails;
    private final TextView addressesText;
    private final TextView priceText;
    private final View priceProgress;
    private final TextView visitTokenText;
    private final View editor;
    private final LinearLayout editorAddresses;
    private final Button tariffButton;
    private final View options;
    private final View removeButton;
    private final LinearLayout tariffs;

    public CrewsPanelView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_crews_panel, this, true);
        header = findViewById(R.id.crews_panel_header);
        flap = findViewById(R.id.crews_panel_flap);
        secondBackground = findViewById(R.id.crews_panel_second_background);
        topDivider = findViewById(R.id.crews_panel_top_divider);
        bottomDivider = findViewById(R.id.crews_panel_bottom_divider);
        largeDivider = findViewById(R.id.crews_panel_large_divider);
        title = findViewById(R.id.crews_panel_title);
        searchProgress = findViewById(R.id.crews_panel_search_progress);
        mark = findViewById(R.id.crews_panel_mark);
        editButton = findViewById(R.id.crews_panel_edit);
        noCrewsText = findViewById(R.id.crews_panel_no_crews);
        listScroll = findViewById(R.id.crews_panel_list_scroll);
        list = findViewById(R.id.crews_panel_list);
        selectedCrew = findViewById(R.id.crews_panel_selected);
        crewDetails = findViewById(R.id.crews_panel_crew_details);
        crewDetailsText = findViewById(R.id.crews_panel_crew_details_text);
        orderCrewButton = findViewById(R.id.crews_panel_order_crew);
        orderDetails = findViewById(R.id.crews_panel_order_details);
        addressesText = findViewById(R.id.crews_panel_addresses);
        priceText = findViewById(R.id.crews_panel_price);
        priceProgress = findViewById(R.id.crews_panel_price_progress);
        visitTokenText = findViewById(R.id.crews_panel_visit_token);
        editor = findViewById(R.id.crews_panel_editor);
        editorAddresses = findViewById(R.id.crews_panel_editor_addresses);
        tariffButton = findViewById(R.id.crews_panel_tariff);
        options = findViewById(R.id.crews_panel_options);
        removeButton = findViewById(R.id.crews_panel_remove);
        tariffs = findViewById(R.id.crews_panel_tariffs);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Dragging the header moves the panel. The tabs are the screen's indicator above the map.
     */
    public void init() {
        // Returning true keeps every event of the drag coming to the header.
        header.setOnTouchListener((v, event) -> {
            listener.onPanelDrag(event, secondBackground, bottomDivider, topDivider, largeDivider, flap);
            return true;
        });
        selectedCrew.setOnClickListener(v -> {
            // The flag, the listener and the redraw change together, so panel and listener agree
            // on whether details are shown.
            detailsOpen = !detailsOpen;
            listener.setDetailsShown(detailsOpen);
            render();
        });
        orderCrewButton.setOnClickListener(v -> listener.orderWithSelectedCrew());
        editButton.setOnClickListener(v -> listener.expandPanel(secondBackground, bottomDivider, topDivider,
                largeDivider, flap, true));
        findViewById(R.id.crews_panel_add_address).setOnClickListener(
                v -> openOptions(OrderManager.getInstance().getOrderDraft().getAddressCount()));
        findViewById(R.id.crews_panel_pick_on_map).setOnClickListener(v -> pickOnMap(optionsIndex));
        removeButton.setOnClickListener(v -> removeAddress(optionsIndex));
        tariffButton.setOnClickListener(v -> {
            tariffListOpen = true;
            listener.allowBackNavigation();
            render();
        });
        // The cast needs the panel to be made with an activity context; the indicator is found in
        // the activity's layout.
        tabs = ((Activity) getContext()).findViewById(R.id.indicator);
        for (CrewsTab crewsTab : CrewsTab.values()) {
            // Tabs are added in enum order, so a tab's position equals its CrewsTab ordinal. The
            // current tab is selected as it is added.
            tabs.addTab(tabs.newTab().setText(crewsTab.getTitle()), crewsTab == tab);
        }
        // Added after the tabs, so the first selection is not reported.
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab selected) {
                // The position maps back to the enum through values(), in the same order the tabs
                // were added.
                tab = CrewsTab.values()[selected.getPosition()];
                // The redraw comes first, so the list already holds the new tab's crews when the
                // listener hears of it.
                render();
                listener.onTabSelected(tab);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab unselected) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab reselected) {
            }
        });
    }

    /** Null hides the panel. */
    public void setOrderState(CrewsPanelState orderState) {
        // No redraw here; the next render applies the state.
        this.orderState = orderState;
    }

    public ContainerState getAnimatingState() {
        return animatingState;
    }

    public void setAnimatingContainerState(ContainerState animatingState) {
        this.animatingState = animatingState;
    }

    public void showExpandedLayout() {
        expandedLayout = true;
        render();
    }

    public void showCollapsedLayout() {
        expandedLayout = false;
        render();
    }

    public void prepareCollapsed() {
        listExpanded = false;
        // The list stays hidden after the layout is expanded again until expandList is called.
        showCollapsedLayout();
    }

    public void prepareForCrewOrder() {
        listExpanded = false;
        // closeDetails always redraws, so this shows the change at once.
        closeDetails();
    }

    /** After the panel's animations, the tabs show together with the crews list. */
    public void onExpanded() {
        render();
    }

    public void onCollapsed() {
        render();
    }

    public void closeDetails() {
        // The listener hears only an actual close, never a second one.
        if (detailsOpen) {
            detailsOpen = false;
            listener.setDetailsShown(false);
        }
        render();
    }

    public void showOrderMark() {
        orderMarkShown = true;
        render();
    }

    public boolean hasNoAvailableCrews() {
        return !CrewsManager.getInstance().hasAvailableCrews();
    }

    public TextView getNoAvailableCrewsTextView() {
        return noCrewsText;
    }

    public View getOrderDetailView() {
        return orderDetails;
    }

    public boolean isOrderCreated() {
        // An order id of -1 means no order has been created.
        return OrderManager.getInstance().getOrderId() != -1;
    }

    public int getVisibleHeight() {
        // Zero while the panel or an ancestor is hidden, so no space is counted for it.
        return isShown() ? getHeight() : 0;
    }

    public int getDraggableViewHeight() {
        // The header's measured height is what stays showing when collapsed, and it is also the
        // main container's minimum.
        return PanelAnimator.measureHeight(header);
    }

    public int getMainContainerMinHeight() {
        return getDraggableViewHeight();
    }

    public void collapseList() {
        listExpanded = false;
        render();
    }

    public void expandList() {
        listExpanded = true;
        render();
    }

    public void setCrewsVisible(boolean crewsVisible) {
        // These setters do not redraw; their change shows at the next render.
        this.crewsVisible = crewsVisible;
    }

    public void setListItemSelected(boolean listItemSelected) {
        this.listItemSelected = listItemSelected;
    }

    public void resetSelection() {
        listItemSelected = false;
        // Neither the listener nor the view is updated here.
        detailsOpen = false;
    }

    /** The list starts empty and fills from the next crews that come. */
    public void clearCrews() {
        crews = new ArrayList<>();
        // The next render refills the list from CrewsManager unless the list is frozen.
        list.removeAllViews();
    }

    public void setCurrentTabsState(CrewsTab crewsTab) {
        tab = crewsTab;
        // init must have run, since tabs is null before it. Selecting a different tab fires
        // onTabSelected, which redraws and tells the listener; selecting the current one only
        // reaches onTabReselected, which does nothing.
        TabLayout.Tab shown = tabs.getTabAt(crewsTab.ordinal());
        if (shown != null) {
            shown.select();
        }
    }

    public void startSearchAnimation() {
        // Only the flag is raised. The spinner shows at the next render, and only in
        // ORDER_AUTO_SEARCH.
        searchAnimation = true;
    }

    public void showTripDetails() {
        orderDetails.setVisibility(View.VISIBLE);
        render();
    }

    public void setVisitToken(String visitToken) {
        this.visitToken = visitToken;
        render();
    }

    public boolean isPriceLoading() {
        return priceLoading;
    }

    public void setPriceLoading(boolean priceLoading) {
        this.priceLoading = priceLoading;
        updatePrice();
    }

    /** The draft's price once it is worked out, else the order's. */
    public void updatePrice() {
        OrderPreliminaryInfo info = OrderManager.getInstance().getPreliminaryInfo();
        Order order = OrderManager.getInstance().getCurrentOrder();
        // Uses the draft's preliminary price if there is one, else the current order's, else 0.
        // Any price of 0 or less leaves the line empty; with no info and an order price of 350,
        // 350 is shown.
        double price = info != null ? info.getPrice() : order != null ? order.getPrice() : 0;
        priceText.setText(price > 0 ? getContext().getString(R.string.crews_panel_price, price) : null);
        priceProgress.setVisibility(priceLoading ? View.VISIBLE : View.GONE);
    }

    // Editing a created order

    public void startEditing() {
        editing = true;
        // While editing, the action button is relabelled and applies the changes.
        listener.setActionButtonText(getContext().getString(R.string.fragment_referral_code_checked_button));
        listener.showActionButton(true, () -> listener.applyOrderChanges());
        render();
    }

    public boolean isEditing() {
        return editing;
    }

    public boolean isSelectingOnMap() {
        return selectingOnMap;
    }

    public void setActionsBlocked(boolean actionsBlocked) {
        this.actionsBlocked = actionsBlocked;
        render();
    }

    public void setOrderUpdatedNow(boolean orderUpdatedNow) {
        this.orderUpdatedNow = orderUpdatedNow;
        render();
    }

    /** The server took the changes: the editor closes and the order's status returns. */
    public void onOrderUpdated() {
        editing = false;
        // The action button is hidden and loses its action.
        listener.showActionButton(false, null);
        listener.showOrderStatus();
        render();
    }

    public void onActionButtonClicked() {
        // Clears focus inside the panel, ending any text entry before the action goes on.
        resetFocusState();
    }

    public void hideAddressEditor() {
        editing = false;
        render();
    }

    public void hideOptions() {
        optionsIndex = -1;
        render();
    }

    public boolean isOptionsOpen() {
        return optionsIndex >= 0;
    }

    public void closeOptions() {
        hideOptions();
    }

    public boolean isTariffListOpen() {
        return tariffListOpen;
    }

    public void closeTariffList() {
        tariffListOpen = false;
        render();
    }

    public void resetFocusState() {
        View focused = findFocus();
        if (focused != null) {
            focused.clearFocus();
        }
    }

    public void release() {
        if (tabs != null) {
            tabs.clearOnTabSelectedListeners();
        }
    }

    public void render() {
        // Only the container is hidden for a null state; the rest is still redrawn.
        listener.setMainContainerVisibility(orderState == null ? View.GONE : View.VISIBLE);
        boolean selecting = orderState == CrewsPanelState.SELECTING_AVAILABLE_CREW;
        // ORDER_AUTO_SEARCH shows searching and selection shows choose; any other state, null
        // included, shows the order title.
        title.setText(orderState == CrewsPanelState.ORDER_AUTO_SEARCH ? R.string.crews_panel_searching
                : selecting ? R.string.crews_panel_choose : R.string.crews_panel_order);
        setShown(searchProgress, searchAnimation && orderState == CrewsPanelState.ORDER_AUTO_SEARCH);
        setShown(mark, orderMarkShown);
        // Editing is offered only for a created order being updated, while not already editing or
        // blocked, and when OrderManager allows it.
        setShown(editButton, orderState == CrewsPanelState.UPDATING_CREATED_ORDER_STATE && !editing
                && !actionsBlocked && OrderManager.getInstance().isOrderEditable());
        renderCrews(selecting);
        addressesText.setText(getAddressesText());
        setShown(visitTokenText, visitToken != null);
        // The text is set even for a null token, but it is hidden then.
        visitTokenText.setText(getContext().getString(R.string.crews_panel_visit_token, visitToken));
        // When updating, the price text is replaced but the price spinner keeps its last
        // visibility.
        if (orderUpdatedNow) {
            priceText.setText(R.string.crews_panel_updating);
        } else {
            updatePrice();
        }
        renderEditor();
    }

    /** The crews of the tab, unless the list holds still for a picked crew. */
    private void renderCrews(boolean selecting) {
        List<Crew> available = CrewsManager.getInstance().getCrews();
        // While frozen, or when no crews are known, the previous crews stay so rows do not shift
        // under a picked crew.
        if (!CrewsManager.getInstance().isListFrozen() && available != null) {
            crews = tab.filter(available);
        }
        Crew selected = OrderManager.getInstance().getSelectedCrew();
        list.removeAllViews();
        // Every row is rebuilt on each render, and each row's click keeps its own crew.
        for (Crew crew : crews) {
            TextView row = new TextView(getContext());
            row.setPadding(0, 0, 0, (int) getResources().getDimension(R.dimen.small_margin));
            row.setText(crew.getCar());
            // A row is highlighted only after a tap in the list and when its crew equals
            // OrderManager's selected one.
            row.setBackgroundResource(listItemSelected && crew.equals(selected)
                    ? R.color.selected_crew : R.color.panel_background);
            row.setOnClickListener(v -> onCrewClicked(crew));
            list.addView(row);
        }
        // For example, while selecting with the layout and list expanded and crews visible, the
        // list and the tab indicator show. Clear any one of these and the selected crew's line
        // shows instead, if there is one.
        boolean listShown = selecting && expandedLayout && listExpanded && crewsVisible;
        setShown(listScroll, listShown);
        listener.setIndicatorVisible(listShown);
        // The empty message follows the filtered list, so it also shows when no crews are nearest.
        setShown(noCrewsText, selecting && crews.isEmpty());
        Order order = OrderManager.getInstance().getCurrentOrder();
        // Once the order has a crew, that crew is shown instead of the selected one.
        Crew shownCrew = order != null && order.getCrew() != null ? order.getCrew() : selected;
        setShown(selectedCrew, !listShown && shownCrew != null);
        selectedCrew.setText(shownCrew != null ? shownCrew.getCar() : null);
        setShown(crewDetails, detailsOpen && shownCrew != null);
        crewDetailsText.setText(shownCrew != null ? shownCrew.getPhone() : null);
        // Ordering is offered only while selecting and once a crew is selected.
        setShown(orderCrewButton, selecting && selected != null);
    }

    private void renderEditor() {
        setShown(editor, editing);
        setShown(options, editing && optionsIndex >= 0);
        setShown(tariffs, editing && tariffListOpen);
        // When not editing, the rows are left as last built but hidden.
        if (!editing) {
            return;
        }
        OrderDraft draft = OrderManager.getInstance().getOrderDraft();
        editorAddresses.removeAllViews();
        for (int i = 0; i < draft.getAddressCount(); i++) {
            // A copy of i for the click lambda, which needs a value that does not change.
            int index = i;
            Button row = new Button(getContext());
            row.setText(getAddressLine(draft, i));
            row.setEnabled(!actionsBlocked);
            row.setOnClickListener(v -> openOptions(index));
            editorAddresses.addView(row);
        }
        // The order keeps a departure and an arrival; the addresses beyond two can be taken off.
        setShown(removeButton, optionsIndex > 0 && optionsIndex < draft.getAddressCount() && draft.getAddressCount() > 2);
        CrewType crewType = draft.getCrewType();
        tariffButton.setText(getContext().getString(R.string.crews_panel_tariff,
                crewType != null ? crewType.getName() : "-"));
        tariffs.removeAllViews();
        // The company's crew types, none until its settings load.
        for (CrewType type : MarkerUtils.getCrewTypes()) {
            Button row = new Button(getContext());
            row.setText(type.getName());
            row.setOnClickListener(v -> selectTariff(type));
            tariffs.addView(row);
        }
    }

    private void onCrewClicked(Crew crew) {
        listItemSelected = true;
        listener.onCrewSelected(crew);
        // A row tap selects the crew and asks the listener to shrink the panel to that one item.
        listener.showSingleItem(secondBackground, bottomDivider, topDivider, largeDivider, flap);
    }

    private void openOptions(int index) {
        optionsIndex = index;
        listener.allowBackNavigation();
        render();
    }

    /**
     * The map's pin picks the address; Done goes back to the editor, whose button applies the
     * changes again.
     */
    private void pickOnMap(int index) {
        OrderDraft draft = OrderManager.getInstance().getOrderDraft();
        // The draft learns which address the map edits before selection starts.
        draft.setEditedAddressIndex(index);
        // The options close while the map takes over.
        optionsIndex = -1;
        selectingOnMap = true;
        listener.setActionButtonText(getContext().getString(R.string.crews_panel_done));
        // The action button reads Done but stays disabled until the picked point is accepted.
        listener.disableActionButton();
        // Index 0 is picked as the departure. Every other index, including a new one at the end,
        // is picked as an arrival.
        listener.startAddressSelection(index == 0 ? AddressType.DEPARTURE : AddressType.ARRIVAL, draft, () -> {
            // Runs once the point is accepted: the button is relabelled and set to apply changes,
            // then the changed draft is reported and the panel redrawn.
            selectingOnMap = false;
            listener.setActionButtonText(getContext().getString(R.string.fragment_referral_code_checked_button));
            listener.finishAddressSelection(() -> listener.applyOrderChanges());
            listener.onOrderDraftChanged(draft);
            render();
        });
    }

    private void removeAddress(int index) {
        OrderDraft draft = OrderManager.getInstance().getOrderDraft();
        // List.remove(int) removes by position, and later addresses shift down by one. The draft
        // is stored back and reported before the options close.
        draft.getAddresses().remove(index);
        OrderManager.getInstance().setOrderDraft(draft);
        listener.onOrderDraftChanged(draft);
        hideOptions();
    }

    private void selectTariff(CrewType crewType) {
        OrderDraft draft = OrderManager.getInstance().getOrderDraft();
        draft.setCrewType(crewType);
        // The tariff also becomes CrewTypesManager's selected type, so both hold the same choice.
        CrewTypesManager.getInstance().setSelected(crewType);
        listener.onOrderDraftChanged(draft);
        closeTariffList();
    }


    private String getAddressesText() {
        OrderDraft draft = OrderManager.getInstance().getOrderDraft();
        // Without a draft the addresses line is empty.
        if (draft == null) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < draft.getAddressCount(); i++) {
            // Lines are joined with newlines, none before the first.
            text.append(i > 0 ? "\n" : "").append(getAddressLine(draft, i));
        }
        return text.toString();
    }

    /** The address's name in the order and where it is. */
    private String getAddressLine(OrderDraft draft, int index) {
        // With 3 addresses, index 0 is the departure, 1 a stop and 2 the arrival. With a single
        // address, index 0 is still the departure because that test comes first.
        int name = index == 0 ? R.string.pin_departure
                : index == draft.getAddressCount() - 1 ? R.string.pin_arrival : R.string.pin_stop;
        OrderPoint address = draft.getAddresses().get(index);
        return getContext().getString(name) + ": " + formatAddress(address.getLatitude(), address.getLongitude());
    }

    /** A point as the client reads it. */
    public static String formatAddress(double latitude, double longitude) {
        // Locale.US keeps a dot as the decimal sign on any device; for example, 55.75 and 37.6
        // become "55.75000, 37.60000".
        return String.format(Locale.US, "%.5f, %.5f", latitude, longitude);
    }

    static void setShown(View view, boolean shown) {
        // GONE, not INVISIBLE, so hidden views take up no space.
        view.setVisibility(shown ? View.VISIBLE : View.GONE);
    }
}
