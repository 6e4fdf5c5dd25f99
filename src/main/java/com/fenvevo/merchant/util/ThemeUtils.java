/*
 * Resolves colours and drawables from theme attributes, and applies a theme to an activity
 * according to its class. The attribute lookups read from a wrapper built on SumUpTheme or the
 * legacy style, chosen by the "sumup_feature_sumup_2_0" flag, so they follow that flag rather than
 * the context's own theme. setSumUp20Theme picks the debug variant of each style when
 * "sumup_debug_theme" is enabled.
 */
package com.fenvevo.merchant.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.ui.Activities.CheckoutAPIDrivenPageActivity;
import com.fenvevo.merchant.ui.Activities.LoginActivity;
import com.fenvevo.merchant.ui.Activities.MainActivity;
import com.fenvevo.merchant.ui.Activities.SendSmsActivity;
import com.fenvevo.merchant.ui.Activities.TransactionStateActivity;

public class ThemeUtils {

    /**
     * Default passed to TypedArray lookups. For colours, -1 is also opaque white, so
     * getColorFromThemeAttribute checks hasValue rather than comparing the result with this
     * constant.
     */
    private static final int RESOURCE_NOT_FOUND = -1;

    public static int getColorFromThemeAttribute(int attr, Context context) {
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(context,
                FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")
                        ? R.style.SumUpTheme
                        : R.style.SumUpThemeLegacy);
        TypedArray array = contextThemeWrapper.obtainStyledAttributes(new int[]{attr});
        int color = array.getColor(0, RESOURCE_NOT_FOUND);
        // An attribute the chosen theme doesn't define ends in IllegalStateException instead of a
        // colour.
        if (!array.hasValue(0)) {
            throw new IllegalStateException("Unable to selected color in current theme");
        } else {
            array.recycle();
            return color;
        }
    }

    public static Drawable getDrawableFromThemeAttribute(int attr, Context context) {
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(context,
                FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")
                        ? R.style.SumUpTheme
                        : R.style.SumUpThemeLegacy);
        TypedArray array = contextThemeWrapper.obtainStyledAttributes(new int[]{attr});
        // Drawables are looked up by resource id, so -1 does mark a missing attribute here; the
        // drawable itself is loaded through the caller's context.
        int resource = array.getResourceId(0, RESOURCE_NOT_FOUND);
        if (resource == RESOURCE_NOT_FOUND) {
            throw new IllegalStateException("Unable to resolve drawable in current theme");
        } else {
            final Drawable drawable = ContextCompat.getDrawable(context, resource);
            array.recycle();

            return drawable;
        }
    }

    /**
     * As with any setTheme call, this should run before the activity inflates its views. The first
     * matching instanceof branch wins, so a subclass of one of these activities gets that
     * activity's style. MainActivity, CheckoutAPIDrivenPageActivity and SendSmsActivity share the
     * NoActionBar style, and any other activity falls through to the base SumUpTheme.
     */
    public static void setSumUp20Theme(AppCompatActivity activity) {
        if (activity instanceof TransactionStateActivity) {
            activity.setTheme(FeatureUtils.isFeatureEnabled("sumup_debug_theme")
                    ? R.style.SumUpTheme_Debug_Transparent
                    : R.style.SumUpTheme_Transparent);
        } else if (activity instanceof MainActivity) {
            activity.setTheme(FeatureUtils.isFeatureEnabled("sumup_debug_theme")
                    ? R.style.SumUpTheme_Debug_NoActionBar
                    : R.style.SumUpTheme_NoActionBar);
        } else if (activity instanceof LoginActivity) {
            activity.setTheme(FeatureUtils.isFeatureEnabled("sumup_debug_theme")
                    ? R.style.SumUpTheme_Debug_ActionBarNoShadow
                    : R.style.SumUpTheme_ActionBarNoShadow);
        } else if (activity instanceof CheckoutAPIDrivenPageActivity) {
            activity.setTheme(FeatureUtils.isFeatureEnabled("sumup_debug_theme")
                    ? R.style.SumUpTheme_Debug_NoActionBar
                    : R.style.SumUpTheme_NoActionBar);
        } else if (activity instanceof SendSmsActivity) {
            activity.setTheme(FeatureUtils.isFeatureEnabled("sumup_debug_theme")
                    ? R.style.SumUpTheme_Debug_NoActionBar
                    : R.style.SumUpTheme_NoActionBar);
        } else {
            if (FeatureUtils.isFeatureEnabled("sumup_debug_theme")) {
                activity.setTheme(R.style.SumUpTheme_Debug);
            } else {
                activity.setTheme(R.style.SumUpTheme);
            }
        }
    }
}
