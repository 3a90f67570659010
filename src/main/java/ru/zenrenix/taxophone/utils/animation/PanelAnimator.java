package ru.zenrenix.taxophone.utils.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import ru.zenrenix.taxophone.view.view.AccelerationView;
import ru.zenrenix.taxophone.view.view.models.ContainerState;
import ru.zenrenix.taxophone.view.view.select_crew.OrderStatusView;
import ru.zenrenix.taxophone.view.view.select_crew.SelectCrewButtonsView;

/**
 * Moves the order screen's panels: the crews panel in the main container, the views in the
 * bottom container (status, overlays, chat) and the dark background behind them.
 */
public class PanelAnimator {

    private static final long DURATION = 300L;

    /** The natural height of the view at the screen's width. */
    public static int measureHeight(View v) {
        int width = v.getResources().getDisplayMetrics().widthPixels;
        v.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return v.getMeasuredHeight();
    }

    public static void resetTranslation(View v) {
        v.setTranslationY(0.0f);
    }

    /**
     * Slides the overlay out, puts the status view back and returns the bottom container to its
     * saved height. The dark background stays while the panel is expanded behind it.
     */
    public static void hideOverlay(ViewGroup bottomContainer, View overlay, OrderStatusView statusView,
            View transparentBackground, View backButton, int savedBottomHeight, boolean panelNotExpanded,
            AccelerationView.CloseAction onClosed) {
        backButton.setVisibility(View.GONE);
        if (panelNotExpanded) {
            ViewFader.setVisibleAnimated(transparentBackground, false, null);
        }
        overlay.animate().translationY(overlay.getHeight()).setDuration(DURATION).withEndAction(() -> {
            overlay.setTranslationY(0.0f);
            bottomContainer.removeView(overlay);
            place(bottomContainer, statusView);
            animateThenWrap(bottomContainer, savedBottomHeight > 0 ? savedBottomHeight : measureHeight(bottomContainer),
                    DURATION, onClosed::onClosed);
        });
    }

    /**
     * The overlay takes the status view's place and the bottom container grows to the overlay's
     * height, at most the screen's, over the dark background.
     */
    public static void showOverlay(ViewGroup rootView, ViewGroup bottomContainer, OrderStatusView statusView,
            View overlay, View transparentBackground, View backButton) {
        bottomContainer.removeView(statusView);
        place(bottomContainer, overlay);
        int height = Math.min(measureHeight(overlay), rootView.getHeight());
        overlay.setTranslationY(height);
        overlay.animate().translationY(0.0f).setDuration(DURATION);
        animateHeight(bottomContainer, height, DURATION, null);
        ViewFader.setVisibleAnimated(transparentBackground, true, null);
        backButton.setVisibility(View.VISIBLE);
    }

    /**
     * The panel shrinks to its draggable part. Without a crew or while the order is updated the
     * status line stays; otherwise the collapsed panel shows the crew and the line fades out.
     */
    public static void collapse(ViewGroup mainContainer, View bottomDivider, View topDivider,
            View transparentBackground, SelectCrewButtonsView buttons, View largeDivider, View orderDetailView,
            OrderStatusView statusView, ContainerState state, boolean overlayHidden, boolean keepStatusView,
            Runnable onEnd) {
        orderDetailView.setVisibility(View.GONE);
        largeDivider.setVisibility(View.INVISIBLE);
        topDivider.setVisibility(View.VISIBLE);
        bottomDivider.setVisibility(View.VISIBLE);
        if (overlayHidden && transparentBackground.getVisibility() == View.VISIBLE) {
            ViewFader.setVisibleAnimated(transparentBackground, false, null);
        }
        buttons.getOpenListTextView().animate().alpha(1.0f).setDuration(DURATION);
        statusView.getStatusView().animate().alpha(keepStatusView ? 1.0f : 0.0f).setDuration(DURATION);
        animateThenWrap(mainContainer, measureContent(mainContainer), DURATION, onEnd);
    }

    /**
     * The panel opens up to the top of the screen: to its content's height, or all the way while
     * editing, over the dark background.
     */
    public static void expand(SelectCrewButtonsView buttons, ViewGroup mainContainer, ViewGroup rootView,
            View secondBackground, View bottomDivider, View topDivider, View largeDivider,
            View transparentBackground, View flap, OrderStatusView statusView, ContainerState state,
            boolean overlayHidden, boolean editing, boolean fast, Runnable onEnd) {
        int maxHeight = Math.min(mainContainer.getBottom(), rootView.getHeight());
        int height = editing ? maxHeight : Math.min(measureContent(mainContainer), maxHeight);
        secondBackground.setVisibility(View.VISIBLE);
        largeDivider.setVisibility(View.VISIBLE);
        flap.setVisibility(View.GONE);
        topDivider.setVisibility(View.INVISIBLE);
        bottomDivider.setVisibility(View.INVISIBLE);
        statusView.getStatusView().setAlpha(1.0f);
        buttons.getOpenListTextView().setAlpha(0.0f);
        if (overlayHidden) {
            ViewFader.setVisibleAnimated(transparentBackground, true, null);
        }
        animateHeight(mainContainer, height, fast ? 0L : DURATION, onEnd);
    }

    /**
     * The panel shows one item. Leaving the expanded state takes the dark background away.
     */
    public static void showSingleItem(ViewGroup mainContainer, View secondBackground, View bottomDivider,
            View topDivider, View largeDivider, View flap, View transparentBackground, ContainerState lastState,
            boolean overlayHidden, SelectCrewButtonsView buttons, View orderDetailView, OrderStatusView statusView,
            boolean orderUpdating, boolean fast, Runnable onEnd) {
        ViewFader.setVisibleAnimated(secondBackground, true, null);
        flap.setVisibility(View.VISIBLE);
        largeDivider.setVisibility(View.INVISIBLE);
        topDivider.setVisibility(View.VISIBLE);
        bottomDivider.setVisibility(View.VISIBLE);
        orderDetailView.setVisibility(orderUpdating ? View.VISIBLE : View.GONE);
        buttons.getOpenListTextView().setAlpha(1.0f);
        if (overlayHidden && lastState == ContainerState.FULLY_EXPANDED) {
            ViewFader.setVisibleAnimated(transparentBackground, false, null);
        }
        animateThenWrap(mainContainer, measureContent(mainContainer), fast ? 0L : DURATION, onEnd);
    }

    /**
     * Follows the finger with the panel's top edge, between its minimum height and the top of the
     * screen. On release the panel is expanded past half the screen, else shows the selected crew,
     * else collapses. Other events keep the state.
     */
    public static ContainerState onPanelDrag(MotionEvent e, SelectCrewButtonsView buttons, ViewGroup mainContainer,
            ViewGroup rootView, View secondBackground, View largeDivider, ContainerState state,
            int mainContainerMinHeight, boolean crewSelected) {
        int[] rootLocation = new int[2];
        rootView.getLocationOnScreen(rootLocation);
        int maxHeight = mainContainer.getBottom();
        int height = Math.max(mainContainerMinHeight,
                Math.min(maxHeight, maxHeight - (int) (e.getRawY() - rootLocation[1])));
        if (e.getAction() == MotionEvent.ACTION_MOVE) {
            setHeight(mainContainer, height);
            float progress = maxHeight > mainContainerMinHeight
                    ? (float) (height - mainContainerMinHeight) / (maxHeight - mainContainerMinHeight) : 1.0f;
            secondBackground.setAlpha(progress);
            largeDivider.setAlpha(progress);
            buttons.getOpenListTextView().setAlpha(1.0f - progress);
        } else if (e.getAction() == MotionEvent.ACTION_UP) {
            if (height > rootView.getHeight() / 2) {
                return ContainerState.FULLY_EXPANDED;
            }
            return crewSelected ? ContainerState.SINGLE_ITEM : ContainerState.FULLY_COLLAPSED;
        }
        return state;
    }

    /** The chat gives the bottom container back its saved height and the panel returns. */
    public static void hideChat(ViewGroup bottomContainer, ViewGroup mainContainer, int savedBottomHeight,
            Runnable onEnd) {
        ViewFader.setVisibleAnimated(mainContainer, true, null);
        animateThenWrap(bottomContainer, savedBottomHeight, DURATION, onEnd);
    }

    /** The bottom container grows to the screen's height for the chat and the panel fades out. */
    public static void showChat(ViewGroup bottomContainer, ViewGroup mainContainer, int rootHeight, Runnable onEnd) {
        mainContainer.animate().alpha(0.0f).setDuration(DURATION)
                .withEndAction(() -> mainContainer.setVisibility(View.INVISIBLE));
        animateHeight(bottomContainer, rootHeight, DURATION, onEnd);
    }

    /** Both containers slide below the screen's edge so the map can be picked on. */
    public static void hideForAddressSelection(ViewGroup mainContainer, ViewGroup bottomContainer,
            View transparentBackground, Runnable onEnd) {
        ViewFader.setVisibleAnimated(transparentBackground, false, null);
        bottomContainer.animate().translationY(bottomContainer.getHeight()).setDuration(DURATION);
        mainContainer.animate().translationY(mainContainer.getHeight() + bottomContainer.getHeight())
                .setDuration(DURATION).withEndAction(onEnd);
    }

    public static void showAfterAddressSelection(ViewGroup mainContainer, ViewGroup bottomContainer,
            View transparentBackground, Runnable onEnd) {
        ViewFader.setVisibleAnimated(transparentBackground, true, null);
        bottomContainer.animate().translationY(0.0f).setDuration(DURATION);
        mainContainer.animate().translationY(0.0f).setDuration(DURATION).withEndAction(onEnd);
    }

    /** Animates to the height, then lets the container wrap its content. */
    private static void animateThenWrap(ViewGroup container, int height, long duration, Runnable onEnd) {
        animateHeight(container, height, duration, () -> {
            setHeight(container, ViewGroup.LayoutParams.WRAP_CONTENT);
            onEnd.run();
        });
    }

    private static int measureContent(ViewGroup container) {
        return container.getChildCount() > 0 ? measureHeight(container.getChildAt(0)) : 0;
    }

    private static void place(ViewGroup container, View view) {
        if (view.getParent() instanceof ViewGroup && view.getParent() != container) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        if (view.getParent() == null) {
            container.addView(view);
        }
    }

    private static void setHeight(View view, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = height;
        view.setLayoutParams(params);
    }

    private static void animateHeight(View view, int height, long duration, Runnable onEnd) {
        int start = view.getHeight() != 0 ? view.getHeight() : measureHeight(view);
        ValueAnimator animator = ValueAnimator.ofInt(start, height).setDuration(duration);
        animator.addUpdateListener(animation -> setHeight(view, (int) animation.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (onEnd != null) {
                    onEnd.run();
                }
            }
        });
        animator.start();
    }
}
