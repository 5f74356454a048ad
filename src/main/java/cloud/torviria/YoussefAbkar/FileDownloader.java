/*
 * Runs a service that queues download requests and fetches them one after another on a single
 * worker thread. Each body goes into a .part file beside its target, which is renamed into place
 * once complete. onStartCommand and drain share the queue, the worker reference and currentUri
 * under the service's lock. cancelCurrent is volatile so that the read loop sees a cancel set from
 * the main thread. When the queue is found empty, the worker clears itself and stops the service
 * with the latest start id.
 */
package cloud.torviria.YoussefAbkar;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

/**
 * Downloads files over HTTP one at a time, in the order asked, on a worker thread, and broadcasts
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR for each. The CANCEL action stops or unqueues
 * the download of its FROM_URI.
 */
public class FileDownloader extends Service {
	private static final String EXTRA = "org.example.player.extra.";
	/**
	 * A PROGRESS broadcast goes out once at least 64 KiB have been written since the last one,
	 * plus one final report after the body ends.
	 */
	private static final int PROGRESS_STEP = 64 * 1024;

	private final ArrayDeque<Intent> queue = new ArrayDeque<>();
	private Thread worker;
	private String currentUri;
	private volatile boolean cancelCurrent;
	/**
	 * Passing the latest start id to stopSelf(int) stops the service only if no newer start
	 * request has arrived since.
	 */
	private int lastStartId;

	@Override
	public synchronized int onStartCommand(Intent intent, int flags, int startId) {
		lastStartId = startId;
		if ("org.example.player.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			final String uri = intent.getStringExtra(EXTRA + "FROM_URI");
			if (uri != null && uri.equals(currentUri)) {
				// the worker deletes the partial file and broadcasts CANCELLED
				cancelCurrent = true;
			} else {
				// This starts as the cancel intent itself, so CANCELLED still carries its FROM_URI
				// when nothing queued matches. A queued match replaces it, so the broadcast also
				// carries that job's TO_PATH and cache filename.
				Intent cancelled = intent;
				for (Iterator<Intent> it = queue.iterator(); it.hasNext(); ) {
					final Intent queued = it.next();
					if (ObjectUtils.equal(uri, queued.getStringExtra(EXTRA + "FROM_URI"))) {
						it.remove();
						cancelled = queued;
					}
				}
				// also sent for a URI this service does not know, so a stale QUEUED or DOWNLOADING record is released
				send("CANCELLED", cancelled);
				// With no worker running, nothing else will stop the service, so this cancel's
				// start id ends it.
				if (worker == null) {
					stopSelf(startId);
				}
			}
		} else {
			queue.add(intent);
			// A worker that is already draining picks up the new job, so only the first request
			// after an idle period starts a thread.
			if (worker == null) {
				worker = new Thread(new Runnable() {
					@Override
					public void run() {
						drain();
					}
				}, "FileDownloader");
				worker.start();
			}
		}
		// If the process is killed, the service is not recreated and queued jobs are not
		// redelivered.
		return START_NOT_STICKY;
	}

	private void drain() {
		while (true) {
			final Intent job;
			// Polling and clearing worker happen under the same lock as onStartCommand. A request
			// added now is either polled here or sees worker null and starts a new thread.
			synchronized (this) {
				job = queue.poll();
				if (job == null) {
					currentUri = null;
					worker = null;
					// The id is copied inside the lock, so stopSelf on the main thread uses the
					// start id current when the queue was found empty.
					final int startId = lastStartId;
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							stopSelf(startId);
						}
					});
					return;
				}
				currentUri = job.getStringExtra(EXTRA + "FROM_URI");
				// The flag is reset for each job, so a cancel aimed at the previous URI does not
				// stop this one.
				cancelCurrent = false;
			}
			download(job);
		}
	}

	private void download(Intent job) {
		send("DOWNLOADING", job);
		final String toPath = job.getStringExtra(EXTRA + "TO_PATH");
		final File target = new File(toPath != null ? toPath : "");
		final File part = new File(target.getPath() + ".part");
		// An existing target file is reported DOWNLOADED without any request unless OVERWRITE is
		// set.
		if (!job.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.isFile()) {
			send("DOWNLOADED", job);
			return;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(job.getStringExtra(EXTRA + "FROM_URI")).openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(60000);
			final String accept = job.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			final int code = connection.getResponseCode();
			if (code < 200 || code > 299) {
				throw new IOException("HTTP " + code);
			}
			final String type = connection.getContentType();
			final ArrayList<String> refused = job.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			// Only the media type is compared, lowercased and without parameters: "Audio/MPEG;
			// charset=x" is checked as "audio/mpeg".
			if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
				throw new IOException("Unacceptable content type " + type);
			}
			// An unknown length of -1 becomes 0, so a TOTAL_BYTES of 0 means the size is not
			// known.
			final long total = Math.max(connection.getContentLengthLong(), 0);
			long done = 0, reported = 0;
			part.getParentFile().mkdirs();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				final byte[] buffer = new byte[8192];
				// The cancel flag is checked before each read, so a cancel takes effect after the
				// read in progress and its write.
				for (int n; !cancelCurrent && (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
					done += n;
					if (done - reported >= PROGRESS_STEP) {
						sendProgress(job, done, total);
						reported = done;
					}
				}
			}
			// A cancel is turned into an exception so that the catch block deletes the partial
			// file and reports CANCELLED.
			if (cancelCurrent) {
				throw new IOException("cancelled");
			}
			// The loop reports only at 64 KiB steps, so this final report gives the full byte
			// count.
			sendProgress(job, done, total);
			// The target appears only after the whole body is written. A failed rename leaves no
			// target, and the catch deletes the part file.
			if (!part.renameTo(target)) {
				throw new IOException("Cannot rename " + part + " to " + target);
			}
			send("DOWNLOADED", job);
		} catch (IOException | RuntimeException e) {
			part.delete();
			// The flag, not the exception, decides the outcome: an I/O failure after a cancel is
			// still reported as CANCELLED.
			if (cancelCurrent) {
				send("CANCELLED", job);
			} else {
				final Intent error = broadcast("ERROR", job);
				// Falls back to the exception's toString when it has no message.
				error.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
				LocalBroadcastManager.getInstance(this).sendBroadcast(error);
			}
		} finally {
			// Releases the connection whether the request succeeded or failed.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private void sendProgress(Intent job, long done, long total) {
		final Intent progress = broadcast("PROGRESS", job);
		progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
		progress.putExtra(EXTRA + "TOTAL_BYTES", total);
		LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
	}

	private void send(String what, Intent job) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast(what, job));
	}

	/** A broadcast with FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME; DOWNLOADED also carries the autoplay extras. */
	private static Intent broadcast(String what, Intent job) {
		final Intent intent = new Intent("org.example.player.FileDownloader.broadcast." + what);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		for (String name : new String[] {"FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME"}) {
			intent.putExtra(EXTRA + name, job.getStringExtra(EXTRA + name));
		}
		if ("DOWNLOADED".equals(what)) {
			intent.putExtra(EXTRA + "AUTOPLAY", job.getBooleanExtra(EXTRA + "AUTOPLAY", false));
			// The cast selects the putExtra(String, Parcelable) overload; an absent extra is
			// copied as null.
			intent.putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) job.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
		}
		return intent;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
