package ru.zenrenix.taxophone.view.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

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

/** The order screen as the app opens it for the seed's first client; polling runs on the test clock. */
public class OrderScreenFixture extends TaxiServerRule {

    /** The departure, near the seeded crews. */
    public static final double LATITUDE = 55.7530;
    public static final double LONGITUDE = 37.6180;
    public static final String CLIENT_PHONE = "+79001234567";

    private final TestScheduler time = new TestScheduler();
    public ActivityController<SelectCrewActivity> screen;
    private final AtomicInteger requests = new AtomicInteger();
    private final AtomicInteger started = new AtomicInteger();
    private final ExecutorService io = Executors.newCachedThreadPool();

    @Override
    protected void before() {
        super.before();
        RxJavaPlugins.setComputationSchedulerHandler(s -> time);
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.from(task -> {
            requests.incrementAndGet();
            started.incrementAndGet();
            io.execute(() -> {
                try {
                    task.run();
                } finally {
                    requests.decrementAndGet();
                }
            });
        }));
        AppSettings.getInstance().setClientPhone(CLIENT_PHONE);
        AppSettings.getInstance().loadCompanySettings().blockingAwait();
        OrderManager.reset();
        CrewsManager.getInstance().clearCache();
        CrewsManager.getInstance().setSingleCrewMode(false);
    }

    @Override
    protected void after() {
        if (screen != null) {
            screen.close();
        }
        RxJavaPlugins.reset();
        io.shutdownNow();
        AppSettings.getInstance().setClientPhone(null);
        super.after();
    }

    /** The main screen's map moved to the departure; its order button opens the order screen. */
    public SelectCrewActivity openFromMain() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        advance(1); // the map builds itself a second later
        MapPoint point = new MapPoint();
        point.setLatitude(LATITUDE);
        point.setLongitude(LONGITUDE);
        ViewGroup map = main.get().findViewById(R.id.main_activity_map_container);
        ((MapContainerView) map.getChildAt(0)).moveTo(point, false);
        main.get().findViewById(R.id.main_activity_order_button).performClick();
        return follow(main);
    }

    /** The order loaded as the orders list loads it; the main screen opens the order screen for it. */
    public SelectCrewActivity restore(long orderId) {
        OrderManager.getInstance().loadOrder(orderId).blockingGet();
        return follow(Robolectric.buildActivity(MainActivity.class).setup());
    }

    /** Opens the order screen that a screen started; that screen goes to the background. */
    public SelectCrewActivity follow(ActivityController<?> from) {
        Intent intent = shadowOf(from.pause().stop().get()).getNextStartedActivity();
        assertEquals(SelectCrewActivity.class.getName(), intent.getComponent().getClassName());
        screen = Robolectric.buildActivity(SelectCrewActivity.class, intent).setup();
        idle();
        return screen.get();
    }

    /**
     * Runs what is due on the test clock and the main looper, and waits for the requests, until all rest: a
     * round in which a request started goes again, since what it scheduled on the clock may be due.
     */
    public void idle() {
        for (int rounds = 0; rounds < 1000; rounds++) {
            int before = started.get();
            while (requests.get() > 0) {
                LockSupport.parkNanos(1_000_000);
            }
            time.triggerActions();
            shadowOf(getMainLooper()).idle();
            if (requests.get() == 0 && shadowOf(getMainLooper()).isIdle() && started.get() == before) {
                return;
            }
        }
        throw new AssertionError("the screen never rests");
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

    /**
     * The network drops every request, closing its connection unanswered, up to and including the first whose
     * request line holds the text; the requests after that reach the server again.
     */
    public void dropRequestsUntil(String request) throws IOException {
        String server = AppSettings.getInstance().getServerUrl();
        ServerSocket network = new ServerSocket(0);
        AppSettings.getInstance().setServerUrl("http://localhost:" + network.getLocalPort() + "/");
        io.execute(() -> {
            try (network) {
                while (true) {
                    try (Socket call = network.accept()) {
                        String line = new BufferedReader(new InputStreamReader(call.getInputStream())).readLine();
                        if (line.contains(request)) {
                            AppSettings.getInstance().setServerUrl(server);
                            return;
                        }
                    }
                }
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
    }

    /** The overlays that the order screen's map draws. */
    public List<Overlay> overlays() {
        return ((MapView) screen.get().findViewById(R.id.osm_map_view)).getOverlays();
    }

    public String status() {
        return ((TextView) screen.get().findViewById(R.id.order_status_text)).getText().toString();
    }

    public AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    public String dialogMessage() {
        TextView message = dialog() != null ? dialog().findViewById(android.R.id.message) : null;
        return message != null ? message.getText().toString() : null;
    }

    public void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }
}
