package cloud.torviria.YoussefAbkar;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out process-wide unique PendingIntent request codes.
 */
public class RequestCodes {
	/**
	 * Codes start at 1000, and each call returns a new one, also across threads.
	 */
	private static final AtomicInteger NEXT = new AtomicInteger(1000);

	public static int next() {
		return NEXT.getAndIncrement();
	}
}
