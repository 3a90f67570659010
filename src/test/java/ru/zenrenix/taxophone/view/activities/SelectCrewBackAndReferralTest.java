/*
 * Drives the order screen through OrderScreenFixture, which runs a stub taxi server and puts
 * polling on a test clock. It checks what Back does at each stage of an open order, and how the
 * result of request 422 sets the panel's visit token.
 */
package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.order.OrderManager;

/** Back, and the referral link's result. */
@RunWith(RobolectricTestRunner.class)
public class SelectCrewBackAndReferralTest {

    @Rule
    public OrderScreenFixture app = new OrderScreenFixture();

    /** Home until the order editor allows Back; then the editor's options close, then the order is left. */
    @Test
    public void backGoesHomeUntilAllowedThenLeavesTheOrderToTheServer() {
        SelectCrewActivity screen = app.openFromMain();
        screen.findViewById(R.id.select_crew_buttons_select).performClick();
        // Three seconds on the test clock let the booking reach the server and the screen poll it,
        // so an order id can be read next.
        app.advance(3);
        long orderId = OrderManager.getInstance().getOrderId();
        screen.onBackPressed();
        // With the editor closed, Back only sends the app to the home screen and keeps the order.
        assertTrue(shadowOf(screen).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        screen.findViewById(R.id.crews_panel_edit).performClick();
        app.advance(1);
        ((ViewGroup) screen.findViewById(R.id.crews_panel_editor_addresses)).getChildAt(0).performClick();
        screen.onBackPressed();
        // Visibility 0 is View.VISIBLE, so this checks that the first Back only hid the address
        // options and showed no dialog.
        assertTrue(screen.findViewById(R.id.crews_panel_options).getVisibility() != 0 && app.dialog() == null);
        screen.onBackPressed();
        // The next Back asks for confirmation, and the screen stays open until the positive button
        // is pressed.
        app.idle();
        assertFalse(screen.isFinishing());
        app.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
        assertNull(OrderManager.getInstance().getCurrentOrder());
        assertEquals("new", app.state().order(orderId).state);
    }

    /** Only a successful result of request 422 is read. */
    @Test
    public void referralLinkResultGivesThePanelItsVisitToken() {
        SelectCrewActivity screen = app.openFromMain();
        Intent link = new Intent().setData(Uri.parse("https://example.org/invite/VISIT42"));
        TextView token = screen.findViewById(R.id.crews_panel_visit_token);
        // A cancelled result carrying the same link must leave the token text unchanged.
        screen.onActivityResult(422, Activity.RESULT_CANCELED, link);
        app.idle();
        assertNotEquals(screen.getString(R.string.crews_panel_visit_token, "VISIT42"), token.getText().toString());
        screen.onActivityResult(422, Activity.RESULT_OK, link);
        app.idle();
        assertEquals(screen.getString(R.string.crews_panel_visit_token, "VISIT42"), token.getText().toString());
    }
}
