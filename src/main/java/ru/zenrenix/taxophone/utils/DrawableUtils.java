package ru.zenrenix.taxophone.utils;

import android.graphics.drawable.Drawable;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * Drawables from the application's resources, so callers need no Context.
 */
public class DrawableUtils {

    public static Drawable getDrawable(@DrawableRes int drawable) {
        return ContextCompat.getDrawable(TaxophoneApplication.getInstance(), drawable);
    }

    /** A mutated copy, so the shared drawable keeps its own colour. */
    public static Drawable getTintedDrawable(@DrawableRes int drawable, @ColorRes int color) {
        return ImageUtils.tint(getDrawable(drawable), ContextCompat.getColor(TaxophoneApplication.getInstance(), color));
    }
}
