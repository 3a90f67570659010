/*
 * Builds a top bar from the top_bar_view layout and fills it through its methods. init sets the
 * title, shows the menu button only when a navigation listener is given, and hides the action
 * button. setAction then shows that button, so it has to be called after init.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.navigation.listeners.NavigationListener;

/** The screen's top bar: the menu button, the title and an action. */
public class TopBarView extends LinearLayout {

    public interface OnActionClickListener {
        void onActionClick();
    }

    private final Button menuButton;
    private final TextView titleView;
    private final Button actionButton;

    public TopBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout is inflated into this view itself, so the findViewById calls below can find
        // its children.
        inflate(context, R.layout.top_bar_view, this);
        menuButton = findViewById(R.id.top_bar_menu);
        titleView = findViewById(R.id.top_bar_title);
        actionButton = findViewById(R.id.top_bar_action);
    }

    /** Without a navigation listener there is no menu to open. */
    public void init(@StringRes int title, NavigationListener navigationListener) {
        titleView.setText(title);
        menuButton.setVisibility(navigationListener != null ? VISIBLE : GONE);
        menuButton.setOnClickListener(navigationListener != null ? v -> navigationListener.openMenu() : null);
        // The action stays hidden until setAction is called.
        actionButton.setVisibility(GONE);
    }

    public void setAction(@StringRes int text, OnActionClickListener listener) {
        actionButton.setText(text);
        actionButton.setVisibility(VISIBLE);
        actionButton.setOnClickListener(v -> listener.onActionClick());
    }

    /**
     * Takes plain text rather than a resource id, so the title can be changed after init.
     */
    public void setTitle(String title) {
        titleView.setText(title);
    }
}
