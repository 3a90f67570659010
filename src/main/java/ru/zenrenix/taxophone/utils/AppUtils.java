package ru.zenrenix.taxophone.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import ru.zenrenix.taxophone.TaxophoneApplication;

public class AppUtils {

    /** The largest side of a profile image. */
    private static final int MAX_IMAGE_SIZE = 640;

    /** Scales the image down so that neither side is larger than a profile image. */
    public static Bitmap normalizeBitmap(Bitmap bitmap) {
        if (bitmap == null)
            return null;

        int size = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (size <= MAX_IMAGE_SIZE)
            return bitmap;

        float scale = (float) MAX_IMAGE_SIZE / size;
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true);
    }

    public static Bitmap rotate(Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Drawable getDrawable(@DrawableRes int id) {
        return ContextCompat.getDrawable(TaxophoneApplication.getInstance(), id);
    }

    public static Drawable getTintedDrawable(@DrawableRes int drawableId, @ColorRes int colorId) {
        Drawable drawable = getDrawable(drawableId);
        if (drawable == null)
            return null;

        drawable = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(drawable, ContextCompat.getColor(TaxophoneApplication.getInstance(), colorId));
        return drawable;
    }
}
