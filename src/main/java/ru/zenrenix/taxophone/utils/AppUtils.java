/*
 * Static image and drawable helpers: normalizeBitmap scales large bitmaps itself, while rotation
 * and drawable lookup are passed straight to ImageUtils and DrawableUtils.
 */
package ru.zenrenix.taxophone.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;

public class AppUtils {

    /** The largest side of a profile image. */
    public static final int MAX_IMAGE_SIZE = 640;

    /** Scales the image down so that neither side is larger than a profile image. */
    public static Bitmap normalizeBitmap(Bitmap bitmap) {
        if (bitmap == null)
            return null;

        // Only the longer side is checked: a 600x400 bitmap is returned as the same object.
        int size = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (size <= MAX_IMAGE_SIZE)
            return bitmap;

        // For 1280x960, size is 1280 and scale is 0.5, giving 640x480. Both sides share the scale,
        // so the aspect ratio is kept.
        float scale = (float) MAX_IMAGE_SIZE / size;
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true);
    }

    public static Bitmap rotate(Bitmap bitmap, float degrees) {
        return ImageUtils.rotate(bitmap, degrees);
    }

    public static Drawable getDrawable(@DrawableRes int id) {
        return DrawableUtils.getDrawable(id);
    }

    public static Drawable getTintedDrawable(@DrawableRes int drawableId, @ColorRes int colorId) {
        return DrawableUtils.getTintedDrawable(drawableId, colorId);
    }
}
