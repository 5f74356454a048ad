/*
 * Runs as an Android service that owns the active audio cache map, queues downloads through
 * FileDownloader, shows their progress in one foreground notification, and saves or loads cache
 * files through the AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services. Four local
 * broadcast receivers registered in onCreate turn those services' result broadcasts into changes
 * to the map and to the fields currentFile, savingFile, loadingFile, pendingFile, pendingDownloads
 * and activeDownloads, then re-broadcast them under AudioCache actions. Maps are also kept in a
 * static registry keyed by cache filename, where getCache finds them. Changes are tracked by
 * timestamps, and finishing the last active download saves the current map if it changed. onCreate
 * must run before anything broadcasts, since it sets broadcastManager.
 */
package cloud.torviria.YoussefAbkar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheProvider {
	/**
	 * Size argument given to each AudioCacheMap built in this class; its unit is defined by
	 * AudioCacheMap.
	 */
	static int getDefaultCacheSize() {
		return 1024;
	}

	/**
	 * Acts only on URIs that belong to the selected cache file, either because the broadcast names
	 * that file or because the current map already holds the URI; a DOWNLOADED broadcast for
	 * another cache file is handed to AudioCacheUpdater instead.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final String downloadCacheFilename = intent.getStringExtra("org.example.player.extra.AUDIO_CACHE_FILENAME");
			// A missing filename extra gives false here, so such broadcasts are accepted only
			// through cache.isCached.
			final boolean fileEquals = (downloadCacheFilename != null && downloadCacheFilename.equals(currentFile));

			if ("org.example.player.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("org.example.player.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (fileEquals || cache.isCached(fromUri))) {
					final String toPath = intent.getStringExtra("org.example.player.extra.TO_PATH");

					cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
					// Recording the URI as pending lets a later DOWNLOADED, CANCELLED or ERROR
					// broadcast call finishDownload for it; the set ignores a repeat from a second
					// DOWNLOADING broadcast.
					addPending(fromUri);
					broadcastDownloading(fromUri, toPath);
				}
			}

			if ("org.example.player.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUri = intent.getStringExtra("org.example.player.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fileEquals || cache.isCached(fromUri)) {
						final String toPath = intent.getStringExtra("org.example.player.extra.TO_PATH");

						// The map is marked downloaded before the autoplay intent fires, so
						// whatever the intent starts already sees the entry as downloaded.
						cache.setDownloaded(fromUri, true);
						cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

						final boolean autoplay = intent.getBooleanExtra("org.example.player.extra.AUTOPLAY", false);
						if (autoplay) {
							//try sending autoplay command
							final PendingIntent autoplayIntent = intent.getParcelableExtra("org.example.player.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									// A cancelled PendingIntent is ignored and handling of the
									// download continues.
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException ignore) {
								}
							}
						}

						// Must be computed before removePendingDownload, which drops the URI from
						// the set that isPending reads.
						boolean needFinishDl = (fileEquals || isPending(fromUri));
						removePendingDownload(fromUri);

						broadcastDownloaded(fromUri, toPath);

						if (needFinishDl) {
							// Lowers the count raised by showForeground; the last one to finish
							// saves the map and removes the notification.
							finishDownload();
						}
					}

					// Runs whenever the broadcast does not name the selected file, even if the
					// current map also held the URI and was updated above; saveDownloadedEntry
					// drops the request when the filename, URI or path is null or empty.
					if (!fileEquals) {
						final String toPath = intent.getStringExtra("org.example.player.extra.TO_PATH");
						saveDownloadedEntry(AudioCacheService.this, downloadCacheFilename, fromUri, toPath, intent);
					}
				}
			} else if ("org.example.player.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = intent.getStringExtra("org.example.player.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (fileEquals || cache.isCached(fromUri))) {
					// Both counts default to 0 when the extras are absent.
					final long progressBytes = intent.getLongExtra("org.example.player.extra.PROGRESS_BYTES", 0);
					final long totalBytes = intent.getLongExtra("org.example.player.extra.TOTAL_BYTES", 0);
					final String toPath = intent.getStringExtra("org.example.player.extra.TO_PATH");

					// Only the notification is updated; neither the map nor lastChangeTime changes
					// on progress.
					notifyProgress(fromUri, progressBytes, totalBytes, toPath);
				}
			} else if ("org.example.player.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("org.example.player.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (fileEquals || cache.isCached(fromUri))) {
					cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

					// The foreground count is released only for downloads this service is
					// tracking, so a foreign CANCELLED broadcast does not lower it.
					if (fileEquals || isPending(fromUri)) {
						removePendingDownload(fromUri);

						finishDownload();
					}
				}
			} else if ("org.example.player.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("org.example.player.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (fileEquals || cache.isCached(fromUri))) {
					cache.setStatus(fromUri, CacheItem.CacheState.ERROR);

					final String error = intent.getStringExtra("org.example.player.extra.ERROR_MESSAGE");
					if (error != null && error.length() > 0) {
						// the error message is passed on as the file extra
						final Intent errorIntent = new Intent();
						// Listeners get no URI in this case, only the message.
						errorIntent.setAction("org.example.player.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("org.example.player.extra.FILE", error);
						broadcastManager.sendBroadcast(errorIntent);
					} else {
						// Without a message the broadcast carries an empty FILE extra.
						broadcastError();
					}

					// Same release rule as for CANCELLED: only a tracked download lowers the
					// count.
					if (fileEquals || isPending(fromUri)) {
						removePendingDownload(fromUri);

						finishDownload();
					}
				}
			}
		}
	}

	/**
	 * Handles results of the save started by startSaver; each outcome frees savingFile and then
	 * starts a load of pendingFile if one is recorded.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("org.example.player.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String cacheFilename = intent.getStringExtra("org.example.player.extra.FILENAME");
				// Results for any name other than the save in flight are ignored.
				if (cacheFilename != null && cacheFilename.equals(savingFile)) {
					// Only a successful save moves lastSaveTime forward, to the time the save
					// started, so a change made while it ran stays pending. After a cancelled or
					// failed save, hasPendingChanges stays true and the next save attempt retries.
					lastSaveTime = saveStartTime;
					broadcastSaved(cacheFilename);
					// Clearing savingFile lets startSaver accept this name again, since it refuses
					// a name equal to savingFile.
					savingFile = "";

					if (pendingFile != null && pendingFile.length() > 0) {
						startLoader(pendingFile);
						// Cleared here even when startLoader skipped the load because that name is
						// already loading.
						pendingFile = "";
					}
				}
			} else if ("org.example.player.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String cacheFilename = intent.getStringExtra("org.example.player.extra.FILENAME");
				if (cacheFilename != null && cacheFilename.equals(savingFile)) {
					broadcastCancelled(cacheFilename);
					savingFile = "";

					if (pendingFile != null && pendingFile.length() > 0) {
						startLoader(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("org.example.player.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String cacheFilename = intent.getStringExtra("org.example.player.extra.FILENAME");
				if (cacheFilename != null && cacheFilename.equals(savingFile)) {
					// The error broadcast carries an empty FILE extra, so listeners are not told
					// which cache file failed to save.
					broadcastError();
					savingFile = "";

					if (pendingFile != null && pendingFile.length() > 0) {
						startLoader(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Loader results come in two modes told apart by the MERGE_AND_DELETE extra: merge loads
	 * started by loadAndMerge and plain loads started by startLoader.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("org.example.player.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String cacheFilename = intent.getStringExtra("org.example.player.extra.FILENAME");
				if (cacheFilename != null && cacheFilename.length() > 0) {
					if (intent.getBooleanExtra("org.example.player.extra.MERGE_AND_DELETE", false)) {
						// merge the loaded cache into the current one and delete its file
						if (mergeCache(AudioCacheService.this, cacheFilename)) {
							// lastChangeTime moves only when mergeCache found a map registered
							// under the loaded name, so the merged result counts as unsaved.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(cacheFilename);
						}
					} else {
						// A plain load that finishes after currentFile has moved to another name
						// is ignored.
						if (cacheFilename.equals(currentFile)) {
							// If a map is registered under this name, selectCache adopts it and
							// merges the current map into it; otherwise it builds a fresh map and
							// starts another load.
							selectCache(cacheFilename, true);
							if (cacheFilename.equals(pendingFile)) {
								pendingFile = "";
							}
							// Marks the merged content as unsaved so the next save writes it out.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(cacheFilename);

							loadingFile = "";
						}
					}
				}
			} else if ("org.example.player.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String cacheFilename = intent.getStringExtra("org.example.player.extra.FILENAME");
				// Only the load in flight is reported; a cancel for any other name is ignored.
				if (cacheFilename != null && cacheFilename.equals(loadingFile)) {
					broadcastCancelled(cacheFilename);
					loadingFile = "";
				}
			} else if ("org.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String cacheFilename = intent.getStringExtra("org.example.player.extra.FILENAME");

				if (intent.getBooleanExtra("org.example.player.extra.MERGE_AND_DELETE", false)) {
					// cache not found, mark it as not exist
					markNotFound(AudioCacheService.this, cacheFilename);
				} else {
					if (cacheFilename != null && cacheFilename.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			} else if ("org.example.player.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String cacheFilename = intent.getStringExtra("org.example.player.extra.FILENAME");

				// loadingFile is left alone because merge loads never set it.
				if (intent.getBooleanExtra("org.example.player.extra.MERGE_AND_DELETE", false)) {
					// ignore loading errors if merge-and-delete requested
				} else {
					if (cacheFilename != null && cacheFilename.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles results of AudioCacheUpdater requests sent by saveDownloadedEntry; a SAVED result is
	 * treated as a finished download for its key.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("org.example.player.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String key = intent.getStringExtra("org.example.player.extra.KEY");
				if (key != null && key.length() > 0) {
					final String path = intent.getStringExtra("org.example.player.extra.PATH");

					final boolean autoplay = intent.getBooleanExtra("org.example.player.extra.AUTOPLAY", false);
					if (autoplay) {
						//try sending autoplay command
						final PendingIntent autoplayIntent = intent.getParcelableExtra("org.example.player.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ignore) {
							}
						}
					}

					// Both branches broadcast DOWNLOADED; only a key this service tracks is
					// removed from the pending set and lowers the foreground count.
					boolean needFinishDl = isPending(key);
					if (needFinishDl) {
						removePendingDownload(key);

						broadcastDownloaded(key, path);

						finishDownload();
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("org.example.player.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String key = intent.getStringExtra("org.example.player.extra.KEY");
				// Cancel and error results only release a tracked key; nothing is broadcast for
				// them.
				if (key != null && key.length() > 0 && isPending(key)) {
					removePendingDownload(key);

					finishDownload();
				}
			} else if ("org.example.player.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra("org.example.player.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key)) {
					removePendingDownload(key);

					finishDownload();
				}
			}
		}
	}

	/**
	 * Each call raises activeDownloads by one and each finishDownload lowers it; the notification
	 * id is the one notifyProgress posts under, so progress updates replace this notification.
	 */
	private void showForeground(Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Shared by all instances of the service and read through getCache; null until the first
	 * registerCache call creates it.
	 */
	private static Map<String, AudioCacheMap> audioCaches;

	/**
	 * Takes the map registered under cacheFilename, folds the current map into it, makes it the
	 * service's map under currentFile, then deletes the loaded file, flags the name as not found
	 * and drops it from the registry. Example: currentFile "a", loaded "b" ends with a mapped to
	 * the merged map, b unregistered, b's file deleted in the background and notfound_b set.
	 * Returns false, changing nothing, when the name is empty, equals currentFile or has no
	 * registered map.
	 */
	private static boolean mergeCache(AudioCacheService service, @NonNull String cacheFilename) {
		if (cacheFilename != null && cacheFilename.length() > 0 &&
				!cacheFilename.equals(service.currentFile)) {
			AudioCacheMap mergingCache = getCache(cacheFilename);
			if (mergingCache != null) {
				// select the loaded cache
				if (mergingCache != null) {
					// Moving the listeners makes status changes and deletions of the adopted map
					// reach this service.
					mergingCache.deletionListener = service.deletionListener;
					mergingCache.statusListener = service.statusListener;

					// Merging is skipped when the loaded map is already the current one or there
					// is no current map.
					if (mergingCache != service.cache && service.cache != null) {
						// merge pre-loaded cache in it
						mergingCache.merge(service.cache);
					}
					service.cache = mergingCache;
					// Registered under currentFile so getCache(currentFile) and later saves find
					// the merged map.
					registerCache(service.currentFile, service.cache);
				}

				// remove the merged cache file
				final File cacheFile = service.getFileStreamPath(cacheFilename);
				final String cacheFilePath = cacheFile.getAbsolutePath();
				if (cacheFile.exists()) {
					(new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public void onDeleted(boolean success) {
						}
					})).execute(cacheFilePath);
				}

				// Flagged even when the file was already gone, so this name is not requested for
				// merging again.
				markNotFound(service, cacheFilename);

				if (cacheFilename != null && cacheFilename.length() > 0 && audioCaches != null) {
					audioCaches.remove(cacheFilename);
				}

				return true;
			}
		}
		return false;
	}

	/**
	 * With a live instance the save runs directly and only when changes are pending; otherwise a
	 * SAVE_CACHE start request with ONLY_IF_CHANGED is sent, and since it carries no FILENAME,
	 * onStartCommand falls back to that instance's currentFile.
	 */
	static void saveCache(Context ctx, AudioCacheService service) {
		if (service != null) {
			service.saveCurrentCache();
		} else {
			final Intent saveCacheIntent = new Intent("org.example.player.AudioCache.action.SAVE_CACHE", null,
					ctx.getApplicationContext(), AudioCacheService.class);
			saveCacheIntent.putExtra("org.example.player.extra.ONLY_IF_CHANGED", true);
			ctx.startService(saveCacheIntent);
		}
	}

	/**
	 * Forwards a finished download for another cache file to AudioCacheUpdater, copying every
	 * extra of the original broadcast first so the three explicit puts below override any copies.
	 */
	private static void saveDownloadedEntry(AudioCacheService service, String cacheFilename, String key, String path, Intent intent) {
		if (cacheFilename != null && !cacheFilename.isEmpty() &&
				key != null && !key.isEmpty() &&
				path != null && !path.isEmpty()) {
			final Intent updateRecordIntent = new Intent("org.example.player.AudioCacheUpdater.action.SET_DOWNLOADED", null, service
					.getApplicationContext(), AudioCacheUpdater.class);
			if (intent != null) {
				updateRecordIntent.putExtras(intent.getExtras());
			}
			updateRecordIntent.putExtra("org.example.player.extra.AUDIO_CACHE_FILENAME", cacheFilename);
			updateRecordIntent.putExtra("org.example.player.extra.KEY", key);
			updateRecordIntent.putExtra("org.example.player.extra.PATH", path);

			// ContextCompat uses startForegroundService on API 26 and later and startService below
			// it.
			ContextCompat.startForegroundService(service, updateRecordIntent);
		}
	}

	/**
	 * A null map removes the entry; a null or empty name is ignored.
	 */
	public static void registerCache(String cacheName, AudioCacheMap cache) {
		if (cacheName != null && cacheName.length() > 0) {
			if (audioCaches == null) {
				audioCaches = new ConcurrentHashMap<>();
			}
			if (audioCaches != null) {
				if (cache != null) {
					audioCaches.put(cacheName, cache);
				} else {
					audioCaches.remove(cacheName);
				}
			}
		}
	}

	/**
	 * Writes to the private "AudioCacheService" preferences; apply stores the flag asynchronously.
	 */
	private static void markNotFound(Context ctx, String cacheFilename) {
		if (cacheFilename != null && cacheFilename.length() > 0) {
			final SharedPreferences preferences = ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + cacheFilename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Refuses an empty name, a null map, or a name already being saved. The map is registered
	 * under the name before the saver starts, since only the name is sent. saveStartTime feeds
	 * lastSaveTime on success: a change at 100, a save starting at 200 and a change at 250 leave
	 * lastSaveTime 200 after SAVED, so 250 > 200 stays pending.
	 */
	private void startSaver(@NonNull String cacheFilename, @NonNull AudioCacheMap cacheMap) {
		if (cacheFilename != null && cacheFilename.length() > 0 &&
				cacheMap != null && !cacheFilename.equals(savingFile)) {
			final Intent saveCacheIntent = new Intent(this, AudioCacheSaver.class);

			registerCache(cacheFilename, cacheMap);

			saveCacheIntent.putExtra("org.example.player.extra.FILENAME", cacheFilename);

			savingFile = cacheFilename;
			saveStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, saveCacheIntent);
		}
	}

	/**
	 * loadingFile is set before the loader starts so the loader receiver accepts its results; a
	 * name already loading is not started twice.
	 */
	void startLoader(@NonNull String cacheFilename) {
		if (cacheFilename != null && cacheFilename.length() > 0 &&
				!cacheFilename.equals(loadingFile)) {
			final Intent loadCacheIntent = new Intent(this, AudioCacheLoader.class);

			loadCacheIntent.putExtra("org.example.player.extra.FILENAME", cacheFilename);

			loadingFile = cacheFilename;
			startService(loadCacheIntent);
			if (cacheFilename.equals(pendingFile)) {
				pendingFile = "";
			}
		}
	}

	/**
	 * Adopts the map registered under the name, or builds an empty one and starts loading the file
	 * into the registry. currentFile is set last in both branches, and loader results are later
	 * checked against it.
	 */
	private void selectCache(@NonNull String cacheFilename, boolean mergeCaches) {
		AudioCacheMap loadedCache = getCache(cacheFilename);
		if (loadedCache == null) {
			// In this branch the previous map is replaced without merging; mergeCaches has no
			// effect here.
			cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deletionListener);
			cache.statusListener = statusListener;

			registerCache(cacheFilename, cache);

			startLoader(cacheFilename);
		} else {
			loadedCache.deletionListener = deletionListener;
			loadedCache.statusListener = statusListener;

			// With mergeCaches, entries from the map in use before the switch are folded into the
			// registered map.
			if (mergeCaches && cache != null && loadedCache != cache) {
				// merge pre-loaded cache in it
				loadedCache.merge(cache);
			}

			cache = loadedCache;
		}
		currentFile = cacheFilename;
	}

	/**
	 * Returns null for a null or empty name or before any map has been registered.
	 */
	public static AudioCacheMap getCache(@NonNull String cacheName) {
		return (cacheName != null && cacheName.length() > 0 && audioCaches != null) ? audioCaches.get(cacheName) : null;
	}

	/**
	 * Turns deletion reports from the attached map into DELETED or ERROR broadcasts.
	 */
	private AudioCacheMap.DeletionListener deletionListener = new AudioCacheMap.DeletionListener() {
		@Override
		public void onFileDeleted(final String key, final String filePath, final boolean success) {
			if (success) {
				broadcastDeleted(key, filePath);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
			}
		}
	};
	/**
	 * Instance initializers run in text order, so deletionListener, declared above, is already set
	 * here; statusListener is declared later and is attached in onCreate.
	 */
	private AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deletionListener);

	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Name of the save in flight, "" when none; null until onCreate sets it.
	 */
	private String savingFile;
	/**
	 * Name to load once the current save ends; "" means none.
	 */
	private String pendingFile = "";

	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Name of the plain load in flight, "" when none; merge loads do not use it.
	 */
	private String loadingFile;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * An empty value means no cache file is selected; switchCache then selects the requested file
	 * with merging.
	 */
	private String currentFile = "";

	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * URIs queued or seen downloading by this service, so each releases the foreground count only
	 * once; set to null whenever it empties.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Count of foreground requests not yet finished; never goes below 0.
	 */
	private int activeDownloads;

	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Saves under currentFile, and only when something changed since the last confirmed save.
	 */
	private void saveCurrentCache() {
		if (hasPendingChanges()) {
			startSaver(currentFile, cache);
		}
	}

	/**
	 * Changes are tracked by time. lastChangeTime moves on status and progress changes and loads,
	 * lastSaveTime on a confirmed save, to the time that save started. Equal times count as no
	 * pending change.
	 */
	private boolean hasPendingChanges() {
		return lastChangeTime > lastSaveTime;
	}

	private long lastChangeTime;
	private long lastSaveTime;
	private long saveStartTime;

	/**
	 * Saves the current map under the given name without checking for changes.
	 */
	private void saveCacheToFile(String cacheFilename) {
		startSaver(cacheFilename, cache);
	}

	/**
	 * Set in onCreate; every broadcast helper uses it, so none may run before onCreate.
	 */
	LocalBroadcastManager broadcastManager;

	@Override
	public IBinder onBind(Intent intent) {
		// Return the communication channel to the service.
		return new ServiceBinder<>(this);
	}

	/**
	 * Returning true asks Android to call onRebind when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Create a NotificationChannel
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Uses the same "audio_cache" channel id as the notification builder; low importance,
			// hidden on the lock screen, with no badge, lights or vibration.
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// load default cache
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deletionListener);
		}
		// Attached here because statusListener is declared after the cache field initializer.
		cache.statusListener = statusListener;

		// register downloader receiver
		if (downloaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("org.example.player.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("org.example.player.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("org.example.player.FileDownloader.broadcast.PROGRESS");
			filter.addAction("org.example.player.FileDownloader.broadcast.CANCELLED");
			filter.addAction("org.example.player.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		// register saver receiver
		if (saverReceiver == null) {
			final IntentFilter filter = new IntentFilter("org.example.player.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("org.example.player.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("org.example.player.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// "" marks no save in flight for the name comparisons in startSaver and the saver
				// receiver.
				savingFile = "";
			}
		}

		// register loader receiver
		if (loaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("org.example.player.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("org.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("org.example.player.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("org.example.player.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				// "" marks no plain load in flight.
				loadingFile = "";
			}
		}

		// register updater receiver
		if (updaterReceiver == null) {
			final IntentFilter filter = new IntentFilter("org.example.player.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("org.example.player.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("org.example.player.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered before the final save, so the result of that save is not
		// handled by this instance.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// save current cache
		saveCurrentCache();

		// Detaching the listeners stops a map that stays reachable through the static registry
		// from calling back into a destroyed service; with cache null, the accessors below return
		// their defaults.
		if (cache != null) {
			cache.statusListener = null;
			cache.deletionListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Dispatches on the action; START and SET_ITEM only ensure the service is running.
	 * START_NOT_STICKY means the service is not recreated after being killed unless a new start
	 * request arrives.
	 */
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		final String action = intent.getAction();

		if (action.equals("org.example.player.AudioCache.action.START")) {

		} else if (action.equals("org.example.player.AudioCache.action.SAVE_CACHE")) {
			// save current cache, optionally saving only if there were changes
			String cacheFilename = intent.getStringExtra("org.example.player.extra.FILENAME");
			// With neither a FILENAME extra nor a selected file the name stays empty and
			// startSaver does nothing.
			if ((cacheFilename == null || cacheFilename.length() == 0) && currentFile != null && currentFile.length() > 0) {
				cacheFilename = currentFile;
			}

			final boolean onlyIfChanged = intent.getBooleanExtra("org.example.player.extra.ONLY_IF_CHANGED", false);

			// Without ONLY_IF_CHANGED the save runs unconditionally.
			if (!onlyIfChanged || hasPendingChanges()) {
				saveCacheToFile(cacheFilename);
			}
		} else if (action.equals("org.example.player.AudioCache.action.LOAD_CACHE")) {
			// load cache list file
			String cacheFilename = intent.getStringExtra("org.example.player.extra.FILENAME");
			if ((cacheFilename == null || cacheFilename.length() == 0) && currentFile != null && currentFile.length() > 0) {
				cacheFilename = currentFile;
			}

			// Loading does not change currentFile; the loader receiver applies the result only if
			// it matches currentFile.
			startLoader(cacheFilename);
		} else if (action.equals("org.example.player.AudioCache.action.SET_ITEM")) {

		} else if (action.equals("org.example.player.AudioCache.action.DOWNLOAD")) {
			final String fromUri = intent.getStringExtra("org.example.player.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("org.example.player.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("org.example.player.extra.AUTOPLAY", false);
			final PendingIntent playIntent = intent.getParcelableExtra("org.example.player.extra.AUTOPLAY_INTENT");

			queueDownloadWithIntent(fromUri, overwrite, autoplay, playIntent);
		} else if (action.equals("org.example.player.AudioCache.action.DELETE")) {
			final String fromUri = intent.getStringExtra("org.example.player.extra.FROM_URI");

			deleteCache(fromUri);
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Built once and reused; progress set by notifyProgress stays on the builder for later builds,
	 * while queueDownloadWithIntent only clears the content text.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Adding a key already in the set leaves it unchanged.
	 */
	private void addPending(String key) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(key);
	}

	/**
	 * The set is dropped when it empties, so isPending sees null and returns false.
	 */
	private void removePendingDownload(String key) {
		if (pendingDownloads != null) {
			pendingDownloads.remove(key);
			if (pendingDownloads.isEmpty()) {
				pendingDownloads = null;
			}
		}
	}

	/**
	 * Clamps at 0 so extra calls cannot drive the count negative. Example: two queued downloads
	 * give 2; the first finish leaves 1 and does nothing else, the second reaches 0, saves the map
	 * if it changed and removes the foreground notification.
	 */
	private void finishDownload() {
		activeDownloads--;
		if (activeDownloads <= 0) {
			activeDownloads = 0;

			saveCurrentCache();

			// Passing true also removes the download notification that notifyProgress keeps
			// updating under the same id.
			stopForeground(true);
		}
	}

	/**
	 * Every status change reported by the attached map marks the cache as changed and is
	 * broadcast.
	 */
	private AudioCacheProvider.StatusListener statusListener = new AudioCacheProvider.StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.CacheState state) {
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(key, state);
		}
	};

	/**
	 * -1 means no map is attached, as after onDestroy.
	 */
	@Override
	public int getProgress(String key) {
		if (cache != null) {
			return cache.getProgress(key);
		}

		return -1;
	}

	public CacheItem getCacheItem(String key) {
		if (cache != null) {
			return cache.getCacheItem(key);
		}

		return CacheItem.empty();
	}

	public String getFileName(String key) {
		if (cache != null) {
			return cache.getFileName(key);
		}

		return "";
	}

	public boolean isCached(String key) {
		if (cache != null) {
			return cache.isCached(key);
		}

		return false;
	}

	public boolean hasCachedFile(String key) {
		if (cache != null) {
			return cache.hasCachedFile(key);
		}

		return false;
	}

	public String getFilePath(String key) {
		if (cache != null) {
			return cache.getFilePath(key);
		}

		return "";
	}

	@Override
	public CacheItem.CacheState getStatus(String key) {
		if (cache != null) {
			return cache.getStatus(key);
		}

		return CacheItem.CacheState.NONE;
	}

	public String getCacheDirectory() {
		if (cache != null) {
			return cache.getCacheDirectory();
		}

		return "";
	}

	/**
	 * Unlike setStatus, this marks a change directly.
	 */
	public void setProgress2(String key, int progress) {
		if (cache != null) {
			cache.setProgress(key, progress);
			lastChangeTime = System.currentTimeMillis();
		}
	}

	public void setProgressAndStatus(String key, int progress, CacheItem.CacheState status) {
		if (cache != null) {
			cache.setProgressAndStatus(key, progress, status);
			lastChangeTime = System.currentTimeMillis();
		}
	}

	/**
	 * Does not touch lastChangeTime itself; it moves only through statusListener.
	 */
	public void setStatus(String key, CacheItem.CacheState status) {
		if (cache != null) {
			cache.setStatus(key, status);
		}
	}

	public void setDownloaded(String key, boolean cached) {
		if (cache != null) {
			cache.setDownloaded(key, cached);
		}
	}

	boolean isPending(String key) {
		// A null key or no tracked downloads gives false.
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}

	/**
	 * Only QUEUED or DOWNLOADING items get a cancel request; the pending entry and foreground
	 * count are released later, when the CANCELLED broadcast reaches FileDownloaderReceiver.
	 */
	public void cancelDownload(final String key) {
		if (cache != null && key != null && key.length() > 0) {
			CacheItem.CacheState state = cache.getStatus(key);
			if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
				final Intent cancelDownloadIntent = new Intent("org.example.player.FileDownloader.action.CANCEL", null,
						getApplicationContext(),
						FileDownloader.class);

				cancelDownloadIntent.putExtra("org.example.player.extra.FROM_URI", key);
				cancelDownloadIntent.putExtra("org.example.player.extra.TIMESTAMP", System.currentTimeMillis());
				cancelDownloadIntent.putExtra("org.example.player.extra.AUDIO_CACHE_FILENAME", currentFile);

				startService(cancelDownloadIntent);
			}
		}
	}

	public boolean queueDownload(String fromUri, boolean autoplay) {
		return queueDownloadWithIntent(fromUri, false, autoplay, null);
	}

	/**
	 * Returns true without raising the count when the URI is already pending. Otherwise the count
	 * goes up by one; an already cached file or a missing network releases it at once, and a
	 * queued download keeps it until a finishing broadcast arrives.
	 */
	public boolean queueDownloadWithIntent(final String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPending(fromUri)) {
			return true;
		}
		// The foreground notification is shown before any check, so requests that end as already
		// cached, or that end with no network and return false, lower the count again.
		showForeground(getNotificationBuilder()
				.setContentText("")
				.build());

		if (cache != null && fromUri != null && fromUri.length() > 0) {
			// When the map lists a file that no longer exists on disk, the request falls through
			// and downloads it again.
			if (!overwrite && cache.hasCachedFile(fromUri)) {
				final String toPath = cache.getFilePath(fromUri);
				if ((new File(toPath)).exists()) {
					cache.setStatus(fromUri, CacheItem.CacheState.READY);

					broadcastAlreadyInCache(fromUri, toPath);
					finishDownload();

					return true;
				}
			}

			// Without a connection the status is left unchanged and the method falls through to
			// return false.
			if (NetworkUtil.isConnected()) {
				cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);

				// make sure that cache dir exists
				(new File(cache.getCacheDirectory())).mkdirs();

				// queue download
				final String partialPath = cache.buildFilePath(fromUri);
				cache.setFilePath(fromUri, partialPath);

				final Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra("org.example.player.extra.FROM_URI", fromUri);
				downloadIntent.putExtra("org.example.player.extra.TO_PATH", cache.getFilePath(fromUri));
				downloadIntent.putExtra("org.example.player.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("org.example.player.extra.AUTOPLAY", autoplay);
				downloadIntent.putExtra("org.example.player.extra.AUDIO_CACHE_FILENAME", currentFile);
				downloadIntent.putExtra("org.example.player.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					downloadIntent.putExtra("org.example.player.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				downloadIntent.putExtra("org.example.player.extra.OVERWRITE", false);
				final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				downloadIntent.putStringArrayListExtra("org.example.player.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

				startService(downloadIntent);

				// Tracked right after starting the downloader; a later DOWNLOADING broadcast adds
				// the same key again without effect.
				addPending(fromUri);

				return true;
			}
		}

		finishDownload();
		return false;
	}

	/**
	 * Returns false when no map is attached, the key is empty, there is no network, or the map
	 * lists no file. It returns true once a file is listed, even if the path is empty or the
	 * background deletion later fails; a failure arrives as an ERROR broadcast.
	 */
	public boolean deleteCache(final String key) {
		if (cache != null && key != null && key.length() > 0 && NetworkUtil.isConnected()) {
			if (cache.hasCachedFile(key)) {
				final String filePath = cache.getFilePath(key);
				if (filePath != null && filePath.length() > 0) {
					final File file = new File(filePath);
					if (file.exists()) {
						(new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
							@Override
							public void onDeleted(boolean success) {
								if (success) {
									// mark file not in cache
									cache.setDownloaded(key, false);
									cache.setStatus(key, CacheItem.CacheState.READY);

									// inform listeners
									broadcastDeleted(key, filePath);
								} else {
									broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
								}
							}
						})).execute(filePath);
					} else {
						// mark file not in cache
						cache.setDownloaded(key, false);
						cache.setStatus(key, CacheItem.CacheState.READY);
					}
				}

				return true;
			}
		}

		return false;
	}

	/**
	 * Every AudioCache broadcast carries CATEGORY_DEFAULT.
	 */
	void broadcastAlreadyInCache(String fromUri, String toPath) {
		final Intent intent = new Intent();
		intent.setAction("org.example.player.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("org.example.player.extra.FROM_URI", fromUri);
		intent.putExtra("org.example.player.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastDownloading(String fromUri, String toPath) {
		final Intent intent = new Intent();
		intent.setAction("org.example.player.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("org.example.player.extra.FROM_URI", fromUri);
		intent.putExtra("org.example.player.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastCancelled(String cacheFilename) {
		final Intent intent = new Intent();
		intent.setAction("org.example.player.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("org.example.player.extra.FILENAME", cacheFilename);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastDownloaded(String fromUri, String toPath) {
		final Intent intent = new Intent();
		intent.setAction("org.example.player.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("org.example.player.extra.FROM_URI", fromUri);
		intent.putExtra("org.example.player.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastDeleted(String key, String path) {
		final Intent intent = new Intent();
		intent.setAction("org.example.player.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("org.example.player.extra.FROM_URI", key);
		intent.putExtra("org.example.player.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastStatusChange(String key, CacheItem.CacheState status) {
		final Intent intent = new Intent();
		intent.setAction("org.example.player.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as the enum constant's name and the key as the FILE extra.
		intent.putExtra("org.example.player.extra.STATUS", status.name());
		intent.putExtra("org.example.player.extra.FILE", key);
		broadcastManager.sendBroadcast(intent);

		if (externalStatusListener != null) {
			externalStatusListener.onStatusChanged(key, status);
		}
	}

	private AudioCacheProvider.StatusListener externalStatusListener;

	/**
	 * Shows the last path segment as text, so "/music/a/song.mp3" appears as "song.mp3". Posting
	 * under the startForeground id replaces the foreground notification instead of adding one.
	 */
	void notifyProgress(String key, long progressBytes, long totalBytes, String path) {
		final String fileName = path != null ? fileNameOf(path) : "";

		final Notification notification = getNotificationBuilder()
				.setContentText(fileName)
				.setProgress((int) totalBytes, (int) progressBytes, false)
				.build();

		notificationManager.notify(R.id.audio_download_notification, notification);
	}

	void broadcastError() {
		final Intent intent = new Intent();
		intent.setAction("org.example.player.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("org.example.player.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Here FILE carries the key and the text goes in ERROR_MESSAGE, unlike the downloader error
	 * path, which puts the message in FILE.
	 */
	void broadcastErrorMessage(String key, String errorMessage) {
		final Intent intent = new Intent();
		intent.setAction("org.example.player.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("org.example.player.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("org.example.player.extra.FILE", key);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastSaved(String cacheFilename) {
		final Intent intent = new Intent();
		intent.setAction("org.example.player.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("org.example.player.extra.FILENAME", cacheFilename);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastLoaded(String cacheFilename) {
		final Intent intent = new Intent();
		intent.setAction("org.example.player.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("org.example.player.extra.FILENAME", cacheFilename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * An empty name or the current name does nothing. With no file selected, the requested file is
	 * chosen and the map in use merged into it. With file "a" selected, switching to "b" registers
	 * and saves a's map under "a", then selects "b" without merging, so a's entries stay with a.
	 */
	public void switchCache(final @NonNull String cacheFilename) {
		if (cacheFilename.length() > 0) {
			if (cache != null) {
				if (cacheFilename.equals(currentFile)) {
					// same cache file
					return;
				} else if (currentFile != null && currentFile.length() > 0) {
					// save current cache
					registerCache(currentFile, cache);
					saveCacheToFile(currentFile);
				} else {
					selectCache(cacheFilename, true);
					return;
				}
			}

			// load the requested cache
			selectCache(cacheFilename, false);
		}
	}

	/**
	 * Skips names flagged as not found and the current file. The load runs in merge mode without
	 * setting loadingFile; the loader receiver then calls mergeCache, which deletes the loaded
	 * file and flags its name.
	 */
	public void loadAndMerge(final @NonNull String cacheFilename) {
		if (cacheFilename.length() > 0) {
			boolean cacheKnownNotToExist = false;
			if (cacheFilename != null && cacheFilename.length() > 0) {
				final SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (preferences != null) {
					cacheKnownNotToExist = preferences.getBoolean("notfound_" + cacheFilename, false);
				}
			}

			if (cacheKnownNotToExist) {
				return;
			}
			if (cacheFilename.equals(currentFile)) {
				// ignore same cache file
				return;
			}

			final Intent loadCacheIntent = new Intent(this, AudioCacheLoader.class);

			loadCacheIntent.putExtra("org.example.player.extra.FILENAME", cacheFilename);
			loadCacheIntent.putExtra("org.example.player.extra.MERGE_AND_DELETE", true);

			startService(loadCacheIntent);
		}
	}

	/**
	 * Returns the text after the last '/', or after the last '\' only when there is no '/';
	 * "a/b\c" gives "b\c", "C:\x\y.mp3" gives "y.mp3", and a string with neither comes back whole.
	 */
	private static String fileNameOf(String uri) {
		if (uri == null) {
			return "";
		}
		else {
			int i = uri.lastIndexOf('/');
			if (i < 0) {
				i = uri.lastIndexOf('\\');
			}
			if (i >= 0) {
				return uri.substring(i + 1);
			}
		}

		return uri;
	}
}
