package cloud.torviria.YoussefAbkar;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads an audio cache file from the app's files directory on a worker thread, registers the map with
 * AudioCacheService under the file name, then broadcasts LOADED (or FILE_NOT_FOUND, ERROR).
 */
public class AudioCacheLoader extends Service {
	/**
	 * One thread: loads run in arrival order and never overlap.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final String filename = intent.getStringExtra("org.example.player.extra.FILENAME");
		final boolean mergeAndDelete = intent.getBooleanExtra("org.example.player.extra.MERGE_AND_DELETE", false);
		worker.execute(new Runnable() {
			@Override
			public void run() {
				String result = "ERROR";
				try {
					final File file = getFileStreamPath(filename);
					if (!file.exists()) {
						result = "FILE_NOT_FOUND";
					} else {
						// With the default size, a file holding more records than that evicts the
						// eldest while reading, and their downloaded files are deleted.
						final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
						map.load(file);
						// Registered before LOADED is sent: the receiver takes the map from getCache.
						AudioCacheService.registerCache(filename, map);
						result = "LOADED";
					}
				} catch (IOException | RuntimeException e) {
					// result stays ERROR (unreadable file, or no usable file name)
				}
				// The outcome is the last part of the action name: LOADED, FILE_NOT_FOUND or
				// ERROR. A broadcast is sent for every start.
				final Intent broadcast = new Intent("org.example.player.AudioCacheLoader.broadcast." + result);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("org.example.player.extra.FILENAME", filename);
				broadcast.putExtra("org.example.player.extra.MERGE_AND_DELETE", mergeAndDelete);
				LocalBroadcastManager.getInstance(AudioCacheLoader.this).sendBroadcast(broadcast);
				// stopSelf(startId) stops only if no later start has arrived, so loads queued
				// behind this one still run.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						stopSelf(startId);
					}
				});
			}
		});
		// Not restarted after the process is killed; a load lost that way sends no broadcast.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		worker.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
