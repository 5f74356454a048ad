package cloud.torviria.YoussefAbkar;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats play times ("m:ss", "h:mm:ss") and download sizes.
 */
public class TimeFormatter {
	public static String formatMillis(int ms) {
		// Milliseconds are truncated, so 59999 ms shows "0:59".
		return formatSeconds(ms / 1000);
	}

	/** "m:ss", or "h:mm:ss" from one hour on; "0:00" for a negative time. */
	public static String formatSeconds(int s) {
		if (s < 0) {
			return "0:00";
		}
		if (s >= 3600) {
			// For example, 3725 s gives "1:02:05".
			return String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
		}
		// Minutes are not padded: 125 s gives "2:05" and 3599 s gives "59:59".
		return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
	}

	/** The format filled with the two sizes, as in "Downloading 1.2 MB of 5.0 MB". */
	public static String formatProgress(Context context, long progressBytes, long totalBytes, String format) {
		// The format must take two string arguments, progress first.
		return String.format(format, Formatter.formatShortFileSize(context, progressBytes),
				Formatter.formatShortFileSize(context, totalBytes));
	}

	public static String formatSize(Context context, long bytes, String format) {
		return String.format(format, Formatter.formatShortFileSize(context, bytes));
	}

	/** Kilobytes, so that two byte counts keep their ratio within int range. */
	public static int toProgressUnits(long bytes) {
		// Truncates to whole kilobytes; int holds sizes up to about 2 TB this way.
		return (int) (bytes / 1024);
	}
}
