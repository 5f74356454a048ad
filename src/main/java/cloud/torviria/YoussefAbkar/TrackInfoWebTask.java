package cloud.torviria.YoussefAbkar;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Reads a live stream's SHOUTcast v1 status page (<code>/7.html</code> on the stream's server) in the
 * background.
 */
public class TrackInfoWebTask extends TrackInfoTask<String, ShoutcastMetadata> {
	/** Receives the metadata read, or {@link ShoutcastMetadata#empty()} when reading failed. */
	public interface Listener {
		void onMetadataRead(ShoutcastMetadata metadata);
	}

	private final Listener listener;

	public TrackInfoWebTask(Listener listener) {
		// No TrackInfoReader; results reach the listener through the override below.
		super(null);
		this.listener = listener;
	}

	@Override
	protected ShoutcastMetadata doInBackground(String... urls) {
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(urls[0]);
			connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html")
					.openConnection();
			// SHOUTcast answers browsers with the HTML page, other clients with the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			// Any answer other than 200 counts as failure, including other 2xx codes.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return ShoutcastMetadata.empty();
			}
			try (InputStream in = connection.getInputStream()) {
				// The "\\A" delimiter reads the whole body as one token; an empty body throws and
				// ends in empty().
				return ShoutcastMetadata.parse(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
			}
		} catch (Exception e) {
			return ShoutcastMetadata.empty();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(ShoutcastMetadata metadata) {
		// A cancelled task delivers nothing.
		if (!isCancelled() && listener != null) {
			listener.onMetadataRead(metadata);
		}
	}
}
