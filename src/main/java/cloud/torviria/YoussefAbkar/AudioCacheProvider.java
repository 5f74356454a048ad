package cloud.torviria.YoussefAbkar;

/** What the episode list reads of the audio cache: saved progress and download state per episode URI. */
public interface AudioCacheProvider {
	/**
	 * Called on the thread that changed the status, after the map's lock is released.
	 */
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheState state);
	}

	/** Saved position in milliseconds, or -1 when nothing is stored. */
	int getProgress(String key);

	/**
	 * Download state of the episode at the URI.
	 */
	CacheItem.CacheState getStatus(String key);
}
