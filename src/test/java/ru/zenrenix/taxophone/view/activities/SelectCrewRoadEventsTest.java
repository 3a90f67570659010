package ru.zenrenix.taxophone.view.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import ru.zenrenix.taxophone.R;

/** Road events, reported by a long press on the map and shown by a tap on their marker. */
@RunWith(RobolectricTestRunner.class)
public class SelectCrewRoadEventsTest {

    @Rule
    public OrderScreenFixture app = new OrderScreenFixture();

    @Test
    public void longPressReportsAnEventThereAndItsMarkerShowsIt() {
        SelectCrewActivity screen = SelectCrewChatTest.open(app, "crew_assigned");
        app.advance(1); // the map builds itself a second later
        View layer = screen.findViewById(R.id.select_crew_activity_map_touchable_layer);
        touch(layer, 150, 200, 1000);
        AlertDialog creation = app.dialog();
        creation.getListView().performItemClick(null, 1, 1);
        ((EditText) ((ViewGroup) creation.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("Left lane");
        app.press(DialogInterface.BUTTON_POSITIVE);
        app.advance(1);

        assertEquals("jam", app.state().roadEvents.get(1).type);

        // Once drawn, the event's marker takes a tap where the finger pressed, raised by the marker's offset.
        View root = screen.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        touch(layer, 150, 200 - screen.getResources().getDimensionPixelSize(R.dimen.map_road_event_offset), 50);
        assertEquals("Left lane", app.dialogMessage());
    }

    /** A finger held on the layer for that long, then lifted. */
    private void touch(View layer, float x, float y, long millis) {
        long down = SystemClock.uptimeMillis();
        layer.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
        layer.dispatchTouchEvent(MotionEvent.obtain(down, down + millis, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        app.idle();
    }
}
