/*
 * Drives the list screen's row context-menu handlers by passing each one a RoboMenuItem whose
 * group id picks the action and whose item id picks the row. Each test runs Host.start, opens the
 * list and waits for its rows. Results that land on services or background threads are polled with
 * Host.waitFor, which idles the main looper between checks.
 */
package cloud.torviria.YoussefAbkar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HandlersTest {
	private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
	private Application ctx;
	private Podcast26466 screen;

	@Before
	public void setUp() throws Exception {
		// Must run before the screen opens: it clears Host's service maps and the app's statics,
		// and points the HTTP proxy at the local server that the feed load reaches.
		Host.start();
		ctx = RuntimeEnvironment.getApplication();
		screen = Host.openList();
	}

	/**
	 * The item id is the row index and the group id the action, e.g. select(12, 1) downloads the
	 * second row's episode-2 file; the result is the handler's handled flag.
	 */
	private boolean select(int group, int item) {
		RoboMenuItem menuItem = new RoboMenuItem(item);
		menuItem.setGroupId(group);
		return screen.onContextItemSelected(menuItem);
	}

	private void enable(String... flags) throws Exception {
		for (String flag : flags) {
			Host.setField(screen, flag, true);
		}
	}

	/** Job 16: Download (12) stores the episode; Download and play (11) downloads it, then plays the file. */
	@Test
	public void downloadHandlers() {
		// Host.service creates each service once, so the test polls the same instances the
		// screen's handlers reach.
		AudioCacheService cache = Host.service(AudioCacheService.class);
		AudioService audio = Host.service(AudioService.class);
		assertTrue(select(12, 1));
		assertTrue("download", Host.waitFor(() -> cache.hasCachedFile(Host.episodeUrl(1))));
		assertFalse(audio.isActive());
		assertTrue(select(11, 0));
		// Download and play on row 0 must end up playing episode 1 from the local file rather than
		// streaming it.
		assertTrue("download and play", Host.waitFor(() -> audio.isPlaying() && audio.isPlayingLocalFile()));
		assertEquals(Host.episodeUrl(0), audio.getCurrentTrack().uri);
		assertTrue(cache.hasCachedFile(Host.episodeUrl(0)));
	}

	/** Job 16: Share (4) and the Share menu item send a "Listening to" text. */
	@Test
	public void share() throws Exception {
		enable("shareEnabled");
		assertTrue(select(4, 1));
		// getNextStartedActivity removes the intent it returns, so the second read sees only the
		// options item's share.
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to " + Host.TITLES[1]));
		assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
		sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to "));
	}

	/** Job 16: Track info (6) shows the progress dialog, then the info dialog with the remote file's title tag. */
	@Test
	public void trackInfo() {
		// The test expects this title in place of the one Host.start registered for the same URL,
		// showing that the dialog uses the tag read from the file.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(Host.episodeUrl(2), new HashMap<String, String>()),
				MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
		assertTrue(select(6, 2));
		// Checked before any looper idling, while the tag is still being read.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertTrue("info", Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing()));
		assertEquals("Tagged title", screen.trackInfoTitle);
		assertEquals("Tagged title", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
	}

	/** Job 16: Set as ringtone, notification or alarm sound (1-3) through the write-settings and storage permission steps. */
	@Test
	public void setSounds() throws Exception {
		enable("ringtoneEnabled", "alarmEnabled", "notificationEnabled");
		List<Intent> set = new ArrayList<>();
		// The category is listed because a filter matches only when it holds every category the
		// broadcast carries.
		IntentFilter filter = new IntentFilter("cloud.torviria.YoussefAbkar.SetRingtoneService.RINGTONE_SET");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				set.add(intent);
			}
		}, filter);
		ShadowAppOpsManager ops = shadowOf((AppOpsManager) ctx.getSystemService(Context.APP_OPS_SERVICE));
		// With write-settings denied, the first sound choice shows the explanation dialog instead
		// of setting anything.
		ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), ctx.getPackageName(), AppOpsManager.MODE_ERRORED);
		assertTrue(select(1, 0));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(ctx.getString(R.string.write_settings_permission_request),
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the button's posted work run before the started settings activity is read.
		Host.settle();
		ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", asked.intent.getAction());

		// Allowed before the result is delivered, so the screen's check on return passes and moves
		// on to the storage request with code 1.
		ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), ctx.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, null);
		assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
		shadowOf(ctx).grantPermissions(STORAGE);
		// After this grant the pending row-0 ringtone is expected to be set, which is why three
		// broadcasts are awaited after only two more selections.
		screen.onRequestPermissionsResult(1, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		assertTrue(select(2, 1));
		assertTrue(select(3, 2));
		assertTrue("sounds set", Host.waitFor(() -> set.size() == 3));
		for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
			assertNotNull("type " + type, RingtoneManager.getActualDefaultRingtoneUri(ctx, type));
		}
	}
}
