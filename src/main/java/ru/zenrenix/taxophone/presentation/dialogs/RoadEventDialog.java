/*
 * Shows one event read-only: the title goes through RoadEventCreationDialog.getTypeName, so known
 * types show their resource name and unknown ones their raw type, with the comment as the message
 * and an OK that only closes.
 */
package ru.zenrenix.taxophone.presentation.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.roadevents.model.RoadEvent;

/**
 * A road event that a client reported: its type and comment.
 */
public class RoadEventDialog extends BaseDialog {

    /**
     * Read in onCreateDialog, so it must be set before the dialog is shown.
     */
    private RoadEvent event;

    public void setEvent(RoadEvent event) {
        this.event = event;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(RoadEventCreationDialog.getTypeName(requireContext(), event.getType()))
                .setMessage(event.getComment())
                .setPositiveButton(R.string.app_ok, null)
                .create();
    }
}
