package ru.zenrenix.taxophone.presentation.dialogs;

/**
 * A request failed. The host activity is the listener.
 */
public class ErrorDialog {

    public interface Listener {
        void onDialogDismissed();
    }
}
