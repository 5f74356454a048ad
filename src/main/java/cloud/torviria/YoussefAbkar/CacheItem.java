package cloud.torviria.YoussefAbkar;

import android.content.Context;

/**
 * The audio cache's record of one episode URI: its downloaded file, saved position and state.
 */
public class CacheItem {
	/**
	 * Every state has a label string for the screens, including playback states such as PLAYING
	 * and PAUSED.
	 */
	public enum CacheState {
		NONE(R.string.status_none),
		QUEUED(R.string.status_queued),
		DOWNLOADING(R.string.status_downloading),
		DOWNLOADED(R.string.status_downloaded),
		READY(R.string.status_ready),
		CANCELLED(R.string.status_cancelled),
		ERROR(R.string.status_error),
		PLAYING(R.string.status_playing),
		STREAMING(R.string.status_streaming),
		PAUSED(R.string.status_paused),
		STOPPED(R.string.status_stopped);

		private final int labelId;

		CacheState(int labelId) {
			this.labelId = labelId;
		}

		/** The text the screens show for this state. */
		public String getLabel(Context context) {
			return context.getString(labelId);
		}
	}

	/**
	 * The one instance that every empty() call returns, with an empty key.
	 */
	private static final CacheItem EMPTY = new CacheItem("");

	public final String key;
	/** Name of the downloaded file inside the cache directory; empty when none was assigned. */
	public String filename = "";
	public boolean downloaded;
	public CacheState state = CacheState.NONE;
	/** Saved position in milliseconds, -1 when none. */
	public int progress = -1;

	public CacheItem(String key) {
		this.key = key;
	}

	public static CacheItem empty() {
		return EMPTY;
	}

	/**
	 * A field-by-field copy with the same key, so later changes to the copy leave this record as
	 * it is.
	 */
	CacheItem copy() {
		CacheItem item = new CacheItem(key);
		item.filename = filename;
		item.downloaded = downloaded;
		item.state = state;
		item.progress = progress;
		return item;
	}
}
