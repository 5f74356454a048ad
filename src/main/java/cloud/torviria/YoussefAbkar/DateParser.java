package cloud.torviria.YoussefAbkar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses episode dates: RFC 822 as RSS pubDate uses it, then ISO 8601.
 */
public class DateParser {
	/**
	 * The first format that parses wins. "yyyy-MM-dd" comes last because parse(String) ignores
	 * trailing text, so it would take a full ISO date and drop its time.
	 */
	private static final String[] FORMATS = {
		"EEE, dd MMM yyyy HH:mm:ss Z", "EEE, dd MMM yyyy HH:mm:ss zzz", "dd MMM yyyy HH:mm:ss Z", "dd MMM yyyy HH:mm:ss zzz",
		"yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd"
	};

	/** The date, or null when the text is null, empty or in none of the formats. */
	static Date parse(String text) {
		if (text == null || text.trim().isEmpty()) {
			return null;
		}
		for (String format : FORMATS) {
			try {
				// Locale.US lets English day and month names parse whatever the device language.
				return new SimpleDateFormat(format, Locale.US).parse(text.trim());
			} catch (ParseException e) {
				// try the next format
			}
		}
		return null;
	}
}
