/*
 * Holds the picker's state (mode, title, location and two send flags) and redraws the title, the
 * formatted coordinates and the send button from it in render. The location, send and finish
 * setters each call render at once. The title and work-mode setters only store their value, so
 * render has to run afterwards before the change shows. Clicks on send and close, and a switch to
 * the visible state, are passed to the listener, which must be set before any of them happen.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.AccelerationView.DisplayState;

/**
 * The bottom part of the chat's map: it picks the client's location to send, or shows where the
 * driver is.
 */
public class MapPickView extends FrameLayout {

    public interface Listener {
        void onMapPickerReady();

        void onLocationSent();

        void closeMapPicker();
    }

    public enum WorkMode {
        CHAT,
        DRIVER_LOCATION
    }

    private Listener listener;
    private WorkMode workMode = WorkMode.CHAT;
    private DisplayState displayState = DisplayState.HIDDEN;
    @StringRes
    private int title;
    private Location location;
    private boolean sendEnabled;
    /**
     * Starts true, so until the map is first moved only sendEnabled decides whether the send
     * button can be pressed.
     */
    private boolean finishButtonEnabled = true;
    private final TextView titleText;
    private final TextView locationText;
    private final Button sendButton;

    public MapPickView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_map_pick, this, true);
        titleText = findViewById(R.id.map_pick_title);
        locationText = findViewById(R.id.map_pick_location);
        sendButton = findViewById(R.id.map_pick_send);
        sendButton.setOnClickListener(v -> listener.onLocationSent());
        findViewById(R.id.map_pick_close).setOnClickListener(v -> listener.closeMapPicker());
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setTopBarTitle(@StringRes int title) {
        this.title = title;
    }

    public void setWorkMode(WorkMode workMode) {
        this.workMode = workMode;
    }

    public WorkMode getWorkMode() {
        return workMode;
    }

    public DisplayState getDisplayState() {
        return displayState;
    }

    /** Once shown, the picker tells that it is ready for the location or the driver. */
    public void setDisplayState(DisplayState displayState) {
        this.displayState = displayState;
        if (displayState == DisplayState.VISIBLE) {
            listener.onMapPickerReady();
        }
    }

    /** A location makes sending possible. */
    public void setLocation(Location location) {
        this.location = location;
        // Replaces any earlier setSendEnabled value: a null location always disables sending, and
        // a non-null one enables it.
        sendEnabled = location != null;
        render();
    }

    public void setSendEnabled(boolean sendEnabled) {
        this.sendEnabled = sendEnabled;
        render();
    }

    /** Off while the map is being moved, so a location is sent only once it rests. */
    public void setFinishButtonEnabled(boolean enabled) {
        finishButtonEnabled = enabled;
        render();
    }

    public void render() {
        // Zero means no title was given, and the text from the layout is left as it is.
        if (title != 0) {
            titleText.setText(title);
        }
        locationText.setText(location != null
                ? CrewsPanelView.formatAddress(location.getLatitude(), location.getLongitude()) : null);
        // In driver-location mode the button is hidden, but its enabled state is still computed
        // below so it is correct if the mode changes back.
        sendButton.setVisibility(workMode == WorkMode.CHAT ? View.VISIBLE : View.GONE);
        // Both flags must hold: with a location set (sendEnabled true) while the map is being
        // dragged (finishButtonEnabled false), the button stays disabled.
        sendButton.setEnabled(sendEnabled && finishButtonEnabled);
    }
}
