package ru.zenrenix.taxophone.utils;

import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * Drawables from the app's resources.
 */
public class BitmapUtils {

    public static Drawable getDrawable(int drawableId) {
        return ContextCompat.getDrawable(TaxophoneApplication.instance(), drawableId);
    }

    /**
     * A copy of the drawable tinted with the colour resource; the shared drawable stays as it is.
     */
    public static Drawable getTintedDrawable(int drawableId, int colorId) {
        TaxophoneApplication app = TaxophoneApplication.instance();
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(app, drawableId).mutate());
        DrawableCompat.setTint(drawable, ContextCompat.getColor(app, colorId));
        return drawable;
    }
}
