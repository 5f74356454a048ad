package cloud.torviria.YoussefAbkar;

/**
 * Static helpers only. The private constructor prevents instances.
 */
final class ObjectUtils {
	private ObjectUtils() {
	}

	/** Null-safe equality: two nulls are equal. */
	static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
