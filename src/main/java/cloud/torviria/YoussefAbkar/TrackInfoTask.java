package cloud.torviria.YoussefAbkar;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the background tasks that read a track's information for the track info dialog.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
	/** Receives the item read from the track's tags, or <code>null</code> when reading failed. */
	public interface TrackInfoReader {
		void processTrackInfo(AudioItem item);
	}

	private final TrackInfoReader reader;

	/** The reader receives the item that the task reads; a task whose result is no item overrides onPostExecute. */
	protected TrackInfoTask(TrackInfoReader reader) {
		this.reader = reader;
	}

	@Override
	protected void onPostExecute(R item) {
		// A cancelled task delivers nothing, and with a null reader the result goes unused.
		if (!isCancelled() && reader != null) {
			// The cast holds only when R is AudioItem; subclasses with another result override
			// this method.
			reader.processTrackInfo((AudioItem) item);
		}
	}

	/** Builds an item of the given type from the tags of the retriever's data source. */
	static AudioItem readTags(MediaMetadataRetriever retriever, AudioItem.AudioType type, String uri) {
		AudioItem.Builder builder = new AudioItem.Builder();
		builder.uri = uri;
		builder.audioType = type;
		// Each extractMetadata call may return null when the tag is missing.
		builder.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		builder.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		builder.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		builder.date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		if (duration != null) {
			try {
				// The duration tag is in milliseconds and is stored as whole seconds: "45500"
				// gives 45. A non-numeric tag leaves the builder's default.
				builder.duration = (int) (Long.parseLong(duration.trim()) / 1000);
			} catch (NumberFormatException ignore) {
			}
		}
		return builder.build();
	}

	/** Releases the retriever's native resources (not through close(), which needs API 29). */
	static void release(MediaMetadataRetriever retriever) {
		try {
			// Failures here are swallowed so they never replace the task's result.
			retriever.release();
		} catch (Exception ignore) {
		}
	}
}
