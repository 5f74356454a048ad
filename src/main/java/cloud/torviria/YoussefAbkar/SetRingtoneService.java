/*
 * Runs each ringtone request on one background thread: onStartCommand queues the intent, setSound
 * maps the requested type to a public directory, getSoundFile turns the item into a file (assets
 * and remote files are copied through save and copy, local files are used in place), and the file
 * is then added to the media store and made the default sound for that type. The outcome goes out
 * as a local broadcast with the DEFAULT category: RINGTONE_SET with the type and uri, or ERROR
 * with a message. Each request ends with stopSelf for its own start id, so the service stops only
 * after the newest request has been handled.
 */
package cloud.torviria.YoussefAbkar;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sets a playlist item as the ringtone, notification sound or alarm sound: puts the sound in a file
 * under the matching public directory, adds it to the media store and makes it the default, then
 * broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends Service {
	/**
	 * Shared prefix of the action names and extra keys; senders and receivers must build the same
	 * strings from it.
	 */
	private static final String PREFIX = "cloud.torviria.YoussefAbkar.SetRingtoneService.";

	/**
	 * A single thread runs requests one after another in arrival order, never two at once.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	@Override
	public IBinder onBind(Intent intent) {
		// Started only: binding returns no binder.
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		// The work does network and file I/O, so it runs on the executor rather than the main
		// thread.
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					setSound(intent);
				} finally {
					// In finally so that even an error escaping setSound still ends this request;
					// stopSelf with the start id does nothing while a newer start is pending.
					stopSelf(startId);
				}
			}
		});
		// If the process is killed, pending requests are not redelivered.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Already queued requests still run; no new ones are accepted.
		executor.shutdown();
		super.onDestroy();
	}

	@SuppressWarnings("deprecation")
	private void setSound(Intent intent) {
		try {
			// The default -1 matches none of the three types, so a missing extra ends as an ERROR
			// broadcast "Unknown ringtone type -1".
			int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", -1);
			String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : null;
			if (directory == null) {
				throw new IOException("Unknown ringtone type " + type);
			}
			AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
			File file = getSoundFile(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"), directory);

			ContentValues values = new ContentValues();
			// An empty or missing title falls back to the file name.
			values.put(MediaStore.MediaColumns.TITLE,
					(item.title != null && item.title.length() > 0) ? item.title : file.getName());
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
			// Exactly one of the three flags is true, e.g. TYPE_ALARM sets only IS_ALARM.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			Uri uri;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// The media store no longer takes a file path (DATA): it keeps its own copy, written through the uri.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
				// For example "Ringtones/" puts the media store's copy in that collection.
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri != null) {
					// copy closes both streams; a null output stream from the resolver becomes a
					// "No output stream" error.
					copy(new FileInputStream(file), getContentResolver().openOutputStream(uri));
				}
			} else {
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				// Before Q the row points at the file through DATA, so the file has to stay where
				// it is.
				uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			}
			if (uri == null) {
				throw new IOException("Could not add " + file + " to the media store");
			}
			// Any exception here or above, such as a SecurityException when settings may not be
			// written, is caught below and broadcast as ERROR.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

			broadcast(new Intent(PREFIX + "RINGTONE_SET").putExtra(PREFIX + "RINGTONE_TYPE", type)
					.putExtra(PREFIX + "RINGTONE_URI", uri));
		} catch (Exception e) {
			// Exceptions without a message, such as a NullPointerException, are reported by their
			// toString.
			broadcast(new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE",
					e.getMessage() != null ? e.getMessage() : e.toString()));
		}
	}

	/** The item's sound as a file: an asset or remote file is copied into the type's public directory. */
	private File getSoundFile(AudioItem item, String folder, String directory) throws IOException {
		// An empty uri is treated like a missing item.
		if (item == null || item.uri == null || item.uri.length() == 0) {
			throw new IOException("No audio item");
		}

		if (item.isAsset()) {
			// With folder "sounds" and uri "a.mp3" the asset "sounds/a.mp3" is opened; the saved
			// file takes only the last segment of the uri.
			String asset = (folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri;
			return save(getAssets().open(asset), directory, new File(item.uri).getName());
		}
		if (item.isLocalFile()) {
			// A "file:" uri is reduced to its path, any other string is taken as a path; the file
			// is returned as it is, not copied.
			File file = new File(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
			if (!file.isFile()) {
				throw new FileNotFoundException(file.getPath());
			}
			return file;
		}
		if (item.isRemote()) {
			// The last path segment, without query; null when the url has no path, which save
			// rejects.
			String name = Uri.parse(item.uri).getLastPathSegment();
			HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
			try {
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(30000);
				int code = connection.getResponseCode();
				// Integer division keeps only 200 to 299, e.g. 206 passes and 304 fails.
				if (code / 100 != 2) {
					throw new IOException("HTTP " + code + " for " + item.uri);
				}
				return save(connection.getInputStream(), directory, name);
			} finally {
				connection.disconnect();
			}
		}
		throw new IOException("Cannot set " + item.uri);
	}

	/** Copies the stream, which it closes, into the named file of the public directory. */
	private File save(InputStream input, String directory, String name) throws IOException {
		// Opening the stream inside try-with-resources closes it even when the name check below
		// throws.
		try (InputStream in = input) {
			if (name == null || name.length() == 0) {
				throw new IOException("No file name");
			}
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			if (!dir.isDirectory() && !dir.mkdirs()) {
				throw new IOException("Could not create " + dir);
			}
			// An existing file of that name is overwritten.
			File file = new File(dir, name);
			try {
				copy(in, new FileOutputStream(file));
			} catch (IOException e) {
				// Removes the partly written file so that a failed copy leaves no truncated sound.
				file.delete();
				throw e;
			}
			return file;
		}
	}

	/** Copies the stream into the other, closing both. */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try (InputStream input = in; OutputStream output = out) {
			// Checked inside the try so that the input is still closed.
			if (output == null) {
				throw new IOException("No output stream");
			}
			byte[] buffer = new byte[8192];
			// Writes only the n bytes just read; read returns -1 at the end of the stream.
			for (int n; (n = input.read(buffer)) != -1; ) {
				output.write(buffer, 0, n);
			}
		}
	}

	private void broadcast(Intent intent) {
		// Every category of an intent must appear in the receiver's filter, so listeners have to
		// add CATEGORY_DEFAULT to their IntentFilter.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
