package cloud.torviria.YoussefAbkar;

/**
 * The status of a SHOUTcast v1 server, as its <code>/7.html</code> page reports it:
 * "currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle".
 */
public class ShoutcastMetadata {
	/**
	 * parse also returns this shared instance on failure, so its fields must never be changed.
	 */
	private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata();

	public int currentListeners;
	public int streamStatus;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;
	private String songTitle = "";

	/** The one shared empty instance; callers compare with it by identity. */
	public static ShoutcastMetadata empty() {
		return EMPTY;
	}

	/** Parses a status page body, or returns {@link #empty()} when it is not one. */
	public static ShoutcastMetadata parse(String body) {
		try {
			// The song title is last and may itself hold commas.
			String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
			ShoutcastMetadata metadata = new ShoutcastMetadata();
			metadata.currentListeners = Integer.parseInt(fields[0].trim());
			metadata.streamStatus = Integer.parseInt(fields[1].trim());
			metadata.peakListeners = Integer.parseInt(fields[2].trim());
			metadata.maxListeners = Integer.parseInt(fields[3].trim());
			metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
			metadata.bitrate = Integer.parseInt(fields[5].trim());
			// With exactly six fields the title is empty.
			metadata.songTitle = fields.length > 6 ? fields[6].trim() : "";
			return metadata;
		} catch (RuntimeException e) {
			// A null body, fewer than six fields or a non-numeric field all end here.
			return EMPTY;
		}
	}

	public String getSongTitle() {
		return songTitle;
	}
}
