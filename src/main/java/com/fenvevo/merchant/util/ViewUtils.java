package com.fenvevo.merchant.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * View sizing and content utilities.
 */
public class ViewUtils {

    /**
     * percent is a fraction (0.5 for half), not 0 to 100. Before the view is laid out its width is
     * 0, so the result is 0.
     */
    public static int getPercentOfWidth(View view, float percent) {
        return Math.round(view.getWidth() * percent);
    }

    /**
     * Same scale as getPercentOfWidth: 0.25 of a 400 px tall view gives 100.
     */
    public static int getPercentOfHeight(View view, float percent) {
        return Math.round(view.getHeight() * percent);
    }

    /**
     * Example: 16 dp at density 2.0 gives 32 px. The result is rounded to the nearest pixel.
     */
    public static int convertDpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Sizes the image view to its image's size times {@code scale}.
     */
    public static void resizeImageView(ImageView imageView, float scale) {
        Drawable drawable = imageView.getDrawable();
        if (drawable == null) {
            return;
        }
        // This edits the view's own params object. setLayoutParams then makes the view take the
        // new size.
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        layoutParams.width = Math.round(drawable.getIntrinsicWidth() * scale);
        layoutParams.height = Math.round(drawable.getIntrinsicHeight() * scale);
        imageView.setLayoutParams(layoutParams);
    }

    /**
     * Sets the text of the activity's text view with the given id, if it has one.
     */
    public static void setLabel(Activity activity, int widgetResId, CharSequence text) {
        // Does nothing when the id is not found or the view is not a TextView.
        View view = activity.findViewById(widgetResId);
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
        }
    }
}
