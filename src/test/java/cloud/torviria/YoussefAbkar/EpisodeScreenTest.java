/*
 * Robolectric tests of the episode screen working with the player and cache services. open()
 * builds the list screen, can seed a saved position, clicks episode index 1 and builds the episode
 * screen from the intent the list started, then waits until the screen holds both services. The
 * helpers read views, wait for status text, switch the play mode in shared preferences, drive the
 * play button's context menu and record download broadcasts. The services answer asynchronously,
 * so most checks wait through Host.waitFor before asserting.
 */
package cloud.torviria.YoussefAbkar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest {
	/**
	 * Episode index 1, the one open() shows, displayed as "2 of 3".
	 */
	private static final String URL = Host.episodeUrl(1);
	private ActivityController<Podcast26466_Episode> screen;
	private Podcast26466_Episode e;
	private AudioCacheService cache;
	private AudioService player;
	/**
	 * The first status text recorded for each broadcast kind, keyed by that kind.
	 */
	private final Map<String, String> seen = new HashMap<>();

	@Before
	public void setUp() throws Exception {
		Host.start();
	}

	private void open(int saved) throws Exception {
		Podcast26466 list = Host.openList();
		cache = Host.service(AudioCacheService.class);
		player = Host.service(AudioService.class);
		// With 0 no position is stored for the episode.
		if (saved > 0) {
			cache.setProgress2(URL, saved);
		}
		list.onEpisodeClick(1);
		// The episode screen gets the very intent the list started, extras included.
		screen = Robolectric.buildActivity(Podcast26466_Episode.class, shadowOf(list).getNextStartedActivity()).setup();
		e = screen.get();
		// The screen binds asynchronously; each test waits until both services are held before
		// acting.
		bound();
	}

	private void bound() {
		// Reads the screen's private fields by name, so renaming them in the activity breaks every
		// test.
		assertTrue(Host.waitFor(() -> field("audioService") != null && field("audioCacheService") != null));
	}

	private Object field(String name) {
		return Host.field(e, name);
	}

	private String text(int id) {
		return ((TextView) e.findViewById(id)).getText().toString();
	}

	private int seek() {
		return ((SeekBar) e.findViewById(R.id.seekbar)).getProgress();
	}

	private boolean shown(int id) {
		return e.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void status(String label) {
		// Waits first, then asserts, so that a timeout fails showing the expected and the actual
		// text.
		Host.waitFor(() -> label.equals(text(R.id.status_text)));
		assertEquals(label, text(R.id.status_text));
	}

	private void playMode(String mode) {
		// commit writes the value before the screen is stopped and started again; after the
		// restart it has to rebind, hence bound().
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("play_mode", mode).commit();
		screen.stop().start();
		bound();
	}

	private void click(int id) {
		e.findViewById(id).performClick();
	}

	private boolean context(int id) {
		ContextMenuBuilder menu = new ContextMenuBuilder(e);
		// Builds the menu as a long press on the play button would; false if the item is absent or
		// not handled.
		e.onCreateContextMenu(menu, e.findViewById(R.id.play), null);
		return menu.findItem(id) != null && e.onContextItemSelected(new RoboMenuItem(id));
	}

	private void watch(String what) {
		// The filter lists CATEGORY_DEFAULT so that it matches broadcasts carrying that category.
		IntentFilter filter = new IntentFilter("org.example.player.FileDownloader.broadcast." + what);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(e).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// putIfAbsent keeps only the first broadcast of each kind; " bar" is added when
				// the progress bar is visible, a single space otherwise.
				seen.putIfAbsent(what, text(R.id.status_text) + (shown(R.id.download_progress) ? " bar" : " "));
			}
		}, filter);
	}

	private void service(String action) {
		e.startService(new Intent(action, null, e, AudioService.class));
	}

	/** Job 7: the episode's title, numbering, date, description, cache status, saved position and length. */
	@Test
	public void showsEpisode() throws Exception {
		// 12000 ms puts the bar at 12000 and reads "0:12" (12000 / 1000 = 12 s).
		open(12000);
		assertEquals(Host.TITLES[1], text(R.id.title_text));
		assertEquals("2 of 3", text(R.id.track_text));
		assertTrue(shown(R.id.date_text) && !text(R.id.date_text).isEmpty());
		assertEquals("Episode 2 of the sample feed.", text(R.id.description_text));
		assertEquals("Not downloaded", text(R.id.status_text));
		assertEquals(12000, seek());
		assertEquals("0:12", text(R.id.time_current));
		assertEquals("0:45", text(R.id.time_total));
	}

	/** Job 8: Play streams, plays the downloaded copy, queues a download in Download mode; no cache, a toast. */
	@Test
	public void plays() throws Exception {
		open(0);
		click(R.id.play);
		// With no play_mode stored the mode is STREAM, so Play streams the url.
		assertTrue(Host.waitFor(() -> player.isPlaying()));
		assertTrue("stream", player.isStreaming());
		assertEquals(URL, player.getCurrentTrack().uri);
		// Stopping first makes the next Play a fresh start.
		service(player.getStopAction());
		assertTrue(Host.waitFor(() -> player.isStopped()));
		playMode("DOWNLOAD");
		// In DOWNLOAD mode Play only queues the download; the player stays stopped.
		click(R.id.play);
		assertEquals(CacheItem.CacheState.QUEUED, cache.getStatus(URL));
		status("Downloaded");
		assertTrue(cache.hasCachedFile(URL));
		assertTrue("not played", player.isStopped());
		playMode("STREAM");
		// With a cached file, STREAM mode plays the local copy.
		click(R.id.play);
		assertTrue(Host.waitFor(() -> player.isPlaying()));
		assertTrue("local", player.isPlayingLocalFile());
		((ServiceConnection) field("cacheConnection")).onServiceDisconnected(null);
		// Once the cache connection reports a disconnect, Play can only show the cache error
		// toast.
		click(R.id.play);
		assertEquals(e.getString(R.string.error_unable_to_access_cache), ShadowToast.getTextOfLatestToast());
	}

	/** Job 8 rule: a download that ends while another episode plays saves none of that episode's position. */
	@Test
	public void downloadWhileAnotherPlays() throws Exception {
		// Set before open so that the screen starts in DOWNLOAD mode.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("play_mode", "DOWNLOAD").commit();
		open(0);
		// Starts episode 0 through the service while the screen shows episode 1.
		e.startService(new Intent("cloud.torviria.YoussefAbkar.audio.action.PLAY", null, e, AudioService.class)
				.putExtra("cloud.torviria.YoussefAbkar.extra.TRACK_INDEX", 0));
		assertTrue(Host.waitFor(() -> player.isPlaying()));
		Host.play(Duration.ofSeconds(5));
		// The screen switches to episode 1 and downloads it while episode 0 plays; after
		// Host.settle episode 1 must have no stored position.
		screen.newIntent(new Intent(e, Podcast26466_Episode.class).putExtra("TRACK_INDEX", 1));
		click(R.id.play);
		status("Downloaded");
		Host.settle();
		assertTrue(player.currentTrackIndex == 0 && cache.getProgress(URL) <= 0);
	}

	/** Job 9: Pause, seek with the bar, Rewind, Go to current track, Stop and Preferences. */
	@Test
	public void controlsPlayback() throws Exception {
		open(0);
		click(R.id.play);
		assertTrue(Host.waitFor(() -> player.isPlaying()));
		click(R.id.pause);
		assertTrue(Host.waitFor(() -> player.isPaused()));
		// While paused, only the play button is visible.
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
		click(R.id.play);
		status("Playing");
		click(R.id.pause);
		assertTrue(Host.waitFor(() -> player.isPaused()));
		SeekBar bar = e.findViewById(R.id.seekbar);
		// fromUser true acts as a drag: the player and the saved progress both move to 20000,
		// shown as "0:20".
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 20000, true);
		assertTrue(Host.waitFor(() -> player.getPosition() == 20000));
		assertEquals(20000, cache.getProgress(URL));
		assertEquals("0:20", text(R.id.time_current));
		shadowOf(e).clickMenuItem(R.id.rewind);
		assertTrue(Host.waitFor(() -> player.getPosition() == 0));
		assertEquals(0, cache.getProgress(URL));
		assertEquals(0, seek());
		// The screen shows episode 2 while episode 1 is loaded; Go to current track returns to
		// episode 1.
		screen.newIntent(new Intent(e, Podcast26466_Episode.class).putExtra("TRACK_INDEX", 2));
		assertEquals(Host.TITLES[2], text(R.id.title_text));
		shadowOf(e).clickMenuItem(R.id.goto_current_track);
		assertEquals(Host.TITLES[1], text(R.id.title_text));
		shadowOf(e).clickMenuItem(R.id.stop);
		assertTrue(Host.waitFor(() -> player.isStopped()));
		shadowOf(e).clickMenuItem(R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(e).getNextStartedActivity().getComponent().getClassName());
	}

	/** Job 16: the episode screen's Share item sends the title, artist and date once, and the address. */
	@Test
	public void sharesEpisode() throws Exception {
		open(0);
		// Replaces playlist entry 1 with a tagged item so the share text is built from these tags.
		AudioItem.Builder item = new AudioItem.Builder();
		item.uri = URL;
		item.title = "Tagged";
		item.artist = "Host";
		item.date = "11 Nov 2026 08:00:00 GMT";
		Podcast26466_PlaylistManager.getPlaylist().items.set(1, item.build());
		assertTrue(shadowOf(e).clickMenuItem(R.id.share));
		// The expected day uses DateUtils with these flags: an abbreviated date without the time.
		String day = DateUtils.formatDateTime(e, DateParser.parse(item.date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		assertEquals(e.getString(R.string.listening_to, "Tagged (Host, " + day + ") " + URL),
				shadowOf(e).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	/** Job 10: download progress, cancel, downloaded, deleted, error, track change, state and position. */
	@Test
	public void followsServices() throws Exception {
		open(0);
		watch("PROGRESS");
		watch("ERROR");
		// Slow downloads leave time to cancel and to catch a progress broadcast while running.
		Host.slowDownloads = true;
		cache.queueDownload(URL, false);
		cache.cancelDownload(URL);
		status("Download cancelled");
		cache.queueDownload(URL, false);
		status("Downloaded");
		// The progress broadcast came while the status read "Downloading x of y" with the bar
		// visible; once done the bar is hidden.
		assertTrue(seen.get("PROGRESS"), seen.get("PROGRESS").matches("Downloading .+ of .+ bar"));
		assertFalse(shown(R.id.download_progress));
		cache.deleteCache(URL);
		status("Deleted");
		click(R.id.play);
		assertTrue(Host.waitFor(() -> player.isPlaying()));
		assertTrue(shown(R.id.pause) && !shown(R.id.play));
		// The next action moves to index 2, shown as "3 of 3".
		service(player.getNextAction());
		assertTrue(Host.waitFor(() -> Host.TITLES[2].equals(text(R.id.title_text))));
		assertEquals("3 of 3", text(R.id.track_text));
		assertTrue(Host.waitFor(() -> player.isPlaying()));
		Host.play(Duration.ofSeconds(3));
		// Three seconds of play must leave at least 2000 ms on the bar and in episode 2's saved
		// position, allowing some slack.
		assertTrue(seek() >= 2000);
		assertTrue(cache.getProgress(Host.episodeUrl(2)) >= 2000);
		service(player.getPauseAction());
		assertTrue(Host.waitFor(() -> player.isPaused() && shown(R.id.play) && !shown(R.id.pause)));
		boolean before = shown(R.id.time_current);
		Host.play(Duration.ofMillis(500));
		// While paused, the current time label toggles its visibility within half a second.
		assertNotEquals("blinks", before, shown(R.id.time_current));
		AudioItem.Builder gone = new AudioItem.Builder();
		gone.uri = Host.episodeUrl(9);
		// Entry 2 now points at episode 9, whose download fails with HTTP 404; the trailing space
		// in the expected text means the bar was hidden.
		Podcast26466_PlaylistManager.getPlaylist().items.set(2, gone.build());
		cache.queueDownload(gone.uri, false);
		assertTrue(Host.waitFor(() -> seen.containsKey("ERROR")));
		assertEquals(e.getString(R.string.error_message, "HTTP 404") + " ", seen.get("ERROR"));
	}

	/** Job 11: the play button's context menu cancels, streams, pauses, rewinds, stops, plays and deletes. */
	@Test
	public void contextMenuActs() throws Exception {
		open(0);
		Host.slowDownloads = true;
		cache.queueDownload(URL, false);
		// The raw item ids 13 to 19 are the actions named in each assertion message.
		assertTrue("cancel", context(13));
		assertTrue(Host.waitFor(() -> cache.getStatus(URL) == CacheItem.CacheState.CANCELLED));
		// Streaming still works after the download was cancelled.
		assertTrue("stream", context(14));
		assertTrue(Host.waitFor(() -> player.isPlaying() && player.isStreaming()));
		Host.play(Duration.ofSeconds(2));
		assertTrue("pause", context(16));
		assertTrue(Host.waitFor(() -> player.isPaused()));
		assertTrue("rewind", context(18));
		assertTrue(Host.waitFor(() -> player.getPosition() == 0));
		assertTrue("stop", context(17));
		assertTrue(Host.waitFor(() -> player.isStopped()));
		cache.queueDownload(URL, false);
		assertTrue(Host.waitFor(() -> cache.hasCachedFile(URL)));
		assertTrue("play", context(15));
		assertTrue(Host.waitFor(() -> player.isPlaying() && player.isPlayingLocalFile()));
		String path = cache.getFilePath(URL);
		// Deleting while the local copy plays removes both the cache entry and the file on disk.
		assertTrue("delete", context(19));
		assertTrue(Host.waitFor(() -> !cache.hasCachedFile(URL) && !new java.io.File(path).exists()));
	}

	/** Jobs 8-9 rule: a drag with nothing playing only saves the spot, and the next Play starts from it. */
	@Test
	public void playStartsWhereDragged() throws Exception {
		open(0);
		SeekBar bar = e.findViewById(R.id.seekbar);
		// Moves the bar, then reports a user drag; with the player stopped this only stores 20000,
		// and the next Play starts at or past it.
		bar.setProgress(20000);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 20000, true);
		assertEquals(20000, cache.getProgress(URL));
		assertTrue(player.isStopped());
		click(R.id.play);
		assertTrue(Host.waitFor(() -> player.isPlaying() && player.getPosition() >= 20000));
	}
}
