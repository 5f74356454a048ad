package cloud.torviria.YoussefAbkar;

/** What the playlist manager last did with a playlist file. */
public enum PlaylistStatus {
	/**
	 * The names are sent as the STATUS broadcast extra, so renaming one changes what receivers
	 * see.
	 */
	NONE, LOADING, LOADED, NOT_LOADED, EXPANDING, EXPANDED, SAVING, SAVED, ERROR_LOADING, ERROR_EXPANDING, ERROR_SAVING
}
