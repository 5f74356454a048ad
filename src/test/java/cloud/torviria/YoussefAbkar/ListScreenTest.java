/*
 * Exercises the episode list screen end to end: loading and saving the playlist, refresh, row
 * taps, the row context menu, the player bar, the options menu, restart and error broadcasts. Each
 * test runs Host.start. open then builds the activity through a kept controller and waits until
 * three rows are laid out and the playlist manager reports SAVED. The controller field lets stop,
 * restart and destroy act on that same activity. Context menus are built the way a long press
 * builds them, and items are chosen by title.
 */
package cloud.torviria.YoussefAbkar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ListScreenTest {
	private static final String PREFS = "cloud.torviria.YoussefAbkar.SoundBoardActivity";
	private ActivityController<Podcast26466> ctl;

	@Before
	public void setUp() throws Exception {
		Host.start();
	}

	/**
	 * Resets the manager's static list and status so a screen opened again in the same test loads
	 * its own list, and the SAVED wait passes only after that load has been saved.
	 */
	private Podcast26466 open() throws Exception {
		Podcast26466_PlaylistManager.setPlaylist(null);
		Host.setStatic(Podcast26466_PlaylistManager.class, "status", PlaylistStatus.NONE);
		ctl = Robolectric.buildActivity(Podcast26466.class).setup();
		Podcast26466 a = ctl.get();
		RecyclerView list = a.findViewById(R.id.recycler);
		assertTrue("rows", Host.waitFor(() -> list.getChildCount() == 3 && saved()));
		return a;
	}

	/**
	 * Status goes back to NONE first so the wait is met by the save this stop triggers, not by the
	 * earlier one.
	 */
	private void stop() throws Exception {
		Host.setStatic(Podcast26466_PlaylistManager.class, "status", PlaylistStatus.NONE);
		ctl.pause().stop();
		assertTrue("saved on stop", Host.waitFor(ListScreenTest::saved));
	}

	private static boolean saved() {
		return Podcast26466_PlaylistManager.getStatus(null) == PlaylistStatus.SAVED;
	}

	/**
	 * Gives "title|status", e.g. "Welcome to the show|Not downloaded"; child i is row i only while
	 * every row is laid out.
	 */
	private static String row(Podcast26466 a, int i) {
		RecyclerView list = a.findViewById(R.id.recycler);
		return ((TextView) list.getChildAt(i).findViewById(R.id.episode_title)).getText() + "|"
				+ ((TextView) list.getChildAt(i).findViewById(R.id.episode_status)).getText();
	}

	/**
	 * A list with another key, letting the service play something that is not this screen's list.
	 */
	private static Playlist other(Podcast26466 a) {
		Playlist.Builder b = new Playlist.Builder(a);
		b.key = "other";
		return b.build();
	}

	/**
	 * Builds the menu through the row view's createContextMenu, as a long press does, so its items
	 * come from the screen's own code.
	 */
	private static Menu menu(Podcast26466 a, int i) {
		ContextMenuBuilder m = new ContextMenuBuilder(a);
		((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(i).createContextMenu(m);
		return m;
	}

	/**
	 * Each title is followed directly by its group id, e.g. "Stream14" for Stream in group 14.
	 */
	private static String choices(Menu m) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < m.size(); i++) {
			s.append(' ').append(m.getItem(i).getTitle()).append(m.getItem(i).getGroupId());
		}
		return s.toString().trim();
	}

	private static void choose(Podcast26466 a, Menu m, String title) {
		for (int i = 0; i < m.size(); i++) {
			if (m.getItem(i).getTitle().toString().equals(title)) {
				assertTrue(title, a.onContextItemSelected(m.getItem(i)));
				return;
			}
		}
		fail("no " + title + " in " + choices(m));
	}

	/** Job 1: rows with status, the list saved and reloaded while fresh, expanded again when a day old. */
	@Test
	public void openLoadsAndSaves() throws Exception {
		Podcast26466 a = open();
		for (int i = 0; i < 3; i++) {
			assertEquals(Host.TITLES[i] + "|Not downloaded", row(a, i));
		}
		File file = a.getFileStreamPath("Podcast26466_playlist.json");
		assertTrue("saved", file.isFile());
		assertNotNull("cache", AudioCacheService.getCache("audio_cache.dat"));
		assertEquals(1, Host.feedRequests);
		stop();
		ctl.destroy();
		a = open();
		// The second open read the fresh saved file, so no new request was made.
		assertEquals("fresh file loaded", 1, Host.feedRequests);
		assertEquals(Host.TITLES[2] + "|Not downloaded", row(a, 2));
		stop();
		ctl.destroy();
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// Backdated two days, past the one-day limit, so the next open fetches the feed again and
		// the count reaches 2.
		json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
		Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
		open();
		assertEquals("stale file expanded", 2, Host.feedRequests);
	}

	/** Job 1 rule: a cache refresh still going through the rows when the screen stops keeps its services. */
	@Test
	public void cacheRefreshOutlivesStop() throws Exception {
		Podcast26466 a = open();
		AudioCacheService c = Host.service(AudioCacheService.class);
		String uri = Host.episodeUrl(2);
		c.queueDownload(uri, false);
		assertTrue(Host.waitFor(() -> c.hasCachedFile(uri)));
		Playlist rows = Host.field(a, "playlist");
		boolean[] stopped = {false};
		// Delegates to the real rows but stops the activity on the first getItem, so the stop
		// lands while the refresh task is partway through them.
		Host.setField(a, "playlist", new Playlist(new Playlist.Builder(a)) {
			@Override
			public int getSize() {
				return rows.getSize();
			}

			@Override
			public AudioItem getItem(int index) {
				if (!stopped[0]) {
					stopped[0] = true;
					ctl.pause().stop();
				}
				return rows.getItem(index);
			}
		});
		// Run on the test thread, so the stop happens synchronously inside the task's loop.
		a.new CacheRefreshTask().doInBackground();
		assertTrue(stopped[0]);
		// The screen drops its cache service reference on stop, yet the file queued earlier must
		// still be cached.
		assertNull(Host.field(a, "audioCacheService"));
		assertTrue("still downloaded", c.hasCachedFile(uri));
	}

	/** Job 2: Refresh shows a spinner until the list is expanded again, or the expansion fails. */
	@Test
	public void refreshShowsSpinner() throws Exception {
		Podcast26466 a = open();
		// n is the expected feed request count: open made 1 and each refresh adds one; the n == 3
		// pass makes the feed answer 500.
		for (int n = 2; n <= 3; n++) {
			Host.feedFails = n == 3;
			shadowOf(a).clickMenuItem(R.id.refresh);
			assertNotNull("spinner", ((MenuItem) Host.field(a, "refreshMenuItem")).getActionView());
			int requests = n;
			// The spinner must go away both after a good refresh and after a failed one.
			assertTrue("removed", Host.waitFor(() -> Host.feedRequests == requests
					&& ((MenuItem) Host.field(a, "refreshMenuItem")).getActionView() == null));
		}
		// A failed refresh sets the error status but leaves the rows already shown.
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast26466_PlaylistManager.getStatus(a));
		assertEquals(Host.TITLES[1] + "|Not downloaded", row(a, 1));
	}

	/** Job 3: tapping a row opens the episode screen at that episode. */
	@Test
	public void tapOpensEpisode() throws Exception {
		Podcast26466 a = open();
		((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(1).performClick();
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(Podcast26466_Episode.class.getName(), intent.getComponent().getClassName());
		assertEquals(1, intent.getIntExtra("TRACK_INDEX", -1));
		assertEquals(3, Podcast26466_PlaylistManager.getPlaylist().getSize());
	}

	/** Job 4: the row context menu's choices and what each does. */
	@Test
	public void contextMenu() throws Exception {
		Podcast26466 a = open();
		AudioService s = Host.service(AudioService.class);
		AudioCacheService c = Host.service(AudioCacheService.class);
		Menu m = menu(a, 0);
		// An idle, not-downloaded row offers only Stream.
		assertEquals("Stream14", choices(m));
		choose(a, m, "Stream");
		assertTrue("streams", Host.waitFor(() -> s.isPlaying() && s.isStreaming()));
		// Moves the clock 3 s so the position is past zero before Rewind.
		Host.play(Duration.ofSeconds(3));
		m = menu(a, 0);
		// Stream14 is cut out wherever it appears, so this holds whether or not Stream is still
		// offered during playback.
		assertEquals("Pause16 Stop17 Rewind18", choices(m).replace("Stream14 ", ""));
		choose(a, m, "Pause");
		assertTrue("paused", Host.waitFor(s::isPaused));
		m = menu(a, 0);
		assertEquals("Stop17 Rewind18", choices(m).replace("Stream14 ", ""));
		choose(a, m, "Rewind");
		assertTrue("rewound", Host.waitFor(() -> s.getPosition() == 0));
		// The cache's progress for the episode reads 0 after rewinding.
		assertEquals(0, c.getProgress(Host.episodeUrl(0)));
		choose(a, menu(a, 0), "Stop");
		assertTrue("stopped", Host.waitFor(s::isStopped));

		String uri = Host.episodeUrl(2);
		c.queueDownload(uri, false);
		assertTrue("downloaded", Host.waitFor(() -> c.hasCachedFile(uri)));
		File file = new File(c.getFilePath(uri));
		m = menu(a, 2);
		assertEquals("Play15 Delete19", choices(m));
		choose(a, m, "Delete");
		assertTrue("deleted", Host.waitFor(() -> !file.exists() && !c.hasCachedFile(uri)));
		assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());

		// The server then sleeps 100 ms after each 16384-byte chunk: episode 2 is 44 + 8000 * 45 =
		// 360044 bytes in 22 chunks, about 2.2 s, long enough to open the menu mid-download.
		Host.slowDownloads = true;
		String slow = Host.episodeUrl(1);
		c.queueDownload(slow, false);
		assertTrue(Host.waitFor(() -> c.getStatus(slow) == CacheItem.CacheState.DOWNLOADING));
		m = menu(a, 1);
		// While downloading, Cancel download (group 13) is the only choice.
		assertEquals("Cancel download13", choices(m));
		choose(a, m, "Cancel download");
		assertTrue("cancelled", Host.waitFor(() -> c.getStatus(slow) == CacheItem.CacheState.CANCELLED));
		assertFalse(c.hasCachedFile(slow));
	}

	/** Job 5: the player bar's buttons, through the service or only the list when another list plays. */
	@Test
	public void playerBar() throws Exception {
		Podcast26466 a = open();
		AudioService s = Host.service(AudioService.class);
		a.onClick(a.findViewById(R.id.play));
		assertTrue("plays", Host.waitFor(() -> s.isPlaying() && row(a, 0).endsWith("|Playing")));
		assertEquals(Host.episodeUrl(0), s.getCurrentTrack().uri);
		a.onClick(a.findViewById(R.id.pause));
		assertTrue("paused", Host.waitFor(() -> s.isPaused() && row(a, 0).endsWith("|Paused")));
		a.onClick(a.findViewById(R.id.play));
		assertTrue("resumed", Host.waitFor(s::isPlaying));
		a.onClick(a.findViewById(R.id.next));
		assertTrue("next", Host.waitFor(() -> s.isPlaying() && s.getCurrentTrack().uri.equals(Host.episodeUrl(1))));
		a.onClick(a.findViewById(R.id.prev));
		assertTrue("prev", Host.waitFor(() -> s.isPlaying() && s.getCurrentTrack().uri.equals(Host.episodeUrl(0))));
		a.onClick(a.findViewById(R.id.stop));
		assertTrue("stopped", Host.waitFor(s::isStopped));
		Playlist mine = Host.field(a, "playlist");
		Playlist other = other(a);
		// Once the service holds another list, next, next and prev move only this screen's list,
		// from index 0 to 1, 2 and back to 1, while the service stays stopped.
		s.setPlaylist(other);
		a.onClick(a.findViewById(R.id.next));
		a.onClick(a.findViewById(R.id.next));
		a.onClick(a.findViewById(R.id.prev));
		Host.settle();
		assertEquals("list only", 1, mine.getCurrentIndex());
		assertTrue(s.isStopped());
		assertSame(other, s.getPlaylist());
		a.onClick(a.findViewById(R.id.indicator_repeat));
		assertEquals("Repeating the current episode", ShadowToast.getTextOfLatestToast());
		assertEquals("ONE_TRACK", a.getSharedPreferences(PREFS, 0).getString("REPEAT_MODE", null));
	}

	/** Job 6: Go to current track, Preferences, the repeat modes and Stop from the options menu. */
	@Test
	public void optionsMenu() throws Exception {
		Podcast26466 a = open();
		AudioService s = Host.service(AudioService.class);
		// The service holds another list, so Go to current track finds no track here and opens
		// nothing.
		s.setPlaylist(other(a));
		shadowOf(a).clickMenuItem(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
		// Streaming row 2 from this screen gives the service a current track at index 2.
		choose(a, menu(a, 2), "Stream");
		assertTrue(Host.waitFor(s::isPlaying));
		shadowOf(a).clickMenuItem(R.id.goto_current_track);
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(Podcast26466_Episode.class.getName(), intent.getComponent().getClassName());
		assertEquals(2, intent.getIntExtra("TRACK_INDEX", -1));
		shadowOf(a).clickMenuItem(R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// Ids run all, single, off while the expected mode is values()[2 - i], so the enum's order
		// is taken as off, single, all.
		int[] ids = {R.id.repeat_mode_all, R.id.repeat_mode_single, R.id.repeat_mode_off};
		for (int i = 0; i < 3; i++) {
			shadowOf(a).clickMenuItem(ids[i]);
			Playlist.RepeatMode mode = Playlist.RepeatMode.values()[2 - i];
			assertEquals(mode.name(), a.getSharedPreferences(PREFS, 0).getString("REPEAT_MODE", null));
			// The mode reaches the service's playlist as well as the preferences.
			assertEquals(mode, s.getPlaylist().repeatMode);
		}
		shadowOf(a).clickMenuItem(R.id.stop);
		assertTrue("stopped", Host.waitFor(s::isStopped));
	}

	/** Job 1 rule: a restarted screen reloads the saved list and follows the track the service moved on to. */
	@Test
	public void restartFollowsService() throws Exception {
		Podcast26466 a = open();
		AudioService s = Host.service(AudioService.class);
		choose(a, menu(a, 1), "Stream");
		assertTrue(Host.waitFor(s::isPlaying));
		stop();
		// Sends the service its next action while the screen is stopped, so playback moves from
		// row 1 to row 2 without the screen seeing it.
		a.startService(new Intent(s.getNextAction(), null, a, AudioService.class));
		assertTrue(Host.waitFor(() -> s.isPlaying() && s.getCurrentTrack().uri.equals(Host.episodeUrl(2))));
		Playlist before = Host.field(a, "playlist");
		// The restarted screen must load a new list object from the saved file, share it with the
		// service and follow its index 2.
		ctl.restart().resume();
		assertTrue("reloaded", Host.waitFor(() -> Host.field(a, "playlist") != before && saved()));
		Playlist now = Host.field(a, "playlist");
		assertSame(now, s.getPlaylist());
		assertEquals("follows", 2, now.getCurrentIndex());
		assertEquals(Host.TITLES[2] + "|Playing", row(a, 2));
		assertFalse(row(a, 1).endsWith("|Playing"));
		// Still one request: the restart read the saved file instead of the feed.
		assertEquals("loaded", 1, Host.feedRequests);
	}

	/** Job 5 rule: the player's errors reach the bar only while this list is the service's. */
	@Test
	public void serviceErrorOnlyForThisList() throws Exception {
		Podcast26466 a = open();
		AudioService s = Host.service(AudioService.class);
		Playlist mine = Host.field(a, "playlist");
		// An error broadcast with the default category and a message extra.
		Intent error = new Intent("cloud.torviria.YoussefAbkar.broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("cloud.torviria.YoussefAbkar.extra.ERROR_MESSAGE", "Broken");
		TextView title = a.findViewById(R.id.track_title);
		s.setPlaylist(other(a));
		// Delivered synchronously; with another list in the service, the bar's title must stay
		// unchanged.
		LocalBroadcastManager.getInstance(a).sendBroadcastSync(error);
		assertNotEquals("Broken", title.getText().toString());
		s.setPlaylist(mine);
		// Once this list is the service's again, the same broadcast puts the message in the bar.
		LocalBroadcastManager.getInstance(a).sendBroadcastSync(error);
		assertEquals("Broken", title.getText().toString());
	}
}
