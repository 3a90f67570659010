package ru.zenrenix.taxophone.view.view.base;

import android.view.MotionEvent;

/**
 * Turns two-finger moves into scale events carrying the span between the first two fingers. A
 * finger joining or leaving, or the gesture ending, closes the scale.
 */
public class ScaleGestureHandler {

    public interface Listener {

        void onScale(ScaleEvent event);

        void onScaleEnd();
    }

    public static class ScaleEvent {

        private final long time;
        private final float span;

        ScaleEvent(long time, float span) {
            this.time = time;
            this.span = span;
        }

        /** The event's time in ms of uptime. */
        public long getTime() {
            return time;
        }

        /** The distance between the first two fingers in px. */
        public float getSpan() {
            return span;
        }
    }

    private final Listener listener;
    private boolean scaling;

    public ScaleGestureHandler(Listener listener) {
        this.listener = listener;
    }

    public void onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            if (event.getPointerCount() > 1) {
                scaling = true;
                float dx = event.getX(1) - event.getX(0);
                float dy = event.getY(1) - event.getY(0);
                listener.onScale(new ScaleEvent(event.getEventTime(), (float) Math.hypot(dx, dy)));
            }
        } else if (scaling) {
            scaling = false;
            listener.onScaleEnd();
        }
    }
}
