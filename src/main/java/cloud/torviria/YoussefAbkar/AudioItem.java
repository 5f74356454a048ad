/*
 * Immutable value for one playlist entry, carried between components as a Parcelable. The
 * package-private constructor copies the Builder's public fields and replaces a null type with
 * REMOTE_FILE. The predicates classify an item by its uri prefix and type. matches and areSame
 * compare only the uri, while equals and hashCode compare all eight fields. writeToParcel and
 * createFromParcel must keep the same field order.
 */
package cloud.torviria.YoussefAbkar;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of a playlist: an episode, a live stream, an asset, a local file, or a feed that expands into
 * episodes. Items are immutable values; build them with {@link Builder}.
 */
public class AudioItem implements Parcelable {
	public enum AudioType {
		ASSET, LOCAL_FILE, REMOTE_FILE, LIVE_STREAM, RSS_FEED;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	public static class Builder {
		public String uri;
		public String title;
		public String artist;
		public String album;
		public String date;
		public String description;
		public int duration;
		public AudioType audioType = AudioType.REMOTE_FILE;

		public AudioItem build() {
			return new AudioItem(this);
		}
	}

	/**
	 * Shared instance with every string null, duration 0 and type REMOTE_FILE; empty() returns
	 * this same object each time.
	 */
	private static final AudioItem EMPTY = new Builder().build();

	public final String uri;
	public final String title;
	public final String artist;
	public final String album;
	public final String date;
	public final String description;
	/** In seconds; 0 when unknown. */
	public final int duration;
	public final AudioType audioType;

	AudioItem(Builder builder) {
		uri = builder.uri;
		title = builder.title;
		artist = builder.artist;
		album = builder.album;
		date = builder.date;
		description = builder.description;
		duration = builder.duration;
		// Keeps audioType non-null, which writeToParcel relies on when it writes audioType.name().
		audioType = builder.audioType != null ? builder.audioType : AudioType.REMOTE_FILE;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isRemote() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	public boolean isLocalFile() {
		// A path or file: uri counts as local whatever its type, e.g. "/sdcard/a.mp3" built as
		// REMOTE_FILE.
		return audioType == AudioType.LOCAL_FILE || (uri != null && (uri.startsWith("/") || uri.startsWith("file:")));
	}

	public boolean isAsset() {
		return audioType == AudioType.ASSET;
	}

	/** An item with some other scheme (market:, tel: ...) that only another app can open. */
	public boolean isExternal() {
		return uri != null && !isRemote() && !isLocalFile() && !isAsset() && uri.matches("^[A-Za-z][A-Za-z0-9+.-]*:.*");
	}

	/** Two items match when they name the same non-empty source. */
	public boolean matches(AudioItem other) {
		// An item with a null or empty uri matches nothing, not even itself; areSame still holds
		// for the same reference, including two nulls.
		return other != null && uri != null && uri.length() > 0 && uri.equals(other.uri);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.matches(b));
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
				&& ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(album, other.album)
				&& ObjectUtils.equal(date, other.date) && ObjectUtils.equal(description, other.description)
				&& duration == other.duration && audioType == other.audioType;
	}

	@Override
	public int hashCode() {
		// Hashes the same eight fields equals compares, so equal items always hash alike.
		return java.util.Arrays.hashCode(new Object[]{uri, title, artist, album, date, description, duration, audioType});
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(date);
		dest.writeString(description);
		dest.writeInt(duration);
		// The type goes in as its name and comes back through valueOf, last, matching the read
		// order below.
		dest.writeString(audioType.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			Builder builder = new Builder();
			builder.uri = in.readString();
			builder.title = in.readString();
			builder.artist = in.readString();
			builder.album = in.readString();
			builder.date = in.readString();
			builder.description = in.readString();
			builder.duration = in.readInt();
			builder.audioType = AudioType.valueOf(in.readString());
			return builder.build();
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
