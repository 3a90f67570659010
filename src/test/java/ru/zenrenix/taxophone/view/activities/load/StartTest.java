/*
 * Checks which activity the launcher leads to in three cases: no saved phone opens the auth
 * screen; a signed-in client with an order on the server lands on the crew-selection screen with
 * that order's id restored; any other signed-in client gets the main screen. launch() is shared
 * with AppStart. It builds the launcher from a real launcher intent, lets the fixture finish
 * pending work, then builds whatever activity the launcher started and idles again before
 * returning it. Signing in is only a phone number in the "auth" preferences, so it must be written
 * before launch() is called.
 */
package ru.zenrenix.taxophone.view.activities.load;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.material.navigation.NavigationView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.order.OrderManager;
import ru.zenrenix.taxophone.core.orders.models.address.OrderPoint;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.OrderScreenFixture;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;

/** The app's start: the launcher opens the screen that the client starts on. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The rule gives each test its own server state, and launch() drives its idle() between steps.
     */
    @Rule
    public OrderScreenFixture fixture = new OrderScreenFixture();

    @Test
    public void nobodySignedInReachesTheAuthScreen() {
        assertEquals(AuthActivity.class, launch(fixture).getClass());
    }

    @Test
    public void anActiveOrderOnTheServerIsRestoredOnTheOrderScreen() {
        // Signs in first so the launcher does not stop at the auth screen.
        signIn();
        OrderManager orders = OrderManager.getInstance();
        OrderDraft draft = new OrderDraft();
        draft.getAddresses().add(new OrderPoint(OrderScreenFixture.LATITUDE, OrderScreenFixture.LONGITUDE));
        orders.setOrderDraft(draft);
        // blockingGet waits until the server has created the order, so its id is known before the
        // app is launched.
        long orderId = orders.createOrder().blockingGet().getOrder().getId();
        // Dropping the manager's in-memory state means the id checked after the launch can only
        // come from the launch.
        OrderManager.reset();

        assertEquals(SelectCrewActivity.class, launch(fixture).getClass());
        assertEquals(orderId, OrderManager.getInstance().getOrderId());
    }

    @Test
    public void otherwiseTheMainScreenWhoseMenuOpensTheProfile() {
        signIn();
        Activity main = launch(fixture);
        assertEquals(MainActivity.class, main.getClass());

        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.menu_profile, 0);
        // The shadow records started intents instead of opening them, so the profile's target is
        // read from the recorded intent.
        assertEquals(AuthActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    private static void signIn() {
        // commit writes synchronously, so the phone is stored before the launcher reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("auth", Context.MODE_PRIVATE).edit()
                .putString("phone", OrderScreenFixture.CLIENT_PHONE).commit();
    }

    /** The launcher as Android starts it, then the screen that it opens, once its requests are done. */
    static Activity launch(OrderScreenFixture fixture) {
        // ACTION_MAIN with CATEGORY_LAUNCHER is the intent a home screen sends.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() drives the launcher through create, start and resume, which is where it decides
        // on the next screen.
        Activity launcher = Robolectric.buildActivity(InitialActivity.class, launch).setup().get();
        // Lets the launcher's requests finish; the next screen is only chosen after they complete.
        fixture.idle();
        // Null if the launcher started nothing, in which case the next line fails with a
        // NullPointerException.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        try {
            // asSubclass fails with a ClassCastException if the started component is not an
            // Activity.
            Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // The recorded intent is passed along, so the screen sees any extras the launcher put
            // in it.
            Activity activity = Robolectric.buildActivity(screen, next).setup().get();
            fixture.idle();
            return activity;
        } catch (ClassNotFoundException e) {
            // Turns the checked exception into a test failure.
            throw new AssertionError(e);
        }
    }
}
