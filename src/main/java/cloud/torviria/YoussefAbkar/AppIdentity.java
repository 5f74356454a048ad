package cloud.torviria.YoussefAbkar;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * The app's accent colour and display name.
 */
public class AppIdentity {
	/** The theme's accent colour, or -1 when it has none. */
	public static int resolveAccentColor(Context context) {
		TypedArray a = context.obtainStyledAttributes(new int[]{android.support.v7.appcompat.R.attr.colorAccent});
		// -1 is also opaque white (0xffffffff), so a white accent cannot be told apart from no
		// accent.
		int color = a.getColor(0, -1);
		a.recycle();
		return color;
	}

	/** The application label; the accent colour is not used. */
	public static String getDisplayName(Context context, int accentColor) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
