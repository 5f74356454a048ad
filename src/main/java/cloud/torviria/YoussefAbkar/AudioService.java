/*
 * Playback service that screens bind and start with PLAY, PAUSE, STOP, PREVIOUS and NEXT actions.
 * A PLAY can first ask the playlist manager to load a playlist through a PendingIntent and play
 * when its PLAYLIST_LOADED broadcast arrives. play() releases the old MediaPlayer, builds a new
 * one from an asset, local file, cached download or stream, and prepares it asynchronously;
 * listeners ignore callbacks from any player but the current one. Each state change goes through
 * setState, which mirrors it into the playlist, schedules the one-second position broadcast while
 * Playing and broadcasts STATE_CHANGED. AudioCacheService is bound at create to find downloaded
 * copies.
 */
package cloud.torviria.YoussefAbkar;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The playback service both screens bind and start: plays the items of a playlist with a MediaPlayer (asset, local
 * file, cached copy or stream), advances by the playlist's rules and broadcasts state, position, track and errors.
 */
public class AudioService extends Service {
	public enum PlaybackState {
		Stopped, Preparing, Playing, Paused
	}

	private static final String ACTION = "cloud.torviria.YoussefAbkar.audio.action.";
	private static final String EXTRA = "cloud.torviria.YoussefAbkar.extra.";
	private static final String BROADCAST = "cloud.torviria.YoussefAbkar.broadcast.";

	/**
	 * Kept across PLAY intents that omit PLAYER_TYPE, since handlePlay uses the current value as
	 * the default.
	 */
	public int playerType;
	public int currentTrackIndex = -1;

	private Playlist playlist;
	private PlaybackState state = PlaybackState.Stopped;
	private MediaPlayer player;
	/**
	 * True only from onPrepared until the next release; every call that reads or moves the
	 * player's position checks it first.
	 */
	private boolean prepared;
	private boolean streaming;
	private boolean localFile;
	private boolean useCache = true;
	private boolean playWhenReady = true;
	/**
	 * Held until onPrepared, where the seek is applied before playback starts.
	 */
	private int pendingSeek;
	private AudioItem currentTrack;
	private String title;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private BroadcastReceiver playlistLoadedReceiver;
	private LocalBroadcastManager broadcastManager;
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Reposts itself every second only while Playing and prepared; setState and releasePlayer
	 * remove it first, so at most one copy is queued.
	 */
	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (state == PlaybackState.Playing && prepared) {
				broadcastPosition(player.getCurrentPosition());
				handler.postDelayed(this, 1000);
			}
		}
	};

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// audioCacheService stays null until this runs; meanwhile getCachedPath finds no copy
			// and remote items stream.
			audioCacheService = (AudioCacheService) ((ServiceBinder<?>) service).reference.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioCacheService = null;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Remembers whether the bind succeeded, so onDestroy unbinds only a real binding.
		cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or unknown action matches none of the branches below and is ignored.
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			handlePlay(intent);
		} else if (getPauseAction().equals(action)) {
			pause();
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getPreviousAction().equals(action)) {
			if (playlist != null && playlist.getSize() > 0) {
				play(playlist.previous(), 0);
			}
		} else if (getNextAction().equals(action)) {
			if (playlist != null) {
				// MANUAL lets the playlist decide what follows; -1 means nothing does, and the
				// current track keeps playing.
				int next = playlist.advance(Playlist.AdvanceSource.MANUAL);
				if (next != -1) {
					play(next, 0);
				}
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		releasePlayer();
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		unregisterPlaylistReceiver();
		super.onDestroy();
	}

	private void handlePlay(Intent intent) {
		playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
		title = intent.getStringExtra(EXTRA + "TITLE");
		// A negative seek is clamped, e.g. -500 becomes 0.
		final int seekTo = Math.max(0, intent.getIntExtra(EXTRA + "SEEK_TO", 0));
		final boolean hasIndex = intent.hasExtra(EXTRA + "TRACK_INDEX");
		String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
		String prefix = intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
		// Loads through the playlist manager when there is no playlist or the PLAYLIST_ID differs,
		// and only if both the load intent and the prefix are given.
		if ((playlist == null || (playlistId != null && !playlistId.equals(playlist.playlistId)))
				&& loadIntent != null && prefix != null) {
			// The playlist comes from the playlist manager; play once it reports the load.
			final int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
			// Drops the receiver of any earlier pending load, so only the latest request plays.
			unregisterPlaylistReceiver();
			playlistLoadedReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent loaded) {
					unregisterPlaylistReceiver();
					Playlist list = Podcast26466_PlaylistManager.getPlaylist();
					if (list != null) {
						setPlaylist(list);
						// Without TRACK_INDEX the loaded playlist's own current index is played.
						play(index != -1 ? index : list.getCurrentIndex(), seekTo);
					}
				}
			};
			IntentFilter filter = new IntentFilter(prefix + ".broadcast.PLAYLIST_LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastManager.registerReceiver(playlistLoadedReceiver, filter);
			try {
				loadIntent.send();
			} catch (PendingIntent.CanceledException e) {
				// A cancelled PendingIntent never loads, so the receiver is dropped and nothing
				// plays.
				unregisterPlaylistReceiver();
			}
			return;
		}
		if (playlist == null) {
			return;
		}
		// Without TRACK_INDEX the playlist's current index is taken.
		int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex());
		// Needs both index and uri to agree, since the playlist may have been replaced under the
		// same index.
		boolean sameTrack = index == currentTrackIndex && AudioItem.areSame(playlist.getItem(index), currentTrack);
		// Resume: paused at 30 s, a PLAY without TRACK_INDEX restarts the prepared player at 30 s
		// instead of preparing it again.
		if (state == PlaybackState.Paused && prepared && (!hasIndex || sameTrack)) {
			player.start();
			setState(PlaybackState.Playing);
		} else if (!sameTrack || (state != PlaybackState.Playing && state != PlaybackState.Preparing)) {
			// A PLAY of the track already playing or preparing changes nothing.
			play(index, seekTo);
		}
	}

	/** Starts the item at index from seekTo ms: a new MediaPlayer prepared asynchronously. */
	private void play(int index, int seekTo) {
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item == null) {
			return;
		}
		// Replaying the same track from 0 sends no TRACK_CHANGED; only a new index or uri does.
		boolean changed = index != currentTrackIndex || !AudioItem.areSame(item, currentTrack);
		currentTrackIndex = index;
		playlist.setCurrentIndex(index);
		currentTrack = item;
		if (changed) {
			Intent intent = newBroadcast("TRACK_CHANGED");
			intent.putExtra(EXTRA + "TRACK_INDEX", index);
			broadcastManager.sendBroadcast(intent);
		}
		// The old player is released before the new one exists; its late callbacks see p != player
		// and do nothing.
		releasePlayer();
		pendingSeek = seekTo;
		streaming = false;
		localFile = false;
		MediaPlayer mp = new MediaPlayer();
		player = mp;
		try {
			mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
			if (item.isAsset()) {
				String folder = playlist.folder;
				// Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; no folder opens
				// "a.mp3".
				AssetFileDescriptor afd = getAssets().openFd(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
				try {
					mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					afd.close();
				}
			} else if (item.isLocalFile()) {
				mp.setDataSource(item.uri.startsWith("file://") ? item.uri.substring(7) : item.uri);
				localFile = true;
			} else {
				String cached = getCachedPath(item.uri);
				if (cached != null) {
					mp.setDataSource(cached);
					localFile = true;
				} else {
					mp.setDataSource(item.uri);
					streaming = true;
				}
			}
		} catch (IOException | IllegalStateException | IllegalArgumentException e) {
			// fail releases this player, broadcasts ERROR and sets Stopped; no prepare is started.
			fail(e.getMessage() != null ? e.getMessage() : e.toString());
			return;
		}
		mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer p) {
				if (p != player) {
					return;
				}
				prepared = true;
				if (pendingSeek > 0) {
					p.seekTo(pendingSeek);
				}
				// With playWhenReady off the track ends prepared and Paused, so a later PLAY
				// resumes it at the seek position.
				if (playWhenReady) {
					p.start();
					setState(PlaybackState.Playing);
				} else {
					setState(PlaybackState.Paused);
				}
			}
		});
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer p) {
				if (p == player) {
					onTrackEnded();
				}
			}
		});
		mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer p, int what, int extra) {
				if (p == player) {
					fail("MediaPlayer error " + what + " (" + extra + ")");
				}
				// Returning true marks the error handled, so MediaPlayer does not go on to call
				// the completion listener.
				return true;
			}
		});
		mp.prepareAsync();
		setState(PlaybackState.Preparing);
	}

	/** The downloaded copy of a remote item, or null when caching is off or nothing is stored. */
	private String getCachedPath(String uri) {
		if (useCache && audioCacheService != null && audioCacheService.hasCachedFile(uri)) {
			String path = audioCacheService.getFilePath(uri);
			// The file must still exist, so a deleted download falls back to streaming.
			if (path != null && path.length() > 0 && new File(path).exists()) {
				return path;
			}
		}
		return null;
	}

	private void onTrackEnded() {
		// END_OF_TRACK lets the playlist apply its repeat and shuffle rules; -1 ends playback.
		int next = playlist != null ? playlist.advance(Playlist.AdvanceSource.END_OF_TRACK) : -1;
		if (next == -1) {
			String uri = currentTrack != null ? currentTrack.uri : null;
			releasePlayer();
			setState(PlaybackState.Stopped);
			if (uri != null) {
				// Position 0 resets listeners' progress for the track that just ended.
				broadcastPosition(0);
			}
		} else {
			play(next, 0);
		}
	}

	private void pause() {
		// Ignored while Preparing or Paused.
		if (prepared && state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
	}

	private void fail(String message) {
		releasePlayer();
		Intent intent = newBroadcast("ERROR");
		intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_message, message));
		broadcastManager.sendBroadcast(intent);
		setState(PlaybackState.Stopped);
	}

	private void releasePlayer() {
		// Clears prepared before release, so the getters stop touching the player.
		handler.removeCallbacks(positionUpdater);
		prepared = false;
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playbackState = newState;
		}
		handler.removeCallbacks(positionUpdater);
		if (newState == PlaybackState.Playing) {
			handler.postDelayed(positionUpdater, 1000);
		}
		Intent intent = newBroadcast("STATE_CHANGED");
		intent.putExtra(EXTRA + "STATE", newState.name());
		intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
		// CURRENT_ITEM is left out until a track has been played.
		if (currentTrack != null) {
			intent.putExtra(EXTRA + "CURRENT_ITEM", currentTrack);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPosition(int position) {
		Intent intent = newBroadcast("POSITION_CHANGED");
		intent.putExtra(EXTRA + "FILE", currentTrack != null ? currentTrack.uri : null);
		intent.putExtra(EXTRA + "SEEK_POSITION", position);
		broadcastManager.sendBroadcast(intent);
	}

	private Intent newBroadcast(String name) {
		Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	private void unregisterPlaylistReceiver() {
		if (playlistLoadedReceiver != null) {
			broadcastManager.unregisterReceiver(playlistLoadedReceiver);
			playlistLoadedReceiver = null;
		}
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Hands the service a playlist; its state follows the service, and the playing track keeps its index in it. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null) {
			playlist.playbackState = state;
			// The playing track is found by uri in the new list; -1 when it is not there.
			currentTrackIndex = currentTrack != null ? playlist.indexOf(currentTrack.uri) : -1;
			// Only an active playback moves the playlist's current index to the playing track.
			if (state != PlaybackState.Stopped && currentTrackIndex != -1) {
				playlist.setCurrentIndex(currentTrackIndex);
			}
		}
	}

	public void setUseCache(boolean useCache) {
		this.useCache = useCache;
	}

	public void setPlayWhenReady(boolean playWhenReady) {
		this.playWhenReady = playWhenReady;
	}

	/** The track loaded in the player, or an empty item when there is none. */
	public AudioItem getCurrentTrack() {
		return currentTrack != null ? currentTrack : AudioItem.empty();
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public String getPlayAction() {
		return ACTION + "PLAY";
	}

	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	public String getStopAction() {
		return ACTION + "STOP";
	}

	public String getPreviousAction() {
		return ACTION + "PREVIOUS";
	}

	public String getNextAction() {
		return ACTION + "NEXT";
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isActive() {
		return state != PlaybackState.Stopped;
	}

	public boolean isPrepared() {
		return prepared;
	}

	public boolean isStreaming() {
		// Both flags are reset only by play(), so a released player must not report them.
		return player != null && streaming;
	}

	public boolean isPlayingLocalFile() {
		return player != null && localFile;
	}

	/** The PLAY intent's title, else the current item's title, else the no-track text. */
	public String getNowPlayingText() {
		if (title != null && !title.isEmpty()) {
			return title;
		}
		if (currentTrack != null && currentTrack.title != null && !currentTrack.title.isEmpty()) {
			return currentTrack.title;
		}
		return getString(R.string.no_track);
	}

	/** Position in ms, or -1 when no player is prepared. */
	public int getPosition() {
		// -1 rather than 0, so callers can tell no prepared player from position zero.
		return prepared ? player.getCurrentPosition() : -1;
	}

	/** Duration in ms, or 0 when unknown. */
	public int getDuration() {
		// MediaPlayer reports -1 when the duration is unavailable, as for live streams; it is
		// clamped to 0.
		return prepared ? Math.max(0, player.getDuration()) : 0;
	}

	/**
	 * A seek before prepare is dropped; it does not update pendingSeek.
	 */
	public void seekTo(int ms) {
		if (prepared) {
			player.seekTo(ms);
		}
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		// SEQUENTIAL stands in when there is no playlist or it has no mode set.
		return playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
}
