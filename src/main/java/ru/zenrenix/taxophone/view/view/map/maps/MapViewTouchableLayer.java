/*
 * A transparent view over the map runs every touch through a gesture detector and reports raw
 * touches, taps or long presses to one listener. Two flags set from outside decide which of these
 * are reported. Until a listener is set, touches are declined and go on to the views beneath.
 */
package ru.zenrenix.taxophone.view.view.map.maps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Lies over the map and takes its touches. While the user may move the map, every touch is
 * forwarded; otherwise only taps are, so markers stay clickable. Long presses are reported only
 * when enabled.
 */
public class MapViewTouchableLayer extends View {

    public interface Listener {
        void onMapTouch(MotionEvent event);

        void onMapTap(MotionEvent event);

        void onMapLongPress(MotionEvent event);
    }

    private Listener listener;
    private boolean mapUserInteractionEnabled;
    private boolean longPressable;
    /**
     * Built once in the constructor. Its callbacks read the flags at each gesture, so a setter
     * takes effect from the next touch.
     */
    private final GestureDetector gestureDetector;

    public MapViewTouchableLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (!mapUserInteractionEnabled && listener != null) {
                    // obtain gives the listener its own copy of the event, which stays valid after
                    // dispatch returns.
                    listener.onMapTap(MotionEvent.obtain(e));
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (longPressable && listener != null) {
                    listener.onMapLongPress(e);
                }
            }
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setMapUserInteractionEnabled(boolean enabled) {
        mapUserInteractionEnabled = enabled;
    }

    public void setLongPressable(boolean longPressable) {
        this.longPressable = longPressable;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Declining the first event of a gesture means its later events are not delivered here
        // either.
        if (listener == null) {
            return false;
        }
        // The detector sees every event, so it can tell taps from long presses while raw touches
        // are forwarded. A tap is reported only when interaction is off, so a touch is never
        // reported both ways.
        gestureDetector.onTouchEvent(event);
        if (mapUserInteractionEnabled) {
            listener.onMapTouch(event);
        }
        // Returning true keeps the rest of the gesture coming to this view instead of the views
        // beneath.
        return true;
    }
}
