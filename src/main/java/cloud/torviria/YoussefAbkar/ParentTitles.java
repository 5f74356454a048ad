package cloud.torviria.YoussefAbkar;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Labels of the parent screens listed in R.array.activity_000_classes.
 */
public class ParentTitles {
	/** The label of the parent screen at the index, "" when there is none. */
	public static String get(Context context, int index) {
		String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
		if (index < 0 || index >= names.length) {
			return "";
		}
		try {
			// Array entries are class names relative to the package. For example, "Main" becomes
			// the package name plus ".Main".
			ComponentName component = new ComponentName(context, context.getPackageName() + "." + names[index]);
			PackageManager pm = context.getPackageManager();
			// loadLabel falls back to the application label when the activity has none.
			return pm.getActivityInfo(component, 0).loadLabel(pm).toString();
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
