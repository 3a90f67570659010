/*
 * A pin whose icon colour and label come from its point index, with optional address text. The
 * render method must be called after the setters, because they only store values. setLifted moves
 * the pin at once. The drop method animates it back over 200 ms and clears the lifted flag
 * immediately, before the animation ends.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.orders.models.address.OrderPoint;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.view.view.select_crew.CrewsPanelView;

/**
 * The pin in the middle of the map that picks an address. It is lifted while the map moves and
 * dropped once the address under it is known.
 */
public class PinView extends LinearLayout {

    public enum DisplayType {
        UPDATE_ORDER
    }

    /**
     * Both arrays are indexed by point, so they must keep the same order: departure, arrival,
     * stop.
     */
    private static final int[] POINT_NAMES = {R.string.pin_departure, R.string.pin_arrival, R.string.pin_stop};
    private static final int[] POINT_COLORS = {R.color.pin_departure, R.color.pin_arrival, R.color.pin_stop};

    /**
     * Left null until it is set, and a null type renders only the point name.
     */
    private DisplayType displayType;
    private boolean lifted;
    /**
     * The index into both arrays. A value outside 0 to 2 makes render throw
     * ArrayIndexOutOfBoundsException.
     */
    private int point;
    /**
     * The draft whose edited address is shown. It is held by reference, so render reflects the
     * draft's current state.
     */
    private OrderDraft workCopy;
    private final TextView label;
    private final ImageView icon;
    private final View progress;

    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_pin, this, true);
        label = findViewById(R.id.pin_label);
        icon = findViewById(R.id.pin_icon);
        progress = findViewById(R.id.pin_progress);
    }

    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }

    public boolean isLifted() {
        return lifted;
    }

    public void setLifted(boolean lifted) {
        this.lifted = lifted;
        // The lift is set without animation, and the pin moves up by the pin_lift dimension.
        setTranslationY(lifted ? -getResources().getDimension(R.dimen.pin_lift) : 0.0f);
    }

    /** Lowers the pin, then runs onDropped, which may be null. */
    public void drop(Runnable onDropped) {
        // The flag is cleared before the animation runs, so isLifted returns false during the 200
        // ms drop.
        lifted = false;
        animate().translationY(0.0f).setDuration(200L).withEndAction(() -> {
            if (onDropped != null) {
                onDropped.run();
            }
        });
    }

    public void setGeocodeInProgress(boolean inProgress) {
        progress.setVisibility(inProgress ? View.VISIBLE : View.GONE);
    }

    /** 0 - departure, 1 - final arrival, 2 - intermediate stop. */
    public void setPoint(int point) {
        this.point = point;
    }

    public void setUpdatedOrderWorkCopy(OrderDraft workCopy) {
        this.workCopy = workCopy;
    }

    /** While an order is updated, the pin names its point and the address it edits. */
    public void render() {
        // The colour filter tints the icon with the point's colour each time render runs.
        icon.setColorFilter(ContextCompat.getColor(getContext(), POINT_COLORS[point]));
        String text = getContext().getString(POINT_NAMES[point]);
        if (displayType == DisplayType.UPDATE_ORDER && workCopy != null) {
            int index = workCopy.getEditedAddressIndex();
            // An index of -1 or one equal to the address count fails this check, leaving only the
            // name. For example, index 1 of 3 addresses adds ": " followed by the address
            // formatted from its coordinates.
            if (index >= 0 && index < workCopy.getAddressCount()) {
                OrderPoint address = workCopy.getAddresses().get(index);
                text += ": " + CrewsPanelView.formatAddress(address.getLatitude(), address.getLongitude());
            }
        }
        label.setText(text);
    }
}
