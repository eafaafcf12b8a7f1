package in.dortarix.godel.util;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * Colours and sizes for the on-screen display's views.
 */
public class ViewUtilOsd {

    /** The theme's colorPrimary, colorPrimaryDark and colorAccent, in that order (0 where the theme has none). */
    public static int[] fetchAllColors(Context context) {
        TypedArray attributes = context.obtainStyledAttributes(new int[]{android.R.attr.colorPrimary, android.R.attr.colorPrimaryDark, android.R.attr.colorAccent});
        int[] colors = new int[attributes.length()];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = attributes.getColor(i, 0);
        }
        attributes.recycle();
        return colors;
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
