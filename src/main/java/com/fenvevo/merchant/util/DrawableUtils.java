/*
 * Loads drawables and tints them with a colour resolved from the context's theme attribute.
 * getColoredDrawable builds the tinted copy, setColoredDrawableBackground puts it behind a view,
 * and getThemeColor turns the attribute into a colour int.
 */
package com.fenvevo.merchant.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.AttrRes;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;

/**
 * Tints drawables with colours of the current theme.
 */
public class DrawableUtils {

    /**
     * @return the drawable, tinted with the theme colour of {@code colorAttr}
     */
    public static Drawable getColoredDrawable(Context context, @DrawableRes int drawableRes, @AttrRes int colorAttr) {
        // mutate gives this drawable its own state, so the tint does not spread to other drawables
        // loaded from the same resource.
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, drawableRes).mutate());
        DrawableCompat.setTint(drawable, getThemeColor(context, colorAttr));
        return drawable;
    }

    public static void setColoredDrawableBackground(View view, @DrawableRes int drawableRes, @AttrRes int colorAttr) {
        ViewCompat.setBackground(view, getColoredDrawable(view.getContext(), drawableRes, colorAttr));
    }

    private static int getThemeColor(Context context, @AttrRes int colorAttr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(colorAttr, value, true);
        // When the attribute points to a colour resource, resourceId is set and the colour is
        // looked up from it; otherwise data already holds the literal colour.
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
    }
}
