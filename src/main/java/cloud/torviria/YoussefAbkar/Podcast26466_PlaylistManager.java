/*
 * A started service that performs LOAD, EXPAND and SAVE requests in arrival order on one shared
 * daemon thread. A screen hands a playlist over by setting the static slot before starting the
 * service; onStartCommand captures it then, and the worker later replaces it with the loaded or
 * expanded list. Each job first sets the static status to LOADING, EXPANDING or SAVING and
 * finishes through broadcast, which stores the final status and sends it as an extra. The JSON
 * that save writes is the format load reads back, field by field, with items kept in list order.
 */
package cloud.torviria.YoussefAbkar;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads the episode list from its JSON file, expands the resource playlist (an RSS feed becomes its episodes)
 * and saves the list, one job at a time on a worker thread. Playlists pass to and from the screens through a
 * static slot; results are announced by local broadcasts that carry the resulting {@link PlaylistStatus}.
 */
public class Podcast26466_PlaylistManager extends Service {
	/**
	 * Action names include the Podcast26466 segment, while the EXTRA prefix below does not.
	 * Callers must build keys from these exact strings.
	 */
	private static final String ACTION = "cloud.torviria.YoussefAbkar.Podcast26466.PlaylistManager.action.";
	private static final String EXTRA = "cloud.torviria.YoussefAbkar.PlaylistManager.extra.";
	/**
	 * A single static executor serves every instance, so jobs run one at a time in submission
	 * order. Its daemon thread does not keep the JVM alive on its own.
	 */
	private static final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "PlaylistManager");
			thread.setDaemon(true);
			return thread;
		}
	});
	/**
	 * Volatile so that the main thread's setPlaylist and the worker's replacement are visible
	 * across threads.
	 */
	private static volatile Playlist playlist;
	private static volatile PlaylistStatus status = PlaylistStatus.NONE;

	public static String getPrefix() {
		return "cloud.torviria.YoussefAbkar.Podcast26466.PlaylistManager";
	}

	/** A LOAD intent for this service that accepts a saved list of any age. */
	public static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION + "LOAD", null, context, Podcast26466_PlaylistManager.class);
		intent.putExtra(EXTRA + "FILENAME", filename);
		// Long.MAX_VALUE makes the age test in load never reject the file.
		intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", Long.MAX_VALUE);
		return intent;
	}

	public static void setPlaylist(Playlist newPlaylist) {
		playlist = newPlaylist;
	}

	public static Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * True only while a LOAD or EXPAND is under way, so that its LOADED or EXPANDED broadcast is still to come
	 * and will hand the list to a screen that asks now. Once the list is in the slot this is false again: a
	 * new list screen, which reads the slot only from those broadcasts, must then ask for a load itself.
	 */
	public static boolean isLoaded(Context context) {
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	public static boolean isExpanding(Context context) {
		return status == PlaylistStatus.EXPANDING;
	}

	public static boolean isSaving(Context context) {
		return status == PlaylistStatus.SAVING;
	}

	/** The last status of the manager's work, NONE before any. */
	public static PlaylistStatus getStatus(Context context) {
		return status;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, or one without an action, is ignored.
		String action = intent != null ? intent.getAction() : null;
		if (action == null) {
			return START_NOT_STICKY;
		}
		final String filename = intent.getStringExtra(EXTRA + "FILENAME");
		// The slot is read now: the caller sets it just before starting the service.
		final Playlist slot = playlist;
		if (action.equals(ACTION + "LOAD")) {
			// Without this extra, a saved list of any age is accepted.
			final long maxAge = intent.getLongExtra(EXTRA + "MAX_AGE_MILLISECS", Long.MAX_VALUE);
			worker.execute(new Runnable() {
				@Override
				public void run() {
					load(filename, maxAge);
				}
			});
		} else if (action.equals(ACTION + "EXPAND")) {
			// Four array resource ids in the order files, titles, descriptions, track types;
			// expand reads them by these positions.
			final int[] ids = {intent.getIntExtra(EXTRA + "FILES_RES_ID", 0), intent.getIntExtra(EXTRA + "TITLES_RES_ID", 0),
					intent.getIntExtra(EXTRA + "DESCRIPTIONS_RES_ID", 0), intent.getIntExtra(EXTRA + "TRACK_TYPES_RES_ID", 0)};
			final boolean save = intent.getBooleanExtra(EXTRA + "SAVE_AFTER_EXPANDING", false);
			worker.execute(new Runnable() {
				@Override
				public void run() {
					// Set when the job starts on the worker, not when it is queued, so isExpanding
					// becomes true only then.
					status = PlaylistStatus.EXPANDING;
					Playlist expanded;
					try {
						expanded = expand(slot, ids);
					} catch (Exception e) {
						broadcast("ERROR", PlaylistStatus.ERROR_EXPANDING);
						return;
					}
					// The slot is replaced before EXPANDED is sent, so receivers that call
					// getPlaylist see the new list.
					playlist = expanded;
					broadcast("PLAYLIST_EXPANDED", PlaylistStatus.EXPANDED);
					// Saving runs on the same worker straight away, and its own SAVED or ERROR
					// broadcast follows EXPANDED.
					if (save) {
						save(expanded, filename);
					}
				}
			});
		} else if (action.equals(ACTION + "SAVE")) {
			worker.execute(new Runnable() {
				@Override
				public void run() {
					// Saves the list captured at start, even if the slot changes before this job
					// runs.
					save(slot, filename);
				}
			});
		}
		return START_NOT_STICKY;
	}

	private void broadcast(String name, PlaylistStatus newStatus) {
		// The status is stored before sending, so a receiver that calls getStatus sees the new
		// value.
		status = newStatus;
		Intent intent = new Intent(getPrefix() + ".broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA + "STATUS", newStatus.name());
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void load(String filename, long maxAge) {
		status = PlaylistStatus.LOADING;
		// getFileStreamPath resolves the name inside the app's private files directory.
		File file = filename != null ? getFileStreamPath(filename) : null;
		if (file == null || !file.isFile()) {
			broadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_LOADED);
			return;
		}
		Playlist.Builder builder = new Playlist.Builder(this);
		try (InputStream in = new FileInputStream(file)) {
			// Malformed JSON, or an item that is not an object, throws here and is reported as
			// ERROR_LOADING.
			JSONObject json = new JSONObject(read(in));
			builder.key = text(json, "key");
			builder.playlistId = text(json, "playlistId");
			builder.title = text(json, "title");
			builder.description = text(json, "description");
			builder.folder = text(json, "folder");
			// A missing mode keeps the builder's default. An unknown name makes valueOf throw,
			// which ends as ERROR_LOADING.
			builder.advanceType = Playlist.AdvanceType.valueOf(json.optString("advanceType", builder.advanceType.name()));
			builder.shuffleMode = Playlist.ShuffleMode.valueOf(json.optString("shuffleMode", builder.shuffleMode.name()));
			builder.repeatMode = Playlist.RepeatMode.valueOf(json.optString("repeatMode", builder.repeatMode.name()));
			builder.detailActivity = text(json, "detailActivity");
			builder.ownerClassName = text(json, "ownerClassName");
			builder.ownerName = text(json, "ownerName");
			builder.timestamp = json.optLong("timestamp");
			// The index is -1 when absent; the Playlist constructor then picks 0 for a non-empty
			// list.
			builder.currentIndex = json.optInt("currentIndex", -1);
			builder.items = new ArrayList<>();
			JSONArray items = json.optJSONArray("items");
			for (int i = 0; items != null && i < items.length(); i++) {
				JSONObject o = items.getJSONObject(i);
				AudioItem.Builder item = new AudioItem.Builder();
				item.uri = text(o, "uri");
				item.title = text(o, "title");
				item.artist = text(o, "artist");
				item.album = text(o, "album");
				item.date = text(o, "date");
				item.description = text(o, "description");
				item.duration = o.optInt("duration");
				item.audioType = AudioItem.AudioType.valueOf(o.optString("audioType", item.audioType.name()));
				builder.items.add(item.build());
			}
		} catch (Exception e) {
			broadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);
			return;
		}
		// Age is checked only after a successful parse. A list stamped 2 days ago, loaded with a
		// 1-day maxAge, is reported NOT_LOADED rather than as an error.
		if (System.currentTimeMillis() - builder.timestamp > maxAge) {
			broadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_LOADED);
			return;
		}
		builder.state = Playlist.Builder.State.DONE;
		// The slot is replaced before LOADED is broadcast.
		playlist = builder.build();
		broadcast("PLAYLIST_LOADED", PlaylistStatus.LOADED);
	}

	/** Builds the list from the template's settings and the resource arrays, each feed turned into its episodes. */
	private Playlist expand(Playlist template, int[] ids) throws Exception {
		if (template == null) {
			throw new IllegalStateException("No playlist template");
		}
		Resources res = getResources();
		// The files array drives the loop. A missing title or description becomes null, but types
		// needs an entry for every file. A resource id that arrived as 0 makes getStringArray
		// throw, so the job reports ERROR_EXPANDING.
		String[] files = res.getStringArray(ids[0]);
		String[] titles = res.getStringArray(ids[1]);
		String[] descriptions = res.getStringArray(ids[2]);
		String[] types = res.getStringArray(ids[3]);
		List<AudioItem> items = new ArrayList<>();
		for (int i = 0; i < files.length; i++) {
			AudioItem.AudioType type = AudioItem.AudioType.valueOf(types[i]);
			// A feed entry is replaced by all of its episodes in feed order, so the result can be
			// longer or shorter than the arrays.
			if (type == AudioItem.AudioType.RSS_FEED) {
				readFeed(files[i], items);
			} else {
				AudioItem.Builder item = new AudioItem.Builder();
				item.uri = files[i];
				item.title = i < titles.length ? titles[i] : null;
				item.description = i < descriptions.length ? descriptions[i] : null;
				item.audioType = type;
				items.add(item.build());
			}
		}
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.key = template.key;
		builder.playlistId = template.playlistId;
		builder.title = template.title;
		builder.description = template.description;
		builder.folder = template.folder;
		builder.shuffleSetting = template.shuffleSetting;
		builder.advanceType = template.advanceType;
		builder.shuffleMode = template.shuffleMode;
		builder.repeatMode = template.repeatMode;
		builder.detailActivity = template.detailActivity;
		builder.ownerClassName = template.ownerClassName;
		builder.ownerName = template.ownerName;
		builder.items = items;
		// The template's index is kept. The constructor turns it into 0, or -1 for an empty list,
		// if it falls outside the new items.
		builder.currentIndex = template.getCurrentIndex();
		// Stamped now, so a later load with a maxAge measures age from this expansion.
		builder.timestamp = System.currentTimeMillis();
		builder.state = Playlist.Builder.State.DONE;
		return builder.build();
	}

	/** Fetches an RSS feed and adds each of its items that has an enclosure as a remote file. */
	private static void readFeed(String url, List<AudioItem> items) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = connection.getInputStream()) {
			XmlPullParser parser = Xml.newPullParser();
			// With namespace processing off, itunes:duration arrives as one tag name that includes
			// its prefix.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in, null);
			AudioItem.Builder item = null;
			for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				String name = parser.getName();
				if (event == XmlPullParser.START_TAG) {
					if ("item".equals(name)) {
						item = new AudioItem.Builder();
					} else if (item == null) {
						// Tags outside an item, such as the channel's own title, are skipped.
						continue;
					} else if ("title".equals(name)) {
						item.title = parser.nextText();
					} else if ("description".equals(name)) {
						item.description = parser.nextText();
					} else if ("pubDate".equals(name)) {
						item.date = parser.nextText();
					} else if ("enclosure".equals(name)) {
						item.uri = parser.getAttributeValue(null, "url");
					} else if ("itunes:duration".equals(name)) {
						item.duration = seconds(parser.nextText());
					}
				} else if (event == XmlPullParser.END_TAG && "item".equals(name) && item != null) {
					// Only items with a non-empty enclosure URL are kept. The builder is cleared
					// either way, so tags after this item are ignored until the next item starts.
					if (item.uri != null && !item.uri.isEmpty()) {
						items.add(item.build());
					}
					item = null;
				}
			}
		} finally {
			connection.disconnect();
		}
	}

	/** Reads seconds, mm:ss or hh:mm:ss; 0 when unreadable. */
	private static int seconds(String text) {
		int total = 0;
		try {
			// Each colon-separated part shifts the total by 60: "1:02:03" gives (1*60+2)*60+3 =
			// 3723, and "45" gives 45.
			for (String part : text.trim().split(":")) {
				total = total * 60 + Integer.parseInt(part.trim());
			}
		} catch (NumberFormatException e) {
			// Any non-numeric or empty part, for example "1:xx" or "", makes the whole duration 0.
			return 0;
		}
		return total;
	}

	private void save(Playlist list, String filename) {
		status = PlaylistStatus.SAVING;
		try {
			// A missing list or filename is reported as ERROR_SAVING.
			if (list == null || filename == null) {
				throw new IOException("Nothing to save");
			}
			JSONObject json = new JSONObject();
			json.put("key", list.key);
			json.put("playlistId", list.playlistId);
			json.put("title", list.title);
			json.put("description", list.description);
			json.put("folder", list.folder);
			json.put("advanceType", list.advanceType.name());
			json.put("shuffleMode", list.shuffleMode.name());
			json.put("repeatMode", list.repeatMode.name());
			json.put("detailActivity", list.detailActivity);
			json.put("ownerClassName", list.ownerClassName);
			json.put("ownerName", list.ownerName);
			json.put("timestamp", list.timestamp);
			json.put("currentIndex", list.getCurrentIndex());
			JSONArray items = new JSONArray();
			for (AudioItem item : list.items) {
				JSONObject o = new JSONObject();
				o.put("uri", item.uri);
				o.put("title", item.title);
				o.put("artist", item.artist);
				o.put("album", item.album);
				o.put("date", item.date);
				o.put("description", item.description);
				o.put("duration", item.duration);
				o.put("audioType", item.audioType.name());
				items.put(o);
			}
			json.put("items", items);
			File file = getFileStreamPath(filename);
			// The JSON is written to a temporary file and then renamed over the target, so a
			// failed write leaves the previous file as it was.
			File temp = getFileStreamPath(filename + ".tmp");
			try (FileOutputStream out = new FileOutputStream(temp)) {
				out.write(json.toString().getBytes("UTF-8"));
			}
			if (!temp.renameTo(file)) {
				temp.delete();
				throw new IOException("Cannot rename " + temp);
			}
		} catch (Exception e) {
			broadcast("ERROR", PlaylistStatus.ERROR_SAVING);
			return;
		}
		broadcast("PLAYLIST_SAVED", PlaylistStatus.SAVED);
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// The bytes are collected first and decoded once as UTF-8, so a multi-byte character split
		// across reads comes out intact.
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}

	/** A string field, or null when it is missing or JSON null. */
	private static String text(JSONObject json, String name) {
		return json.isNull(name) ? null : json.optString(name);
	}
}
