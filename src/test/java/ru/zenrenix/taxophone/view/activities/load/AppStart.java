/*
 * Starts the app through StartTest.launch against the local taxi server held by the
 * OrderScreenFixture rule, then draws the opened activity's whole decor view into a bitmap. The
 * bitmap is written out as a PNG, and a text file records the activity's simple class name
 * followed by every shown, non-empty TextView text, in depth-first view order. The same list is
 * printed joined by " | ". NATIVE graphics mode makes Robolectric render real pixels, so the PNG
 * is not blank.
 */
package ru.zenrenix.taxophone.view.activities.load;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.view.activities.OrderScreenFixture;

/**
 * The README's start command (build/start.sh), not one of the tests: the app under Robolectric as
 * Android starts it, against the taxi server's stand-in on this machine. What the first screen shows
 * is left in target/start/: screen.png and its visible texts in screen.txt.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Rule
    public OrderScreenFixture server = new OrderScreenFixture();

    @Test
    public void start() throws IOException {
        Activity screen = StartTest.launch(server);
        View root = screen.getWindow().getDecorView();
        // The size comes from the layout that setup() gave the decor view, so the shot covers the
        // whole window.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File dir = new File("target/start");
        // mkdirs returns false when the directory already exists, so its result is ignored; if
        // creation fails, the FileOutputStream below throws instead.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "screen.png"))) {
            // PNG is lossless, so the quality of 100 has no effect.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> texts = new ArrayList<>();
        // The screen's class name goes first so the text file says which activity opened, even if
        // it shows no text.
        texts.add(screen.getClass().getSimpleName());
        collectTexts(root, texts);
        // Writes one line per list entry and replaces any earlier screen.txt.
        Files.write(new File(dir, "screen.txt").toPath(), texts);
        System.out.println("The first screen: " + String.join(" | ", texts));
    }

    /**
     * Walks the tree depth-first: a view's own text comes before its children's. isShown is false
     * when the view or any ancestor is not VISIBLE, so a hidden group's whole subtree is skipped.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }
}
