package cloud.torviria.YoussefAbkar;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of audio items with a current index, and the rules that move it: previous, and
 * advance by shuffle, repeat and advance type.
 */
public class Playlist {
	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	/** AUTOMATIC plays the next item at the end of a track; MANUAL stops there unless a repeat mode says otherwise. */
	public enum AdvanceType {
		MANUAL, AUTOMATIC
	}

	/** Who asks to advance: the user (next button) or the player at the end of a track. */
	public enum AdvanceSource {
		MANUAL, END_OF_TRACK
	}

	public static class Builder {
		public enum State {
			STARTED, DONE, CANCELLED
		}

		/**
		 * Volatile because other threads read and set it.
		 */
		public volatile State state = State.STARTED;
		public String playlistId;
		public String key;
		public String title;
		public String description;
		public String folder;
		public List<AudioItem> items;
		public long shuffleSetting;
		public AdvanceType advanceType = AdvanceType.MANUAL;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String detailActivity;
		public String ownerClassName;
		public String ownerName;
		public long timestamp;
		/**
		 * -1 lets Playlist choose: the first item, or none for an empty list.
		 */
		public int currentIndex = -1;

		public Builder(Context context) {
			ownerClassName = context.getClass().getName();
			ownerName = context.getClass().getSimpleName();
		}

		public Playlist build() {
			return new Playlist(this);
		}
	}

	/**
	 * Created lazily and shared by all playlists. ensureInitialized() is synchronized so only one
	 * is ever made.
	 */
	private static Random random;

	public final String playlistId;
	public final String key;
	public final String title;
	public final String description;
	public final String folder;
	public final List<AudioItem> items;
	public final long shuffleSetting;
	public final AdvanceType advanceType;
	public ShuffleMode shuffleMode;
	public RepeatMode repeatMode;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	public final String detailActivity;
	public final String ownerClassName;
	public final String ownerName;
	public final long timestamp;
	private int currentIndex;

	Playlist(Builder builder) {
		key = builder.key;
		// With no id of its own, the playlist id defaults to the key.
		playlistId = builder.playlistId != null ? builder.playlistId : builder.key;
		title = builder.title;
		description = builder.description;
		folder = builder.folder;
		// A copy, so later changes to the builder's list do not reach this playlist.
		items = builder.items != null ? new ArrayList<>(builder.items) : new ArrayList<AudioItem>();
		shuffleSetting = builder.shuffleSetting;
		advanceType = builder.advanceType;
		shuffleMode = builder.shuffleMode;
		repeatMode = builder.repeatMode;
		detailActivity = builder.detailActivity;
		ownerClassName = builder.ownerClassName;
		ownerName = builder.ownerName;
		timestamp = builder.timestamp;
		// An index outside the list becomes 0, or -1 when empty. For example, the builder default
		// of -1 with three items gives 0.
		currentIndex = isValidIndex(builder.currentIndex) ? builder.currentIndex : (items.isEmpty() ? -1 : 0);
	}

	/** Sets up the shared random source that shuffling uses. */
	public static synchronized void ensureInitialized() {
		if (random == null) {
			random = new Random();
		}
	}

	/** True when the resource playlist holds a feed that the playlist manager expands into episodes. */
	public static boolean isExpandable(Context context) {
		for (String type : context.getResources().getStringArray(R.array.Podcast26466_track_types)) {
			if (AudioItem.AudioType.RSS_FEED.name().equals(type)) {
				return true;
			}
		}
		return false;
	}

	public int getSize() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean hasItem(int index) {
		return getItem(index) != null;
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int indexOf(String uri) {
		if (uri != null) {
			for (int i = 0; i < items.size(); i++) {
				if (uri.equals(items.get(i).uri)) {
					return i;
				}
			}
		}
		return -1;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/** An index outside the list clears the current item. */
	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrent(int index) {
		// -1 is never current, even when the current index is -1.
		return index != -1 && index == currentIndex;
	}

	/** Two playlists are the same when they have the same key and id, whatever their items. */
	public boolean isSame(Playlist other) {
		// A null key never matches, not even another null key.
		return other != null && key != null && key.equals(other.key) && ObjectUtils.equal(playlistId, other.playlistId);
	}

	/**
	 * Moves back one item; the first item wraps to the last only when repeating all tracks.
	 * Returns the new current index, or -1 for an empty list.
	 */
	public int previous() {
		if (items.isEmpty()) {
			return currentIndex = -1;
		}
		if (currentIndex > 0) {
			currentIndex--;
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = items.size() - 1;
		} else {
			// Without repeat-all, previous() stays on the first item.
			currentIndex = 0;
		}
		return currentIndex;
	}

	/**
	 * Moves to the next item. At the end of a track, a single-track repeat replays it and a MANUAL
	 * playlist stops unless all tracks repeat. Past the last item the list wraps only when all tracks
	 * repeat. Returns the new current index, or -1 when playback should stop (the index is then kept).
	 */
	public int advance(AdvanceSource source) {
		int size = items.size();
		if (size == 0) {
			return currentIndex = -1;
		}
		if (source == AdvanceSource.END_OF_TRACK) {
			if (repeatMode == RepeatMode.ONE_TRACK) {
				// Repeating one track returns the same index, so the track replays.
				return currentIndex;
			}
			// A MANUAL playlist stops at the end of each track unless it repeats all tracks.
			if (advanceType == AdvanceType.MANUAL && repeatMode != RepeatMode.ALL_TRACKS) {
				return -1;
			}
		}
		int next;
		// With one item, shuffle falls through to the sequential step.
		if (shuffleMode == ShuffleMode.SHUFFLE && size > 1) {
			ensureInitialized();
			// Redraws until the pick differs from the current item. When the current index is -1,
			// the first draw is taken.
			do {
				next = random.nextInt(size);
			} while (next == currentIndex);
		} else {
			// From -1 this gives 0, the first item.
			next = currentIndex + 1;
		}
		// Only the sequential step can reach size, since a shuffle pick is always below it.
		if (next >= size) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				// Returns -1 and leaves currentIndex where it was.
				return -1;
			}
			next = 0;
		}
		return currentIndex = next;
	}
}
