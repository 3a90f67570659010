/*
 * Shows dialogs on an activity built by Robolectric and drives them through their buttons. The
 * click helper shows a BaseDialog with the three-argument show and idles the main looper so the
 * dialog exists. It then presses a button on the AlertDialog inside and idles again so the
 * listener's work runs. The host's calls list records what the listeners did.
 */
package ru.zenrenix.taxophone.presentation.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    public static class Host extends AppCompatActivity {
        /**
         * Listeners append to this list, so a test can check which callbacks ran and in what
         * order.
         */
        final List<String> calls = new ArrayList<>();
    }

    /**
     * setup takes the activity through create, start and resume, so its fragment manager can show
     * dialogs at once.
     */
    private final ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
    private final Host host = controller.get();

    private void click(BaseDialog dialog, int button) {
        dialog.show(host.getSupportFragmentManager(), null, host);
        // Idling commits the fragment transaction; before that, getDialog has nothing to click.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The call choice reaches the dispatcher; the search choice opens the order screen again (SelectCrewScreenModeTest). */
    @Test
    public void launchTypeDialogCallsTheDispatcher() {
        LaunchTypeDialog dialog = new LaunchTypeDialog();
        dialog.setListener(new LaunchTypeDialog.Listener() {
            @Override
            public void startAutoSearch() {
            }

            @Override
            public void callDispatcher() {
                host.calls.add("dispatcher");
            }
        });
        // The neutral button is the call choice: only callDispatcher records anything, so the list
        // holds exactly one entry.
        click(dialog, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(List.of("dispatcher"), host.calls);
    }

    /** After the host saved its state, the dialog is not shown, so showing it does not throw. */
    @Test
    public void noDialogOnceTheHostStateIsSaved() {
        // Pausing and stopping saves the host's state, and a dialog shown after that is never
        // added.
        controller.pause().stop();
        MessageDialog dialog = new MessageDialog();
        dialog.show(host.getSupportFragmentManager(), null, host);
        assertFalse(dialog.isAdded());
    }
}
