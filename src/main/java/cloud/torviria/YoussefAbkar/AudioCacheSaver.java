package cloud.torviria.YoussefAbkar;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Writes the audio cache map registered under a file name to that file in the app's files directory,
 * one save at a time on a worker thread, and broadcasts SAVED, CANCELLED (no map registered) or ERROR.
 */
public class AudioCacheSaver extends Service {
	/**
	 * One thread: saves never overlap, so two saves of the same file cannot race on the rename.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();

	/** The notification the cache services show while they run in the foreground. */
	static Notification foregroundNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.app_name))
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setOngoing(true)
				.setShowWhen(false)
				.build();
	}

	/** Leaves the foreground and stops for this start, on the main thread. */
	static void finish(final Service service, final int startId) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// true also removes the notification.
				service.stopForeground(true);
				// Stops only if no newer start has come in, so saves queued behind this one still
				// run.
				service.stopSelf(startId);
			}
		});
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		// Goes to the foreground before any work is queued, as a service started with
		// startForegroundService must do promptly.
		startForeground(0xCA5E1, foregroundNotification(this));
		final String filename = intent.getStringExtra("org.example.player.extra.FILENAME");
		worker.execute(new Runnable() {
			@Override
			public void run() {
				String result = "CANCELLED";
				// With no map registered under the name there is nothing to write, and the file is
				// left unchanged.
				final AudioCacheMap map = AudioCacheService.getCache(filename);
				if (map != null) {
					try {
						map.save(getFileStreamPath(filename));
						result = "SAVED";
					} catch (IOException | IllegalArgumentException e) {
						result = "ERROR";
					}
				}
				final Intent broadcast = new Intent("org.example.player.AudioCacheSaver.broadcast." + result);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("org.example.player.extra.FILENAME", filename);
				LocalBroadcastManager.getInstance(AudioCacheSaver.this).sendBroadcast(broadcast);
				finish(AudioCacheSaver.this, startId);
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
