/*
 * Drives the player's services end to end under Robolectric through Host: the download cache
 * service, the audio service, the playlist manager service and the preferences screen. Before each
 * test, setUp starts Host, fetches the AudioCacheService and AudioService instances, points the
 * cache at audio_cache.dat and lets pending work settle. Tests then send intents or make direct
 * calls and poll with Host.waitFor for the resulting state or for local broadcasts gathered by
 * listen. Playlists are handed to the playlist manager and saved to a JSON file, which playback
 * later loads back through a pending intent.
 */
package cloud.torviria.YoussefAbkar;

import static cloud.torviria.YoussefAbkar.CacheItem.CacheState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
	/**
	 * P prefixes the player's own actions and extras, X the cache and downloader's, PM the
	 * playlist manager's actions and broadcasts, and E its extras.
	 */
	private static final String P = "cloud.torviria.YoussefAbkar.", X = "org.example.player.", PM = P + "Podcast26466.PlaylistManager.",
			E = P + "PlaylistManager.extra.";
	/**
	 * EP positions match the track indexes in playlists built from these uris.
	 */
	private static final String[] EP = {Host.episodeUrl(0), Host.episodeUrl(1), Host.episodeUrl(2)};
	/**
	 * MISSING is a uri the host does not serve: downloading it gives HTTP 404, and playing it
	 * gives an ERROR broadcast.
	 */
	private static final String JSON = "Podcast26466_playlist.json", MISSING = "http://podcast.example/episodes/missing.wav";
	private Application ctx;
	private AudioCacheService cache;
	private AudioService audio;

	@Before
	public void setUp() throws Exception {
		Host.start();
		ctx = RuntimeEnvironment.getApplication();
		cache = Host.service(AudioCacheService.class);
		// Selecting audio_cache.dat here makes it the file that later saves and loads use.
		cache.switchCache("audio_cache.dat");
		audio = Host.service(AudioService.class);
		Host.settle();
	}

	/**
	 * Each call registers its own receiver and returns a fresh list that every matching local
	 * broadcast is appended to, so tests poll the list inside Host.waitFor.
	 */
	private List<Intent> listen(String... actions) {
		List<Intent> got = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		// The broadcasts sent in downloaderBroadcasts carry CATEGORY_DEFAULT, and a filter matches
		// an intent only when it holds every one of the intent's categories.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got.add(intent);
			}
		}, filter);
		return got;
	}

	/**
	 * Every list built here shares one key, so isSame treats them as the same playlist; the
	 * timestamp lets the loader judge age, and 1 is far older than a one-day maximum.
	 */
	private Playlist playlist(long timestamp, String... uris) {
		Playlist.Builder builder = new Playlist.Builder(ctx);
		builder.key = "Podcast26466/podcast_playlist_0";
		builder.timestamp = timestamp;
		builder.items = new ArrayList<>();
		for (String uri : uris) {
			AudioItem.Builder item = new AudioItem.Builder();
			item.uri = uri;
			builder.items.add(item.build());
		}
		return builder.build();
	}

	/**
	 * The list goes into the manager's static slot, is saved to JSON, and the slot is then
	 * cleared, so later loads must read the file and cannot reuse the object.
	 */
	private Playlist savePlaylist(Playlist list) {
		Podcast26466_PlaylistManager.setPlaylist(list);
		ctx.startService(new Intent(PM + "action.SAVE", null, ctx, Podcast26466_PlaylistManager.class)
				.putExtra(E + "FILENAME", JSON));
		assertTrue("saved", Host.waitFor(() -> Podcast26466_PlaylistManager.getStatus(ctx) == PlaylistStatus.SAVED));
		Podcast26466_PlaylistManager.setPlaylist(null);
		return list;
	}

	private Intent command(String action) {
		return new Intent(P + "audio.action." + action, null, ctx, AudioService.class);
	}

	/**
	 * Polls until the service is playing the given track index.
	 */
	private boolean playing(int index) {
		return Host.waitFor(() -> audio.isPlaying() && audio.currentTrackIndex == index);
	}

	/** Job 12: download and autoplay, cancel, delete, a download finishing under another cache file. */
	@Test
	public void downloadEndToEnd() throws Exception {
		Playlist list = savePlaylist(playlist(System.currentTimeMillis(), EP));
		// Slowed downloads keep the first one running long enough for a progress notification
		// above zero to appear.
		Host.slowDownloads = true;
		// The pending intent asks for track 0 of the saved list to play when the download
		// completes, which the autoplay check confirms.
		assertTrue(cache.queueDownloadWithIntent(EP[0], false, true,
				Podcast26466.createPlayPendingIntent(ctx, list, 0, "t", RequestCodes.next())));
		ShadowNotificationManager notifications = shadowOf(ctx.getSystemService(NotificationManager.class));
		assertTrue("progress", Host.waitFor(() -> {
			Notification n = notifications.getNotification(R.id.audio_download_notification);
			return n != null && n.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
		}));
		Host.slowDownloads = false;
		assertTrue("autoplay", playing(0) && audio.isPlayingLocalFile());
		assertTrue(cache.getStatus(EP[0]) == DOWNLOADED && cache.hasCachedFile(EP[0]));
		// The downloaded file must have the same byte length as Host.wav(30).
		assertEquals(Host.wav(30).length, new File(cache.getFilePath(EP[0])).length());
		assertTrue("cache saved", Host.waitFor(() -> ctx.getFileStreamPath("audio_cache.dat").exists()));
		// Queuing a uri already on disk still returns true, and the service leaves the foreground
		// because there is nothing to fetch.
		assertTrue(cache.queueDownload(EP[0], false));
		assertTrue("already on disk: foreground left", shadowOf(cache).isForegroundStopped());

		Host.slowDownloads = true;
		cache.queueDownload(EP[1], false);
		assertTrue(Host.waitFor(() -> cache.getStatus(EP[1]) == DOWNLOADING));
		cache.cancelDownload(EP[1]);
		assertTrue("cancelled", Host.waitFor(() -> cache.getStatus(EP[1]) == CANCELLED));
		// Cancelling removes both the final file and its .part file.
		assertFalse(new File(cache.getFilePath(EP[1])).exists() || new File(cache.getFilePath(EP[1]) + ".part").exists());

		List<Intent> deleted = listen(X + "AudioCache.broadcast.DELETED");
		String path = cache.getFilePath(EP[0]);
		assertTrue(cache.deleteCache(EP[0]));
		assertTrue("deleted", Host.waitFor(() -> !deleted.isEmpty()));
		assertFalse(new File(path).exists() || cache.hasCachedFile(EP[0]));

		List<Intent> done = listen(X + "AudioCache.broadcast.DOWNLOADED");
		cache.queueDownload(EP[2], false);
		assertTrue(Host.waitFor(() -> cache.getStatus(EP[2]) == DOWNLOADING));
		// The cache switches while EP[2] is still downloading, so the finished download must be
		// recorded in audio_cache.dat, where it started, and not in the now active cache.
		cache.switchCache("other.dat");
		Host.slowDownloads = false;
		assertTrue("updater", Host.waitFor(() -> !done.isEmpty()));
		// A separate map with room for 9 and no eviction listener reads what was actually written
		// to disk.
		AudioCacheMap saved = new AudioCacheMap(9, null);
		saved.load(ctx.getFileStreamPath("audio_cache.dat"));
		assertTrue(saved.hasCachedFile(EP[2]) && !cache.hasCachedFile(EP[2]));
	}

	/** Job 13: not-found memory, merge-and-delete, save on stop and load. */
	@Test
	public void cachePersistence() throws Exception {
		String name = "Podcast26466_cache.dat";
		SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		// The first load finds no file and records that in the notfound_ preference for this name.
		cache.loadAndMerge(name);
		assertTrue("not found", Host.waitFor(() -> prefs.getBoolean("notfound_" + name, false)));
		AudioCacheMap old = new AudioCacheMap(9, null);
		old.setProgressAndStatus(EP[0], 5000, PAUSED);
		File file = ctx.getFileStreamPath(name);
		old.save(file);
		// While that flag is set, a file that now exists is not read, so EP[0] has no progress
		// (-1) and the file remains.
		cache.loadAndMerge(name);
		Host.settle();
		assertTrue("asked again", file.exists() && cache.getProgress(EP[0]) == -1);
		// Clearing the flag lets the next load merge the file into the live cache and then delete
		// it.
		prefs.edit().clear().commit();
		cache.loadAndMerge(name);
		assertTrue("merged", Host.waitFor(() -> !file.exists() && cache.getProgress(EP[0]) == 5000));

		List<Intent> saved = listen(X + "AudioCache.broadcast.SAVED");
		// Each saveCache call here, whether given the cache or null, is expected to produce
		// exactly one SAVED broadcast, so the count tracks the saves.
		AudioCacheService.saveCache(ctx, cache);
		assertTrue(Host.waitFor(() -> saved.size() == 1));
		cache.setProgressAndStatus(EP[1], 7000, STOPPED);
		AudioCacheService.saveCache(ctx, null);
		assertTrue(Host.waitFor(() -> saved.size() == 2));
		cache.setStatus(EP[2], STOPPED);
		AudioCacheService.saveCache(ctx, cache);
		Thread.sleep(5);
		// This status change lands 5 ms after a save is requested, possibly while that save runs;
		// the next save must still write it.
		cache.setStatus(EP[2], PAUSED);
		assertTrue(Host.waitFor(() -> saved.size() == 3));
		AudioCacheService.saveCache(ctx, null);
		assertTrue("changed while saving", Host.waitFor(() -> saved.size() == 4));
		Thread.sleep(5);
		// A progress-only change must also be picked up by the following save.
		cache.setProgress2(EP[0], 6000);
		AudioCacheService.saveCache(ctx, null);
		assertTrue("progress saved", Host.waitFor(() -> saved.size() == 5));
		// Once the service is destroyed and the registered map for the file is cleared,
		// AudioCacheLoader must rebuild everything from disk.
		cache.onDestroy();
		AudioCacheService.registerCache("audio_cache.dat", null);
		ctx.startService(new Intent(ctx, AudioCacheLoader.class).putExtra(X + "extra.FILENAME", "audio_cache.dat"));
		assertTrue("loaded", Host.waitFor(() -> AudioCacheService.getCache("audio_cache.dat") != null));
		AudioCacheMap loaded = AudioCacheService.getCache("audio_cache.dat");
		assertTrue(loaded.getStatus(EP[0]) == PAUSED && loaded.getProgress(EP[0]) == 6000 && loaded.getProgress(EP[1]) == 7000 && loaded.getStatus(EP[2]) == PAUSED);
	}

	/** Job 14: PLAY via the load intent, PAUSE, STOP, PREVIOUS, NEXT, repeat modes, broadcasts, ERROR. */
	@Test
	public void playback() throws Exception {
		savePlaylist(playlist(System.currentTimeMillis(), EP));
		List<Intent> got = listen(P + "broadcast.STATE_CHANGED", P + "broadcast.POSITION_CHANGED",
				P + "broadcast.TRACK_CHANGED", P + "broadcast.ERROR");
		// PLAY carries no playlist itself: the service gets it by firing the manager's load
		// pending intent, then starts track 1 at 5000 ms.
		ctx.startService(command("PLAY").putExtra(P + "extra.TRACK_INDEX", 1).putExtra(P + "extra.SEEK_TO", 5000)
				.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Podcast26466_PlaylistManager.getPrefix())
				.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(ctx, RequestCodes.next(),
						Podcast26466_PlaylistManager.createLoadIntent(ctx, JSON), PendingIntent.FLAG_IMMUTABLE)));
		assertTrue("play", playing(1) && audio.getPosition() >= 5000);
		Host.play(Duration.ofSeconds(2));
		// After two seconds of play from 5000 ms, some position broadcast should report at least
		// 6000.
		assertTrue("broadcasts", got.stream().anyMatch(i -> i.getIntExtra(P + "extra.TRACK_INDEX", -1) == 1)
				&& got.stream().anyMatch(i -> "Playing".equals(i.getStringExtra(P + "extra.STATE")))
				&& got.stream().anyMatch(i -> i.getIntExtra(P + "extra.SEEK_POSITION", 0) >= 6000));
		ctx.startService(command("PAUSE"));
		assertTrue("pause", Host.waitFor(audio::isPaused));
		ctx.startService(command("STOP"));
		assertTrue("stop", Host.waitFor(audio::isStopped));
		// From the stopped state on track 1, PREVIOUS plays track 0, and NEXT then returns to
		// track 1.
		ctx.startService(command("PREVIOUS"));
		assertTrue("previous", playing(0));
		ctx.startService(command("NEXT"));
		assertTrue("next", playing(1));

		audio.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		ctx.startService(command("NEXT"));
		assertTrue(playing(2));
		// Playing past the end of the last track under repeat all wraps back to track 0.
		Host.play(Duration.ofSeconds(61));
		assertTrue("wrap", playing(0));
		audio.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		Host.play(Duration.ofSeconds(30));
		// Under repeat one, track 0 restarts when it ends, so the position is back below 5000.
		assertTrue("repeat one", playing(0) && audio.getPosition() < 5000);
		audio.setRepeatMode(Playlist.RepeatMode.OFF);
		got.clear();
		Host.play(Duration.ofSeconds(31));
		// With repeat off, playback stops at the end of the track, and the last broadcast reports
		// position 0.
		assertTrue("end", audio.isStopped() && got.get(got.size() - 1).getIntExtra(P + "extra.SEEK_POSITION", -1) == 0);

		// MISSING cannot be fetched, so PLAY ends in an ERROR broadcast and a stopped service.
		audio.setPlaylist(playlist(System.currentTimeMillis(), MISSING));
		ctx.startService(command("PLAY").putExtra(P + "extra.TRACK_INDEX", 0));
		assertTrue("error", Host.waitFor(() -> got.stream().anyMatch(i -> i.getAction().endsWith("ERROR"))));
		assertTrue(audio.isStopped());
	}

	/** Job 15: choosing Download changes the play mode the screens read. */
	@Test
	public void playModePreference() {
		PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
		ListPreference mode = (ListPreference) screen.findPreference("play_mode");
		assertEquals(PlayerType.STREAM, PodcastPreferences.getPlayerType(ctx));
		// Clicking list item 0 opens the play_mode dialog, and choosing entry 1 stores DOWNLOAD,
		// replacing the STREAM default that getPlayerType returned before.
		screen.getListView().performItemClick(null, 0, 0);
		AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(choices).clickOnItem(1);
		choices.dismiss();
		Host.settle();
		assertEquals("DOWNLOAD", mode.getValue());
		assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getPlayerType(ctx));
	}

	/** Downloader ERROR passes its message on; broadcasts for an unknown uri and file are ignored. */
	@Test
	public void downloaderBroadcasts() {
		List<Intent> errors = listen(X + "AudioCache.broadcast.ERROR");
		cache.queueDownload(MISSING, false);
		assertTrue(Host.waitFor(() -> !errors.isEmpty()));
		// The downloader's message, HTTP 404, is passed on in the FILE extra, and the uri's status
		// becomes ERROR.
		assertTrue(errors.get(0).getStringExtra(X + "extra.FILE").equals("HTTP 404") && cache.getStatus(MISSING) == ERROR);
		String stray = "http://podcast.example/episodes/stray.wav";
		// Downloader broadcasts for a uri that was never queued, naming another cache file, must
		// add no ERROR and create no record.
		for (String action : new String[] {"DOWNLOADING", "PROGRESS", "CANCELLED", "ERROR"}) {
			LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent(X + "FileDownloader.broadcast." + action)
					.addCategory(Intent.CATEGORY_DEFAULT).putExtra(X + "extra.FROM_URI", stray)
					.putExtra(X + "extra.AUDIO_CACHE_FILENAME", "other.dat").putExtra(X + "extra.ERROR_MESSAGE", "x"));
		}
		Host.settle();
		assertTrue(errors.size() == 1 && !cache.isCached(stray));
	}

	/** AudioCacheMap merge keeps the more advanced record; eviction deletes the eldest's file. */
	@Test
	public void cacheMapMergeAndEviction() throws Exception {
		AudioCacheMap mine = new AudioCacheMap(9, null), theirs = new AudioCacheMap(9, null);
		mine.setProgress(EP[0], 100);
		theirs.markDownloaded(EP[0], "/x/a.wav");
		mine.setProgressAndStatus(EP[1], 2000, PAUSED);
		theirs.setProgressAndStatus(EP[1], 500, DOWNLOADING);
		theirs.setProgress(EP[2], 300);
		// After the merge, EP[0] takes the downloaded file from theirs but keeps only its name,
		// and EP[1] keeps the larger progress, 2000, while taking the DOWNLOADING status. EP[2],
		// present only in theirs, is copied with 300.
		mine.merge(theirs);
		assertTrue(mine.hasCachedFile(EP[0]) && mine.getFileName(EP[0]).equals("a.wav"));
		assertTrue(mine.getProgress(EP[1]) == 2000 && mine.getStatus(EP[1]) == DOWNLOADING);
		assertEquals(300, mine.getProgress(EP[2]));

		List<String> gone = new ArrayList<>();
		// With room for one entry, adding EP[1] evicts EP[0], and the listener then records the
		// key plus true once the file is deleted.
		AudioCacheMap one = new AudioCacheMap(1, (key, path, ok) -> gone.add(key + ok));
		File file = new File(one.buildFilePath(EP[0]));
		file.getParentFile().mkdirs();
		new FileOutputStream(file).close();
		one.markDownloaded(EP[0], file.getPath());
		one.setStatus(EP[1], QUEUED);
		assertTrue(Host.waitFor(() -> gone.contains(EP[0] + true)));
		assertFalse(file.exists() || one.isCached(EP[0]));
	}

	/** PlaylistManager: stale, missing, corrupt lists are not loaded; a failing feed gives ERROR_EXPANDING. */
	@Test
	public void playlistManagerFailures() throws Exception {
		List<Intent> got = listen(PM + "broadcast.PLAYLIST_NOT_LOADED", PM + "broadcast.ERROR", PM + "broadcast.PLAYLIST_LOADED");
		// Timestamp 1 makes the saved list older than the one-day maximum, so it gives NOT_LOADED,
		// as does a missing file; a file holding only '{' gives ERROR_LOADING.
		savePlaylist(playlist(1, EP));
		try (FileOutputStream out = new FileOutputStream(ctx.getFileStreamPath("bad.json"))) {
			out.write('{');
		}
		String[][] cases = {{JSON, "NOT_LOADED"}, {"none.json", "NOT_LOADED"}, {"bad.json", "ERROR_LOADING"}};
		for (String[] c : cases) {
			ctx.startService(Podcast26466_PlaylistManager.createLoadIntent(ctx, c[0]).putExtra(E + "MAX_AGE_MILLISECS", 86400000L));
			assertTrue(c[0], Host.waitFor(() -> !got.isEmpty()));
			Intent result = got.remove(0);
			assertEquals(c[0], PM + "broadcast.PLAYLIST_NOT_LOADED", result.getAction());
			assertEquals(c[0], c[1], result.getStringExtra(E + "STATUS"));
		}
		// With the feed failing, EXPAND on an empty playlist must send ERROR with status
		// ERROR_EXPANDING.
		Host.feedFails = true;
		Podcast26466_PlaylistManager.setPlaylist(playlist(1));
		ctx.startService(new Intent(PM + "action.EXPAND", null, ctx, Podcast26466_PlaylistManager.class)
				.putExtra(E + "FILES_RES_ID", R.array.Podcast26466_track_files).putExtra(E + "TITLES_RES_ID", R.array.Podcast26466_track_titles)
				.putExtra(E + "DESCRIPTIONS_RES_ID", R.array.Podcast26466_track_descriptions)
				.putExtra(E + "TRACK_TYPES_RES_ID", R.array.Podcast26466_track_types));
		assertTrue("expand", Host.waitFor(() -> !got.isEmpty()));
		assertEquals(PM + "broadcast.ERROR", got.get(0).getAction());
		assertEquals("ERROR_EXPANDING", got.get(0).getStringExtra(E + "STATUS"));
	}
}
