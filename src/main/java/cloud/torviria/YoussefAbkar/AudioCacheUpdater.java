/*
 * Handles a SET_DOWNLOADED start by recording, on a single worker thread, that a key's download
 * finished at a path in the audio cache map for a given cache file name. It uses the map
 * AudioCacheService has registered under that name, else a fresh map of the default size filled
 * from the file when it exists. It then marks the key downloaded, writes the file back and
 * broadcasts SAVED with the path and autoplay extras, or ERROR.
 */
package cloud.torviria.YoussefAbkar;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Records a finished download in a cache file other than AudioCacheService's current one: marks the key
 * downloaded at its path in that file's map (registered, else read from the file) and writes the file back.
 */
public class AudioCacheUpdater extends Service {
	private final ExecutorService worker = Executors.newSingleThreadExecutor();

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		// Goes foreground on every start; AudioCacheSaver.finish leaves the foreground again on
		// each path, including the unknown-action one below.
		startForeground(0xCA5E2, AudioCacheSaver.foregroundNotification(this));
		if (!"org.example.player.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			AudioCacheSaver.finish(this, startId);
			return START_NOT_STICKY;
		}
		worker.execute(new Runnable() {
			@Override
			public void run() {
				final String filename = intent.getStringExtra("org.example.player.extra.AUDIO_CACHE_FILENAME");
				final String key = intent.getStringExtra("org.example.player.extra.KEY");
				final String path = intent.getStringExtra("org.example.player.extra.PATH");
				// Starts as ERROR and is switched to SAVED only after the save returns, so any
				// exception thrown on the way leaves ERROR with just the key.
				final Intent broadcast = new Intent("org.example.player.AudioCacheUpdater.broadcast.ERROR");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("org.example.player.extra.KEY", key);
				try {
					final File file = getFileStreamPath(filename);
					AudioCacheMap map = AudioCacheService.getCache(filename);
					if (map == null) {
						map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
						if (file.exists()) {
							map.load(file);
						}
					}
					// Sets the file name part of the path, downloaded and DOWNLOADED without
					// telling any status listener, so it can run on this worker thread.
					map.markDownloaded(key, path);
					map.save(file);
					broadcast.setAction("org.example.player.AudioCacheUpdater.broadcast.SAVED");
					broadcast.putExtra("org.example.player.extra.PATH", path);
					broadcast.putExtra("org.example.player.extra.AUTOPLAY", intent.getBooleanExtra("org.example.player.extra.AUTOPLAY", false));
					broadcast.putExtra("org.example.player.extra.AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra("org.example.player.extra.AUTOPLAY_INTENT"));
				} catch (IOException | RuntimeException e) {
					// broadcast stays ERROR
				}
				LocalBroadcastManager.getInstance(AudioCacheUpdater.this).sendBroadcast(broadcast);
				// Stops only for this startId, on the main thread, so a later start still queued
				// on the worker keeps the service alive.
				AudioCacheSaver.finish(AudioCacheUpdater.this, startId);
			}
		});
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
