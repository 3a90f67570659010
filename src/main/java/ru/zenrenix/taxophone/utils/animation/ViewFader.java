package ru.zenrenix.taxophone.utils.animation;

import android.view.View;

public class ViewFader {

    private static final long DURATION = 250L;

    /**
     * Fades the view in or out. A view faded out ends GONE. onEnd may be null.
     */
    public static void setVisibleAnimated(View view, boolean visible, Runnable onEnd) {
        view.animate().cancel();
        if (visible && view.getVisibility() != View.VISIBLE) {
            view.setAlpha(0.0f);
            view.setVisibility(View.VISIBLE);
        }
        view.animate().alpha(visible ? 1.0f : 0.0f).setDuration(DURATION).withEndAction(() -> {
            if (!visible) {
                view.setVisibility(View.GONE);
            }
            if (onEnd != null) {
                onEnd.run();
            }
        });
    }
}
