package cloud.torviria.YoussefAbkar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads values from the current theme and picks contrasting colours.
 */
public class ThemeUtils {
	/** The resource id the theme gives the attribute, 0 if none. */
	public static int resolveThemeAttribute(Context context, int attr) {
		TypedValue value = new TypedValue();
		// true follows references; 0 means the attribute is unresolved or its value has no
		// resource id.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The primary text colour of the given theme, white if it has none. */
	public static int getTextColor(Context context, int themeResId) {
		TypedArray a = context.obtainStyledAttributes(themeResId, new int[]{android.R.attr.textColorPrimary});
		int color = a.getColor(0, Color.WHITE);
		// The typed array must be recycled once read.
		a.recycle();
		return color;
	}

	/** Black or white, whichever contrasts more with the colour. */
	public static int getContrastColor(int color) {
		// Weighted brightness scaled to 0..1: pure red (255,0,0) gives 0.299, so white; yellow
		// (255,255,0) gives 0.886, so black.
		double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
		return luminance > 0.5 ? Color.BLACK : Color.WHITE;
	}
}
