/*
 * Inflates the select, close and open-list controls and passes clicks on select and close to the
 * listener, which must be set before either is tapped. setSelectButtonState chooses the select
 * label based on whether a crew is chosen. It also records whether the panel is fully expanded,
 * which isListOpen reports back. The open-list text starts as the nearest-crews tab title and
 * follows later filter changes.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.models.ContainerState;
import ru.zenrenix.taxophone.view.view.models.CrewsTab;

/**
 * The buttons below the crews list. Select orders the selected crew, or any crew when none is
 * selected.
 */
public class SelectCrewButtonsView extends FrameLayout {

    public interface Listener {
        void onSelectCrewConfirmed();

        void onCloseClicked();
    }

    private Listener listener;
    private final TextView openListText;
    private final Button selectButton;
    /**
     * False until setSelectButtonState is first called. It changes only when the panel state is
     * passed in.
     */
    private boolean listOpen;

    public SelectCrewButtonsView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_select_crew_buttons, this, true);
        openListText = findViewById(R.id.select_crew_buttons_open_list);
        selectButton = findViewById(R.id.select_crew_buttons_select);
        selectButton.setOnClickListener(v -> listener.onSelectCrewConfirmed());
        findViewById(R.id.select_crew_buttons_close).setOnClickListener(v -> listener.onCloseClicked());
        // Sets the open-list text for the nearest-crews tab, so it has a label before any filter
        // is chosen.
        setFilterState(CrewsTab.NEAREST);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public TextView getOpenListTextView() {
        return openListText;
    }

    public void setSelectEnabled(boolean enabled) {
        selectButton.setEnabled(enabled);
    }

    /** The list counts as open while the panel is fully expanded. */
    public void setSelectButtonState(boolean crewSelected, ContainerState panelState) {
        listOpen = panelState == ContainerState.FULLY_EXPANDED;
        // Only the label changes here. Whether the button can be pressed is set separately through
        // setSelectEnabled.
        selectButton.setText(crewSelected ? R.string.select_crew_button_order : R.string.select_crew_button_any);
    }

    public void hideSelectButton() {
        // Nothing in this class makes the button visible again once it is gone.
        selectButton.setVisibility(View.GONE);
    }

    public boolean isListOpen() {
        return listOpen;
    }

    public void setFilterState(CrewsTab tab) {
        // Shows the given tab's own title. A null tab would fail here.
        openListText.setText(tab.getTitle());
    }
}
