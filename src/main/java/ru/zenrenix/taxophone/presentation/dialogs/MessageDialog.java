/*
 * A general alert whose texts are plain strings set before showing, and whose buttons run their
 * actions through BaseDialog.run, skipping null ones. Example: setOkText("OK") with no neutral
 * text gives a dialog with only an OK button; with neither text set, it has no buttons at all.
 */
package ru.zenrenix.taxophone.presentation.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

/**
 * A title, a message and up to two buttons. A button is shown only when its text is set.
 */
public class MessageDialog extends BaseDialog {

    private String title;
    private String message;
    private String okText;
    private String neutralText;
    private Runnable onOk;
    private Runnable onNeutral;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setOkText(String okText) {
        this.okText = okText;
    }

    public void setNeutralText(String neutralText) {
        this.neutralText = neutralText;
    }

    public void setOnOk(Runnable onOk) {
        this.onOk = onOk;
    }

    public void setOnNeutral(Runnable onNeutral) {
        this.onNeutral = onNeutral;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext()).setTitle(title).setMessage(message);
        // A button is added only when its text is non-null; its action may still be null, in which
        // case the button only closes.
        if (okText != null) {
            builder.setPositiveButton(okText, (dialog, which) -> run(onOk));
        }
        if (neutralText != null) {
            builder.setNeutralButton(neutralText, (dialog, which) -> run(onNeutral));
        }
        return builder.create();
    }
}
