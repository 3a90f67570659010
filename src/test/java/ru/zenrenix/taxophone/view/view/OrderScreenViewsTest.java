/*
 * Drives four order-screen views on their own, with no activity around them, through their
 * listeners. The cancel-button states, the cancel overlay, the acceleration panel, the panel drop
 * rule in PanelAnimator and the map's touch layer are each tested in turn. Every callback appends
 * a short string to the shared calls list, and each test compares that list with the expected
 * order of calls. OrderManager is a singleton that one test gives a draft, so it is reset after
 * every test.
 */
package ru.zenrenix.taxophone.view.view;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.order.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.utils.animation.PanelAnimator;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.models.ContainerState;
import ru.zenrenix.taxophone.view.view.models.OrderState;
import ru.zenrenix.taxophone.view.view.select_crew.CancelOrderView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderStatusView;
import ru.zenrenix.taxophone.view.view.select_crew.SelectCrewButtonsView;

@RunWith(RobolectricTestRunner.class)
public class OrderScreenViewsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test method, so each test starts with an empty list.
     */
    private final List<String> calls = new ArrayList<>();

    @After
    public void tearDown() {
        // Clears the draft the acceleration test put into the shared manager, so the next test
        // does not see it.
        OrderManager.reset();
    }

    /** A search is cancelled at once; a crew check or an order asks in the overlay, which closes confirmed only after the cancel. */
    @Test
    public void cancelAsksFirstExceptForASearch() {
        OrderStatusView status = new OrderStatusView(context);
        // A dynamic proxy stands for the whole Listener interface. Each call, whatever its method,
        // is logged as the method name plus its first argument, if it has one.
        status.setListener((OrderStatusView.Listener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {OrderStatusView.Listener.class}, (proxy, method, args) -> {
                    calls.add(method.getName() + (args != null ? " " + args[0] : ""));
                    return null;
                }));
        // A search is cancelled directly: the click reports AUTO_SEARCH_CANCELED through
        // onOrderStateChanged and opens no overlay.
        status.showSearching(false);
        status.cancelButton.performClick();
        status.showCheckingCrew(true);
        status.cancelButton.performClick();
        // With a crew assigned, the click first asks for refreshCrewInfo and then opens the
        // overlay for ORDER_CANCELED.
        status.showCrewAssigned(true);
        status.cancelButton.performClick();
        assertEquals(Arrays.asList("onOrderStateChanged AUTO_SEARCH_CANCELED",
                "showCancelView CHECKING_CREW_AVAILABILITY_CANCELED", "refreshCrewInfo",
                "showCancelView ORDER_CANCELED"), calls);

        // Cleared so the overlay's calls are compared on their own.
        calls.clear();
        CancelOrderView cancel = new CancelOrderView(context);
        cancel.setViewCloseListener(confirmed -> calls.add("closed " + confirmed));
        // The answer depends on the log size. On the first click the log is ["cancel"] (size 1),
        // so the cancel succeeds. On the second click it already holds "cancel", "closed true" and
        // "cancel" (size 3), so the cancel fails.
        cancel.setListener((onSuccess, onError) -> {
            calls.add("cancel");
            if (calls.size() == 1) {
                onSuccess.onSuccess();
            } else {
                onError.onError(new IllegalStateException());
            }
        });
        cancel.setCancelState(OrderState.ORDER_CANCELED);
        cancel.findViewById(R.id.cancel_order_confirm).performClick();
        cancel.findViewById(R.id.cancel_order_confirm).performClick();
        // The overlay closes only after the cancel answers, and it passes true on success and
        // false on error.
        assertEquals(Arrays.asList("cancel", "closed true", "cancel", "closed false"), calls);
    }

    /** The raise goes out with the order's update and is applied by the next order state it listens for. */
    @Test
    public void accelerationIsRequestedUntilSentAndAppliedWhenListenedFor() {
        // The draft is set on the manager because the view writes the chosen raise into the
        // current draft.
        OrderDraft draft = new OrderDraft(new ArrayList<>(), null, -1, 0);
        OrderManager.getInstance().setOrderDraft(draft);
        AccelerationView acceleration = new AccelerationView(context);
        new FrameLayout(context).addView(acceleration);
        acceleration.setAccelerationCompletedListener(new AccelerationView.Listener() {
            @Override
            public void closeAccelerationView() {
                calls.add("close");
            }

            @Override
            public void applyOrderChanges() {
                // Records whether a raise was still marked as requested when the order update went
                // out; the expected "apply true" shows it was.
                calls.add("apply " + acceleration.isAccelerationRequested());
            }
        });
        acceleration.findViewById(R.id.acceleration_raise).performClick();
        acceleration.findViewById(R.id.acceleration_raise).performClick();
        acceleration.findViewById(R.id.acceleration_send).performClick();
        // Two raises and a send leave 100 on the draft.
        assertEquals(100.0, draft.getAcceleration(), 0);
        // Once the update is sent, the request flag is cleared.
        acceleration.onAccelerationSent();
        assertFalse(acceleration.isAccelerationRequested());
        // Before listening is switched on, an applied acceleration changes nothing.
        acceleration.onAccelerationApplied();
        assertFalse(acceleration.isAccelerated());
        acceleration.setListenOrderStateUpdate(true);
        acceleration.onAccelerationApplied();
        // Once listening, the same call marks the order accelerated and keeps 100 as the last
        // value.
        assertTrue(acceleration.isAccelerated());
        assertEquals(100.0, acceleration.getLastAccelerationValue(), 0);
        // applyOrderChanges ran only once, at the send, and the view asked to close once.
        assertEquals(Arrays.asList("apply true", "close"), calls);
    }

    /** Released past half the screen the panel expands, else it shows the selected crew or collapses. */
    @Test
    public void releasedPanelExpandsPastHalfTheScreen() {
        FrameLayout root = new FrameLayout(context);
        FrameLayout mainContainer = new FrameLayout(context);
        root.addView(mainContainer);
        // The root is 1000 px tall, so half the screen is y = 500; the container starts there and
        // ends at 800.
        root.layout(0, 0, 600, 1000);
        mainContainer.layout(0, 500, 600, 800);
        SelectCrewButtonsView buttons = new SelectCrewButtonsView(context);
        View view = new View(context);
        ContainerState[] states = new ContainerState[3];
        // Releases at y = 100 (above the half) and twice at y = 700 (below it). The last argument
        // is true only for i = 1, so the expected states are FULLY_EXPANDED, SINGLE_ITEM and
        // FULLY_COLLAPSED.
        float[] releases = {100, 700, 700};
        for (int i = 0; i < 3; i++) {
            // obtain(downTime, eventTime, action, x, y, metaState) builds an ACTION_UP at the
            // release height.
            MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, releases[i], 0);
            states[i] = PanelAnimator.onPanelDrag(up, buttons, mainContainer, root, view, view,
                    ContainerState.SINGLE_ITEM, 50, i == 1);
        }
        assertEquals(Arrays.asList(ContainerState.FULLY_EXPANDED, ContainerState.SINGLE_ITEM,
                ContainerState.FULLY_COLLAPSED), Arrays.asList(states));
    }

    /** Touches reach the map only while it may be moved; otherwise taps do, and long presses when allowed. */
    @Test
    public void touchLayerForwardsTouchesOnlyWhileTheMapMayMove() {
        MapViewTouchableLayer layer = new MapViewTouchableLayer(context, null);
        layer.setListener(new MapViewTouchableLayer.Listener() {
            @Override
            public void onMapTouch(MotionEvent event) {
                calls.add("touch");
            }

            @Override
            public void onMapTap(MotionEvent event) {
                calls.add("tap");
            }

            @Override
            public void onMapLongPress(MotionEvent event) {
                calls.add("long press");
            }
        });
        // While the map may move, down and up are each passed on as onMapTouch and no tap is
        // reported.
        layer.setMapUserInteractionEnabled(true);
        touch(layer, MotionEvent.ACTION_DOWN, 0);
        touch(layer, MotionEvent.ACTION_UP, 50);
        // With map interaction off, a down and an up 50 ms apart count as one tap.
        layer.setMapUserInteractionEnabled(false);
        touch(layer, MotionEvent.ACTION_DOWN, 1000);
        touch(layer, MotionEvent.ACTION_UP, 1050);
        layer.setLongPressable(true);
        // A down with no up after it; advancing the main looper by 2 s lets the pending long press
        // fire.
        touch(layer, MotionEvent.ACTION_DOWN, 2000);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Arrays.asList("touch", "touch", "tap", "long press"), calls);
    }

    private static void touch(View view, int action, long time) {
        // Every event shares down time 0 and the point (10, 10); only the event time and the
        // action differ.
        view.onTouchEvent(MotionEvent.obtain(0, time, action, 10, 10, 0));
    }
}
