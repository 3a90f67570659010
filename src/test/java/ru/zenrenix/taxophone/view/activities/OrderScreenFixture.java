package ru.zenrenix.taxophone.view.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.Scheduler;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.crews.CrewsManager;
import ru.zenrenix.taxophone.core.order.OrderManager;
import ru.zenrenix.taxophone.core.settings.AppSettings;
import ru.zenrenix.taxophone.stubs.TaxiServerRule;
import ru.zenrenix.taxophone.view.view.map.maps.MapContainerView;
import ru.zenrenix.taxophone.view.view.models.MapPoint;

/**
 * The order screen as the app opens it, against the taxi server's stand-in, for a signed-in client
 * (the seed's first one). Polling runs on the test clock `time`; requests run on real io threads,
 * which idle() waits for. Use it as the test's rule in place of TaxiServerRule.
 */
public class OrderScreenFixture extends TaxiServerRule {

    /** A departure in the company's zone, a few hundred metres from the seeded crews. */
    public static final double LATITUDE = 55.7530;
    public static final double LONGITUDE = 37.6180;
    public static final String CLIENT_PHONE = "+79001234567";

    public final TestScheduler time = new TestScheduler();
    public ActivityController<MainActivity> main;
    public ActivityController<SelectCrewActivity> screen;
    private final AtomicInteger requests = new AtomicInteger();
    private ExecutorService io;

    @Override
    protected void before() {
        super.before();
        io = Executors.newCachedThreadPool();
        Scheduler counted = Schedulers.from(task -> {
            requests.incrementAndGet();
            io.execute(() -> {
                try {
                    task.run();
                } finally {
                    requests.decrementAndGet();
                }
            });
        });
        RxJavaPlugins.setComputationSchedulerHandler(s -> time);
        RxJavaPlugins.setIoSchedulerHandler(s -> counted);
        AppSettings.getInstance().setClientPhone(CLIENT_PHONE);
        AppSettings.getInstance().loadCompanySettings().blockingAwait();
        OrderManager.reset();
        CrewsManager.getInstance().clearCache();
    }

    @Override
    protected void after() {
        RxJavaPlugins.reset();
        io.shutdownNow();
        AppSettings.getInstance().setClientPhone(null);
        super.after();
    }

    /** The main screen with its map's pin moved to the point; its order button opens the order screen. */
    public SelectCrewActivity openFromMain(double latitude, double longitude) {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // The map builds itself a second later.
        advance(1);
        MapPoint point = new MapPoint();
        point.setLatitude(latitude);
        point.setLongitude(longitude);
        ViewGroup container = main.get().findViewById(R.id.main_activity_map_container);
        ((MapContainerView) container.getChildAt(0)).moveTo(point, false);
        main.get().findViewById(R.id.main_activity_order_button).performClick();
        return follow(main.get());
    }

    /** The order loaded as the orders list loads it; the main screen then opens the order screen for it. */
    public SelectCrewActivity restore(long orderId) {
        OrderManager.getInstance().loadOrder(orderId).blockingGet();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        return follow(main.get());
    }

    /** Opens the order screen that the activity started last; the main screen goes to the background. */
    public SelectCrewActivity follow(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(SelectCrewActivity.class.getName(), intent.getComponent().getClassName());
        if (main != null && from == main.get()) {
            main.pause().stop();
        }
        screen = Robolectric.buildActivity(SelectCrewActivity.class, intent).setup();
        idle();
        return screen.get();
    }

    /** Runs what is due on the test clock and the main looper, and waits for the requests, until all rest. */
    public void idle() {
        for (int waits = 0; waits < 5000; waits++) {
            if (requests.get() > 0) {
                sleep();
                continue;
            }
            time.triggerActions();
            shadowOf(getMainLooper()).idle();
            if (requests.get() == 0 && shadowOf(getMainLooper()).isIdle()) {
                return;
            }
        }
        throw new AssertionError("requests still running");
    }

    private static void sleep() {
        try {
            Thread.sleep(2);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The test clock and the main looper go on by that many seconds, a second at a time. */
    public void advance(int seconds) {
        for (int i = 0; i < seconds; i++) {
            time.advanceTimeBy(1, TimeUnit.SECONDS);
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            idle();
        }
    }

    /** The server's order moves as its driver would move it; the screen sees it at its next poll. */
    public void setOrderState(String state) {
        state().setOrderState(OrderManager.getInstance().getOrderId(), state, null);
        advance(3);
    }

    /** The dialog on screen, or null. */
    public AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /** The message of the dialog on screen, or null. */
    public String dialogMessage() {
        AlertDialog dialog = dialog();
        TextView message = dialog != null ? dialog.findViewById(android.R.id.message) : null;
        return message != null ? message.getText().toString() : null;
    }

    /** Presses a button of the dialog on screen, e.g. AlertDialog.BUTTON_POSITIVE. */
    public void press(int button) {
        Button pressed = dialog().getButton(button);
        pressed.performClick();
        idle();
    }
}
