/*
 * Lets the user report a road event at a map point. The host sets the listener and the point; the
 * dialog shows a single-choice list of types and a comment field. On report, the chosen index
 * picks the server type from TYPES, and the event goes to RoadEventsManager on the io scheduler.
 * The result comes back on the main thread: success calls listener.onRoadEventsChanged and failure
 * shows a short toast. The neutral button asks the listener for the event history.
 */
package ru.zenrenix.taxophone.presentation.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import java.util.Arrays;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.orders.models.address.OrderPoint;
import ru.zenrenix.taxophone.core.roadevents.RoadEventsManager;
import ru.zenrenix.taxophone.core.roadevents.model.RoadEvent;
import ru.zenrenix.taxophone.view.view.models.MapPoint;

/**
 * Reports a road event at the point pressed on the map: its type and a comment.
 */
public class RoadEventCreationDialog extends BaseDialog {

    public interface Listener {
        void onRoadEventsChanged();

        void onRoadEventsHistoryRequested();
    }

    /** The server's event types, in the order of R.array.road_event_types. */
    private static final String[] TYPES = {"accident", "jam", "road_works"};

    private Listener listener;
    private MapPoint point;
    /**
     * Index into both TYPES and R.array.road_event_types; starting at 0, the first type is
     * preselected, and the choice listener keeps it in step with the user's pick.
     */
    private int type;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setPoint(MapPoint point) {
        this.point = point;
    }

    /** The name of a known type, else the type as the server gave it. */
    static String getTypeName(Context context, String type) {
        // Example: "jam" gives index 1, so the second entry of the resource array is returned; a
        // type not in TYPES gives -1, and the raw string is returned.
        int index = Arrays.asList(TYPES).indexOf(type);
        return index >= 0 ? context.getResources().getStringArray(R.array.road_event_types)[index] : type;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        EditText comment = new EditText(requireContext());
        comment.setHint(R.string.road_event_comment);
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.road_event_creation_title)
                .setSingleChoiceItems(R.array.road_event_types, type, (dialog, which) -> type = which)
                .setView(comment)
                .setPositiveButton(R.string.road_event_report, (dialog, which) -> report(comment.getText().toString()))
                .setNeutralButton(R.string.road_event_history, (dialog, which) -> listener.onRoadEventsHistoryRequested())
                .create();
    }

    private void report(String comment) {
        // Taken now, while the fragment is attached, because requireContext throws once it is
        // detached, and the error toast may fire after the dialog has closed.
        Context context = requireContext().getApplicationContext();
        RoadEvent event = new RoadEvent(TYPES[type], new OrderPoint(point.getLatitude(), point.getLongitude()), comment);
        // The subscription is not kept, so the request runs to its end even after the dialog is
        // gone.
        RoadEventsManager.getInstance().addEvent(event)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> listener.onRoadEventsChanged(),
                        e -> Toast.makeText(context, R.string.road_event_error, Toast.LENGTH_SHORT).show());
    }
}
