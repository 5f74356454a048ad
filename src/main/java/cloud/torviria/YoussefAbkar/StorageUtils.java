package cloud.torviria.YoussefAbkar;

import android.os.Environment;

/**
 * Tells whether external storage can be written.
 */
public class StorageUtils {
	public static boolean isExternalStorageAvailable() {
		// Only the writable mounted state counts; storage mounted read-only does not.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
