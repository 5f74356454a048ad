package cloud.torviria.YoussefAbkar;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file (title, artist, album, year, duration) in the background.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String, AudioItem> {
	public RemoteTrackInfoTask(TrackInfoReader reader) {
		super(reader);
	}

	@Override
	protected AudioItem doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only urls[0] is read, and the remote source gets an empty header map.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return readTags(retriever, AudioItem.AudioType.REMOTE_FILE, urls[0]);
		} catch (Exception e) {
			// Any failure to open or read the source gives null, which the reader takes as reading
			// failed.
			return null;
		} finally {
			release(retriever);
		}
	}
}
