/*
 * Shows one episode of a podcast playlist with play and pause controls, a seek bar, status text,
 * and download and cache actions. onStart binds a player service and an audio cache service and
 * registers three local broadcast receivers, and onStop saves the cache, unbinds both services and
 * unregisters the receivers, so many methods check for null service references. The shown episode
 * is trackIndex within playlist; showTrack sets it and refreshes the text views, the seek
 * position, the menus and the status line. Commands reach the services as intents or direct calls,
 * and state comes back through the bindings and broadcasts, which drive applyPlaybackState, the
 * seek bar and menu visibility. Seek positions are stored per episode URI in the cache service and
 * restored when an episode is shown, so playback resumes from the last position.
 */
package cloud.torviria.YoussefAbkar;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cloud.torviria.YoussefAbkar.AudioService.PlaybackState;

import java.util.Date;

/**
 * Detail screen for a single podcast episode. Its state lives in instance fields that the service
 * connections, the broadcast receivers and the menu callbacks all read and write on the main
 * thread.
 */
public class Podcast26466_Episode extends AndromoActivity
{
    /**
     * Static, so it is shared by every instance and defaults to false. It gates the download
     * entries of the context menu and the options menu's download, cancel and delete items; while
     * it is false, onPrepareOptionsMenu hides those three items.
     */
    private static boolean offlineEnabled;

    /**
     * Position of this podcast's class name in the parent class array, resolved once in onCreate.
     * It stays -1 when no entry matches and is passed to ParentTitles.get in showTrack.
     */
    int parentIndex = -1;
    /**
     * Index of the shown item in playlist. It is -1 until showTrack accepts an index, it is saved
     * under "Track" in the instance state, and every cache and menu lookup uses it through
     * getCurrentSource.
     */
    private int trackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item from the inflated menu.
     */
    private boolean shareEnabled = false;
    /**
     * Play mode used by the play button and the context menu's play item. onStart overwrites the
     * STREAM default with the stored preference on every start.
     */
    private PlayerType playMode = PlayerType.STREAM;

    /**
     * Static helper shared across instances; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
    /**
     * Created with the activity, so it posts to the main thread. It runs the delayed status
     * restore after a cached file is deleted.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Colour applied to the player icons and the text views. applyTintColor replaces it, either
     * with a theme-derived contrast colour or with a swatch text colour.
     */
    private int tintColor = 0xdfffffff;
    /**
     * Last toolbar swatch colour, which is also used as the background of the player controls and
     * the episode header.
     */
    private int toolbarColor;

    /**
     * Each receiver is non-null only between onStart and onStop. onStart registers a receiver only
     * when its field is null, and onStop unregisters it and clears the field, so no receiver is
     * registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Set as soon as bindService is called for the player, so that onStart does not bind again
     * while the connection is pending. onStop clears it.
     */
    private boolean playerBindRequested;
    /**
     * True only between a successful onServiceConnected and onServiceDisconnected or onStop.
     * startPlayerService uses it to choose between binding and refreshing the seek bar.
     */
    private boolean playerConnected;
    /**
     * Links the activity's playlist with the one the player service holds, adopting or handing
     * over a playlist depending on which side has one and whether the service is busy.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder carries a reference to the service. If the reference yields null, the
            // method returns early and playerConnected stays false.
            audioService = (AudioService) ((ServiceBinder) service).reference.get();
            if (audioService == null) return;

            playerConnected = true;
            // The seek bar can only show the live position and duration once the service is known,
            // so it is refreshed first.
            setupSeekBar();

            // This branch runs when the activity already has a playlist, so it must be reconciled
            // with whatever the service holds.
            if (playlist != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.getSize() != 0)
                {
                    // If the playlists match, use the service's instance
                    if (playlist.isSame(servicePlaylist))
                    {
                        // Adopting the service's instance makes the activity read the same current
                        // index and playback state that the service updates.
                        playlist = servicePlaylist;
                    }
                    else
                    {
                        // if a different playlist is currently playing,
                        // leave it unchanged
                        if (servicePlaylist.playbackState != PlaybackState.Preparing &&
                                servicePlaylist.playbackState != PlaybackState.Playing &&
                                servicePlaylist.playbackState != PlaybackState.Paused)
                        {
                            audioService.setPlaylist(playlist);
                            // Player type 2 is the value this screen stamps on the service
                            // wherever it hands over a playlist, and STATE_CHANGED broadcasts are
                            // matched against the same value.
                            audioService.playerType = 2;
                        }
                    }
                }
                else
                {
                    // The service has no playlist, hand it this one
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Refresh the options menu
                supportInvalidateOptionsMenu();
                // If the shown track is the playlist's current item and the service is paused on
                // it, the elapsed-time text starts blinking, as it does after a pause within the
                // screen.
                if (audioService != null &&
                        (playlist.getCurrentIndex()) == trackIndex &&
                        audioService.getPlaybackState() == PlaybackState.Paused)
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null && currentItem.matches(audioService.getCurrentTrack())) startBlinking();
                }
            }
            else
            {
                // With no local playlist, the service's playlist is adopted only if it is
                // non-empty, was set with player type 2, and belongs to this class, either by an
                // exact class name or by the class name containing ownerName.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null &&
                    servicePlaylist.getSize() > 0 &&
                    audioService.playerType == 2)
                {
                    String className = Podcast26466_Episode.this.getClass().getName();
                    if (className.equals(servicePlaylist.ownerClassName) ||
                        className.contains(servicePlaylist.ownerName))
                    {
                        playlist = servicePlaylist;
                        // Shows whatever track the service is positioned on, which also sets
                        // trackIndex.
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Called when the service process goes away. Clearing the reference makes the null
            // checks elsewhere skip the service, but playerBindRequested stays set, so onStart
            // will not rebind until onStop clears it.
            playerConnected = false;
            audioService = null;
        }
    };

    private AudioService audioService;
    /**
     * Playlist of the shown podcast. It comes from Podcast26466_PlaylistManager, or from the
     * player service when the service's playlist is adopted on connect.
     */
    private Playlist playlist;

    /**
     * Same bind-request and connected pair as for the player, used by onStart and onStop for the
     * cache service.
     */
    private boolean cacheBindRequested;
    private boolean cacheServiceConnected;
    private AudioCacheService audioCacheService;

	/**
	 * Toggled on each blinker tick; its value decides whether the next tick shows or hides the
	 * elapsed time.
	 */
	private boolean blinkOn;
    private SeekBar seekBar;
    private TextView currentTimeText, totalTimeText;
    private TextView statusText;
    private ProgressBar downloadProgress;
    private View buttonsView;
    private ImageButton playButton, pauseButton;

    /**
     * Captured in onCreateOptionsMenu and null before the menu exists, which is why each use is
     * guarded.
     */
    private MenuItem gotoCurrentTrackItem, downloadItem, cancelDownloadItem, deleteItem;

    /**
     * When the cache service connects, it loads the cache files this screen uses and then
     * refreshes the status, seek position and menus for the shown track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
            // Marked connected even if the reference is null, so onStart will not bind again until
            // onStop resets the flag.
            cacheServiceConnected = true;
            if (audioCacheService != null)
            {
                // The shared cache file is selected first and the podcast-specific file is merged
                // into it. onStart repeats the same pair when the service is already connected.
                audioCacheService.switchCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast26466_cache.dat");
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        updateCacheStatus(audioItem.uri);
                        // When the player service is already on this exact track, setupSeekBar
                        // shows the live position, so the stored progress is restored only in the
                        // other case, so that it does not overwrite the live position.
                        boolean matchingPlaylist = (audioService != null &&
                            playlist.isSame(audioService.getPlaylist()) &&
                            audioService.currentTrackIndex == trackIndex);
                        if (!matchingPlaylist) restoreSeekProgress(audioItem.uri);
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceConnected = false;
            audioCacheService = null;
        }
    };

    /**
     * Each tick flips the elapsed-time text between visible and invisible. stopBlinking ends the
     * ticks and forces the text visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeText != null)
            {
                currentTimeText.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the player once per second while it plays and mirrors the position onto the seek bar,
     * but only when the service is on this playlist and this track.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // When the player is neither playing nor paused, the runnable does nothing and does
            // not repost itself, which ends the polling loop.
            if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused()))
            {
                boolean matchingPlaylist = (playlist != null && playlist.isSame(audioService.getPlaylist()));
                boolean matchingTrack = (matchingPlaylist && audioService.currentTrackIndex == trackIndex);

                if (matchingTrack)
                {
                    int currentPosition = audioService.getPosition();
                    // A position of 0 or less is shown as a fresh start, 0:00.
                    if (currentPosition > 0)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.formatMillis(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                // The runnable reposts only while playing, so a pause ends the loop. setupSeekBar
                // starts the loop again when playback resumes.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Starts the shown track in the current play mode; it is also attached to the buttons area
     * while nothing is playing.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            playWithMode(playMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pauses only if the service is on this exact track; otherwise pausePlayback does nothing.
     */
    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            pausePlayback();
        }
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base class sets up the content view and toolbar here, so the view lookups below must
        // come after this call.
        super.onCreate(savedInstanceState);
        // Every broadcast receiver in onStart is registered through this app-local manager, and
        // onStop unregisters them through the same one.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast26466_activity_title);

        // Inflate the player controls
        ViewStub stub = findViewById(R.id.music_controls);
        // When there is no stub, the layout has no controls to inflate and the lookups below
        // simply find nothing.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.episode_controls);
            // View.NO_ID keeps the id from the controls' own layout instead of taking a new one.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) stub.setVisibility(View.GONE);
        }

        // The buttons are looked up lazily and reused. Each one that exists gets a click listener
        // and context-menu registration, so a long press opens the audio context menu.
        if (playButton == null) { playButton = findViewById(R.id.play); }
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) { pauseButton = findViewById(R.id.pause); }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) { buttonsView = findViewById(R.id.buttons); }
        if (buttonsView != null) { registerForContextMenu(buttonsView); }

        // Finds where this podcast's class sits in the parent class list. The labelled break
        // leaves both loops at the first match, and -1 is kept when no entry matches. An entry
        // "Podcast26466" becomes "cloud.torviria.YoussefAbkar.Podcast26466" with the package
        // prefix.
        if (parentIndex == -1)
        {
            // Find the position of the parent activity in the parent class list
            int[] classArrays = { R.array.activity_000_classes };
            int foundIndex = -1;
            search:
            for (int arrayId : classArrays)
            {
                String[] classNames = getResources().getStringArray(arrayId);
                String prefix = getPackageName() + ".";
                for (int index = 0; index < classNames.length; index++)
                {
                    if ("cloud.torviria.YoussefAbkar.Podcast26466".equals(prefix + classNames[index]))
                    {
                        foundIndex = index;
                        break search;
                    }
                }
            }
            parentIndex = foundIndex;
        }

        // trackIndex is restored from the saved state. showTrack runs here only if a playlist is
        // already present; otherwise onStart shows the restored index once it has fetched the
        // playlist.
        if (savedInstanceState != null)
        {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) showTrack(trackIndex);
        }

        // Only when no track is selected yet is the TRACK_INDEX extra read and the manager's
        // playlist fetched. A missing extra gives -1, which showTrack then ignores because no item
        // exists at that index.
        if (playlist != null && trackIndex == -1)
        {
            Intent intent = getIntent();
            if (intent != null)
            {
                int selectedTrack = intent.getIntExtra(
                        "TRACK_INDEX",
                        -1
                );

                playlist = Podcast26466_PlaylistManager.getPlaylist();
                if (playlist != null)
                {
                    showTrack(selectedTrack);
                }
            }
        }

        // Load ads if required
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));

        // Allow hardware volume wheel
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Parse color resources and set text color for player controls
        applyTintColor(0xffffffff);
    }

    /**
     * Called when the activity is reused for a new episode. It takes the new intent as the current
     * one, picks up a newer playlist and shows the requested track.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            // Storing the intent makes later getIntent calls, such as the one in onStart, see the
            // new extras.
            setIntent(intent);

            Playlist newPlaylist = Podcast26466_PlaylistManager.getPlaylist();
            // A null playlist from the manager keeps the current playlist rather than clearing it.
            if (newPlaylist != null) playlist = newPlaylist;

            int selectedTrack = intent.getIntExtra(
                    "TRACK_INDEX",
                    -1
            );

            // Without a TRACK_INDEX extra, the shown track stays unchanged.
            if (selectedTrack != -1) showTrack(selectedTrack);
        }
    }

    /**
     * A tintColor argument equal to 0xffffffff means take the colour from the theme: the contrast
     * colour of the toolbar theme's text colour is used. Any other value is used as it stands.
     * onCreate calls it with the theme value, and onToolbarSwatchReady calls it with the swatch
     * text colour.
     */
    private void applyTintColor(int tintColor)
    {
        if (tintColor == 0xffffffff)
        {
            // Get preferred text color from theme
            int toolbarTheme = ThemeUtils.resolveThemeAttribute(
                    this, R.attr.toolbar_theme
            );

            // If the theme attribute does not resolve, that is 0, the previous tint is kept and
            // only reapplied below.
            if (toolbarTheme != 0)
            {
                int themeTextColor = ThemeUtils.getTextColor(
                        this,
                        toolbarTheme
                );

                this.tintColor = ThemeUtils.getContrastColor(themeTextColor);
            }
        }
        else
        {
            this.tintColor = tintColor;
        }

        // The play and pause icons are tinted with SRC_IN, so only their shape is kept and it is
        // filled with the tint colour.
        ImageView playView = findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(
                    this.tintColor,
                    PorterDuff.Mode.SRC_IN
            );
        }

        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(
                    this.tintColor,
                    PorterDuff.Mode.SRC_IN
            );
        }

        // Each text view of the controls and header gets the same colour; views absent from the
        // layout are skipped.
        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setTextColor(this.tintColor);
        }

        TextView statusTextView = findViewById(R.id.status_text);
        if (statusTextView != null)
        {
            statusTextView.setTextColor(this.tintColor);
        }

        TextView totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
        {
            totalTimeView.setTextColor(this.tintColor);
        }

        TextView trackView = findViewById(R.id.track_text);
        if (trackView != null)
        {
            trackView.setTextColor(this.tintColor);
        }

        TextView dateView = findViewById(R.id.date_text);
        if (dateView != null)
        {
            dateView.setTextColor(this.tintColor);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Saved so that a recreated activity reopens the same episode; onCreate reads it back
        // under the same key.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds the long-press menu from the current cache and playback state. Nothing beyond the
     * header is added unless the cache service is bound and a playlist exists.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View anchor, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, anchor, menuInfo);
        // Each entry is added through addMenuItem, which skips ids already present, because more
        // than one registered view can feed the same menu.
        if (menu == null) return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null) {
            // Only if there is an existing Playlist item with this index
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                // Remote episodes without a cached file get download, cancel and stream options.
                // Local, asset or already cached episodes fall to the else branch, which offers
                // only play, pause and stop.
                if (audioItem != null && audioItem.isRemote() && !audioCacheService.hasCachedFile(getCurrentSource()))
                {
                    // Both download entries need the offline flag and a cache state that permits a
                    // new download, so they are not offered while an episode is queued,
                    // downloading, downloaded or playing.
                    if (offlineEnabled && isDownloadable(getCurrentSource()))
                    {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                    if (isQueuedOrDownloading(getCurrentSource()))
                    {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }
                    // Streaming stays false unless the cache state rules it in, so it is never
                    // offered when the state cannot be read.
                    boolean canStream = false;
                    if (audioCacheService != null)
                    {
                        CacheItem.CacheState cacheState = audioCacheService.getStatus(getCurrentSource());
                        // True only when the item is in none of the streaming, downloading,
                        // downloaded, playing or paused states, and only then is the stream item
                        // offered.
                        canStream =
                                cacheState != CacheItem.CacheState.STREAMING &&
                                        cacheState != CacheItem.CacheState.DOWNLOADING &&
                                        cacheState != CacheItem.CacheState.DOWNLOADED &&
                                        cacheState != CacheItem.CacheState.PLAYING &&
                                        cacheState != CacheItem.CacheState.PAUSED;
                    }
                    if (canStream) { addMenuItem(menu, 14, R.string.audio_context_menu_stream); }
                    // Pause appears only while this track is playing; stop appears while it is
                    // playing or paused. Both require the service to be on this playlist and
                    // track.
                    if (isPlayingCurrentTrack() && audioService.isPlaying())
                    {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
                else
                {
                    // With no player service bound, isPlayingCurrentTrack is false, so the
                    // condition short-circuits and play is always offered.
                    if (audioService == null)
                    {
                        if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                        {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                    }
                    else
                    {
                        if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                        {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                        if (isPlayingCurrentTrack() && audioService.isPlaying())
                        {
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        }
                        if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                        {
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                        }
                    }
                }

                // Rewind is offered whenever the seek bar is past 0, even if that position is only
                // a stored one and nothing is playing.
                if (seekBar != null && seekBar.getProgress() > 0)
                {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }

                // Delete is offered for any cached file, whether or not the episode is remote.
                if (audioCacheService.hasCachedFile(getCurrentSource()))
                {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Adds an item only if no item with that id exists yet. For example, a second call for id 15
     * on the same menu leaves the menu unchanged.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleId)
    {
        // don't add menu items twice
        if (menu.findItem(itemId) == null) menu.add(0, itemId, 0, titleId);
    }

    /**
     * Handles the ids 11 to 19 that onCreateContextMenu adds. The download-and-play case with an
     * existing item, stream and play break out of the switch to reach the common tail; every other
     * case returns directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Queues a download whose completion should start playback of this track. The pending
            // intent is built first, so either route below carries it.
            case 11:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        // A fresh request code keeps this pending intent separate from earlier
                        // ones, so their extras are not merged or replaced.
                        int requestCode = RequestCodes.next();
                        // Intent used to play the track once the download completes
                        PendingIntent autoPlayIntent = Podcast26466.createPlayPendingIntent(
                                this, playlist, trackIndex, audioItem.title, requestCode);

                        // If we know the current CacheService - Send downloads to CacheService
                        // for cache control
                        if (audioCacheService != null)
                        {
                            // When the service is bound it is called directly; otherwise the same
                            // request goes through startService with extras naming the URI, the
                            // autoplay flag and the pending intent.
                            audioCacheService.queueDownloadWithIntent(getCurrentSource(), false, true, autoPlayIntent);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent(
                                    "org.example.player.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class
                            );
                            downloadIntent.putExtra("org.example.player.extra.FROM_URI", getCurrentSource());
                            downloadIntent.putExtra("org.example.player.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("org.example.player.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(downloadIntent);
                        }
                        break;
                    }
                }
                return true;
            // Plain download without autoplay, sent directly or by intent, as in the case above.
            case 12:
                if (audioCacheService != null)
                {
                    // Send download to CacheService
                    audioCacheService.queueDownload(getCurrentSource(), false);

                }
                else
                {
                    Intent downloadIntent = new Intent(
                            "org.example.player.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(),
                            AudioCacheService.class
                    );
                    downloadIntent.putExtra("org.example.player.extra.FROM_URI", getCurrentSource());
                    downloadIntent.putExtra("org.example.player.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            // Cancel needs a bound cache service; without one the selection has no effect.
            case 13:
                if (audioCacheService != null) { audioCacheService.cancelDownload(getCurrentSource());}
                return true;
            // Stream forces STREAM mode, even when the preference is download mode.
            case 14:
                playWithMode(PlayerType.STREAM);
                break;
            case 15:
                playWithMode(playMode);
                break;
            case 16:
                // Pause is sent only when the service is on this exact track.
                if (isPlayingCurrentTrack()) { pausePlayback(); }
                return true;
            case 17:
                // Stop is sent when the service holds this playlist, even if a different track of
                // it is playing.
                if (isPlaylistPlaying())
                {
                    Intent stopIntent = new Intent(
                            "cloud.torviria.YoussefAbkar.audio.action.STOP", null,
                            getApplicationContext(),
                            AudioService.class
                    );
                    startService(stopIntent);
                }
                return true;
            // Rewind seeks the player to 0, resets the stored progress of the playlist's current
            // item, and resets the seek bar only if that item is the one shown.
            case 18:
                if (isPlaylistPlaying())
                {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                        {
                            audioCacheService.setProgress2(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            // Deletes the cached file, directly through the bound service or by a DELETE intent
            // carrying the URI.
            case 19:
                if (audioCacheService != null)
                {
                    audioCacheService.deleteCache(getCurrentSource());
                }
                else
                {
                    Intent deleteIntent = new Intent(
                            "org.example.player.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class
                    );
                    deleteIntent.putExtra("org.example.player.extra.FROM_URI", getCurrentSource());
                    startService(deleteIntent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        // Only download-and-play (when the item exists), stream and play break out of the switch to
        // reach this point; all other cases return early.
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Inflates the episode menu and keeps references to the four items whose visibility other
     * methods toggle later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // With sharing enabled, the share item is pinned to the toolbar with a share icon;
        // otherwise it is removed from the menu.
        if (shareEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The base class overload takes the inflater as well; the result of that call is what this
        // method returns.
        return super.onCreateOptionsMenu(mi, menu, true);
    }

    /**
     * Recomputes item visibility each time the menu is prepared. updateGotoTrackItem and
     * updateMenuItems set the same items between preparations and request a new one.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (gotoCurrentTrackItem != null)
        {
            if (playlist != null && audioService != null)
            {
                boolean matchingPlaylist = playlist.isSame(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                // Visible only when the service holds this playlist and its current index differs
                // from the shown one. For example, a current index of 4 with trackIndex 1 shows
                // the item, and a current index of -1 hides it.
                gotoCurrentTrackItem.setVisible(matchingPlaylist && currentTrack != -1 && currentTrack != trackIndex);
            }
            else
            {
                gotoCurrentTrackItem.setVisible(false);
            }
        }
        // Download, cancel and delete are shown only with the offline flag, a bound cache service
        // and a playlist; otherwise all three are hidden.
        if (offlineEnabled && audioCacheService != null && playlist != null)
        {
            String currentSource = getCurrentSource();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean remoteNotCached = audioItem != null && audioItem.isRemote() && !audioCacheService.hasCachedFile(currentSource);
            if (downloadItem != null)
            {
                // Download needs a remote, uncached episode whose cache state permits a new
                // download. Cancel needs a remote, uncached episode that is queued or downloading.
                downloadItem.setVisible(remoteNotCached && isDownloadable(currentSource));
            }
            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(remoteNotCached && isQueuedOrDownloading(currentSource));
            }
            if (deleteItem != null)
            {
                deleteItem.setVisible(audioCacheService.hasCachedFile(getCurrentSource()));
            }
        }
        else
        {
            if (downloadItem != null) { downloadItem.setVisible(false); }
            if (cancelDownloadItem != null) { cancelDownloadItem.setVisible(false); }
            if (deleteItem != null) { deleteItem.setVisible(false); }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Every case either returns directly or sets intent and breaks. Only the preferences and share
     * cases break, and the shared tail starts the activity they built.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;
        switch (item.getItemId())
        {
            case R.id.download:
                if (audioCacheService != null) {
                    // Send download to CacheService
                    audioCacheService.queueDownload(getCurrentSource(), false);

                }
                else
                {
                    Intent downloadIntent = new Intent(
                            "org.example.player.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(),
                            AudioCacheService.class
                    );
                    downloadIntent.putExtra("org.example.player.extra.FROM_URI", getCurrentSource());
                    downloadIntent.putExtra("org.example.player.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;

            case R.id.cancel_download:
                if (audioCacheService != null) { audioCacheService.cancelDownload(getCurrentSource());}
                return true;

            case R.id.delete:
                if (audioCacheService != null)
                {
                    audioCacheService.deleteCache(getCurrentSource());
                }
                else
                {
                    Intent deleteIntent = new Intent(
                            "org.example.player.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class
                    );
                    deleteIntent.putExtra("org.example.player.extra.FROM_URI", getCurrentSource());
                    startService(deleteIntent);
                }
                return true;

            case R.id.goto_current_track:
                // The toast below only appears on a failure path, so errorMessageId is always set
                // to a real string before it is shown.
                int errorMessageId = 0;
                if (playlist != null)
                {
                    int currentTrack = playlist.getCurrentIndex();
                    // -1 means the playlist has no current track, so the screen stays on the shown
                    // track and a message is shown instead.
                    if (currentTrack != -1)
                    {
                        showTrack(currentTrack);
                        return true;
                    }
                    else
                    {
                        errorMessageId = R.string.no_current_track;
                    }
                }
                else
                {
                    errorMessageId = R.string.error_no_playlist;
                }

                Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                return true;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;

            // Same rewind steps as context item 18: seek to 0, clear the stored progress of the
            // current item, and reset the seek bar only when that item is shown.
            case R.id.rewind:
                if (isPlaylistPlaying())
                {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                        {
                            audioCacheService.setProgress2(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            // Builds the text "title (artist, album, date) uri" and leaves out the parts that are
            // missing. For example, title "Ep 5", artist "A", no album and a parseable date give
            // "Ep 5 (A, <short date>) " followed by the URI.
            case R.id.share:
                String shareText = "";
                String title = getTitle().toString();
                if (playlist != null)
                {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null)
                    {
                        String baseText = currentItem.title;
                        String artist = currentItem.artist;
                        String album = currentItem.album;
                        String date = currentItem.date;
                        final boolean hasArtist = (artist != null && artist.length() > 0);
                        final boolean hasAlbum = (album != null && album.length() > 0);
                        final boolean hasDate = (date != null && date.length() > 0);
                        // A date that DateParser cannot parse still counts as present, but nothing
                        // is appended for it.
                        if (hasArtist || hasAlbum || hasDate)
                        {
                            baseText += " (";
                            if (hasArtist)
                            {
                                baseText += artist;
                                if (hasAlbum) baseText += ", " + album;
                                if (hasDate)
                                {
                                    Date releaseDate = DateParser.parse(date);
                                    if (releaseDate != null)
                                    {
                                        baseText += ", " +
                                                DateUtils.formatDateTime(
                                                        this,
                                                        releaseDate.getTime(),
                                                        DateUtils.FORMAT_SHOW_DATE |
                                                                DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasAlbum)
                            {
                                baseText += album;
                                if (hasDate)
                                {
                                    Date releaseDate = DateParser.parse(date);
                                    if (releaseDate != null)
                                    {
                                        baseText += ", " +
                                                DateUtils.formatDateTime(
                                                        this,
                                                        releaseDate.getTime(),
                                                        DateUtils.FORMAT_SHOW_DATE |
                                                                DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasDate)
                            {
                                Date releaseDate = DateParser.parse(date);
                                if (releaseDate != null)
                                {
                                    baseText += DateUtils.formatDateTime(
                                            this,
                                            releaseDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                                    DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            baseText += ")";
                        }
                        baseText += " ";
                        baseText += currentItem.uri;
                        shareText = baseText;
                    }
                    // Once a playlist exists, the shared title is the built text, which stays
                    // empty when there is no item at trackIndex.
                    title = shareText;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text is wrapped by the listening_to format string and sent as plain text
                // through ACTION_SEND.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));

                break;

            // Stop goes to the player service only when it holds this playlist.
            case R.id.stop:
                if (isPlaylistPlaying())
                {
                    Intent stopIntent = new Intent(
                            "cloud.torviria.YoussefAbkar.audio.action.STOP", null,
                            getApplicationContext(),
                            AudioService.class
                    );
                    startService(stopIntent);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
        // Reached only from the preferences and share cases, which are the only ones that assign
        // intent.
        startActivity(intent);
        return true;
    }

    /**
     * The "material" argument is passed through to the helper's reachability check.
     */
    @Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	public void onBackPressed()
	{
		// finish is called before the base handling of the back press.
		finish();
		super.onBackPressed();
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The same array that onCreate searches for parentIndex.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
		
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

    /**
     * True when the service holds a playlist that isSame treats as this one, whether or not
     * anything is actually playing.
     */
    private boolean isPlaylistPlaying()
    {
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    /**
     * Stricter than isPlaylistPlaying: the service's current index must also equal the shown
     * track, so the track may be playing, paused or prepared.
     */
    private boolean isPlayingCurrentTrack()
    {
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Uses the playlist's own current index and does not consult the service.
     */
    private boolean isCurrentTrack()
    {
        return playlist != null && (playlist.getCurrentIndex()) == trackIndex;
    }

    /**
     * A new download is allowed in every cache state except QUEUED, DOWNLOADING, DOWNLOADED and
     * PLAYING, and never when the cache service is unbound.
     */
    private boolean isDownloadable(String fileName)
    {
        if (audioCacheService == null) return false;
        CacheItem.CacheState cacheState = audioCacheService.getStatus(fileName);
        return cacheState != CacheItem.CacheState.QUEUED && cacheState != CacheItem.CacheState.DOWNLOADING &&
                cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING;
    }

    /**
     * True only in the QUEUED or DOWNLOADING state; always false without a cache service.
     */
    private boolean isQueuedOrDownloading(String fileName)
    {
        if (audioCacheService == null) return false;
        CacheItem.CacheState cacheState = audioCacheService.getStatus(fileName);
        return cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * A null or empty name never matches, so broadcasts without a file name are ignored even when
     * no track is shown and getCurrentSource returns "".
     */
    private boolean isCurrentSource(String fileName)
    {
        return fileName != null && fileName.length() > 0 && fileName.equals(getCurrentSource());
    }

    /**
     * Narrower than isQueuedOrDownloading: a queued item returns false.
     */
    private boolean isDownloading(String fileName)
    {
        if (audioCacheService == null) return false;
        return audioCacheService.getStatus(fileName) == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Writes raw text into the status line, for example the buffering or download progress
     * messages, and looks the view up once and caches it.
     */
    private void setStatusMessage(String message)
    {
        if (statusText == null) statusText = findViewById(R.id.status_text);
        if (statusText != null) statusText.setText(message);
    }

    /**
     * Without a bound cache service every file reads as NONE, which resolveCacheState then
     * replaces with its fallback.
     */
    private CacheItem.CacheState getCacheState(String fileName)
    {
        CacheItem.CacheState cacheState;
        if (audioCacheService != null)
        {
            cacheState = audioCacheService.getStatus(fileName);
        }
        else
        {
            cacheState = CacheItem.CacheState.NONE;
        }

        return cacheState;
    }

    /**
     * The cache state wins unless it is NONE or a play state, which may be stale (PAUSED stays
     * after a resume). NONE is also what an unbound cache service gives, and the fallback is used
     * then.
     */
    private CacheItem.CacheState resolveCacheState(String fileName, CacheItem.CacheState fallback)
    {
        CacheItem.CacheState cacheState = getCacheState(fileName);
        if (cacheState == CacheItem.CacheState.NONE || cacheState == CacheItem.CacheState.PLAYING
                || cacheState == CacheItem.CacheState.STREAMING || cacheState == CacheItem.CacheState.PAUSED
                || cacheState == CacheItem.CacheState.STOPPED) cacheState = fallback;
        return cacheState;
    }

    /**
     * The service is always started, so it outlives the binding. Binding follows only if no
     * connection exists yet, and onServiceConnected then sets up the seek bar; if already
     * connected, the seek bar is set up at once.
     */
    private void startPlayerService(Intent intent)
    {
        startService(intent);
        if (!playerConnected)
        {
            playerBindRequested = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            setupSeekBar();
        }
    }

    /**
     * STOPPED and READY clear the status line; every other state shows its label.
     */
    private void updateStatusText(CacheItem.CacheState cacheState)
    {
        if (statusText == null) { statusText = findViewById(R.id.status_text); }
        if (statusText != null)
        {
            if (cacheState == CacheItem.CacheState.STOPPED ||
                    cacheState == CacheItem.CacheState.READY)
            {
                statusText.setText("");
            }
            else
            {
                statusText.setText(cacheState.getLabel(this));
            }
        }
    }

    /**
     * Without a bound cache service the status line is left as it is.
     */
    private void updateCacheStatus(String currentSource)
    {
        if (audioCacheService != null)
        {
            CacheItem.CacheState cacheState = getCacheState(currentSource);
            updateStatusText(cacheState);
        }
    }

    /**
     * The bar hides itself once progress reaches max. For example, setProgress 50 with max 100
     * shows it, and 100 of 100 hides it.
     */
    private void showDownloadProgress(int progress, int max)
    {
        if (downloadProgress == null) { downloadProgress = findViewById(R.id.download_progress); }
        if (downloadProgress != null)
        {
            downloadProgress.setMax(max);
            downloadProgress.setProgress(progress);
            downloadProgress.setVisibility(
                    progress < max ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Maps a playback state from a broadcast onto the buttons, seek bar, blinking and status line.
     * The play buttons switch to pause only for Playing.
     */
    private void applyPlaybackState(PlaybackState state)
    {
        updatePlayButtons(state == PlaybackState.Playing);
        CacheItem.CacheState targetState;
        if (state == PlaybackState.Playing)
        {
            setupSeekBar();
            stopBlinking();
            // A cache state such as DOWNLOADED or DOWNLOADING wins over the PLAYING fallback, so
            // it stays visible while the episode plays.
            targetState = resolveCacheState(getCurrentSource(), CacheItem.CacheState.PLAYING);
        }
        else if (state == PlaybackState.Stopped)
        {
            resetSeekBar();
            stopBlinking();
            targetState = resolveCacheState(getCurrentSource(), CacheItem.CacheState.STOPPED);
        }
        else if (state == PlaybackState.Preparing)
        {
            // Preparing returns before updateStatusText, so the buffering message, set only for a
            // remote file that is not cached, is not overwritten.
            stopBlinking();
            if (playlist != null)
            {
                AudioItem trackToPlay = playlist.getItem(trackIndex);
                if (trackToPlay != null && trackToPlay.isRemote() &&
                        (audioCacheService == null ||
                                !audioCacheService.hasCachedFile(trackToPlay.uri)))
                {
                    setStatusMessage(getString(R.string.buffering));
                }
            }
            return;
        }
        else if (state == PlaybackState.Paused)
        {
            // PAUSED is applied as it stands and not resolved against the cache, and the elapsed
            // time starts blinking.
            startBlinking();
            targetState = CacheItem.CacheState.PAUSED;
        }
        else
        {
            // Any other playback state leaves the status line unchanged.
            return;
        }
        updateStatusText(targetState);
    }

    /**
     * -1 means no position is known, and then only the status is saved. The position is read only
     * while the player service holds the shown track, so another track's position is never saved.
     */
    private void saveProgressWithStatus(String fileName, CacheItem.CacheState cacheState)
    {
        // Nothing is saved without a file name, a bound cache service and a playlist.
        if (fileName != null && audioCacheService != null && playlist != null)
        {
            int progress = -1;
            if (isPlayingCurrentTrack())
            {
                progress = audioService.getPosition();
            }
            if (progress != -1)
            {
                audioCacheService.setProgressAndStatus(fileName, progress, cacheState);
            }
            else
            {
                audioCacheService.setStatus(fileName, cacheState);
            }
        }
    }

    /**
     * Returns the URI of the shown item, or "" when there is no playlist or trackIndex has no
     * item. Many comparisons against broadcast URIs depend on this value.
     */
    private String getCurrentSource()
    {
        if (playlist != null)
        {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) return audioItem.uri;
        }

        return "";
    }

    /**
     * Toggles the go-to-current-track item only when its wanted visibility differs from the
     * current one, then requests a menu rebuild.
     */
    private void updateGotoTrackItem()
    {
        if (gotoCurrentTrackItem != null)
        {
            boolean currentlyVisible = gotoCurrentTrackItem.isVisible();
            // The item should be visible when a track is shown, the service holds this playlist,
            // and the playlist's current index is some other track.
            boolean changedVisibility = currentlyVisible != (audioService != null &&
                    trackIndex != -1 &&
                    isPlaylistPlaying() &&
                    !isCurrentTrack());

            if (changedVisibility)
            {
                gotoCurrentTrackItem.setVisible(!currentlyVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Shares its rules with onPrepareOptionsMenu but changes only items whose visibility really
     * differs, and requests a single menu rebuild at the end.
     */
    private void updateMenuItems()
    {
        boolean needsUpdate = false;
        if (audioCacheService != null && playlist != null)
        {
            String currentSource = getCurrentSource();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean remoteNotCached = audioItem != null && audioItem.isRemote() && !audioCacheService.hasCachedFile(currentSource);
            if (downloadItem != null)
            {
                boolean currentlyVisible = downloadItem.isVisible();
                boolean newVisible = remoteNotCached && isDownloadable(currentSource);
                if (currentlyVisible != newVisible)
                {
                    downloadItem.setVisible(newVisible);
                    needsUpdate = true;
                }
            }
            if (cancelDownloadItem != null)
            {
                boolean currentlyVisible = cancelDownloadItem.isVisible();
                // Here cancel is tied to an active download only, so a queued item does not show
                // it through this path.
                boolean newVisible = remoteNotCached && isDownloading(currentSource);
                if (currentlyVisible != newVisible)
                {
                    cancelDownloadItem.setVisible(newVisible);
                    needsUpdate = true;
                }
            }
            if (deleteItem != null)
            {
                boolean currentlyVisible = deleteItem.isVisible();
                boolean newVisible = remoteNotCached && audioCacheService.hasCachedFile(getCurrentSource());
                if (currentlyVisible != newVisible)
                {
                    deleteItem.setVisible(newVisible);
                    needsUpdate = true;
                }
            }
        }
        else
        {
            if (downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                needsUpdate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                needsUpdate = true;
            }
            if (deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                needsUpdate = true;
            }
        }
        // Rebuilding the menu is requested only when something changed, which avoids a rebuild on
        // every download progress broadcast.
        if (needsUpdate) supportInvalidateOptionsMenu();
    }

    /**
     * The view is found lazily and cached, because onStop drops other cached views and they must
     * be found again.
     */
    private void setCurrentTime(String timeText)
    {
        if (currentTimeText == null) { currentTimeText = findViewById(R.id.time_current); }
        if (currentTimeText != null) { currentTimeText.setText(timeText); }
    }

    private void setTotalTime(String timeText)
    {
        if (totalTimeText == null) { totalTimeText = findViewById(R.id.time_total); }
        if (totalTimeText != null) { totalTimeText.setText(timeText); }
    }

    /**
     * Reads the live state from the player service and applies it as applyPlaybackState does,
     * except that the buttons follow isPlaying even when another track is playing.
     */
    private void updateFromPlayerState()
    {
        if (audioService != null)
        {
            updatePlayButtons(audioService.isPlaying());
            PlaybackState playbackState = audioService.getPlaybackState();
            CacheItem.CacheState targetState;
            if (playbackState == PlaybackState.Playing)
            {
                setupSeekBar();
                stopBlinking();
                targetState = resolveCacheState(getCurrentSource(), CacheItem.CacheState.PLAYING);
            }
            else if (playbackState == PlaybackState.Stopped)
            {
                resetSeekBar();
                stopBlinking();
                targetState = resolveCacheState(getCurrentSource(), CacheItem.CacheState.STOPPED);
            }
            else if (playbackState == PlaybackState.Preparing)
            {
                stopBlinking();
                if (playlist != null)
                {
                    AudioItem trackToPlay = playlist.getItem(trackIndex);
                    if (trackToPlay != null && trackToPlay.isRemote())
                    {
                        if (audioCacheService == null ||
                                !audioCacheService.hasCachedFile(trackToPlay.uri))
                        {
                            setStatusMessage(getString(R.string.buffering));
                        }
                        // While preparing, the method returns before the status update whether or
                        // not the episode is remote, so a status set earlier stays in place.
                        return;
                    }
                }
                return;
            }
            else if (playbackState == PlaybackState.Paused)
            {
                startBlinking();
                targetState = CacheItem.CacheState.PAUSED;
            }
            else
            {
                return;
            }
            updateStatusText(targetState);
        }
    }

    /**
     * Starts the blink cycle; the current visibility is not reset first.
     */
    private void startBlinking()
    {
        if (blinker != null) { blinker.start(); }
    }

    /**
     * Both the blinker and the text view must exist; the text is then forced visible, since a
     * blink may have left it hidden.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeText != null)
        {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used when playback stops or another track takes over; the shown position returns to 0:00.
     */
    private void resetSeekBar()
    {
        if (seekBar == null) { seekBar = findViewById(R.id.seekbar); }
        if (seekBar != null) { seekBar.setProgress(0); }
        setCurrentTime("0:00");
    }

    /**
     * Pauses only when the service is on this playlist and this track. The cache state is set to
     * PAUSED before the pause intent is sent, so status queries in between already read PAUSED.
     */
    private void pausePlayback()
    {
        if (audioService != null && playlist != null)
        {
            boolean matchingPlaylist = (playlist.isSame(audioService.getPlaylist()));
            boolean matchingTrack = (matchingPlaylist && audioService.currentTrackIndex == trackIndex);
            if (matchingPlaylist && matchingTrack)
            {
                if (audioCacheService != null)
                {
                    audioCacheService.setStatus(getCurrentSource(), CacheItem.CacheState.PAUSED);
                }
                Intent pauseIntent = new Intent("cloud.torviria.YoussefAbkar.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(pauseIntent);
            }
        }
    }

    /**
     * Returns the seek bar position in milliseconds, or 0 when the bar is missing; used as the
     * start position of the next play.
     */
    private int getSeekProgress()
    {
        int progress = 0;
        if (getSeekBar() != null) progress = seekBar.getProgress();
        return progress;
    }

    /**
     * Two sources of position. When the service is prepared on this track, the live position and
     * duration are used and polling starts. Otherwise the progress stored in the cache for the
     * shown item is shown.
     */
    private void setupSeekBar()
    {
        // The lookup is repeated on every call rather than reusing the field, because onStop
        // clears seekBar.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null)
        {
            boolean matchingPlaylist = (playlist != null && playlist.isSame(audioService.getPlaylist()));
            boolean matchingTrack = (matchingPlaylist && audioService.currentTrackIndex == trackIndex);

            if (audioService.isPrepared() && matchingTrack)
            {
                seekBar.setMax(audioService.getDuration());
                int currentPosition = audioService.getPosition();
                if (currentPosition > 0)
                {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.formatMillis(currentPosition));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                // A duration of 0 or less shows 0:00 as the total time.
                setTotalTime(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");
                if (audioService.isPlaying())
                {
                    // Starts the one-second polling loop in progressUpdater; it ends by itself
                    // once playback stops.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                int currentProgress = 0;
                AudioItem audioItem = null;
                if (playlist != null)
                {
                    audioItem = playlist.getItem(trackIndex);
                }
                // Without a cache service or item there is no stored progress, so the bar goes to
                // 0 and the time text is left unchanged.
                if (audioCacheService == null || audioItem == null)
                {
                    seekBar.setProgress(0);
                }
                else
                {
                    currentProgress = audioCacheService.getProgress(audioItem.uri);
                    if (currentProgress > 0)
                    {
                        seekBar.setProgress(currentProgress);
                        setCurrentTime(TimeFormatter.formatMillis(currentProgress));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
            }

            // User drags seek the player only when it is on this track. The elapsed time and the
            // stored progress are updated in every case, so a later play starts from the dragged
            // position.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser && audioService != null)
                    {
                        boolean matchingPlaylist = (playlist != null && playlist.isSame(audioService.getPlaylist()));
                        boolean matchingTrack = (matchingPlaylist && audioService.currentTrackIndex == trackIndex);
                        if (matchingPlaylist && matchingTrack)
                        {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress2(getCurrentSource(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            // The buttons show pause only when the service is playing this exact track.
            boolean playing = audioService.isPlaying() && matchingTrack;
            updatePlayButtons(playing);
        }
    }

    /**
     * The buttons area reacts to a tap by pausing while playing and playing otherwise; exactly one
     * of the play and pause icons is visible.
     */
    private void updatePlayButtons(boolean playing)
    {
        if (playButton == null) { playButton = findViewById(R.id.play); }
        if (pauseButton == null) { pauseButton = findViewById(R.id.pause); }
        if (buttonsView == null) { buttonsView = findViewById(R.id.buttons); }
        if (buttonsView != null)
        {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) { playButton.setVisibility(playing ? View.GONE : View.VISIBLE); }
        if (pauseButton != null) { pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE); }
    }

    /**
     * Starts the shown track. Local files and assets are played directly; remote, non-external
     * items play from cache, stream, or start a download depending on the cache and the mode. No
     * other kind of item is handled.
     */
    private void playWithMode(PlayerType playerTypeToUse)
    {
        if (playlist != null && playlist.hasItem(
                trackIndex))
        {
            // A bound service is switched to this playlist and told to start as soon as it is
            // ready. The PLAY intent carries the track index, the player type 2 and the seek
            // position.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setPlayWhenReady(true);
            }
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null)
            {
                if (audioItem.isLocalFile() || audioItem.isAsset())
                {
                    String currentSource = audioItem.uri;
                    Intent playIntent = new Intent(
                            "cloud.torviria.YoussefAbkar.audio.action.PLAY",
                            null,
                            getApplicationContext(),
                            AudioService.class);
                    playIntent.putExtra(
                            "cloud.torviria.YoussefAbkar.extra.TRACK_INDEX",
                            trackIndex);
                    playIntent.putExtra(
                            "cloud.torviria.YoussefAbkar.extra.PLAYER_TYPE",
                            2);

                    // The seek bar position is sent as the start offset and stored as progress.
                    // For example, a bar at 90000 plays from 90000 ms, the 1:30 mark.
                    int seekPosition = getSeekProgress();
                    playIntent.putExtra(
                            "cloud.torviria.YoussefAbkar.extra.SEEK_TO",
                            seekPosition);
                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress2(currentSource, seekPosition);
                    }
                    updateStatusText(CacheItem.CacheState.PLAYING);
                    startPlayerService(playIntent);
                }
                else if (!audioItem.isExternal() && audioItem.isRemote())
                {
                    if (audioCacheService != null)
                    {
                        // Check if the file is cached
                        if (audioCacheService.hasCachedFile(audioItem.uri))
                        {
                            Intent playIntent = new Intent(
                                    "cloud.torviria.YoussefAbkar.audio.action.PLAY",
                                    null,
                                    getApplicationContext(),
                                    AudioService.class);
                            playIntent.putExtra(
                                    "cloud.torviria.YoussefAbkar.extra.TRACK_INDEX",
                                    trackIndex);
                            playIntent.putExtra(
                                    "cloud.torviria.YoussefAbkar.extra.PLAYER_TYPE",
                                    2);

                            int seekPosition = getSeekProgress();
                            playIntent.putExtra(
                                    "cloud.torviria.YoussefAbkar.extra.SEEK_TO",
                                    seekPosition);
                            audioCacheService.setProgress2(audioItem.uri, seekPosition);
                            // The status reads STREAMING only if the service is already streaming
                            // this same source; otherwise it reads PLAYING for the cached copy.
                            updateStatusText(
                                    audioService != null &&
                                            isCurrentSource(
                                                    audioService.getCurrentTrack().uri) &&
                                            audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING);
                            startPlayerService(playIntent);
                        }
                        else
                        {
                            // Not cached: stream or download depending on the play mode
                            if (playerTypeToUse == PlayerType.STREAM)
                            {
                                Intent playIntent = new Intent(
                                        "cloud.torviria.YoussefAbkar.audio.action.PLAY",
                                        null,
                                        getApplicationContext(),
                                        AudioService.class);
                                playIntent.putExtra(
                                        "cloud.torviria.YoussefAbkar.extra.TRACK_INDEX",
                                        trackIndex);
                                playIntent.putExtra(
                                        "cloud.torviria.YoussefAbkar.extra.PLAYER_TYPE",
                                        2);

                                int seekPosition = getSeekProgress();
                                playIntent.putExtra(
                                        "cloud.torviria.YoussefAbkar.extra.SEEK_TO",
                                        seekPosition);
                                audioCacheService.setProgress2(audioItem.uri, seekPosition);
                                // The status reads PLAYING only if the service is already playing
                                // this source from a local file; otherwise it reads STREAMING.
                                updateStatusText(
                                        audioService != null &&
                                                isCurrentSource(
                                                    audioService.getCurrentTrack().uri) &&
                                        audioService.isPlayingLocalFile() ?
                                                CacheItem.CacheState.PLAYING :
                                                CacheItem.CacheState.STREAMING);
                                startPlayerService(playIntent);
                            }
                            else
                            {
                                // Download for offline playback
                                if (isDownloadable(audioItem.uri))
                                {
                                    String currentSource = audioItem.uri;
                                    if (currentSource != null && currentSource.length() > 0)
                                    {
                                        if (StorageUtils.isExternalStorageAvailable())
                                        {
                                            // The current seek position is stored first, so the
                                            // episode can start from it once the download
                                            // completes.
                                            audioCacheService.setProgress2(audioItem.uri, getSeekProgress());
                                            boolean isDownloadStarted = audioCacheService.queueDownload(currentSource, true);
                                            if (!isDownloadStarted)
                                            {
                                                Toast.makeText(
                                                    this,
                                                    R.string.error_unable_to_start_download,
                                                    Toast.LENGTH_LONG).show();
                                            }
                                        }
                                        else
                                        {
                                            Toast.makeText(
                                                this,
                                                R.string.error_external_storage_not_available,
                                                Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        // Remote items cannot be played without the cache service, because it
                        // decides between cached and streamed playback.
                        Toast.makeText(
                            this,
                            R.string.error_unable_to_access_cache,
                            Toast.LENGTH_LONG
                        ).show();
                    }
                }
            }
        }
    }

    /**
     * An index without an item is ignored and leaves trackIndex and every view unchanged.
     * Otherwise it fills the header, resets the status and seek position from the cache, and
     * refreshes the menus and player state.
     */
    private void showTrack(int index)
	{
        if (playlist != null)
        {
            AudioItem currentItem = playlist.getItem(index);
            if (currentItem != null)
            {
                trackIndex = index;
                String title = currentItem.title;
                String description = currentItem.description;
                String dateText = "";
                String date = currentItem.date;

                if (date != null && date.length() > 0)
                {
                    Date releaseDate = DateParser.parse(date);
                    Date currentDate = new Date();
                    if (releaseDate != null)
                    {
                        // Relative date with a minute resolution and abbreviated forms, measured
                        // from now. A date that cannot be parsed is shown as the raw string.
                        dateText = DateUtils.getRelativeTimeSpanString(
                                releaseDate.getTime(),
                                currentDate.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE |
                                        DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else
                    {
                        dateText = date;
                    }
                }

                TextView titleView = findViewById(R.id.title_text);
                if (titleView != null)
                {
                    titleView.setText(title);
                }

                TextView trackView = findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null)
                {
                    // Numbering is one-based. For example, trackIndex 0 in a list of 12 passes 1
                    // and 12 to the x_of_y format.
                    String numbering = getString(R.string.x_of_y, trackIndex + 1, playlist.getSize());
                    if (trackView != null)
                    {
                        trackView.setText(numbering);
                        trackView.setVisibility(View.VISIBLE);
                    }
                }
                else if (trackView != null)
                {
                    trackView.setVisibility(View.GONE);
                }

                TextView dateView = findViewById(R.id.date_text);
                if (dateText != null && dateText.length() > 0)
                {
                    if (dateView != null)
                    {
                        dateView.setText(dateText);
                        dateView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (dateView != null)
                    {
                        dateView.setVisibility(View.GONE);
                    }
                }

                TextView descriptionView = findViewById(R.id.description_text);
                if (descriptionView != null)
                {
                    // A null description shows the no_description string; an empty description
                    // shows as empty.
                    descriptionView.setText(description == null ?
                            getString(R.string.no_description) : description);
                }

                // The artist section is currently always hidden
                String artist = "";
                TextView artistHeading = findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistView = findViewById(R.id.artist_text);
                if (artist.length() > 0)
                {
                    if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
                    if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
                    if (artistView != null)
                    {
                        artistView.setText(artist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
                    if (artistLine != null) { artistLine.setVisibility(View.GONE); }
                    if (artistView != null) { artistView.setVisibility(View.GONE); }
                }

                updateCacheStatus(currentItem.uri);
                // The progress bar stays visible only while this episode is downloading.
                if (getCacheState(currentItem.uri) != CacheItem.CacheState.DOWNLOADING)
                {
                    hideDownloadProgress();
                }

                // Restores the stored position of the new track; a stored position of 0 leaves the
                // seek bar untouched.
                restoreSeekProgress(currentItem.uri);

                // The item duration is in seconds, while the seek bar works in milliseconds. For
                // example, 1800 seconds gives a max of 1800000 and a total time of 30:00. A
                // duration of 0 or less leaves the old total and max in place.
                int duration = currentItem.duration;
                if (duration > 0)
                {
                    setTotalTime(TimeFormatter.formatSeconds(duration));
                    if (getSeekBar() != null)
                    {
                        seekBar.setMax(duration * 1000);
                    }
                }

                // Menu visibility and the player state are refreshed last, after trackIndex and
                // the views have been updated for the new track.
                updateGotoTrackItem();
                updateMenuItems();
                updateFromPlayerState();

                getActivityTitleForAnalytics();
                new StringBuilder("Podcast ")
                        .append("(")
                        .append(ParentTitles.get(this, parentIndex))
                        .append(")");
            }
        }
	}

    /**
     * Applies the stored progress only if it is positive and the seek bar exists; otherwise the
     * bar keeps its position.
     */
    private void restoreSeekProgress(String fileName)
    {
        if (audioCacheService != null)
        {
            int currentProgress = audioCacheService.getProgress(fileName);
            if (currentProgress > 0
                    && getSeekBar() != null)
            {
                seekBar.setProgress(currentProgress);
                setCurrentTime(TimeFormatter.formatMillis(currentProgress));
            }
        }
    }

    /**
     * Lazy lookup of the seek bar; callers use the field right after a non-null result.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null) { seekBar = findViewById(R.id.seekbar); }
        return seekBar;
    }

    /**
     * Hides the download bar, looking it up first if needed.
     */
    private void hideDownloadProgress()
    {
        if (downloadProgress == null)
        {
            downloadProgress = findViewById(R.id.download_progress);
        }
        if (downloadProgress != null)
        {
            downloadProgress.setVisibility(View.GONE);
        }
    }

	@Override
	protected String getActivityTitleForAnalytics()
	{
		// The same title string that onCreate puts on the toolbar.
		return getString(R.string.Podcast26466_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Loads the banner again when the base class signals a delayed ad load.
		AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
	}

	/**
	 * Fetches the playlist if needed, shows the selected track, reads the play mode, binds the
	 * player and cache services, registers the three receivers, and refreshes the seek bar. onStop
	 * undoes the bindings and receivers.
	 */
	@Override
	public void onStart()
	{
        super.onStart();

        if (playlist == null)
        {
            playlist = Podcast26466_PlaylistManager.getPlaylist();
        }

        if (playlist != null)
        {
            int selectedTrack = -1;
            // A track already set, from a saved state or an earlier start, wins over the intent
            // extra; the extra is used only while trackIndex is -1.
            if (trackIndex != -1)
            {
                showTrack(trackIndex);
            }
            else
            {
                Intent startIntent = getIntent();
                if (startIntent != null)
                {
                    selectedTrack = startIntent.getIntExtra(
                            "TRACK_INDEX", -1);
                    if (selectedTrack != -1)
                    {
                        showTrack(selectedTrack);
                    }
                }
            }
        }

        // The preference is read again on each start, so a change made on the preferences screen
        // applies on return.
        playMode = PodcastPreferences.getPlayerType(this);

        // The player service is bound with a START intent but not started here; it is first
        // started explicitly when playback begins, through startPlayerService.
        if (!playerConnected && !playerBindRequested)
        {
            playerBindRequested = true;
            Intent startServiceIntent = new Intent(
                    "cloud.torviria.YoussefAbkar.audio.action.START", null,
                    getApplicationContext(),
                    AudioService.class);
            startServiceIntent.putExtra(
                    "cloud.torviria.YoussefAbkar.extra.PLAYER_TYPE",
                    2);

            bindService(startServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, with BIND_IMPORTANT. An existing connection
        // instead reloads the two cache files, which onStop saved.
        if (!cacheServiceConnected && !cacheBindRequested)
        {
            cacheBindRequested = true;

            Intent startServiceIntent = new Intent(
                    "org.example.player.AudioCache.action.START", null,
                    getApplicationContext(),
                    AudioCacheService.class);

            startService(startServiceIntent);
            bindService(
                    startServiceIntent,
                    cacheConnection,
                    Context.BIND_AUTO_CREATE |
                            Context.BIND_IMPORTANT);
        }
        else if (cacheServiceConnected)
        {
            if (audioCacheService != null)
            {
                audioCacheService.switchCache(
                        "audio_cache.dat");
                audioCacheService.loadAndMerge(
                        "Podcast26466_cache.dat");
            }
        }

        // Listens for player state, text, position, track and error broadcasts.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                            "cloud.torviria.YoussefAbkar.broadcast.STATE_CHANGED");
            intentFilter.addAction(
                    "cloud.torviria.YoussefAbkar.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("cloud.torviria.YoussefAbkar.broadcast.POSITION_CHANGED");
            intentFilter.addAction("cloud.torviria.YoussefAbkar.broadcast.TRACK_CHANGED");
            intentFilter.addAction("cloud.torviria.YoussefAbkar.broadcast.ERROR");
            intentFilter.addCategory(
                    Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver,
                        intentFilter
                );
            }
        }

        // Listens for download progress, completion, cancellation and error broadcasts from the
        // file downloader.
        if (fileDownloaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "org.example.player.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("org.example.player.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("org.example.player.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("org.example.player.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(
                    Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(
                        fileDownloaderReceiver,
                        intentFilter
                );
            }
        }

        // Listens for cache broadcasts: downloaded, status change, already in cache, deleted,
        // cancelled and error.
        if (audioCacheServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "org.example.player.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction(
                    "org.example.player.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction(
                    "org.example.player.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction(
                    "org.example.player.AudioCache.broadcast.DELETED");
            intentFilter.addAction(
                    "org.example.player.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction(
                    "org.example.player.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(
                    Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioCacheServiceReceiver,
                        intentFilter
                );
            }
        }

        // Runs after the bindings are requested; until the services connect, setupSeekBar has no
        // player service and makes no changes.
        setupSeekBar();
	}

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the cache before unbinding, while audioCacheService still holds the bound service.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        AudioCacheService.saveCache(this, audioCacheService);

        // Each unbind also resets the request flag, so the next onStart binds again.
        if (playerConnected)
        {
            unbindService(playerConnection);
            playerConnected = false;
            playerBindRequested = false;
            audioService = null;
        }

        if (cacheServiceConnected)
        {
            unbindService(cacheConnection);
            cacheServiceConnected = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // The cached views are dropped and looked up again later. setupSeekBar in onStart finds
        // the seek bar once more.
        statusText = null;
        seekBar = null;
    }

    /**
     * A swatch of 0xffffffff leaves the backgrounds untouched. The text colour is still passed on,
     * and that same value makes applyTintColor use the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTextRgb)
    {
        if (swatchRgb != 0xffffffff)
        {
            toolbarColor = swatchRgb;
            LinearLayout playerLayout = findViewById(R.id.music_controls);
            if (playerLayout != null)
            {
                // Set toolbar color for player controls
                playerLayout.setBackgroundColor(toolbarColor);
            }
            LinearLayout episodeHeader = findViewById(R.id.episode_header);
            if (episodeHeader != null)
            {
                // Set toolbar color for the episode header
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }

        applyTintColor(swatchTextRgb);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Turns player broadcasts into screen updates, applying state changes only when they belong to
     * the shown track of this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
     {
         @Override
         public void onReceive(Context context, Intent intent)
         {
             String action = intent.getAction();
             if ("cloud.torviria.YoussefAbkar.broadcast.STATE_CHANGED".equals(action))
             {
                 String stateName = intent.getStringExtra(
                         "cloud.torviria.YoussefAbkar.extra.STATE");
                int playerType = intent.getIntExtra(
                         "cloud.torviria.YoussefAbkar.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra(
                        "cloud.torviria.YoussefAbkar.extra.CURRENT_ITEM");
                // A state change is applied only for player type 2, when the playlist's current
                // index is the shown track and the broadcast item matches that current item. Any
                // other broadcast resets the controls to the not-playing look.
                if (playerType == 2 &&
                        playlist != null &&
                        currentItem != null &&
                        (playlist.getCurrentIndex()) == trackIndex &&
                        currentItem.matches(playlist.getCurrentItem()))
                {
                    // stateName must be the name of a PlaybackState constant; Enum.valueOf throws
                    // on an unknown name or null.
                    applyPlaybackState(PlaybackState.valueOf(stateName));

                    if (PlaybackState.valueOf(stateName) == PlaybackState.Playing)
                    {
                        // Starting playback can change whether the go-to-current-track item should
                        // show.
                        updateGotoTrackItem();
                    }
                }
                else
                {
                    resetSeekBar();
                    updatePlayButtons(false);
                    stopBlinking();
                }
             }
             else if ("cloud.torviria.YoussefAbkar.broadcast.POSITION_CHANGED".equals(action))
             {
                // Position updates are applied only for the shown source. The position is both
                // displayed and stored, so it survives leaving the screen.
                String file = intent.getStringExtra("cloud.torviria.YoussefAbkar.extra.FILE");
                if (isCurrentSource(file))
                {
                    int currentPosition = intent.getIntExtra("cloud.torviria.YoussefAbkar.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.formatMillis(currentPosition));
                    }
                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress2(file, currentPosition);
                    }
                }
             }
             else if ("cloud.torviria.YoussefAbkar.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
             {
                 // no-op
             }
             else if ("cloud.torviria.YoussefAbkar.broadcast.TRACK_CHANGED".equals(action))
             {
                int currentTrack = intent.getIntExtra(
                        "cloud.torviria.YoussefAbkar.extra.TRACK_INDEX", -1);
                // A track change moves the screen to the new track; an index of -1, or one without
                // an item, is ignored by showTrack.
                if (currentTrack != trackIndex) showTrack(currentTrack);
             }
             else if ("cloud.torviria.YoussefAbkar.broadcast.ERROR".equals(action) &&
                     audioService != null)
             {
                updateStatusText(CacheItem.CacheState.ERROR);
             }
         }
     }

    /**
     * Shows download progress, cancellation and errors for the shown episode only; broadcasts for
     * other URIs are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("org.example.player.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra(
                        "org.example.player.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentSource()))
                {
                    long progressBytes = intent.getLongExtra("org.example.player.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("org.example.player.extra.TOTAL_BYTES", 0);
                    // With a known total, the status shows "x of y" and the progress bar is scaled
                    // by toProgressUnits. Without one, only the downloaded size is shown and the
                    // bar is not changed.
                    if (totalBytes > 0)
                    {
                        String progressText = TimeFormatter.formatProgress(
                                context,
                                progressBytes,
                                totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(progressText);
                        showDownloadProgress(
                                TimeFormatter.toProgressUnits(progressBytes),
                                TimeFormatter.toProgressUnits(totalBytes));
                    }
                    else
                    {
                        String progressText = TimeFormatter.formatSize(
                                context,
                                progressBytes,
                                context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(progressText);
                    }
                    // Refreshes the download and cancel items; updateMenuItems rebuilds the menu
                    // only if their visibility changes.
                    updateMenuItems();
                }
            }
            else if ("org.example.player.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("org.example.player.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentSource()))
                {
                    updateStatusText(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if ("org.example.player.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("org.example.player.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentSource()))
                {
                    String errorMessage = intent.getStringExtra("org.example.player.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        // A message from the broadcast is shown through the error_message format;
                        // without one, the generic ERROR label is shown.
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else
                    {
                        updateStatusText(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Updates the status line and menus from cache service broadcasts about the shown episode's
     * file.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Reacts only when the loaded file is one of the two cache files this screen selects.
            if ("org.example.player.AudioCache.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("org.example.player.extra.FILENAME");
                if (fileName != null && (
                        fileName.equals("audio_cache.dat") ||
                        fileName.equals("Podcast26466_cache.dat"))
                )
                {
                    // Cache is ready. Update menu to show/hide items
                    updateMenuItems();
                }
            }
            else if ("org.example.player.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("org.example.player.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentSource()))
                {
                    // Refresh the download menu items
                    updateMenuItems();
                }
            }
            else if ("org.example.player.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "org.example.player.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                // Update menu
                String fromUri = intent.getStringExtra("org.example.player.extra.FROM_URI");
                // A finished download, or a file found already cached, hides the progress bar,
                // shows DOWNLOADED and stores that state with the live position when this track is
                // playing.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentSource()))
                {
                    hideDownloadProgress();
                    updateMenuItems();
                    updateStatusText(CacheItem.CacheState.DOWNLOADED);
                    saveProgressWithStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                }
            }
            else if ("org.example.player.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra("org.example.player.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentSource()))
                {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    // Shows "deleted" at once, then restores the status from the player or cache
                    // state after 4500 ms, together with a menu refresh.
                    if (handler != null)
                    {
                        // After a short delay, restore the status text from the
                        // current playback or cache state
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run()
                            {
                                // In the delayed restore the player state wins: playing or paused
                                // if either applies; otherwise the cache status of the shown
                                // source.
                                if (audioService != null)
                                {
                                    if (audioService.isPlaying())
                                    {
                                        updateStatusText(CacheItem.CacheState.PLAYING);
                                    }
                                    else if (audioService.isPaused())
                                    {
                                        updateStatusText(CacheItem.CacheState.PAUSED);
                                    }
                                    else if (audioCacheService != null)
                                    {
                                        updateStatusText(audioCacheService.getStatus(getCurrentSource()));
                                    }
                                }
                                else if (audioCacheService != null)
                                {
                                    updateStatusText(audioCacheService.getStatus(getCurrentSource()));
                                }
                                updateMenuItems();
                            }
                        }, 4500L);
                    }
                    // The toast uses the activity as its context, not the receiver's context.
                    Toast.makeText(
                            Podcast26466_Episode.this,
                            context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            }
            else if ("org.example.player.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("org.example.player.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentSource()))
                {
                    updateStatusText(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            }
            else if ("org.example.player.AudioCache.broadcast.ERROR".equals(action))
            {
                // Cache error and status broadcasts carry the URI under the FILE extra rather than
                // FROM_URI.
                String fromUri = intent.getStringExtra("org.example.player.extra.FILE");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentSource()))
                {
                    String errorMessage = intent.getStringExtra("org.example.player.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else
                    {
                        updateStatusText(CacheItem.CacheState.ERROR);
                    }

                    updateMenuItems();
                }
            }
            else if ("org.example.player.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                String fromUri = intent.getStringExtra("org.example.player.extra.FILE");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentSource()))
                {
                    String cacheStateName = intent.getStringExtra("org.example.player.extra.STATUS");
                    if (cacheStateName != null)
                    {
                        // The STATUS extra must name a CacheState constant; Enum.valueOf throws
                        // otherwise.
                        CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(cacheStateName);
                        updateStatusText(cacheState);
                        updateMenuItems();
                    }
                }
            }
        }
    }
}
