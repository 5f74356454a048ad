/*
 * Checks the player model's rules under Robolectric. It covers how a Playlist picks its next and
 * previous index under repeat, shuffle and advance settings, and how it checks indexes and
 * identity. It also covers how an AudioItem survives a Parcel and classifies its uri, how
 * DateParser reads feed dates, and how TimeFormatter renders times and progress. Each test builds
 * its own fixtures through the two static builders and shares no state with the others.
 */
package cloud.torviria.YoussefAbkar;

import static cloud.torviria.YoussefAbkar.Playlist.AdvanceSource.END_OF_TRACK;
import static cloud.torviria.YoussefAbkar.Playlist.AdvanceSource.MANUAL;
import static cloud.torviria.YoussefAbkar.Playlist.RepeatMode.ALL_TRACKS;
import static cloud.torviria.YoussefAbkar.Playlist.RepeatMode.ONE_TRACK;
import static org.junit.Assert.*;

import android.content.Context;
import android.os.Parcel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	@Before
	public void setUp() throws Exception {
		// The host is started before every case so that the application the builders use is ready.
		Host.start();
	}

	/**
	 * Only the uri and an optional type are set, so passing null for the type lets the item
	 * classify itself from the uri alone.
	 */
	private static AudioItem item(String uri, AudioItem.AudioType type) {
		AudioItem.Builder b = new AudioItem.Builder();
		b.uri = uri;
		b.audioType = type;
		return b.build();
	}

	private static Playlist list(String key, int n, Playlist.AdvanceType type) {
		Playlist.Builder b = new Playlist.Builder(RuntimeEnvironment.getApplication());
		b.key = key;
		b.items = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			b.items.add(item("http://a/" + key + i, null));
		}
		b.advanceType = type;
		return b.build();
	}

	/** Job 14, 5: next and previous by shuffle, repeat and advance type. */
	@Test
	public void advanceAndPrevious() {
		// The current index starts at 0, so the first manual advance returns 1.
		Playlist p = list("k", 3, Playlist.AdvanceType.MANUAL);
		assertEquals("next", 1, p.advance(MANUAL));
		p.setCurrentIndex(2);
		// At the last index with repeat off, advance returns -1 and leaves the current index
		// unchanged.
		assertEquals("end", -1, p.advance(MANUAL));
		assertEquals("kept", 2, p.getCurrentIndex());
		p.repeatMode = ALL_TRACKS;
		assertEquals("wrap", 0, p.advance(MANUAL));
		p.repeatMode = ONE_TRACK;
		// Repeat one replays the track when it ends by itself, but a manual request still moves
		// on, here from 0 to 1.
		assertEquals("one", 0, p.advance(END_OF_TRACK));
		assertEquals("one manual", 1, p.advance(MANUAL));
		p.repeatMode = Playlist.RepeatMode.OFF;
		// With advance type MANUAL and repeat off, the end of a track does not move on, even
		// though index 1 is not the last.
		assertEquals("manual stops", -1, p.advance(END_OF_TRACK));
		Playlist auto = list("k", 3, Playlist.AdvanceType.AUTOMATIC);
		assertEquals("auto", 1, auto.advance(END_OF_TRACK));
		auto.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// Shuffle is random, so fifty rounds check only that each pick differs from the current
		// index and lies inside the list.
		for (int i = 0; i < 50; i++) {
			int was = auto.getCurrentIndex();
			int next = auto.advance(MANUAL);
			assertTrue("shuffle " + next, next != was && auto.isValidIndex(next));
		}
		p.setCurrentIndex(0);
		// At index 0 with repeat off, previous stays at 0; with repeat all it wraps to the last
		// index, 2, and then steps back to 1.
		assertEquals("first", 0, p.previous());
		p.repeatMode = ALL_TRACKS;
		assertEquals("to last", 2, p.previous());
		assertEquals("back", 1, p.previous());
		Playlist empty = list("e", 0, Playlist.AdvanceType.AUTOMATIC);
		assertEquals(-1, empty.advance(MANUAL));
		assertEquals(-1, empty.previous());
	}

	/** Job 14, 3: index checks and playlist identity. */
	@Test
	public void indexAndIdentity() {
		Playlist p = list("k", 2, Playlist.AdvanceType.MANUAL);
		// Indexes -1 and 2 are outside a two-item list, and all three checks agree: getItem gives
		// null instead of throwing.
		assertFalse(p.isValidIndex(-1) || p.hasItem(-1) || p.getItem(-1) != null);
		assertTrue(p.isValidIndex(0) && p.hasItem(0) && p.getItem(0) != null);
		assertFalse(p.isValidIndex(2) || p.hasItem(2) || p.getItem(2) != null);
		// An out-of-range index, past the end or negative, is stored as -1 rather than clamped.
		p.setCurrentIndex(2);
		assertEquals("past end", -1, p.getCurrentIndex());
		p.setCurrentIndex(-3);
		assertEquals("negative", -1, p.getCurrentIndex());
		// Identity goes by key alone: the same key with another size and advance type is the same
		// list, while another key or null is not.
		assertTrue("same", p.isSame(list("k", 5, Playlist.AdvanceType.AUTOMATIC)));
		assertFalse("other", p.isSame(list("j", 2, Playlist.AdvanceType.MANUAL)));
		assertFalse("null", p.isSame(null));
		assertEquals(-1, p.indexOf("http://a/x"));
		assertEquals(1, p.indexOf("http://a/k1"));
	}

	/** Jobs 8, 14: AudioItem survives a Parcel, matches by uri, and tells its source kind. */
	@Test
	public void audioItem() {
		AudioItem.Builder b = new AudioItem.Builder();
		b.uri = "http://a/1";
		b.title = "T";
		b.artist = "A";
		b.date = "D";
		b.description = "X";
		b.duration = 42;
		b.audioType = AudioItem.AudioType.LIVE_STREAM;
		AudioItem a = b.build();
		Parcel parcel = Parcel.obtain();
		a.writeToParcel(parcel, 0);
		// The position must be rewound after writing, or the creator would read from the end of
		// the data.
		parcel.setDataPosition(0);
		assertEquals("parcel", a, AudioItem.CREATOR.createFromParcel(parcel));
		parcel.recycle();
		assertTrue(a.matches(item("http://a/1", null)));
		assertFalse(a.matches(item("http://a/2", null)));
		// Items with empty uris never match, not even each other, so an empty uri cannot identify
		// a track.
		assertFalse(AudioItem.empty().matches(AudioItem.empty()));
		assertFalse(item("", null).matches(item("", null)));
		// An http uri counts as remote and a path counts as a local file, but the ASSET type wins,
		// so a bare name typed ASSET is an asset.
		assertTrue(a.isRemote() && !a.isLocalFile() && !a.isAsset());
		AudioItem file = item("/sdcard/a.mp3", null);
		assertTrue(!file.isRemote() && file.isLocalFile() && !file.isAsset());
		AudioItem asset = item("a.mp3", AudioItem.AudioType.ASSET);
		assertTrue(!asset.isRemote() && !asset.isLocalFile() && asset.isAsset());
	}

	/** Jobs 1, 7: feed dates in RSS and ISO forms. */
	@Test
	public void dates() {
		// Every form below names the same instant, since 08:00 GMT equals 09:00 at +0100 or
		// +01:00, so all must parse to t.
		long t = 1794297600000L;
		assertEquals("gmt", t, DateParser.parse("Tue, 10 Nov 2026 08:00:00 GMT").getTime());
		assertEquals("+0100", t, DateParser.parse("Tue, 10 Nov 2026 09:00:00 +0100").getTime());
		assertEquals("feed", t, DateParser.parse("10 Nov 2026 08:00:00 GMT").getTime());
		assertEquals("iso", t, DateParser.parse("2026-11-10T09:00:00+01:00").getTime());
		assertEquals("iso z", t, DateParser.parse("2026-11-10T08:00:00Z").getTime());
		// A date without a time is read as the start of that day in the default zone, so the
		// expected value is computed rather than fixed.
		assertEquals("day", LocalDate.of(2026, 11, 10).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(),
				DateParser.parse("2026-11-10").getTime());
		// Text that cannot be parsed, and null, give null instead of throwing.
		assertNull(DateParser.parse("soon"));
		assertNull(DateParser.parse(null));
	}

	/** Jobs 7, 10, 12: play times, progress units and the download status line. */
	@Test
	public void times() {
		assertEquals("0:00", TimeFormatter.formatMillis(0));
		assertEquals("1:05", TimeFormatter.formatMillis(65000));
		assertEquals("1:02:05", TimeFormatter.formatMillis(3725000));
		// Negative times clamp to 0:00, and hours appear only from one hour up.
		assertEquals("0:00", TimeFormatter.formatMillis(-5000));
		assertEquals("0:59", TimeFormatter.formatSeconds(59));
		assertEquals("1:00:00", TimeFormatter.formatSeconds(3600));
		// Both sizes lie beyond the int range, and their ratio, 2 of 5, must still read 0.4 after
		// conversion to progress units.
		assertEquals("ratio", 0.4, (double) TimeFormatter.toProgressUnits(2L << 30) / TimeFormatter.toProgressUnits(5L << 30), 1e-6);
		Context c = RuntimeEnvironment.getApplication();
		// Bytes are shown as decimal megabytes with one decimal place, so 1500000 becomes 1.5 MB,
		// filled into the given string resource.
		assertEquals("Downloading 1.5 MB of 3.0 MB", TimeFormatter.formatProgress(c, 1500000, 3000000,
				c.getString(R.string.downloading_x_of_y_bytesize)));
	}
}
