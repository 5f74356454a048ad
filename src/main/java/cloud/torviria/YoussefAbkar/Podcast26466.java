package cloud.torviria.YoussefAbkar;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Displays a list of all the audio items in a playlist.
 */
public class Podcast26466 extends AndromoActivity implements
        View.OnClickListener,
        EpisodeAdapter.OnEpisodeClickListener,
        EpisodeAdapter.ContextMenuProvider {

    /**
     * Static, so every instance of this screen shares it; isParentReachable asks it whether the
     * parent screen can be reached for the "material" style.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * -1 means not yet resolved; onCreate fills it from AppIdentity.resolveAccentColor, and the
     * share paths pass it to AppIdentity.getDisplayName when they build the fallback share text.
     */
    int accentColor = -1;

    // Local state
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Looked up lazily by setStatusText and set back to null by playTrack and onStop, so the next
     * status update finds the view again in the current layout.
     */
    private TextView titleView;
    /**
     * Looked up lazily by setCurrentTimeText; the blink timer toggles its visibility and does
     * nothing while it is still null.
     */
    private TextView currentTimeView;
    /**
     * Read by progressUpdater and by the POSITION_CHANGED branch of AudioServiceReceiver, both of
     * which do nothing while it is null; onStop clears it.
     */
    private SeekBar seekBar;
    /**
     * One Toast is created on first use by setRepeatMode and then reused, so later repeat-mode
     * messages replace the text of that same toast.
     */
    private Toast toast = null;
    /**
     * Last status or error text shown in the title view; onSaveInstanceState stores it under
     * "StatusText" and onCreate puts it back on screen after recreation.
     */
    private String statusText;
    /**
     * Most recent cache reconciliation task; onStop cancels it, which also ends its per-item loop
     * early because the loop tests isCancelled on each pass.
     */
    private CacheRefreshTask cacheRefreshTask;
    /**
     * The six trackInfo fields hold the text of the track info dialog: setTrackInfo fills them,
     * onPrepareDialog copies them into the dialog views, and each survives recreation through the
     * instance state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched behind the progress dialog; set by context group 6
     * before showDialog(3), read by onPrepareDialog, saved as "GettingTrackInfo", and cleared once
     * the result is shown or the fetch is cancelled or fails.
     */
    AudioItem pendingTrackItem;
    /**
     * Running fetch for the track info dialog; the progress dialog's cancel listener and onDestroy
     * cancel it with interruption allowed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri by differsFromLastBadHtml; when they match, the dialog
     * shows empty metadata instead of starting a network fetch. It is saved and restored under its
     * own bundle key.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist is supplied by the playlist manager rather than built from the
     * resource arrays; it decides whether onRestart reloads or re-expands and whether onStop
     * saves.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshAdapter or the audio service connection plays track 0 once both the
     * playlist and the service are ready; onCreate resets it to false.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;

    /**
     * savePlaylistState reads the first fully visible row from it, and restoreListPosition scrolls
     * it back to the stored row.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView episodeList;
    /**
     * Non-null only while the options menu keeps the refresh item; showRefreshAction replaces its
     * action view with a ProgressBar and hideRefreshAction removes it again.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the refresh spinner made before the menu existed;
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it follows the expandable flag
     * and is saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is on screen; the dialog's OK and cancel handlers clear it,
     * and onPrepareDialog and onSaveInstanceState only fill or read the dialog views while it is
     * set.
     */
    boolean showingTrackInfo;
    /**
     * Content view of the track info dialog, inflated once in onCreateDialog(2) and searched again
     * by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the dialog's description; showTrackInfo resets it to 0 for new
     * content, and onPrepareDialog scrolls back to it after recreation.
     */
    int trackInfoScrollY;

    // Queue state
    private Playlist playlist;

    // Services
    private AudioService audioService;
    /**
     * Set when the cache service connects and cleared in onStop after unbinding; several context
     * actions fall back to sending an intent to AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheProvider cacheController;

    // Service binding state
    private boolean serviceBound = false;
    /**
     * serviceBinding is raised when bindService is called and only lowered in onStop, so onStart
     * does not issue a second bind while the first is still connecting; the two cache flags below
     * work the same way for the cache service.
     */
    private boolean serviceBinding = false;
    private boolean audioCacheBound;
    private boolean audioCacheBinding;

    // Broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is created and registered in onStart only when its field is null, and
     * unregistered and set to null in onStop, so every start registers exactly one instance of
     * each.
     */
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Toolbar
    private int toolbarColor;

    @SuppressWarnings("unused")
    private int savedSeekX = -536870913;
    @SuppressWarnings("unused")
    private int savedSeekY = -536870913;
    /**
     * These flags gate menu entries: the ringtone, alarm and notification flags guard context
     * groups 1, 2 and 3, shareEnabled guards group 4, and shareMenuEnabled keeps the share item in
     * the options menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean alarmEnabled = false;
    private boolean notificationEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuEnabled = false;

    /**
     * Tells the blink timer which visibility to apply on its next tick; the runnable flips it
     * after each change.
     */
    private boolean titleVisible = false;

    private int rotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; the service
     * connection or refreshAdapter consumes it and puts it back to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Context menu stuff
    private static boolean downloadMenuEnabled;
    /**
     * The ringtone request waiting on a permission step, as context-menu group and track index; -1
     * means nothing is pending. It survives the rationale dialog, the system settings screen and
     * the permission prompt, and every exit path resets both values to -1.
     */
    private int pendingGroupId = -1;
    private int pendingItemId = -1;

    /**
     * Returns a PendingIntent that can be used to play a song.
     * @param context The context
     * @param playlist The playlist containing the song
     * @param trackIndex The track index to play
     * @param statusText The status text to show
     * @param requestCode The request code
     * @return a PendingIntent that will play the song when sent
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex,
                                                 String statusText, int requestCode) {
        // PendingIntents compare equal when their intents match and the request code is the same,
        // with extras ignored, so callers pass a fresh code from RequestCodes.next() to keep
        // intents for different track indices apart. Flags are 0.
        return PendingIntent.getService(context, requestCode,
                createPlayIntent(context, playlist, trackIndex, statusText), 0);
    }

    /**
     * Creates an intent that will play a song
     * @param context The context
     * @param playlist The playlist containing the song
     * @param trackIndex The track index to play
     * @param statusText The status text to show
     * @return An intent that, when sent to the audio service,
     * will play the song
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex,
                                      String statusText) {
        // Targets AudioService with its PLAY action; the player type extra 2 is the same value
        // this screen writes to audioService.playerType.
        Intent intent = new Intent("cloud.torviria.YoussefAbkar.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("cloud.torviria.YoussefAbkar.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("cloud.torviria.YoussefAbkar.extra.PLAYER_TYPE", 2);
        // The playlist id is added only for a non-null playlist; the track index, player type and
        // manager prefix are always sent.
        if (playlist != null) {
            intent.putExtra("cloud.torviria.YoussefAbkar.extra.PLAYLIST_ID", playlist.playlistId);
        }
        intent.putExtra("cloud.torviria.YoussefAbkar.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast26466_PlaylistManager.getPrefix());

        // A null or empty status text adds no TITLE extra.
        if ((statusText != null) && !statusText.isEmpty()) {
            intent.putExtra("cloud.torviria.YoussefAbkar.extra.TITLE", statusText);
        }

        // Nested PendingIntent that asks the playlist manager to load the saved playlist file; it
        // takes its own request code so it does not collide with the outer intent's.
        Intent playlistLoadIntent =
                Podcast26466_PlaylistManager.createLoadIntent(context, "Podcast26466_playlist.json");
        intent.putExtra("cloud.torviria.YoussefAbkar.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), playlistLoadIntent, 0));

        return intent;
    }

    /**
     * Get a text description of an <code>AudioItem</code>
     * @param trackItem An <code>AudioItem</code> to describe
     * @return A text description of an <code>AudioItem</code>
     */
    private String describeTrack(AudioItem trackItem) {
        // Builds "title (artist, album, date) uri", leaving out empty parts and the parentheses
        // when all three are empty, then wraps it in the listening_to string. Example: title "Ep
        // 1", artist "Ann", no album, a date: "Ep 1 (Ann, <short date>) <uri>". Without a title
        // only the uri is used, and a null item puts the empty string into the template.
        String s = "";
        if (trackItem != null) {
            if ((trackItem.title != null) && (trackItem.title.length() > 0)) {
                s = trackItem.title;
                String artist = trackItem.artist;
                String album = trackItem.album;
                String date = trackItem.date;

                // A part counts only when it is non-null and non-empty; each part found adds ", "
                // before the next one.
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasDate = (date != null) && (date.length() > 0);

                if (hasArtist || hasAlbum || hasDate) {
                    s += " (";
                    if (hasArtist) {
                        s += artist;
                        if (hasAlbum) {
                            s += ", " + album;
                        }

                        if (hasDate) {
                            // The date string goes through DateParser and is formatted as an
                            // abbreviated date without a time; the same formatting is repeated in
                            // each branch below.
                            s += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }

                    } else if (hasAlbum) {
                        s += album;
                        if (hasDate) {
                            s += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }

                    } else if (hasDate) {
                        s += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    s += ")";
                }

                if (s.length() > 0) {
                    s += " ";
                }
                s += trackItem.uri;
            } else {
                if ((trackItem.uri != null) && (trackItem.uri.length() > 0)) {
                    s = trackItem.uri;
                }
            }
        }

        // listening_to is a format resource taking the description as its only argument.
        return getString(R.string.listening_to, s);
    }

    /**
     * Sets the given item as a ringtone or sound type, first requesting the
     * external storage permission if it hasn't been granted
     * @param groupId The context menu group (1 = ringtone, 2 = notification, 3 = alarm)
     * @param itemId The track index in the playlist
     */
    private void setRingtoneWithPermission(int groupId, int itemId) {
        // The request is stored before any permission check so the dialog listeners,
        // onRequestPermissionsResult and onActivityResult can later resume or discard it.
        pendingGroupId = groupId;
        pendingItemId = itemId;

        // Without storage write permission nothing is set here; the flow continues in
        // onRequestPermissionsResult, with groupId as the request code that its switch maps back
        // to a ringtone type.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // True when the user has refused before without blocking further prompts, in which
            // case an explanation dialog comes before the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingGroupId holds the groupId stored above, so this
                                        // request code matches the one used by the direct request
                                        // below.
                                        ActivityCompat.requestPermissions(Podcast26466.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingGroupId);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    // Cancel, or any other button value, drops the pending request
                                    // so a later result finds nothing to resume.
                                    default:
                                        pendingGroupId = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGroupId = -1;
                                pendingItemId = -1;
                            }
                        });
                return;
            }

            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, groupId);
            return;
        }

        // Group 1 maps to ringtone, 2 to notification and 3 to alarm; any other group sets nothing
        // but still clears the pending request below.
        switch (groupId) {
            case 1:
                setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingGroupId = -1;
        pendingItemId = -1;
    }

    /**
     * Asks the playlist manager to load the saved playlist
     * @param maxAgeMillis The maximum age of the saved playlist
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
        // PlaylistManagerReceiver expands the playlist from resources in the second case; the age
        // limit is passed through unchanged.
        Intent intent = new Intent("cloud.torviria.YoussefAbkar.Podcast26466.PlaylistManager.action.LOAD", null,
                this, Podcast26466_PlaylistManager.class);
        intent.putExtra("cloud.torviria.YoussefAbkar.PlaylistManager.extra.FILENAME", "Podcast26466_playlist.json");
        intent.putExtra("cloud.torviria.YoussefAbkar.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows the track info dialog for the given item
     * @param trackItem The item to show
     * @param metadata Shoutcast metadata for the item, if any
     */
    private void showTrackInfo(final AudioItem trackItem, final ShoutcastMetadata metadata) {
        // The fetch has finished when this runs, so the task and pending item are dropped first,
        // which also keeps the item out of any later saved state.
        trackInfoTask = null;
        pendingTrackItem = null;

        // The dialog work is posted to mainHandler, which belongs to the main thread, so it runs
        // on the UI thread whichever thread delivered the result.
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, the fields are filled before showDialog(2)
                    // because onPrepareDialog reads them, and the scroll offset is reset so new
                    // content starts at the top.
                    removeDialog(3);
                    setTrackInfo(trackItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBadHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * Sets the repeat mode and stores it in the preferences
     * @param repeatMode The new repeat mode
     * @param message A message to show, or <code>null</code>
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The mode goes to three places: the service if bound, the current playlist object, and
        // the "REPEAT_MODE" preference stored as the enum name. commit writes synchronously.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences sharedPreferences =
                getSharedPreferences("cloud.torviria.YoussefAbkar.SoundBoardActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // The options-menu callers pass null, so only the repeat indicator path shows a toast.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Fills in the track info fields for the track info dialog
     * @param trackItem The item to describe
     * @param metadata Shoutcast metadata for the item, if any
     */
    private void setTrackInfo(AudioItem trackItem, ShoutcastMetadata metadata) {
        // With metadata other than null or ShoutcastMetadata.empty(), the title gets the stream's
        // song title after two line separators, and the Shoutcast section gets five lines: status,
        // current and unique listeners, peak, maximum and bitrate.
        String shoutcastText;
        if ((metadata != null) && (metadata != ShoutcastMetadata.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? trackItem.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                    : trackItem.title;
            // A streamStatus of 0 is shown as offline and any other value as online.
            shoutcastText = getString(metadata.streamStatus != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = trackItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are cleared on each call, so onPrepareDialog hides those rows for
        // freshly fetched info.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackItem.description;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves OK and Cancel and tells them apart by the button value;
        // the cancel listener covers dismissal with back or an outside touch.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks whether a cached file exists on disk
     * @param audioCacheService The cache service the caller read
     * @param filename The cached file name
     * @return <code>true</code> if the file exists
     */
    private boolean isFileCached(AudioCacheService audioCacheService, String filename) {
        // False when no cache service is given or the name is null or empty. Otherwise true
        // only if the file exists at the path the service reports.
        return (audioCacheService != null) && (filename != null) && (filename.length() > 0)
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * False for a null uri or one equal to lastBadHtml, so a null lastBadHtml lets every non-null
     * uri through. onPrepareDialog uses it to choose between fetching live metadata and showing
     * empty metadata.
     */
    private boolean differsFromLastBadHtml(String uri) {
        return (uri != null) && !uri.equals(lastBadHtml);
    }

    /**
     * Asks the user to allow this app to modify system settings
     * @param groupId The context menu group
     * @param itemId The track index in the playlist
     */
    private void requestWriteSettingsPermission(int groupId, int itemId) {
        // On OK this opens the system screen for modifying system settings with request code 50;
        // onActivityResult resumes the stored request through setRingtoneWithPermission when
        // canWriteSettings is then true.
        pendingGroupId = groupId;
        pendingItemId = itemId;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // That settings action takes a package uri naming this app so the
                                // system opens the app's own toggle.
                                intent.setData(Uri.parse("package:cloud.torviria.YoussefAbkar"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingGroupId = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingGroupId = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * Sets the current status text
     * @param status The status text to set
     */
    private void setStatusText(String status) {
        // Stored first so onSaveInstanceState keeps the text even when the view cannot be found
        // yet.
        statusText = status;

        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(status);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Plays the selected track
     * @param trackIndex The track position in the current playlist to play
     */
    private void playTrack(int trackIndex) {
        // The playlist's index moves even when nothing can be played, so the list reflects the
        // choice.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // Get the selected track
        EpisodeAdapter adapter = (EpisodeAdapter) episodeList.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = adapter.getItem(trackIndex);
        }

        // Both the item and a bound service are needed; the playlist, player type and cache use
        // are handed to the service before the PLAY intent so the service plays from this list.
        if ((track != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);

            // Start the audio service
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("cloud.torviria.YoussefAbkar.extra.TRACK_INDEX", trackIndex);

            // Check for valid resume position
            if (audioCacheService != null) {
                // A stored resume position of 0 or more is sent as SEEK_TO and a negative value
                // means none. Example: progress 90000 becomes SEEK_TO 90000 and playback starts
                // there.
                int resumePosition = audioCacheService.getProgress(track.uri);
                if (resumePosition >= 0) {
                    intent.putExtra("cloud.torviria.YoussefAbkar.extra.SEEK_TO", resumePosition);
                }
            }

            // The service is started as well as bound, so playback goes on after onStop unbinds.
            startService(intent);

            titleView = null; // Force reset so we can pick up the new status text
            // Binding uses the same intent; when already bound only the start is needed.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Set the given audio item as the indicated ringtone or sound type
     * @param itemId The menu item id (this is actually the track index in the playlist)
     * @param type The ringtone or sound type to set
     */
    private void setAsRingtone(int itemId, int type) {
        // Each failed condition shows its own toast and stops: no mounted storage, no playlist, no
        // item at the index, a live stream, or a ringtone request on a device without telephony.
        // Otherwise the item, playlist folder and type go to SetRingtoneService.
        if (isExternalStorageMounted()) {
            AudioItem track = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemId)) {
                    track = playlist.getItem(itemId);
                }

                if (track != null) {
                    if (track.audioType.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // hasTelephony is true when no TelephonyManager is available, so only a
                        // device reporting PHONE_TYPE_NONE is refused for ringtones; notification
                        // and alarm sounds are allowed there.
                        if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();

                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("cloud.torviria.YoussefAbkar.SetRingtoneService.AUDIO_ITEM", track);
                            intent.putExtra("cloud.torviria.YoussefAbkar.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("cloud.torviria.YoussefAbkar.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gets the human-readable asset type
     * @param type The asset type as a value from RingtoneManager
     * @return The asset type as a String resource
     */
    private String getRingtoneTypeName(int type) {
        // Only RingtoneManager's ringtone, notification and alarm types have names; any other
        // value throws IllegalArgumentException, and every caller here passes one of those three.
        int resId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Returns OFF regardless of stored preferences; PlaylistManagerReceiver applies it to each
     * loaded playlist, and the repeat indicator's cycle starts from it.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Lower-cases the activity type and appends a suffix, giving "podcast_event".
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resources
     */
    private void expandPlaylist() {
        // The manager gets a template playlist through its static setPlaylist plus the ids of the
        // four resource arrays, and SAVE_AFTER_EXPANDING asks it to write the result to the
        // playlist file. The answer comes back as PLAYLIST_EXPANDED or ERROR, and both paths hide
        // the spinner that showRefreshAction starts here.
        Intent intent = new Intent("cloud.torviria.YoussefAbkar.Podcast26466.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast26466_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Podcast26466/podcast_playlist_0";
        builder.advanceType = Playlist.AdvanceType.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivity = "cloud.torviria.YoussefAbkar.Podcast26466_Episode";
        Podcast26466_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("cloud.torviria.YoussefAbkar.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast26466_track_files);
        intent.putExtra("cloud.torviria.YoussefAbkar.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast26466_track_titles);
        intent.putExtra("cloud.torviria.YoussefAbkar.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast26466_track_descriptions);
        intent.putExtra("cloud.torviria.YoussefAbkar.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast26466_track_types);
        intent.putExtra("cloud.torviria.YoussefAbkar.PlaylistManager.extra.FILENAME", "Podcast26466_playlist.json");
        intent.putExtra("cloud.torviria.YoussefAbkar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Sets or updates the list adapter and starts any pending auto-play
     */
    private void refreshAdapter() {
        // Without the list view nothing happens, including any auto-play.
        if (episodeList == null) {
            return;
        }

        // The first call creates the adapter with this activity as click listener and context-menu
        // provider; later calls update the playlist in place, and the cache controller only when
        // one is bound so an existing one is not cleared.
        if (episodeList.getAdapter() == null) {
            episodeList.setAdapter(new EpisodeAdapter(this, this, this, playlist, audioCacheService));
        } else {
            EpisodeAdapter adapter = (EpisodeAdapter) episodeList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheController(audioCacheService);
                }
            }
        }

        restoreListPosition();

        // An auto-play request is served only when the service is stopped, or paused on another
        // playlist, since && binds tighter than ||. Example: paused on this same playlist with
        // autoPlayTrack 2, nothing plays but the field is still reset to -1.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no track requested and no pending auto-play, the method returns here and
                // leaves autoPlayPending as it is.
                if (!autoPlayPending) {
                    return;
                }
                boolean isCurrentPlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Yields SEQUENTIAL, the value used for built, expanded and loaded playlists alike.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void restoreListPosition() {
        // Reads the row saved by savePlaylistState, defaulting to 0, the top of the list.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Saves the list position and the playback state
     */
    private void savePlaylistState() {
        // Needs the layout manager; -1, meaning no row is fully visible, is stored as 0. The
        // playback state name and current index are written alongside when a playlist exists.
        // onPause and the refresh action call this.
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when a service reference exists and its playlist isSame this one; prev, next
        // and AudioServiceReceiver use it to decide whether the service or only the local playlist
        // moves.
        return (audioService != null) && (playlist != null) && playlist.isSame(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 the write-settings permission is granted at install time, so only newer
        // systems are asked.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void refreshCacheState() {
        // A new task per call; AsyncTask.execute runs tasks one at a time on the shared serial
        // executor, so repeated calls queue up.
        cacheRefreshTask = new CacheRefreshTask();
        if (cacheRefreshTask != null) {
            cacheRefreshTask.execute();
        }
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        // Only a writable mount counts here, while CacheRefreshTask also accepts read-only mounts.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showRefreshAction() {
        // Without a menu item yet, the request is remembered and replayed by onCreateOptionsMenu.
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        startProgressWhenReady = startWhenReady;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the playlist manager to save the current playlist
     */
    private void savePlaylist() {
        // The playlist is published through the manager's static slot before the SAVE intent
        // starts the service; the PLAYLIST_SAVED answer needs no handling.
        Intent intent = new Intent("cloud.torviria.YoussefAbkar.Podcast26466.PlaylistManager.action.SAVE", null,
                this, Podcast26466_PlaylistManager.class);
        intent.putExtra("cloud.torviria.YoussefAbkar.PlaylistManager.extra.FILENAME", "Podcast26466_playlist.json");
        Podcast26466_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    // Connections

    /**
     * The connection to the audio service
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder's reference can yield null, which the audioService check below covers;
            // serviceBound is set either way.
            audioService = (AudioService) ((ServiceBinder) service).reference.get();
            serviceBound = true;

            if (playlist != null) {
                if (audioService != null) {
                    // See if the service already has a playlist
                    Playlist activePlaylist = audioService.getPlaylist();

                    // When the service already holds a non-empty playlist, its instance is adopted
                    // if isSame matches so the list and the player share one object, and a
                    // different playlist in the service is left alone. An empty or missing one is
                    // replaced by this screen's playlist. Cache state is refreshed once this is
                    // settled.
                    if ((activePlaylist != null) && (activePlaylist.getSize() != 0)) {
                        // Already has one, see if it's the one we just loaded
                        if (playlist.isSame(activePlaylist)) {
                            // It is! Use it and refresh the UI
                            playlist = activePlaylist;
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
                            EpisodeAdapter adapter =
                                    (EpisodeAdapter) episodeList.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(activePlaylist);
                            }
                        }
                    } else {
                        // Not playing, set this playlist in the service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                    }

                    // Trigger a check of the cache state
                    refreshCacheState();

                    // A widget-selected track wins over the pending first-track play; unlike
                    // refreshAdapter, no stopped or paused check applies here, and both flags are
                    // reset.
                    if (autoPlayTrack >= 0) {
                        // Play an app widget-selected track, if present
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        // Play the 1st track, if pending
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            // Rebuilds the menu so onPrepareOptionsMenu can show the go-to-current-track item now
            // that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag drops; the audioService field keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * The connection to the audio cache service
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            // The shared "audio_cache.dat" is made active and this playlist's own cache file is
            // merged into it; onStart repeats the same pair when the service was already bound.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
            audioCacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast26466_cache.dat");

            // Cache use is turned on only when the service plays this playlist.
            if (audioService != null) {
                if ((playlist != null) && playlist.isSame(audioService.getPlaylist())) {
                    audioService.setUseCache(true);
                }
            }

            // Reads episodeList without a null check, relying on onCreate having found the
            // recycler view.
            EpisodeAdapter adapter =
                    (EpisodeAdapter) episodeList.getAdapter();
            if (adapter != null) {
                adapter.setCacheController(audioCacheService);
            }

            // Trigger a check of the cache state
            refreshCacheState();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioCacheBound = false;

            // The adapter loses its controller so it stops reading from a disconnected service.
            cacheController = null;
            EpisodeAdapter adapter =
                    (EpisodeAdapter) episodeList.getAdapter();
            if (adapter != null) {
                adapter.setCacheController(null);
            }
        }
    };

    /**
     * A runnable that updates the seek bar and current time while playing
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself every 1000 ms through the seek bar while the service reports
            // playing, and stops on the first run where the service or the seek bar is null or
            // playback is not running. A position of -1 shows "0:00".
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Blinks the current time view
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies the visibility titleVisible names and then flips the flag, so the
            // time view alternates between shown and hidden.
            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Created on the thread that builds the activity, the main thread, so posted runnables may
     * touch views and dialogs.
     */
    private final Handler mainHandler = new Handler();

    /**
     * A BroadcastReceiver that receives audio cache state updates from
     * the <code>AudioCacheService</code>
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Status changes redraw the list, a deletion shows a toast only for this playlist's
            // items, a load of either cache file this screen uses refreshes cache state and
            // redraws, and an error with text shows that text.
            String action = intent.getAction();
            if ("org.example.player.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = episodeList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("org.example.player.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "org.example.player.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("org.example.player.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) && (playlist != null)) {
                    playlist.indexOf(fromUri);
                }
            } else if ("org.example.player.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("org.example.player.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) && (playlist != null)) {
                    // Check if a file of this playlist was deleted
                    if (playlist.indexOf(fromUri) != -1) {
                        Toast.makeText(Podcast26466.this, R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }

            } else if ("org.example.player.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("org.example.player.extra.FILENAME");

                // Only the shared cache and this playlist's cache file trigger work; loads of
                // other cache files are ignored.
                if ((filename != null) &&
                        (filename.equals("audio_cache.dat") ||
                                filename.equals("Podcast26466_cache.dat"))) {
                    // Trigger a check of the current playlist's cache state
                    refreshCacheState();
                    RecyclerView.Adapter adapter = episodeList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("org.example.player.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("org.example.player.AudioCache.broadcast.ERROR".equals(action)) {
                // A null or empty message shows nothing.
                String errorMessage =
                        intent.getStringExtra("org.example.player.extra.ERROR_MESSAGE");
                if ((errorMessage != null) && (errorMessage.length() > 0)) {
                    Toast.makeText(Podcast26466.this, errorMessage,
                            Toast.LENGTH_LONG).show();
                }
            }
        }

    }

    /**
     * A BroadcastReceiver that receives service state broadcasts from the
     * <code>AudioService</code>
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is dropped unless the service reference holds this playlist, so
            // another screen's playback never moves this seek bar or status text.
            if (!isPlayingThisPlaylist()) {
                // We're not playing this playlist
                return;
            }

            // A state change redraws every row, since any item's play indicator may have changed.
            if ("cloud.torviria.YoussefAbkar.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("cloud.torviria.YoussefAbkar.extra.STATE");
                intent.getIntExtra("cloud.torviria.YoussefAbkar.extra.PLAYER_TYPE", 0);

                // Broadcasts that the player state has changed
                RecyclerView.Adapter adapter = episodeList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("cloud.torviria.YoussefAbkar.broadcast.POSITION_CHANGED".equals(action)) {
                // Broadcasts the current playback position
                if (seekBar != null) {
                    // The position extra defaults to 0 when missing.
                    int position =
                            intent.getIntExtra("cloud.torviria.YoussefAbkar.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatMillis(position));
                }
            } else if ("cloud.torviria.YoussefAbkar.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("cloud.torviria.YoussefAbkar.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("cloud.torviria.YoussefAbkar.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra("cloud.torviria.YoussefAbkar.extra.ERROR_MESSAGE");
                // A null error message leaves the status text unchanged.
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }

    }

    /**
     * A BroadcastReceiver that receives playlist load and save status updates
     * from the playlist manager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED follow the same steps, NOT_LOADED falls back to expanding from
            // resources, and among errors only ERROR_EXPANDING is acted on.
            String action = intent.getAction();
            boolean needUpdate = false;
            if ("cloud.torviria.YoussefAbkar.Podcast26466.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // needUpdate is decided before the field is replaced, so it compares the service's
                // playlist with the previous one: true when the service has none or holds the old
                // list.
                if (audioService != null) {
                    Playlist activePlaylist = audioService.getPlaylist();

                    if ((activePlaylist == null) || activePlaylist.isSame(playlist)) {
                        // Needs to be updated
                        needUpdate = true;
                    }
                }

                // The loaded playlist's repeat and shuffle settings are overwritten with this
                // screen's modes before it is used anywhere.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Podcast26466_PlaylistManager.getPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // applyLoadedPlaylist runs with the playlist field already set to the loaded
                    // instance; refreshAdapter then redraws and may start auto-play.
                    applyLoadedPlaylist(playlist);

                    // Load the list
                    refreshAdapter();

                    // A playlist read from the file is saved back; the expanded path skips this
                    // because the expand request already asked the manager to save.
                    savePlaylist();

                    // applyLoadedPlaylist can return early without touching the service; this sets
                    // the service's playlist whenever it had none or held the old one.
                    if (needUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("cloud.torviria.YoussefAbkar.Podcast26466.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was usable, so it is rebuilt from the resource arrays and
                // saved by the manager; the answer returns as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("cloud.torviria.YoussefAbkar.Podcast26466.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null) {
                    Playlist activePlaylist = audioService.getPlaylist();

                    if ((activePlaylist == null) || activePlaylist.isSame(playlist)) {
                        // Needs to be updated
                        needUpdate = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Podcast26466_PlaylistManager.getPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyLoadedPlaylist(playlist);

                    refreshAdapter();

                    if (needUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // Turn off the "refreshing" indicator
                hideRefreshAction();

            } else if ("cloud.torviria.YoussefAbkar.Podcast26466.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("cloud.torviria.YoussefAbkar.Podcast26466.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr =
                        intent.getStringExtra("cloud.torviria.YoussefAbkar.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // Enum.valueOf throws IllegalArgumentException for a name PlaylistStatus
                    // lacks. Only ERROR_EXPANDING stops the spinner; other error kinds leave the
                    // screen unchanged.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Stop activity indicator on error
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Applies a <code>Playlist</code> that has been loaded to the audio service,
         * keeping the current track and playback state if the service is playing
         * the same playlist.
         * @param loaded The loaded <code>Playlist</code>
         */
        private void applyLoadedPlaylist(Playlist loaded) {
            // Does nothing without a bound service or a loaded playlist.
            if ((audioService != null) && (loaded != null)) {
                Playlist activePlaylist = audioService.getPlaylist();
                // A service without a playlist receives the loaded one below with no track index
                // or playback state carried over.
                if (activePlaylist != null) {
                    Playlist.ensureInitialized();

                    // Same playlist if it already is loaded into the service
                    boolean isSamePlaylist = (playlist == activePlaylist);
                    // Identity is tested first, then ten fields are compared with
                    // ObjectUtils.equal; both callers have already set the playlist field to the
                    // loaded instance, so this compares the service's playlist with the loaded
                    // one.
                    if (!isSamePlaylist) {
                        if (playlist != null) {
                            isSamePlaylist =
                                    ObjectUtils.equal(activePlaylist.shuffleSetting, playlist.shuffleSetting) &&
                                    ObjectUtils.equal(activePlaylist.playlistId, playlist.playlistId) &&
                                    ObjectUtils.equal(activePlaylist.advanceType, playlist.advanceType) &&
                                    ObjectUtils.equal(activePlaylist.folder, playlist.folder) &&
                                    ObjectUtils.equal(activePlaylist.shuffleMode, playlist.shuffleMode) &&
                                    ObjectUtils.equal(activePlaylist.title, playlist.title) &&
                                    ObjectUtils.equal(activePlaylist.repeatMode, playlist.repeatMode) &&
                                    ObjectUtils.equal(activePlaylist.description, playlist.description) &&
                                    ObjectUtils.equal(activePlaylist.items, playlist.items) &&
                                    ObjectUtils.equal(activePlaylist.key, playlist.key);
                        }
                    }

                    if (!isSamePlaylist) {
                        // A service playing an unrelated playlist is left untouched.
                        if (!activePlaylist.isSame(loaded)) {
                            return;
                        }

                        // The service's index is kept when it still points at the track being
                        // played. Otherwise the playing item is searched in the loaded items by
                        // equals, then by uri. Example: the service plays uri U at index 3 and the
                        // new list has U at index 4, so index 4 is used.
                        int trackIndex = activePlaylist.getCurrentIndex();
                        if ((trackIndex == -1) ||
                                !AudioItem.areSame(activePlaylist.getItem(trackIndex), audioService.getCurrentTrack())) {
                            AudioItem nowPlaying = audioService.getCurrentTrack();
                            if (nowPlaying != null) {
                                int position = -1;
                                if (loaded.items != null) {
                                    int size = loaded.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (nowPlaying.equals(loaded.items.get(i))) {
                                            position = i;
                                            break;
                                        }
                                    }
                                }

                                if (position == -1) {
                                    position = loaded.indexOf(nowPlaying.uri);
                                }
                                trackIndex = position;
                            } else {
                                // With no current track the index becomes -1, which the validity
                                // check below rejects.
                                trackIndex = -1;
                            }
                        }

                        // An invalid or -1 index leaves the loaded playlist's own current index
                        // unchanged.
                        if (loaded.isValidIndex(trackIndex)) {
                            loaded.setCurrentIndex(trackIndex);
                        }
                    }

                    // The service's playback state is copied onto the loaded playlist whenever the
                    // service had a playlist.
                    loaded.playbackState = audioService.getPlaybackState();
                }

                // The service is switched to the loaded instance and marked as player type 2.
                audioService.setPlaylist(loaded);
                audioService.playerType = 2;
            }
        }
    }

    /**
     * A BroadcastReceiver that receives status updates from the
     * <code>SetRingtoneService</code>
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("cloud.torviria.YoussefAbkar.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("cloud.torviria.YoussefAbkar.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * An AsyncTask for updating the cache state of the items in the playlist
     */
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {

        public CacheRefreshTask() {
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            // Runs off the main thread and returns true when any cache record changed, which
            // onPostExecute turns into a redraw.
            boolean updated = false;
            // The services are read once: onStop and onDestroy may null the fields while this runs.
            final AudioCacheService audioCacheService = Podcast26466.this.audioCacheService;
            final AudioService audioService = Podcast26466.this.audioService;

            // With no playlist or no cache service there is nothing to reconcile and the result is
            // false.
            if ((playlist != null) && (audioCacheService != null)) {
                // A cached file is only valid if the filesystem is mounted
                boolean externalStorageAvailable = false;
                String state = Environment.getExternalStorageState();

                // Both writable and read-only mounts count as available for finding cached files.
                if (Environment.MEDIA_MOUNTED.equals(state) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    externalStorageAvailable = true;
                }

                // Queued downloads are only started when the network allows it
                boolean externalNetworkAvailable = NetworkUtil.isConnected();

                // With the service bound, play states are fixed as well as file states; without it
                // only file states are checked in the loop further below.
                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSame(audioService.getPlaylist());

                    AudioItem currentTrack;
                    // The current track comes from the service only when it plays this playlist.
                    if (isCurrentPlaylist) {
                        currentTrack = audioService.getCurrentTrack();
                    } else {
                        currentTrack = AudioItem.empty();
                    }

                    int size = playlist.getSize();

                    // The loop ends early once the task is cancelled, as onStop does.
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrentTrack = track.matches(currentTrack);

                            if (audioCacheService.isCached(uri)) {
                                // Track is in the cache
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                // An item marked downloaded whose file is gone, or whose storage
                                // is unavailable, is marked not downloaded.
                                if (cacheItem.downloaded) {
                                    if (!(externalStorageAvailable && isFileCached(audioCacheService, cacheItem.filename))) {
                                        // Was removed from disk
                                        audioCacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A record in DOWNLOADED state without the downloaded flag
                                    // gets the flag when its file exists, or falls back to NONE.
                                    if (externalStorageAvailable && isFileCached(audioCacheService, cacheItem.filename)) {
                                        audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // Queued items start downloading only with a network connection
                                // and only when they are remote and not live streams.
                                if (externalNetworkAvailable && (status == CacheItem.CacheState.QUEUED)) {
                                    // Start a new download
                                    if (track.isRemote() && !track.audioType.isLiveStream()) {
                                        audioCacheService.queueDownload(track.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING) ||
                                        (status == CacheItem.CacheState.STREAMING)) {
                                    // If not really playing (from the current playlist), then set to stopped
                                    if (!isCurrentPlaylist || !isCurrentTrack) {
                                        // A PLAYING or STREAMING record that is not the service's
                                        // current track of this playlist is set to STOPPED.
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The current track takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped service
                            // changes nothing here.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    updated = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);

                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the downloaded flag and DOWNLOADED state are
                    // reconciled with disk; play states stay as stored.
                    int size = playlist.getSize();

                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;

                            if (audioCacheService.isCached(uri)) {
                                // Track is in the cache
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);

                                if (cacheItem.downloaded) {
                                    if (!(externalStorageAvailable && isFileCached(audioCacheService, cacheItem.filename))) {
                                        // Was removed from disk
                                        audioCacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (externalStorageAvailable && isFileCached(audioCacheService, cacheItem.filename)) {
                                        audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }

            return updated;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Redraws only when the task was not cancelled and changed something; the list may
            // already be gone.
            if (!isCancelled() && result) {
                if (episodeList != null) {
                    RecyclerView.Adapter adapter = episodeList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast26466_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent chain comes from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write-settings screen. With permission now
        // granted and both pending values set, the request resumes through the storage permission
        // step; otherwise it is dropped. super always sees the result.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingGroupId != -1) && (pendingItemId != -1)) {
                    setRingtoneWithPermission(pendingGroupId, pendingItemId);
                }
            } else {
                pendingGroupId = -1;
                pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // Play hands the playlist to the service and starts it at the playlist's current
            // index, or 0 without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("cloud.torviria.YoussefAbkar.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("cloud.torviria.YoussefAbkar.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist the service moves; otherwise only the
                // playlist cursor moves and the list is redrawn, without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = episodeList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceSource.MANUAL);
                        RecyclerView.Adapter adapter = episodeList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                int resId;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    resId = R.string.audio_shuffle_is_on;
                } else {
                    resId = R.string.audio_shuffle_is_off;
                }
                getString(resId);
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, starting from getRepeatMode, with
                // a toast for each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Entries come from populateContextMenu, where the group id names the action and the item
        // id is the track index; -1 goes to super.
        int itemId = menuItem.getItemId();

        if (itemId != -1) {
            int groupId = menuItem.getGroupId();

            switch (groupId) {
                case 1:
                    // Groups 1 to 3 run only when their flag is set, and pass through the
                    // write-settings step and then the storage permission step before
                    // setAsRingtone runs.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(groupId, itemId);
                        } else {
                            requestWriteSettingsPermission(groupId, itemId);
                        }
                    }
                    break;
                case 2:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(groupId, itemId);
                        } else {
                            requestWriteSettingsPermission(groupId, itemId);
                        }
                    }
                    break;
                case 3:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(groupId, itemId);
                        } else {
                            requestWriteSettingsPermission(groupId, itemId);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        // Share sends the track description as plain text through ACTION_SEND; a
                        // missing playlist or item shows a toast instead.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(itemId);
                            if (selectedItem != null) {
                                String subject = describeTrack(selectedItem);
                                if (subject.length() == 0) {
                                    subject = getString(R.string.listening_to,
                                            AppIdentity.getDisplayName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, subject);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            // Group 6 stores the item and opens the progress dialog;
                            // onPrepareDialog then starts the fetch.
                            pendingTrackItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        // Downloads apply only to remote items that are not live streams.
                        if (
                            (selectedItem != null) &&
                                selectedItem.isRemote() &&
                                !selectedItem.audioType.isLiveStream()) {
                            // A fresh request code keeps this PendingIntent distinct from those
                            // made for other tracks.
                            int requestCode = RequestCodes.next();
                            PendingIntent pendingIntent =
                                    createPlayPendingIntent(this, playlist, itemId, selectedItem.title,
                                            requestCode);
                            if (pendingIntent != null) {
                                // With the cache service bound the download is queued directly
                                // with the play intent; otherwise the same request goes out as a
                                // DOWNLOAD intent carrying the uri, the auto-play flag and the
                                // play intent.
                                if (audioCacheService != null) {
                                    audioCacheService.queueDownloadWithIntent(selectedItem.uri,
                                            false, true, pendingIntent);
                                } else {
                                    Intent downloadServiceIntent =
                                        new Intent("org.example.player.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadServiceIntent.putExtra(
                                        "org.example.player.extra.FROM_URI", selectedItem.uri);
                                    downloadServiceIntent.putExtra(
                                        "org.example.player.extra.AUTOPLAY", true);
                                    downloadServiceIntent.putExtra(
                                        "org.example.player.extra.AUTOPLAY_INTENT", pendingIntent);

                                    startService(downloadServiceIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (
                            (selectedItem != null) &&
                                selectedItem.isRemote() &&
                                !selectedItem.audioType.isLiveStream()) {
                            // Same as group 11 without auto-play or a play intent.
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(selectedItem.uri, false);
                            } else {
                                Intent downloadServiceIntent =
                                    new Intent("org.example.player.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadServiceIntent.putExtra(
                                    "org.example.player.extra.FROM_URI", selectedItem.uri);
                                downloadServiceIntent.putExtra(
                                    "org.example.player.extra.AUTOPLAY", false);

                                startService(downloadServiceIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Stream and play both go through playTrack.
                    playTrack(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (audioService != null) {
                        if (playlist != null) {
                            // Pause and stop act only on the service's current track of this
                            // playlist, so the entry on any other row does nothing.
                            if (playlist.isSame(audioService.getPlaylist())) {
                                if (playlist.isCurrent(itemId)) {
                                    audioService.playerType = 2;
                                    audioService.setUseCache(true);

                                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                            audioService.getClass());
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 17:
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSame(audioService.getPlaylist())) {
                                if (playlist.isCurrent(itemId)) {
                                    audioService.playerType = 2;
                                    audioService.setUseCache(true);

                                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass());
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean needListRefresh = false;
                        // Rewinding the current track seeks the service to 0 and clears the stored
                        // progress; any other row only has its stored progress cleared, which
                        // needs the cache service.
                        if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                            audioService.playerType = 2;
                            audioService.setUseCache(true);

                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                            }

                            needListRefresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(itemId), 0);

                            needListRefresh = true;
                        }
                        if (needListRefresh) {
                            RecyclerView.Adapter adapter = episodeList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                // Deletes through the bound service or by a DELETE intent; the
                                // DELETED broadcast then shows a toast for this playlist's items.
                                audioCacheService.deleteCache(selectedItem.uri);
                            } else {
                                Intent deleteCacheIntent = new Intent(
                                        "org.example.player.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteCacheIntent.putExtra("org.example.player.extra.FROM_URI",
                                        selectedItem.uri);
                                startService(deleteCacheIntent);
                            }
                        }
                    }
                    break;

                default:
                    // Groups without a case here go to super; handled groups return true even when
                    // their feature flag blocks the action.
                    return super.onContextItemSelected(menuItem);
            }

            return true;
        } else {
            return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast26466_activity_title);

        episodeList = findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that adapter changes do not alter its own size, so it
        // need not re-measure itself.
        episodeList.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        episodeList.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppIdentity.resolveAccentColor(this);
        }

        // Restore UI state
        boolean restoringTrackInfoDialog = false;
        if (savedInstanceState != null) {
            // A restored pendingTrackItem means a fetch was running when the state was saved; that
            // flag feeds the playlist age limit below.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfoDialog = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Restored status text is pushed into the title view right away.
            if (statusText != null) {
                setStatusText(statusText);
            }

            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // See if we're auto-playing a track
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is missing, meaning no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Is the playlist currently loaded?
        if (!Podcast26466_PlaylistManager.isLoaded(this)) {
            // No. Is it defined as an expandable list?
            playlistExpandable = Playlist.isExpandable(this);
            // When the playlist is not loaded yet, an expandable playlist is loaded through the
            // playlist manager. Otherwise it is built here from the four resource arrays. The max
            // age passed to the load is 0 while the track info dialog is showing or being
            // restored, and one day (DateUtils.DAY_IN_MILLIS) otherwise.
            if (playlistExpandable) {
                // Yes. Need a visual refresh indicator
                needRefreshAction = true;

                // Load the saved list, unless it's older than a day
                loadPlaylistIfStale(showingTrackInfo || restoringTrackInfoDialog ?
                        0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // No, build the list here
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.key = "Podcast26466/podcast_playlist_0";
                builder.state = Playlist.Builder.State.STARTED;
                Resources resources = getResources();
                // All four arrays must exist and have equal lengths, or the playlist is built with
                // null items. Each index i forms one item from the i-th entry of every array.
                String[] files = resources.getStringArray(R.array.Podcast26466_track_files);
                String[] titles = resources.getStringArray(R.array.Podcast26466_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Podcast26466_track_descriptions);
                String[] types = resources.getStringArray(R.array.Podcast26466_track_types);
                builder.items = null;
                builder.state = Playlist.Builder.State.STARTED;
                // Breaking out of the labeled block skips the timestamp and the DONE state.
                loadItems: {
                    if ((files != null) && (titles != null) && (descriptions != null) && (types != null)
                            && (files.length == titles.length) && (files.length == descriptions.length)
                            && (files.length == types.length)) {
                        builder.items = new ArrayList<>(files.length);
                        for (int i = 0; i < files.length; i++) {
                            if (builder.state == Playlist.Builder.State.CANCELLED) {
                                break loadItems;
                            }
                            AudioItem.Builder itemBuilder = new AudioItem.Builder();
                            itemBuilder.uri = files[i];
                            itemBuilder.title = titles[i];
                            itemBuilder.description = descriptions[i];
                            // Enum.valueOf throws IllegalArgumentException when a type string
                            // names no AudioType.
                            itemBuilder.audioType = AudioItem.AudioType.valueOf(types[i]);
                            builder.items.add(itemBuilder.build());
                        }
                    }
                    builder.timestamp = System.currentTimeMillis();
                    builder.state = Playlist.Builder.State.DONE;
                }
                builder.advanceType = Playlist.AdvanceType.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.detailActivity = "cloud.torviria.YoussefAbkar.Podcast26466_Episode";
                playlist = builder.build();

                // The list shows now; auto-play waits for the service connection when the service
                // is not bound yet.
                refreshAdapter();
            }
        } else {
            // On a fresh start the expandable flag is recomputed; after recreation the saved flags
            // are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }

            if (Podcast26466_PlaylistManager.isExpanding(this)) {
                // Currently expanding the list
                showRefreshAction();
            }
        }

        // Allow volume changes
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the ad
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Id 2 is the track info dialog and id 3 the progress dialog shown while fetching. Managed
        // dialogs are created once per id until removeDialog and prepared on every show.
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its views.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear the showing flag, so a later recreation
                            // does not fill or reopen the info.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch and forgets the item
                        // only when a task exists.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // With sharing enabled the share item always sits on the action bar with its icon;
        // otherwise it is removed.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when a refresh action is needed, and a spinner requested
        // earlier is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The running fetch is cancelled so its result is not delivered to a destroyed screen; the
        // service reference is dropped too.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent = null;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                boolean isCurrentPlaylist = false;
                int currentPosition = -1;
                // The same test as onPrepareOptionsMenu: this playlist must be the service's and
                // have a current index.
                if ((playlist != null) && (audioService != null)) {
                    isCurrentPlaylist = playlist.isSame(audioService.getPlaylist());
                    currentPosition = playlist.getCurrentIndex();
                }

                if (isCurrentPlaylist && (currentPosition != -1)) {
                    intent = new Intent(this, Podcast26466_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentPosition);
                    // The episode screen gets the playlist through the manager's static slot and
                    // the index through TRACK_INDEX.
                    Podcast26466_PlaylistManager.setPlaylist(playlist);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                            .show();
                }
                handled = true;
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                handled = true;
                break;

            // The list position and playback state are saved before expanding, and expandPlaylist
            // starts the spinner.
            case R.id.refresh:
                // Save the current playback point so we can resume in a reasonable place
                savePlaylistState();

                // Kick off the refresh action
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;

                break;

            // Repeat items change mode without a toast and count as handled only with a playlist.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
                break;

            case R.id.share:
                String subject = "";

                // While the service is active the text uses its now-playing text, unless that is
                // the no_track string, followed by the current track's uri. Otherwise the current
                // playlist item is described, and when neither applies the app's display name is
                // used.
                if ((audioService != null) && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        subject = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem nowPlayingTrack = audioService.getCurrentTrack();

                    if (nowPlayingTrack != null) {
                        if (subject.length() > 0) {
                            subject += " ";
                        }

                        subject += nowPlayingTrack.uri;
                    }
                } else if (
                        (playlist != null) &&
                        (playlist.getCurrentIndex() != -1)) {
                    subject = describeTrack(playlist.getCurrentItem());
                }

                if (subject.length() == 0) {
                    subject = getString(R.string.listening_to, AppIdentity.getDisplayName(this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
                this.startActivity(shareIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                // Counted as handled even without a bound service.
                handled = true;
                break;

            default:
                break;
        }

        if (intent != null) {
            startActivity(intent);
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Runs on every pause so the list position survives leaving the screen.
        savePlaylistState();
        retainingConfig = false;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        View headingView = null;
        View lineView = null;
        TextView textTextView = null;

        // Dialog 2 is filled only while showingTrackInfo is true. Each of five sections, artist,
        // album, year, Shoutcast and description, has a heading, line and text view, shown with
        // the text when it is non-empty and set to GONE otherwise.
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            // An empty title shows the track_has_no_title string.
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textTextView = trackInfoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textTextView != null) {
                            textTextView.setText(trackInfoArtist);
                            textTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textTextView != null) {
                            textTextView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textTextView = trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textTextView != null) {
                            textTextView.setText(trackInfoAlbum);
                            textTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textTextView != null) {
                            textTextView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textTextView = trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textTextView != null) {
                            textTextView.setText(trackInfoYear);
                            textTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textTextView != null) {
                            textTextView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textTextView = trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textTextView != null) {
                            textTextView.setText(trackInfoShoutcast);
                            textTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textTextView != null) {
                            textTextView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textTextView = trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textTextView != null) {
                            textTextView.setText(trackInfoDescription);
                            textTextView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text is laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textTextView != null) {
                            textTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts a fetch each time it is shown: live streams read Shoutcast metadata
            // unless the uri equals lastBadHtml, assets are read through an asset file descriptor,
            // and other items through RemoteTrackInfoTask.
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                if (trackItem.audioType.isLiveStream()) {
                    if (differsFromLastBadHtml(trackItem.uri)) {
                        pendingTrackItem = trackItem;

                        TrackInfoWebTask.Listener webListener = new TrackInfoWebTask.Listener() {
                            @Override
                            public void onMetadataRead(ShoutcastMetadata metadata) {
                                showTrackInfo(trackItem, metadata);
                            }
                        };

                        TrackInfoWebTask webTask = new TrackInfoWebTask(webListener);
                        trackInfoTask = webTask;
                        webTask.execute(new String[]{trackItem.uri});
                    } else {
                        // For that uri the info opens at once with empty metadata.
                        showTrackInfo(trackItem, ShoutcastMetadata.empty());
                    }
                } else {
                    pendingTrackItem = trackItem;

                    TrackInfoTask.TrackInfoReader callback = new TrackInfoTask.TrackInfoReader() {
                        @Override
                        public void processTrackInfo(AudioItem item) {
                            // The progress dialog is removed first; a null result leaves no dialog
                            // open.
                            Podcast26466.this.removeDialog(3);
                            if (item != null) {
                                showTrackInfo(item, null);
                            }
                        }
                    };

                    if (trackItem.isAsset()) {
                        TrackInfoLoader loader = new TrackInfoLoader(callback);
                        trackInfoTask = loader;

                        try {
                            String uri = trackItem.uri;
                            String folder = playlist.folder;
                            // Example: folder "audio" and uri "ep1.mp3" give "audio/ep1.mp3"; a
                            // null or empty folder uses the uri alone.
                            String filename = ((folder != null) && !"".equals(folder)) ?
                                            folder + "/" + uri : uri;
                            loader.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            // When openFd fails the fetch state is cleared and removal of the
                            // progress dialog is posted with an error toast.
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Podcast26466.this,
                                                        R.string.error_loading_track_info_failed,
                                                        Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{trackItem.uri});
                    }
                }
            } else {
                // Without a pending item the progress dialog is removed with an error toast.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Podcast26466.this,
                                    R.string.error_failure_reading_track_info,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean isCurrentPlaylist = false;
            int currentPosition = -1;
            if ((playlist != null) && (audioService != null)) {
                isCurrentPlaylist = playlist.isSame(audioService.getPlaylist());
                currentPosition = playlist.getCurrentIndex();
            }

            // Visible only when the service plays this playlist and it has a current index.
            item.setVisible((isCurrentPlaylist && (currentPosition != -1)));
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the group ids from setRingtoneWithPermission; an empty result
        // array, as when the prompt is interrupted, counts as refusal. The pending request is
        // cleared afterwards for every code.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingGroupId = -1;
        pendingItemId = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed: an EXPANDED status triggers a new expansion,
        // and SAVED reloads the file when it is older than one day.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Podcast26466_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload if the saved list is older than a day
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause sets it
        // back to false.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            // Keys match the ones onCreate reads back; the pending item is stored only while a
            // fetch is running.
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                // Save scroll position
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    // The scroll offset is read only while the info dialog is showing.
                    trackInfoScrollY = view.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked so a bind still connecting is not repeated.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // Bind to the audio service so we can listen for state updates
            Intent intent = new Intent("cloud.torviria.YoussefAbkar.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("cloud.torviria.YoussefAbkar.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            // Bind to the audio cache service so we can load it and then use it
            Intent intent = new Intent("org.example.player.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);

            // The cache service is started before binding so it keeps running after onStop
            // unbinds; BIND_IMPORTANT raises its priority while bound.
            startService(intent);
            bindService(
                    intent,
                    cacheServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            // Already bound: the two cache files are activated again as on first connect.
            if (audioCacheBound) {
                if (audioCacheService != null) {
                    audioCacheService.switchCache("audio_cache.dat");
                    audioCacheService.loadAndMerge("Podcast26466_cache.dat");
                }
            }
        }

        // Receivers go through LocalBroadcastManager, so they only see broadcasts sent inside this
        // app's process; CATEGORY_DEFAULT in the filter still matches intents that carry no
        // category.
        if (audioCacheServiceReceiver == null) {
            // Get broadcasts when the cache state changes or loads are complete
            IntentFilter filter =
                    new IntentFilter("org.example.player.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("org.example.player.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("org.example.player.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("org.example.player.AudioCache.broadcast.DELETED");
            filter.addAction("org.example.player.AudioCache.broadcast.LOADED");
            filter.addAction("org.example.player.AudioCache.broadcast.CANCELLED");
            filter.addAction("org.example.player.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();

            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            // Get broadcasts when the audio service state is updated
            IntentFilter filter =
                new IntentFilter("cloud.torviria.YoussefAbkar.broadcast.STATE_CHANGED");
            filter.addAction("cloud.torviria.YoussefAbkar.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("cloud.torviria.YoussefAbkar.broadcast.POSITION_CHANGED");
            filter.addAction("cloud.torviria.YoussefAbkar.broadcast.TRACK_CHANGED");
            filter.addAction("cloud.torviria.YoussefAbkar.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            // Get broadcasts when the set ringtone service completes
            IntentFilter filter =
                    new IntentFilter("cloud.torviria.YoussefAbkar.SetRingtoneService.RINGTONE_SET");
            filter.addAction("cloud.torviria.YoussefAbkar.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Get broadcasts when the playlist manager loads, saves or expands the playlist
            IntentFilter filter = new IntentFilter(
                    "cloud.torviria.YoussefAbkar.Podcast26466.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("cloud.torviria.YoussefAbkar.Podcast26466.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("cloud.torviria.YoussefAbkar.Podcast26466.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("cloud.torviria.YoussefAbkar.Podcast26466.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("cloud.torviria.YoussefAbkar.Podcast26466.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving.
        if (playlistExpandable) {
            if (!Podcast26466_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // Cancelling stops the task's loop early and keeps its result from redrawing the list.
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Reads episodeList without a null check, like the cache connection callbacks.
        EpisodeAdapter adapter =
                (EpisodeAdapter) episodeList.getAdapter();
        if (adapter != null) {
            adapter.setCacheController(null);
        }

        // The cache is saved while the service reference is still set; it is cleared just below.
        AudioCacheService.saveCache(this, audioCacheService);

        if (audioCacheBound) {
            unbindService(cacheServiceConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            audioCacheService = null;
        }

        if (audioCacheServiceReceiver != null) {
            // Stop listening for updates
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            // Stop listening for updates
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            // Stop listening for updates
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            // Stop listening for updates
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views are forgotten so the next setStatusText looks them up again.
        titleView = null;
        seekBar = null;

        // Clears the spinner and sets startProgressWhenReady to false as well.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTextRgb) {
        // -1 means no swatch was found, which leaves the toolbar colour unchanged.
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void populateContextMenu(ContextMenu menu, int itemId) {
        // Builds entries only for a valid index; each entry's group id selects the action in
        // onContextItemSelected and its item id is the track index.
        if ((playlist != null) && playlist.isValidIndex(itemId)) {
            AudioItem selectedItem = playlist.getItem(itemId);

            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // All entries except share need the bound cache service.
            if (audioCacheService != null) {
                // Remote, non-local items without a cached file get download and streaming
                // entries; local or cached items get play, pause, stop, rewind and delete.
                if ((selectedItem != null) && selectedItem.isRemote() && !selectedItem.isLocalFile() &&
                        !audioCacheService.hasCachedFile(selectedItem.uri)) {

                    if (downloadMenuEnabled) {
                        String uri = selectedItem.uri;
                        boolean notDownloaded = false;
                        if (audioCacheService != null) {
                            CacheItem.CacheState status = audioCacheService.getStatus(uri);
                            // Download is offered when the item is not queued, downloading,
                            // downloaded or playing; download-and-play is also left out while
                            // streaming.
                            notDownloaded =
                                    (status != CacheItem.CacheState.QUEUED) &&
                                    (status != CacheItem.CacheState.DOWNLOADING) &&
                                    (status != CacheItem.CacheState.DOWNLOADED) &&
                                    (status != CacheItem.CacheState.PLAYING);
                        }

                        if (notDownloaded) {
                            if (audioCacheService.getStatus(selectedItem.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, itemId, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(12, itemId, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }

                    String uri = selectedItem.uri;
                    boolean downloading = false;
                    if (audioCacheService != null) {
                        if (audioCacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING) {
                            downloading = true;
                        }
                    }
                    if (downloading) {
                        menu.add(13, itemId, 0,
                                R.string.audio_context_menu_cancel_download);
                    }

                    uri = selectedItem.uri;
                    boolean notDownloading = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheState status = audioCacheService.getStatus(uri);
                        // Stream is offered unless the item is streaming, downloading, downloaded
                        // or playing.
                        notDownloading =
                                (status != CacheItem.CacheState.STREAMING) &&
                                (status != CacheItem.CacheState.DOWNLOADING) &&
                                (status != CacheItem.CacheState.DOWNLOADED) &&
                                (status != CacheItem.CacheState.PLAYING);
                    }

                    if (notDownloading) {
                        menu.add(14, itemId, 0, R.string.audio_context_menu_stream);
                    }

                    // Active means this playlist is the service's and this row is its current
                    // item.
                    boolean trackIsActive = (audioService != null) &&
                            playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(itemId);

                    if (trackIsActive && audioService.isPlaying()) {
                        menu.add(16, itemId, 0,
                                R.string.audio_context_menu_pause);
                    }
                    if (trackIsActive && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, itemId, 0,
                                R.string.audio_context_menu_stop);

                        // Rewind appears for the active item with a position above 0, or for an
                        // inactive item with stored progress above 0.
                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(18, itemId, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(selectedItem.uri) > 0) {
                        menu.add(18, itemId, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean trackIsActive = (audioService != null) &&
                            playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(itemId);

                    // This branch reads the playlist's own playbackState rather than asking the
                    // service.
                    AudioService.PlaybackState state = playlist.playbackState;
                    if (!trackIsActive || (state != AudioService.PlaybackState.Playing)) {
                        menu.add(15, itemId, 0, R.string.audio_context_menu_play);
                    }
                    if (trackIsActive) {
                        if ((state == AudioService.PlaybackState.Playing) ||
                                (state == AudioService.PlaybackState.Preparing)) {
                            menu.add(16, itemId, 0,
                                    R.string.audio_context_menu_pause);
                        }

                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, itemId, 0,
                                    R.string.audio_context_menu_stop);
                        }

                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(18, itemId, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(selectedItem.uri) > 0) {
                        menu.add(18, itemId, 0,
                                R.string.audio_context_menu_rewind);
                    }

                    // Delete appears only when a cached file exists for the item.
                    if ((selectedItem != null) && audioCacheService.hasCachedFile(selectedItem.uri)) {
                        menu.add(19, itemId, 0,
                                R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareEnabled) {
                menu.add(4, itemId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onEpisodeClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast26466_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        // The episode screen reads the playlist from the manager's static slot; the interstitial
        // ad is shown first and ActivityLauncher carries the intent.
        Podcast26466_PlaylistManager.setPlaylist(playlist);

        AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
    }

}
