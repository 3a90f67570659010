/*
 * Checks three rules of BaseOrderActivity under Robolectric. The first is which request errors are
 * worth retrying. The second is that a confirmed Back runs the back action once and finishes the
 * screen. The third is that the network callback reports only real changes of connection. Each
 * test gets its own activity, built through create, start and resume. Tests switch the network by
 * setting the active network info on the connectivity manager's shadow.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

import ru.zenrenix.taxophone.core.api.ServerException;

@RunWith(RobolectricTestRunner.class)
public class BaseOrderActivityTest {

    /**
     * Counts each call of the two connection hooks so the tests can assert how many changes were
     * reported.
     */
    public static class OrderScreen extends BaseOrderActivity {
        int lost;
        int restored;

        @Override
        protected void onInternetLost() {
            lost++;
        }

        @Override
        protected void onInternetRestored() {
            restored++;
        }
    }

    private final ActivityController<OrderScreen> controller = Robolectric.buildActivity(OrderScreen.class).setup();
    private final OrderScreen screen = controller.get();
    /**
     * The service the activity itself queries, so changes made on its shadow are what the activity
     * sees.
     */
    private final ConnectivityManager connectivity = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);

    @Test
    public void onlyTimeoutsAreRetriedAndOnlyOnline() {
        assertTrue(screen.handleRequestError(new SocketTimeoutException()));
        assertFalse(screen.handleRequestError(new ConnectException()));
        assertFalse(screen.handleRequestError(new ServerException(104)));
        // With no active network info the activity counts as offline, so even a timeout is no
        // longer retried.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(screen.handleRequestError(new SocketTimeoutException()));
    }

    @Test
    public void confirmedBackRunsTheActionOnceAndCloses() {
        // A one-element array, since the lambda can only capture an effectively final local.
        int[] runs = {0};
        screen.backPressedAction = () -> runs[0]++;
        screen.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(screen.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, runs[0]);
        assertTrue(screen.isFinishing());
        // A second confirmation after the screen is finishing must not run the action again.
        screen.onConfirmed();
        assertEquals(1, runs[0]);
    }

    @Test
    public void screenHearsOnlyChangesOfTheConnection() {
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        Network network = connectivity.getActiveNetwork();
        screen.registerNetworkCallback();
        ConnectivityManager.NetworkCallback callback = shadowOf(connectivity).getNetworkCallbacks().iterator().next();
        // Available while already online is no change, so nothing is counted as restored.
        callback.onAvailable(network);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        callback.onLost(network);
        // A repeated loss while offline is reported once, which gives lost == 1.
        callback.onLost(network);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, screen.lost);
        assertEquals(0, screen.restored);
        shadowOf(connectivity).setActiveNetworkInfo(online);
        callback.onAvailable(network);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, screen.restored);
    }
}
