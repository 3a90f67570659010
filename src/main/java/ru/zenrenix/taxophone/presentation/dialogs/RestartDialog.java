package ru.zenrenix.taxophone.presentation.dialogs;

/**
 * The app has to start again. The host activity is the listener.
 */
public class RestartDialog {

    public interface Listener {
        void restartApp();
    }
}
