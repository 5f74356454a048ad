package cloud.torviria.YoussefAbkar;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache: a size-bounded, thread-safe map of {@link CacheItem} records keyed by episode URI.
 * When a put exceeds the size, the least recently used record is dropped and its downloaded file deleted.
 */
public class AudioCacheMap {
	public interface DeletionListener {
		void onFileDeleted(String key, String filePath, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public DeletionListener deletionListener;
	public AudioCacheProvider.StatusListener statusListener;

	private final int maxSize;
	/**
	 * Access order (true): get and put move a key to the end, so the eldest entry is the least
	 * recently used. Reads through find reorder too.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
			// Called after each insert. A maxSize of 0, as in EMPTY, evicts the record just put,
			// so EMPTY never holds anything.
			if (size() <= maxSize) {
				return false;
			}
			final CacheItem item = eldest.getValue();
			// Records without a downloaded file are dropped without touching the disk.
			if (item.downloaded && item.filename.length() > 0) {
				final String path = new File(getCacheDirectory(), item.filename).getPath();
				new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
					@Override
					public void onDeleted(boolean success) {
						// The listener is read when the deletion reports back, not when the record
						// is evicted.
						final DeletionListener listener = deletionListener;
						if (listener != null) {
							listener.onFileDeleted(item.key, path, success);
						}
					}
				}).execute(path);
			}
			// The record is removed whether or not its file deletion later succeeds.
			return true;
		}
	};

	public AudioCacheMap(int maxSize, DeletionListener deletionListener) {
		this.maxSize = maxSize;
		this.deletionListener = deletionListener;
	}

	/**
	 * Takes in the other map's records this map lacks. For a shared key the more advanced record is
	 * kept: a downloaded one, else the one with the larger progress; it keeps the other's file name when
	 * it has none, and a live QUEUED or DOWNLOADING state of the other when it is not downloaded.
	 */
	public void merge(AudioCacheMap other) {
		if (other == null || other == this) {
			return;
		}
		// The other map is copied under its own lock before this one is taken, so the two locks
		// are never held together.
		final List<CacheItem> theirs = other.snapshot();
		synchronized (this) {
			for (CacheItem item : theirs) {
				final CacheItem mine = items.get(item.key);
				if (mine == null) {
					// The stored records are copies, so later changes in the other map do not
					// reach this one. The put may evict.
					items.put(item.key, item);
					continue;
				}
				// A downloaded record of this map always wins. Otherwise theirs wins if it is
				// downloaded or further along, e.g. 45000 against 30000. Equal progress keeps this
				// map's record.
				final boolean takeTheirs = !mine.downloaded && (item.downloaded || item.progress > mine.progress);
				final CacheItem kept = takeTheirs ? item : mine;
				final CacheItem dropped = takeTheirs ? mine : item;
				if (kept.filename.length() == 0) {
					kept.filename = dropped.filename;
				}
				// A pending download in the dropped record keeps showing on an undownloaded kept
				// record; a downloaded record keeps its own state.
				if (!kept.downloaded && (dropped.state == CacheItem.CacheState.QUEUED || dropped.state == CacheItem.CacheState.DOWNLOADING)) {
					kept.state = dropped.state;
				}
				// Putting again makes the key the most recently used.
				items.put(item.key, kept);
			}
		}
	}

	public synchronized boolean isCached(String key) {
		return key != null && items.containsKey(key);
	}

	public synchronized boolean hasCachedFile(String key) {
		final CacheItem item = find(key);
		return item != null && item.downloaded;
	}

	/** A copy of the record, or {@link CacheItem#empty()} when there is none. */
	public synchronized CacheItem getCacheItem(String key) {
		final CacheItem item = find(key);
		// Callers get a copy; changing it does not write back to the map.
		return item != null ? item.copy() : CacheItem.empty();
	}

	public synchronized String getFileName(String key) {
		final CacheItem item = find(key);
		return item != null ? item.filename : "";
	}

	/**
	 * The full path of the record's file; "" when the record has no file name. An argument with no
	 * record is taken as a file name inside the cache directory (the screens pass CacheItem.filename).
	 */
	public synchronized String getFilePath(String keyOrFileName) {
		if (keyOrFileName == null || keyOrFileName.length() == 0) {
			return "";
		}
		final CacheItem item = find(keyOrFileName);
		final String name = item != null ? item.filename : keyOrFileName;
		// A bare file name containing '/' is refused, so the result always lies directly in the
		// cache directory.
		if (name.length() == 0 || (item == null && name.indexOf('/') >= 0)) {
			return "";
		}
		return new File(getCacheDirectory(), name).getPath();
	}

	public synchronized CacheItem.CacheState getStatus(String key) {
		final CacheItem item = find(key);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	public synchronized int getProgress(String key) {
		final CacheItem item = find(key);
		return item != null ? item.progress : -1;
	}

	public void setProgress(String key, int progress) {
		synchronized (this) {
			// For a null or empty key obtain returns an unstored record, so the value is dropped.
			obtain(key).progress = progress;
		}
	}

	public void setProgressAndStatus(String key, int progress, CacheItem.CacheState state) {
		setStatus(key, state, progress, true);
	}

	/** Creates the record if absent; the status listener hears only of a real change. */
	public void setStatus(String key, CacheItem.CacheState state) {
		setStatus(key, state, 0, false);
	}

	private void setStatus(String key, CacheItem.CacheState state, int progress, boolean withProgress) {
		if (key == null || key.length() == 0) {
			return;
		}
		final boolean changed;
		synchronized (this) {
			final CacheItem item = obtain(key);
			if (withProgress) {
				item.progress = progress;
			}
			// Compared before the write, so setting the same state twice notifies only once.
			changed = item.state != state;
			item.state = state;
		}
		// The listener runs after the lock is released, on the calling thread, so it can use the
		// map without holding other threads out.
		final AudioCacheProvider.StatusListener listener = statusListener;
		if (changed && listener != null) {
			listener.onStatusChanged(key, state);
		}
	}

	public synchronized void setDownloaded(String key, boolean downloaded) {
		obtain(key).downloaded = downloaded;
	}

	/** Stores the file name part of the path. */
	public synchronized void setFilePath(String key, String path) {
		// Only the last path segment is kept, e.g. /x/y/ep.mp3 becomes ep.mp3; getFilePath
		// rebuilds the full path against the cache directory.
		obtain(key).filename = path != null ? new File(path).getName() : "";
	}

	/** Marks the record downloaded at the path without telling the status listener (for worker threads). */
	synchronized void markDownloaded(String key, String path) {
		// setFilePath takes the same lock again; Java monitors are reentrant.
		setFilePath(key, path);
		final CacheItem item = obtain(key);
		item.downloaded = true;
		item.state = CacheItem.CacheState.DOWNLOADED;
	}

	/**
	 * A path in the cache directory for the URI: its last path segment, prefixed with a hash of the
	 * whole URI so two URIs with the same last segment get different files.
	 */
	public String buildFilePath(String key) {
		final String uri = key != null ? key : "";
		final String path = uri.replaceAll("[?#].*", "");
		String name = path.substring(path.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		// A URI ending in '/' leaves an empty segment.
		if (name.length() == 0) {
			name = "audio";
		}
		// %08x prints the hash as eight hex digits, negatives in two's complement, e.g. a hash of
		// -1 gives ffffffff_ep.mp3.
		return new File(getCacheDirectory(), String.format("%08x_%s", uri.hashCode(), name)).getPath();
	}

	public String getCacheDirectory() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS), "cloud.torviria.YoussefAbkar").getPath();
	}

	/** Writes every record, eldest first: a count, then key, file name, downloaded, state name, progress. */
	public void writeTo(OutputStream stream) throws IOException {
		// Copied first, so the stream is written without holding the map lock.
		final List<CacheItem> list = snapshot();
		final DataOutputStream out = new DataOutputStream(stream);
		out.writeInt(list.size());
		for (CacheItem item : list) {
			// writeUTF allows at most 65535 encoded bytes per string; a longer key or name throws
			// UTFDataFormatException.
			out.writeUTF(item.key);
			out.writeUTF(item.filename);
			out.writeBoolean(item.downloaded);
			out.writeUTF(item.state.name());
			out.writeInt(item.progress);
		}
		out.flush();
	}

	/** Reads records written by {@link #writeTo}; an unknown state name reads as NONE. */
	public void readFrom(InputStream stream) throws IOException {
		final DataInputStream in = new DataInputStream(stream);
		// A zero or negative count reads nothing. Records are stored as they are read, so a
		// truncated stream keeps the ones before the break and then throws EOFException.
		for (int n = in.readInt(); n > 0; n--) {
			final CacheItem item = new CacheItem(in.readUTF());
			item.filename = in.readUTF();
			item.downloaded = in.readBoolean();
			final String state = in.readUTF();
			for (CacheItem.CacheState s : CacheItem.CacheState.values()) {
				if (s.name().equals(state)) {
					item.state = s;
				}
			}
			item.progress = in.readInt();
			synchronized (this) {
				items.put(item.key, item);
			}
		}
	}

	/** Writes the records to a temporary file beside the target, then renames it over the target. */
	public void save(File file) throws IOException {
		// The temporary file sits in the target's directory so the rename stays on one file
		// system.
		final File temp = File.createTempFile(file.getName(), ".tmp", file.getParentFile());
		try {
			try (FileOutputStream out = new FileOutputStream(temp)) {
				writeTo(out);
				// Flushed to the disk before the rename, so the target never holds a partly
				// written file.
				out.getFD().sync();
			}
			if (!temp.renameTo(file)) {
				throw new IOException("Cannot rename " + temp + " to " + file);
			}
		} finally {
			// After a successful rename the temporary file no longer exists and this does nothing;
			// after a failure it removes the leftover.
			temp.delete();
		}
	}

	public void load(File file) throws IOException {
		try (FileInputStream in = new FileInputStream(file)) {
			readFrom(in);
		}
	}

	/**
	 * Copies, so callers can walk them without holding the lock.
	 */
	private synchronized List<CacheItem> snapshot() {
		final List<CacheItem> list = new ArrayList<>(items.size());
		for (CacheItem item : items.values()) {
			list.add(item.copy());
		}
		return list;
	}

	/**
	 * Callers hold the lock.
	 */
	private CacheItem find(String key) {
		return key != null ? items.get(key) : null;
	}

	/** The record, created if absent; an unstored one for a null or empty key. */
	private CacheItem obtain(String key) {
		// A bad key yields a throwaway record, so setters on it do nothing rather than fail.
		if (key == null || key.length() == 0) {
			return new CacheItem("");
		}
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem(key);
			items.put(key, item);
		}
		return item;
	}
}
