package ru.zenrenix.taxophone.utils;

import androidx.core.widget.ImageViewCompat;
import android.widget.ImageView;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;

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

    /**
     * A copy of the drawable tinted with the first colour, and the second while pressed.
     */
    public static Drawable getTintedDrawable(int drawableId, int colorId, int pressedColorId) {
        TaxophoneApplication app = TaxophoneApplication.instance();
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(app, drawableId).mutate());
        DrawableCompat.setTintList(drawable, new ColorStateList(
                new int[][] {{android.R.attr.state_pressed}, {}},
                new int[] {ContextCompat.getColor(app, pressedColorId), ContextCompat.getColor(app, colorId)}));
        return drawable;
    }

    /**
     * The drawable tinted with the colour resource on a round background of the colour given.
     */
    public static Drawable getTintedDrawableWithBackground(int drawableId, int colorId, int backgroundColor) {
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(backgroundColor);
        return new LayerDrawable(new Drawable[] {background, getTintedDrawable(drawableId, colorId)});
    }

    /**
     * A rounded background of the colour at the given opacity.
     */
    public static Drawable createTintedBackground(int colorId, float alpha) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(ContextCompat.getColor(TaxophoneApplication.instance(), colorId));
        background.setCornerRadius(TaxophoneApplication.instance().getResources().getDisplayMetrics().density * 12);
        background.setAlpha(Math.round(alpha * 255));
        return background;
    }

    public static void setImageTint(ImageView view, int color) {
        ImageViewCompat.setImageTintList(view, ColorStateList.valueOf(color));
    }
}
