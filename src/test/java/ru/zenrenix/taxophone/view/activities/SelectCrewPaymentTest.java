/*
 * Checks the payment prompts that the server's payment record raises on the order screen.
 * control() writes a payment record for the current order on the stub and waits one poll, so each
 * call is followed by the prompt it causes. A web_form hold asks the client to wait and then opens
 * PaymentAuthActivity on the bank's URL, and a changed payment type can cancel the order. On a
 * second order, the same change is accepted instead, which returns the record to cash. An amount
 * hold is then confirmed by typing the held sum.
 */
package ru.zenrenix.taxophone.view.activities;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.order.OrderManager;
import ru.zenrenix.taxophone.core.payment.PaymentManager;

/** The payment prompts that the server's payment state brings up on the order screen. */
@RunWith(RobolectricTestRunner.class)
public class SelectCrewPaymentTest {

    /**
     * Provides the stub server's payment record, dialogs and clock used by control().
     */
    @Rule
    public OrderScreenFixture app = new OrderScreenFixture();

    /** Sets the current order's payment on the server, which the screen sees at its next poll. */
    private JsonObject control(String json) {
        // The returned record lets the test read the payment fields as the server holds them after
        // the prompts are answered.
        JsonObject payment = app.payment(OrderManager.getInstance().getOrderId(), json);
        // Three seconds are one poll of the order, which carries the new payment state to the
        // screen.
        app.advance(3);
        return payment;
    }

    @Test
    public void holdOpensTheBanksPageOrAsksTheAmountAndChangedTypeCancelsTheOrderOrGoesBackToTheDefault() {
        SelectCrewActivity screen = SelectCrewChatTest.open(app, "crew_assigned");
        // The id is kept because opening the next order replaces the id held by OrderManager.
        long cancelled = OrderManager.getInstance().getOrderId();
        control("{isHoldRequired: true, isCardAuthRequired: true, command: 'web_form', url: 'http://bank.test/3ds'}");
        assertEquals(screen.getString(R.string.select_crew_status_view_hold_confirm_wait), app.dialogMessage());
        app.press(BUTTON_POSITIVE);
        // The positive button opens the bank page and passes its URL to PaymentManager.
        assertEquals(PaymentAuthActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals("http://bank.test/3ds", PaymentManager.getInstance().getAuthUrl());
        control("{isPaymentTypeChanged: true}");
        assertEquals(screen.getString(R.string.payment_changed_dialog_msg), app.dialogMessage());
        // Declining the changed payment type cancels the order on the server and closes the
        // screen.
        app.press(BUTTON_NEGATIVE);
        assertEquals("canceled", app.state().order(cancelled).state);
        assertTrue(screen.isFinishing());

        // The next order's screen opens without the last order's prompts.
        SelectCrewChatTest.open(app, "crew_assigned");
        // Checks that no dialog from the first order is still showing.
        assertNull(app.dialog());
        control("{isPaymentTypeChanged: true}");
        // Accepting the change goes back to the default payment, which the next two asserts read
        // from the server's record.
        app.press(BUTTON_POSITIVE);
        JsonObject payment = control("{isHoldRequired: true, isCardAuthRequired: true, command: 'amount', heldSum: 1.37}");
        assertFalse(payment.get("isPaymentTypeChanged").getAsBoolean());
        assertEquals("cash", payment.get("paymentType").getAsString());
        // The first positive answers the hold prompt; the dialog that follows has an edit field
        // inside its custom frame.
        app.press(BUTTON_POSITIVE);
        ((EditText) ((ViewGroup) app.dialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("1.37");
        // The typed 1.37 matches heldSum, and confirming it marks the hold confirmed on the
        // server.
        app.press(BUTTON_POSITIVE);
        assertTrue(app.state().order(OrderManager.getInstance().getOrderId()).isHoldConfirmed);
    }
}
