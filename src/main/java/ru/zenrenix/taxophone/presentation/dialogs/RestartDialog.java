package ru.zenrenix.taxophone.presentation.dialogs;

/**
 * The app has to start again. The host activity is the listener.
 */
public class RestartDialog extends BaseDialog {

    public interface Listener {
        void restartApp();
    }
}
