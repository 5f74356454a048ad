/*
 * Reads the tags from the part of the asset that the descriptor covers and passes the item, or
 * null on any failure, to the reader through the base task's onPostExecute.
 */
package cloud.torviria.YoussefAbkar;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an asset file (title, artist, album, year, duration) in the background.
 */
public class TrackInfoLoader extends TrackInfoTask<AssetFileDescriptor, AudioItem> {
	public TrackInfoLoader(TrackInfoReader reader) {
		super(reader);
	}

	@Override
	protected AudioItem doInBackground(AssetFileDescriptor... fds) {
		AssetFileDescriptor fd = fds[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Offset and length are needed because an asset descriptor can cover just a region of
			// a larger file.
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return readTags(retriever, AudioItem.AudioType.ASSET, null);
		} catch (Exception e) {
			return null;
		} finally {
			release(retriever);
			try {
				// The task owns the descriptor and closes it whether reading worked or not.
				fd.close();
			} catch (Exception ignore) {
			}
		}
	}
}
