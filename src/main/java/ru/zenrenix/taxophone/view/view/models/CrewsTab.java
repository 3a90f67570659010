package ru.zenrenix.taxophone.view.view.models;

import androidx.annotation.StringRes;

import ru.zenrenix.taxophone.R;

/**
 * The filters of the crews list: the few crews nearest to the departure address, or all of them.
 */
public enum CrewsTab {
    NEAREST(R.string.crews_tab_nearest),
    ALL(R.string.crews_tab_all);

    @StringRes
    private final int title;

    CrewsTab(@StringRes int title) {
        this.title = title;
    }

    @StringRes
    public int getTitle() {
        return title;
    }
}
