/*
 * Runs the playlist screen for one fixed set of audio tracks: it builds, loads or expands the
 * playlist, lists it, and drives a bound AudioService by sending play, pause, stop, previous and
 * next actions as service intents. onStart binds AudioService and AudioCacheService and registers
 * three broadcast receivers, whose broadcasts flow back through setTrackTitle, updatePlayButtons,
 * updateSeekBar and updateList; onStop saves the playlist and undoes the bindings and
 * registrations. Shuffle and repeat modes live in shared preferences and are copied onto both this
 * screen's playlist and the service's. Long-press menus set a track as ringtone, notification or
 * alarm sound, share it, or fetch its metadata through a progress dialog and background tasks.
 */
package fr.lornelio.coursislamiquesmp3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

@SuppressWarnings("unused")
public class Audio63370 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Dialog ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_ABOUT = 0;
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_METADATA = 3;
    /**
     * Group ids of the context menu items added in onCreateContextMenu and handled in
     * onContextItemSelected.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    /**
     * File name the share action provider uses to record past share targets.
     */
    private static final String SHARE_HISTORY_FILE = "share_history.xml";
    /**
     * Shared preferences file holding only the shuffle and repeat modes; the list scroll position
     * and player state go to getPreferences instead.
     */
    private static final String PREFS = "fr.lornelio.coursislamiquesmp3.AudioActivity";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Cancelled and cleared in onStop.
     */
    CacheRefreshTask cacheRefreshTask;
    /**
     * Track whose metadata is being fetched: set before DIALOG_GET_METADATA is shown, read in
     * onPrepareDialog to start the fetch, saved across recreation as "GettingTrackInfo", and
     * cleared on a failed open or in onDestroy.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * When set, the next updateList may start track 0 on the service and then clears it; onCreate
     * resets it to false.
     */
    boolean needsPlaylistSync;
    /**
     * Metadata task currently running, kept so onDestroy can cancel it.
     */
    ExtractTask trackInfoLoadTask;
    private View trackInfoView;
    /**
     * This flag and the trackInfo fields below hold what DIALOG_TRACK_INFO displays;
     * onSaveInstanceState stores them and onCreate restores them so the dialog can be refilled
     * after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the track info dialog's scroll view, captured on save while the
     * dialog is showing.
     */
    int trackInfoScrollY;
    /**
     * Set in onRetainNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingConfig;
    /**
     * Static, so one instance serves every activity of this class; it supplies the "list" style
     * for the action bar.
     */
    private static ThemeHelper listStyler = new ThemeHelper();
    /**
     * Static, so its value is shared by every instance of this screen within the process.
     */
    private static boolean isFirstRun = true;
    private ImageView backgroundImage;
    private TextView trackTitleView;
    TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Last text given to setTrackTitle, kept even when the title view is absent; the receivers
     * compare it with the no_track string, and it survives recreation as "StatusText".
     */
    String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    SeekBar seekBar;
    /**
     * One toast reused by showToast, so quick mode changes replace the text instead of queuing new
     * toasts.
     */
    private Toast toast = null;
    /**
     * Added to list positions to get playlist indices in onListItemClick and the context menu
     * handlers; with 0, position 2 is track 2.
     */
    private int listOffset;
    /**
     * Records a spinner request made before the refresh menu item exists; onCreateOptionsMenu
     * replays it once the item is found.
     */
    private boolean showProgressOnReady;
    /**
     * Whether the options menu keeps the refresh item; set only for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * True when the track arrays must go through the playlist manager; it chooses between loading
     * or expanding and building the playlist directly, and enables the reload in onRestart and the
     * save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set once a bind is requested but before the connection may have reported, so onStart does
     * not bind twice; onStop unbinds when either this or serviceBound is set.
     */
    private boolean serviceStartRequested = false;
    boolean serviceBound = false;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playbackType = PlayerType.STREAM;
    private Audio63370$AudioServiceReceiver audioServiceReceiver;
    private Audio63370$SetRingtoneReceiver ringtoneReceiver;
    private Audio63370$PlaylistManagerReceiver playlistReceiver;
    /**
     * These flags gate the share, share-menu, notification, ringtone and alarm entries; all start
     * enabled.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean notificationEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean alarmEnabled = true;


    /**
     * List view state from the saved instance; onResume applies it once and then drops it.
     */
    private Parcelable listState;
    boolean showTimeOnNextBlink = false;

    /**
     * Created on the UI thread, so runnables posted here, such as the metadata fallbacks in
     * onPrepareDialog, run on the main thread.
     */
    private final android.os.Handler mainHandler = new Handler();

    /**
     * Builds share text for a track as "title (artist, album, year)", keeping only the non-empty
     * parts, adds the URI for remote items, and wraps the result in the listening_to string.
     * Example: title "Lesson 1" with album "Course" and no artist or year gives "Lesson 1
     * (Course)". An item without a title falls back to its URI alone, and a null item leaves an
     * empty string inside listening_to.
     */
    private String describeItem(AudioItem audioItem) {
        String result = "";
        if (audioItem != null) {
            result = audioItem.getTitle();
            if (result != null && result.length() > 0) {
                String artist = audioItem.getArtist();
                String album = audioItem.getAlbum();
                String year = audioItem.getYear();
                boolean showArtist = false;
                if (artist != null && artist.length() > 0) {
                    showArtist = true;
                }
                boolean showAlbum = false;
                if (album != null && album.length() > 0) {
                    showAlbum = true;
                }
                boolean showYear = false;
                if (year != null && year.length() > 0) {
                    showYear = true;
                }
                // The parentheses appear only when at least one of the three parts exists, and
                // commas only separate parts that exist, so no empty slots or trailing commas are
                // produced.
                if (showArtist || showAlbum || showYear) {
                    result += " (";
                    if (showArtist) {
                        result += artist;
                        if (showAlbum) {
                            result += ", " + album;
                        }
                        if (showYear) {
                            result += ", " + year;
                        }
                    } else if (showAlbum) {
                        result += album;
                        if (showYear) {
                            result += ", " + year;
                        }
                    } else if (showYear) {
                        result += year;
                    }
                    result += ")";
                }
                // A remote item gets its URI appended after a space so the shared text points at
                // the stream itself.
                if (audioItem.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += audioItem.getUri();
                }
            }
            else {
                result = audioItem.getUri();
                if (result != null && result.length() > 0) {
                    result = audioItem.getUri();
                }
                else {
                    result = "";
                }
            }
        }
        return getString(R.string.listening_to, result);
    }    private android.content.ServiceConnection serviceConnection =
            new PlayerServiceConnection(this);
    /**
     * Display rotation captured at the end of onCreate; -1 until then.
     */
    private int screenRotation = -1;
    /**
     * Bound together with the audio service in onStart; onStop unbinds it only when
     * cacheServiceBound is true.
     */
    private ServiceConnection cacheConnection =
            new CacheServiceConnection(this);

    /**
     * Drives the blinking of the current time while paused; the BlinkRunnable it runs is given
     * this activity.
     */
    ProgressTimer progressTimer = new ProgressTimer(new BlinkRunnable(this));
    /**
     * Set once the service connection reports and nulled in onDestroy, so every use below first
     * checks it for null.
     */
    AudioService audioService;

    /**
     * Used to check downloads, request or cancel them and reset progress; when it is null, the
     * context menu actions that have a fallback send intents to AudioCacheService instead.
     */
    AudioCacheService cacheService;
    boolean cacheServiceBound;

    /**
     * Posted on the seek bar one second ahead by updateSeekBar while the service is playing.
     */
    Runnable seekUpdater = new ProgressUpdater(this);


    /**
     * -1 until onCreate asks UiHelper for the theme; later reused for the action bar and the share
     * fallback text.
     */
    int themeId = -1;

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream and, for a ringtone, that the device has telephony; each failure
     * shows a toast naming the sound type via getTypeLabel. On success it starts
     * SetRingtoneService with the item, the playlist folder and the type, and the result comes
     * back as a broadcast to SetRingtoneReceiver.
     */
    private void setAsRingtone(int index, int type) {
        String status = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(status)) {
            if (playlist != null) {
                AudioItem item = null;
                // An out-of-range index leaves item null, which leads to the could-not-get-item
                // toast below.
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.getTrackType().isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getTypeLabel(type)), Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // Only ringtones need telephony; notification and alarm sounds may be set
                        // on a device without a phone.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                                    .show();
                            return;
                        }
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("fr.lornelio.coursislamiquesmp3.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("fr.lornelio.coursislamiquesmp3.SetRingtoneService.AUDIO_FOLDER",
                                playlist.getFolder());
                        intent.putExtra("fr.lornelio.coursislamiquesmp3.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Pause is shown only when the caller reports playing and the service holds this screen's
     * playlist; in every other case play is shown, so playback from another playlist leaves the
     * play button here. Both buttons are looked up lazily because the layout may lack them.
     */
    void updatePlayButtons(boolean isPlaying) {
        boolean playingPlaylist = (isPlaying && isPlayingPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks up the time view lazily and does nothing when the layout lacks it.
     */
    void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Stores the first visible row and its pixel offset so updateList can restore the exact scroll
     * with setSelectionFromTop: a list scrolled to row 5 with 20 px hidden stores listIndex 5 and
     * listTop -20. With a playlist it also stores the player state name and the current index.
     * Called from onPause and before a refresh.
     */
    private void savePositionState() {
        int topIndex = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        // An empty list has no first child, so the offset is stored as 0.
        int top = (v == null) ? 0 : v.getTop();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", topIndex);
                editor.putInt("listTop", top);
                if (playlist != null) {
                    editor.putString("playerState",
                            playlist.getPlayerState().name());
                    editor.putInt("currentTrack",
                            playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist file, passing maxage as
     * MAX_AGE_MILLISECS; onCreate passes one day or 0. The answer arrives at
     * PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxage) {
        Intent intent = new Intent("fr.lornelio.coursislamiquesmp3.Audio63370.PlaylistManager.action.LOAD", null, this,
                Audio63370_PlaylistManager.class);
        intent.putExtra("fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.FILENAME", "Audio63370_playlist.json"
        );
        intent.putExtra("fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxage);
        startService(intent);
    }

    /**
     * The playlist field is what the list shows and what gets handed to the service.
     * getShuffleMode reads the mode stored in PREFS, SEQUENTIAL when none is stored; valueOf
     * throws if the stored text is not a PlaylistMode name.
     */
    Playlist playlist;    final PlaylistMode getShuffleMode() {
        PlaylistMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = PlaylistMode.valueOf(prefs.getString(PLAYLIST_MODE, PlaylistMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getPlaylistMode();
            } else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                mode = PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    /**
     * Reads the repeat mode stored in PREFS, OFF when none is stored; valueOf throws if the stored
     * text is not a RepeatMode name.
     */
    final RepeatMode getRepeatMode() {
       RepeatMode mode = null;
       SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
           mode = RepeatMode.valueOf(prefs.getString(REPEAT_MODE, RepeatMode.OFF.name()));
       }
       if (mode == null) {
           if (playlist != null) {
               mode = playlist.getRepeatMode();
          } else if (audioService != null) {
              mode = audioService.getRepeatMode();
          } else {
              mode = RepeatMode.OFF;
           }
       }
        return mode;
    }

    /**
     * The adapter is created on first use and only given the new playlist afterwards, so list
     * state is kept. The scroll position saved by savePositionState is reapplied, defaulting to
     * the top. With needsPlaylistSync set, track 0 is started if the service asks to start playing,
     * or if it is idle and holds a different playlist.
     */
    void updateList(ListView view) {
        if (view != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this,
                        playlist, R.layout.audio_list_row_audio63370));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)
                        getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }
            if (needsPlaylistSync && playlist != null && audioService != null) {
                // When the service already holds this playlist, a paused service is left alone.
                boolean canPlay = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isIdle() || (audioService.isPaused() && !canPlay)) {
                    playTrack(0);
                }
                // Cleared once handled, so later list refreshes do not restart playback.
                needsPlaylistSync = false;
            }
        }
    }

    /**
     * Only SHUFFLE shows the shuffle-on icon; SEQUENTIAL and any other mode show the off icon, and
     * nothing happens when the layout lacks the indicator.
     */
    void updateShuffleIcon(PlaylistMode playlistMode) {
        ImageView icon = (ImageView)
                findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    icon.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    icon.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    icon.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Applies the mode to both this screen's playlist and the service's, shuffling each when
     * shuffle is turned on, then updates the icon, stores the mode in PREFS and shows the message
     * only when it is non-empty. The menu handlers pass null so no toast appears.
     */
    private void setShuffleMode(PlaylistMode mode, String message) {
        Playlist servicePlaylist = null;
        if (playlist != null) {
            playlist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE) {
                // The service's playlist is shuffled again only when its order differs from the
                // screen's just-shuffled playlist, so two playlists that already share an order
                // keep matching.
                boolean mustReshuffle = true;
                if (playlist != null) {
                    if (servicePlaylist.hasSameOrder(playlist)) {
                        mustReshuffle = false;
                    }
                }
                if (mustReshuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PLAYLIST_MODE, mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Maps the three repeat modes to their icons, falling back to the off icon for any other
     * value.
     */
    void updateRepeatIcon(RepeatMode behavior) {
        ImageView icon = (ImageView)
                findViewById(R.id.indicator_repeat);
        if (icon != null) {
            switch (behavior) {
                case OFF:
                    icon.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    icon.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    icon.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    icon.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the repeat mode is set on the service itself rather than on its playlist;
     * then the icon, the stored preference and the optional toast are updated in the same order as
     * setShuffleMode.
     */
    private void setRepeatMode(RepeatMode behavior, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(behavior);
        }
        if (playlist != null) {
            playlist.setRepeatMode(behavior);
        }
        updateRepeatIcon(behavior);
        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(REPEAT_MODE, behavior.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Creates the shared toast on first use and afterwards only changes its text, so a new message
     * replaces one still showing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * Marks the index as current, gives the playlist to the service and starts the service with
     * its play action and TRACK_INDEX. The item is read from the list adapter, so updateList must
     * have set an adapter first. With no connected service, only the current index changes.
     */
    void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = (AudioItem) getListAdapter().getItem(index);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.syncPlaylistState();
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("fr.lornelio.coursislamiquesmp3.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached view makes the next updateSeekBar reload the now-playing
                // text, because it only sets the title while this view is null.
                trackTitleView = null;
                // Not yet bound: bind with the same play intent and let the connection refresh the
                // screen; already bound: refresh the seek bar at once.
                if (!serviceBound) {
                    serviceStartRequested = true;
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    // Hands the given playlist to the service, keeping the service's current track and state.
    void applyPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    // A service holding a different playlist keeps it untouched, so another
                    // screen's playback is not replaced.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Finds the service's current track in the new playlist: the stored index is
                    // kept if it still points at the playing item, otherwise the item is searched
                    // by equality and then by URI. Example: the service plays item 3, and the new
                    // list adds one track before it, so indexOf finds it at 4.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 (track not found) leaves the new playlist's current index as
                    // it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's player state whenever the service already
                // held a playlist.
                newPlaylist.setPlayerState(audioService.getPlayerState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.syncPlaylistState();
        }
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and the cache file for it
     * exists; false whenever the cache service is not bound.
     */
    boolean isDownloaded(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * A device with no TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
     * none.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Accepts only the alarm, notification and ringtone constants of RingtoneManager and throws
     * IllegalArgumentException for any other type.
     */
    private String getTypeLabel(int type) {
        String label;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

   /**
    * True only when the service is connected and holds the same playlist as this screen; it gates
    * the controls and every AudioServiceReceiver branch.
    */
   final boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
        );
    }

    /**
     * Picks the share text in order: the service's now-playing text unless it is no_track, plus
     * the URI for a remote item; otherwise a description of this playlist's current item;
     * otherwise listening_to with the app name. Used by the share provider when the menu is built
     * and by the share menu item.
     */
    private Intent createShareIntent() {
        String msg = "";
        if (audioService != null && audioService.hasCurrentTrack()) {
            String track = audioService.getNowPlayingText();
            if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
                msg = getString(R.string.listening_to, track);
            }
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null) {
                if (audioItem.isRemote()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += audioItem.getUri();
                }
            }
        } else {
            if (playlist != null) {
                if (playlist.getCurrentIndex() != -1) {
                    msg = describeItem(playlist.getCurrentItem());
                }
            }
        }
        if (msg.length() == 0) {
            msg = getString(R.string.listening_to, UiHelper.getAppName(this,
                    themeId));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, msg);
        return intent;
    }

    /**
     * Puts a spinner in the refresh menu item; before the menu exists it only records the request
     * for onCreateOptionsMenu.
     */
    private void showExpandingProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            showProgressOnReady = false;
        } else {
            showProgressOnReady = true;
        }
    }

    /**
     * Clears the spinner and any pending request, so a later menu build does not show it again.
     */
    final void hideExpandingProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        showProgressOnReady = false;
    }

    /**
     * Looks the seek bar up again on every call and disables it unless the service holds this
     * screen's playlist. Otherwise it sets the maximum to the duration, shows position and total
     * time (-1 shows as 0:00), schedules seekUpdater one second ahead while playing, installs a
     * new SeekBarListener and syncs the play buttons. Called from onStart, the receivers and
     * playTrack.
     */
    final void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false );
            } else {
                seekBar.setEnabled(true );
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    // -1 means the service has no position yet, so the bar and time read zero.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Removing first leaves only one pending update, however often this method
                        // runs.
                        seekBar.removeCallbacks(seekUpdater);
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBarListener(this));
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Publishes a base playlist carrying the folder, the stored modes and this class as owner as
     * the manager's current playlist, then starts an EXPAND request with the four track resource
     * arrays and a save afterwards, showing the spinner until PlaylistManagerReceiver gets
     * PLAYLIST_EXPANDED or ERROR. If the builder returns null, a toast appears and the list is
     * redrawn from the playlist already held.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("fr.lornelio.coursislamiquesmp3.Audio63370.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio63370_PlaylistManager.class);
        Playlist basePlaylist = new PlaylistBuilder(this)
                .setFolder("Audio63370/playlist_470190_511117_63370")
                .setExpandMode(ExpandMode.AUTOMATIC)
                .setPlaylistMode(getShuffleMode())
                .setRepeatMode(getRepeatMode())
                .setOwnerClass(getClass().getName())
                .build();
        if (basePlaylist != null) {
            // Published before the request is sent; the receiver later reads the result through
            // getCurrentPlaylist.
            Audio63370_PlaylistManager.setCurrentPlaylist(basePlaylist);
            intent.putExtra("fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio63370_track_files
            );
            intent.putExtra("fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio63370_track_titles
            );
            intent.putExtra("fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio63370_track_descriptions
            );
            intent.putExtra("fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio63370_track_types
            );
            intent.putExtra("fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.FILENAME",
                    "Audio63370_playlist.json");
            intent.putExtra("fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showExpandingProgress();
        } else {
            Toast.makeText(this,
                    R.string.unable_to_expand_playlist,
                    Toast.LENGTH_LONG).show();
            updateList(getListView());
        }
    }

   /**
    * Publishes this screen's playlist as the manager's current one and asks for it to be saved to
    * the same JSON file that loads read; the PLAYLIST_SAVED answer needs no handling.
    */
   final  void savePlaylist() {
        Intent intent = new Intent("fr.lornelio.coursislamiquesmp3.Audio63370.PlaylistManager.action.SAVE", null, this,
                Audio63370_PlaylistManager.class);
        intent.putExtra("fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.FILENAME", "Audio63370_playlist.json"
        );
        Audio63370_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }



    /**
     * Stores the title in statusText even when the title view cannot be found, so comparisons and
     * saved state still see it.
     */
    final void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // ActivityTracker is notified before the default back handling runs.
        ActivityTracker.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Play gives the playlist to the service and starts at the playlist's current index, or 0
     * without a playlist; pause and stop only send the service's actions. Previous and next go to
     * the service when it holds this playlist; otherwise they only move the current track in this
     * screen's playlist and redraw the list. The shuffle box toggles the stored mode, and the
     * repeat box cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.syncPlaylistState();
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("fr.lornelio.coursislamiquesmp3.extra.TRACK_INDEX", index);
                    intent.putExtra("fr.lornelio.coursislamiquesmp3.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new
                            Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new
                            Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new
                            Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        BaseAdapter adapter = (BaseAdapter)
                                getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new
                            Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.moveToNext(TrackAdvanceReason.MANUAL);
                        BaseAdapter adapter = (BaseAdapter)
                                getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // The toggle reads the stored preference, so it flips whatever mode was last
                // saved, not the playlist's own field.
                PlaylistMode mode = getShuffleMode();
                if (mode == PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                RepeatMode behavior = getRepeatMode();
                switch (behavior) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Each context menu item carries its list position as item id and its action as group id;
     * adding listOffset turns the position into a playlist index. Handled groups return true,
     * while unknown groups and an item id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        boolean result;
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            int index = menuItem.getItemId() + listOffset;
            switch (menuItem.getGroupId()) {
                case MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case MENU_GROUP_NOTIFICATION:
                    if (notificationEnabled) {
                        setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case MENU_GROUP_ALARM:
                    if (alarmEnabled) {
                       setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    }
                   break;
                case MENU_GROUP_SHARE:
                    // Sharing from the context menu describes the pressed track with describeItem,
                    // not the one currently playing.
                    if (shareEnabled) {
                        Intent intent = null;
                        AudioItem item = null;
                        if (playlist != null) {
                            item = playlist.getItem(index);
                            if (item != null) {
                                String msg = describeItem(item);
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to,
                                            UiHelper.getAppName(this, themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(this,
                                        R.string
                                                .error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem item =
                                playlist.getItem(index);
                        if (item != null) {
                            AudioCacheId id = item.getTrackType();
                            boolean isRadio =
                                    id.isLiveStream();
                            // The item is stored before the dialog is shown because
                            // onPrepareDialog reads it to start the metadata fetch.
                            pendingTrackInfoItem = item;
                            showDialog(DIALOG_GET_METADATA);
                        }
                    }
                    break;
                // Groups 11 and 12 request a download with autoplay on and off respectively,
                // directly through a bound cache service or else through a DOWNLOAD intent; live
                // streams and items that are not downloadable are skipped.
                case 11: // download
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null &&
                                item.isDownloadable()) {
                            AudioCacheId id = item.getTrackType();
                            if (!id.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.requestDownload(
                                            item.getUri(), false,
                                            true);
                                } else {
                                    Intent intent = new Intent(
                                            "fr.lornelio.coursislamiquesmp3.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("fr.lornelio.coursislamiquesmp3.extra.FROM_URI",
                                            item.getUri());
                                    intent.putExtra("fr.lornelio.coursislamiquesmp3.extra.AUTOPLAY",
                                            true);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 12: // download w/o play
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null &&
                                item.isDownloadable()) {
                            AudioCacheId id = item.getTrackType();
                            if (!id.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.requestDownload(item.getUri(), false,
                                            false);
                                } else {
                                    Intent intent = new Intent("fr.lornelio.coursislamiquesmp3.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("fr.lornelio.coursislamiquesmp3.extra.FROM_URI", item.getUri());
                                    intent.putExtra("fr.lornelio.coursislamiquesmp3.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; there is no intent fallback.
                case 13: // cancel download
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                cacheService.cancelDownload(item.getUri());
                            }
                        }
                    }
                    break;
                case 14: // play
                    playTrack(index);
                    break;
                case 15: // play
                    playTrack(index);
                    break;
                // Pause and stop act only when the pressed track is the current track of this
                // playlist and the service holds this playlist.
                case 16: // pause
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(index)) {
                            audioService.syncPlaylistState();
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass()));
                        }
                    }
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(index)) {
                            audioService.syncPlaylistState();
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass()));
                        }
                    }
                    break;
                // For the track playing from this playlist, playback seeks to 0 and the stored
                // progress is cleared; for any other track only the stored progress is cleared,
                // which needs the cache service. The list is redrawn only when something changed.
                case 18: // reset progress
                    if (audioService != null && playlist != null) {
                        boolean updateList = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            audioService.syncPlaylistState();
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(index), 0);
                            }
                            updateList = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(index), 0);
                            updateList = true;
                        }
                        if (updateList) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached download directly, or through a DELETE intent when the cache
                // service is not bound.
                case 19: // delete download
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(item.getUri());
                            } else {
                                Intent intent = new Intent("fr.lornelio.coursislamiquesmp3.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("fr.lornelio.coursislamiquesmp3.extra.FROM_URI", item.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(menuItem);
                    return result;
            }
            result = true;
        } else {
            result = super.onContextItemSelected(menuItem);
        }
        return result;
    }

    /**
     * With sharing enabled, the share item's provider gets the history file and an intent built
     * now, so the shared text reflects the track at menu creation. The default options menu is
     * added after it. The refresh item is kept only when needRefreshAction holds; keeping its
     * reference lets the spinner show, and a spinner request made earlier is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                ShareActionProvider provider =
                        (ShareActionProvider)
                                item.getActionProvider();
                if (provider != null) {
                    provider.setShareHistoryFileName(SHARE_HISTORY_FILE);
                    Intent intent = createShareIntent();
                    provider.setShareIntent(intent);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, menu);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (showProgressOnReady) {
                showExpandingProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);

    }

    /**
     * Builds the layout and the inflated music controls, wires every control to onClick, applies
     * the theme and action bar, and restores saved fields. Then it picks the playlist source: with
     * the manager idle, an expandable playlist is loaded from its saved file in the background,
     * and any other playlist is built from the resource arrays and listed at once. With the
     * manager busy, it only recomputes the expandable flag on a fresh start and shows the spinner
     * if expanding; the result arrives through the receiver registered in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated controls keep the id from their own layout.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            } else {
                TextView currentTrack =
                        (TextView) inflated.findViewById(R.id.track_title);
                if (currentTrack != null) {
                    // parseColor throws IllegalArgumentException on text it cannot read, in which
                    // case the title keeps its default color.
                    try {
                        currentTrack.setTextColor(ColorParser.parseColor(
                                "#000000"));
                    } catch (IllegalArgumentException e) {
                    }
                }
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        View view = findViewById(R.id.indicator_shuffle_box);
        if (view != null) {
            view.setOnClickListener(this);
        }
        view = findViewById(R.id.indicator_repeat_box);
        if (view != null) {
            view.setOnClickListener(this);
        }
        // A theme id already set is kept.
        if (this.themeId == -1) {
            this.themeId = UiHelper.getThemeId(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            UiHelper.setupActionBar(actionBar, false, listStyler.getStyle(this
                    , "list"));
            UiHelper.applyTheme(this, actionBar, themeId);
        }
        ListView listView = getListView();        registerForContextMenu(listView);
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio63370_background_image);
        }
        // True when the info dialog was showing or a metadata fetch was pending, in which case the
        // saved playlist is loaded with a max age of 0.
        boolean savedIsShowingTrackInfo = false;
        if (savedInstanceState != null) {
            // The chained assignment sets both the field and the local from the same saved flag.
            savedIsShowingTrackInfo =
                    showingTrackInfo =
                            savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(
                    "GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                savedIsShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString(
                    "TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString(
                    "TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",
                    0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            showProgressOnReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        needsPlaylistSync = false;
        // No new load or expansion is started while one is already running, so requests are not
        // duplicated.
        if (!Audio63370_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio63370_track_types,
                            R.array.Audio63370_track_files
                    );
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist up to one day old is reused unless track info is being shown.
                startPlaylistLoad(!showingTrackInfo && !savedIsShowingTrackInfo ? 86400000L : 0L);
            } else {
                playlist = (
                        new PlaylistBuilder(this)
                                .setFolder("Audio63370/playlist_470190_511117_63370")
                                .setTrackArrays(this,
                                        R.array.Audio63370_track_files,
                                        R.array.Audio63370_track_titles,
                                        R.array.Audio63370_track_descriptions,
                                        R.array.Audio63370_track_types
                                ).setExpandMode(ExpandMode.AUTOMATIC)
                                .setPlaylistMode(getShuffleMode())
                                .setRepeatMode(getRepeatMode())
                                .setOwnerClass(getClass().getName())
                                .build()
                );
                updateList(listView);
            }
        } else {
            // After recreation the flags restored from the bundle are kept; on a fresh start they
            // are recomputed from the track arrays.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio63370_track_types,
                                R.array.Audio63370_track_files
                        );
                needRefreshAction = playlistExpandable;
            }
            if (Audio63370_PlaylistManager.isExpanding(this))
                showExpandingProgress();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityTracker.onCreate(this);
        AppInitializer.initialize(this);
        Display screen = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (screen != null) {
            screenRotation = screen.getRotation();
        }
    }



    /**
     * Adds menu entries for a valid index only, each using the list position as item id and a
     * MENU_GROUP constant as group id, which onContextItemSelected reads back. The header is the
     * track's title, the track info entry needs an existing item, and the ringtone entry also
     * needs telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int index = info.position + listOffset;
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                String headerTitle = audioItem.getTitle();
                menu.setHeaderTitle(headerTitle);
                menu.add(MENU_GROUP_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
            }            if (notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, info.position, 0, R.string.audio_context_menu_notification_sound);
            }            if (alarmEnabled) {
                menu.add(MENU_GROUP_ALARM, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Called once per dialog id and reused; onPrepareDialog fills the contents each time the
     * dialog is shown. The track info dialog keeps its view in trackInfoView for onPrepareDialog
     * and onSaveInstanceState, and the metadata dialog is an indeterminate spinner whose cancel
     * goes to MetadataCancelListener.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case DIALOG_ABOUT: {
                result = AboutDialogHelper.createAboutDialog(this);
            }
            break;
            case DIALOG_TRACK_INFO: {
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(
                        R.layout.audio_track_info,
                        null);
                AlertDialog.Builder b = new AlertDialog.Builder(this);
                b.setTitle(R.string.track_info_dialog_title);
                b.setView(trackInfoView);
                DialogInterface.OnClickListener l = new DialogClickListener(this);
                b.setPositiveButton(android.R.string.ok, l);
                DialogInterface.OnCancelListener cl = new DialogCancelListener(this);
                b.setOnCancelListener(cl);
                result = b.create();
            }
            break;
            case DIALOG_GET_METADATA: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(
                        getString(R.string.getting_track_info)
                );
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new MetadataCancelListener(this));
                result = dialog;
            }
            break;
            default: {
                result = super.onCreateDialog(id);
            }
            break;
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        // Cancels any metadata task, drops the pending item and the service reference, and
        // releases the background image's drawables.
        ActivityTracker.onDestroy(this);
        super.onDestroy();
        if (trackInfoLoadTask != null) {
            trackInfoLoadTask.cancel(true);
            trackInfoLoadTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int index = position + listOffset;
        // A negative index is ignored, so no track is started.
        if (index >= 0) {
            playTrack(index);
        }
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stop, refresh, share and the current-track item are always consumed; the repeat items
        // only when a playlist exists. Items not consumed go to UiHelper.handleOptionsItem and
        // then to the superclass.
        boolean isConsumed = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new
                            Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                isConsumed = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so updateList can restore it when the
                // expanded playlist arrives.
                savePositionState();
                expandPlaylist();
                isConsumed = true;
                break;
            case R.id.share:
                Intent intent = createShareIntent();
                startActivity(intent);
                isConsumed = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    isConsumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    isConsumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    isConsumed = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                isConsumed = true;
                break;
        }
        if (!isConsumed) {
            isConsumed = UiHelper.handleOptionsItem(this, item);
        }
        if (!isConsumed) {
            isConsumed = super.onOptionsItemSelected(item);
        }
        return isConsumed;
    }

    @Override
    protected void onPause() {
        ActivityTracker.onPause(this);

        super.onPause();
        // Runs on every pause so the list position survives the screen being left or destroyed.
        savePositionState();
        retainingConfig = false;
    }

    /**
     * For the track info dialog, each field is filled, and an empty field hides its heading,
     * divider line and text, so only present metadata shows. For the metadata dialog a task is
     * chosen: a live stream goes to LiveInfoTask with StreamInfoHandler, an asset to
     * MediaMetadataTask on its file descriptor, and any other URI to UrlInfoTask; results go to
     * the handlers built here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A missing or empty title shows the track_has_no_title string instead of
                        // a blank line.
                        if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                            titleText.setText(
                                    getString(R.string.track_has_no_title
                                    )
                            );
                        } else {
                            titleText.setText(trackInfoTitle);
                        }
                    }                    View artistTextHeader =
                            trackInfoView.findViewById(R.id.artist_heading
                            );
                    View artistLineView =
                            trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(
                            R.id.artist_text
                    );
                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                        if (artistTextHeader != null) {
                            artistTextHeader.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistTextHeader != null) {
                            artistTextHeader.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }                    View albumTextHeader =
                            trackInfoView.findViewById(R.id.album_heading
                            );
                    View albumLineView =
                            trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(
                            R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                        if (albumTextHeader != null) {
                            albumTextHeader.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumTextHeader != null) {
                            albumTextHeader.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }                    View yearTextHeader =
                            trackInfoView.findViewById(R.id.year_heading
                            );
                    View yearLineView =
                            trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(
                            R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() == 0) {
                        if (yearTextHeader != null) {
                            yearTextHeader.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearTextHeader != null) {
                            yearTextHeader.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }                    View shoutcastTextHeader =
                            trackInfoView.findViewById(R.id.shoutcast_heading
                            );
                    View shoutcastLineView =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(
                            R.id.shoutcast_text
                    );
                    if (trackInfoShoutcast == null ||
                            trackInfoShoutcast.length() == 0) {
                        if (shoutcastTextHeader != null) {
                            shoutcastTextHeader.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastTextHeader != null) {
                            shoutcastTextHeader.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }                    View descriptionTextHeader =
                            trackInfoView.findViewById(R.id.description_heading
                            );
                    View descriptionLineView =
                            trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)
                            trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null ||
                            trackInfoDescription.length() == 0) {
                        if (descriptionTextHeader != null) {
                            descriptionTextHeader.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionTextHeader != null) {
                            descriptionTextHeader.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(
                                    View.VISIBLE);
                            ScrollView scroller = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scroller != null) {
                                // Posted so the scroll runs after the dialog's layout is done,
                                // since a scroll before layout would not hold.
                                scroller.post(new ScrollRunnable(this,
                                        scroller));
                            }
                        }
                    }
                }
            }
        } else if (id == DIALOG_GET_METADATA) {
            AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                AudioCacheId trackType = item.getTrackType();
                boolean isRadio = trackType.isLiveStream();
                if (isRadio) {
                    pendingTrackInfoItem = item;
                    StreamInfoHandler liveHandler =
                            new StreamInfoHandler(this, item);
                    LiveInfoTask streamInfoTask = new LiveInfoTask(
                            liveHandler);
                    trackInfoLoadTask = streamInfoTask;
                    (streamInfoTask).execute(new String[]{item.getUri()});
                } else {
                    pendingTrackInfoItem = item;
                    MetadataDialogListener metaDataHandler =
                            new MetadataDialogListener(this, item);
                    if (item.isAsset()) {
                        MediaMetadataTask mediaTask = new
                                MediaMetadataTask(metaDataHandler);
                        trackInfoLoadTask = mediaTask;
                        try {
                            String track = item.getUri();
                            // Asset paths are relative to the playlist folder: folder
                            // "Audio63370/playlist_470190_511117_63370" and URI "track.mp3" give
                            // "Audio63370/playlist_470190_511117_63370/track.mp3"; an empty folder
                            // leaves the URI alone.
                            String f = playlist != null ? playlist.getFolder() : "Audio63370/playlist_470190_511117_63370";
                            if (f != null && !"".equals(f)) {
                                track = f + "/" + track;
                            }
                            AssetFileDescriptor fd =
                                    getAssets().openFd(track);
                            (mediaTask).execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the task and the pending item are
                            // cleared and NoInfoDialogRunnable is posted to the main handler.
                            e.printStackTrace();
                            trackInfoLoadTask = null;
                            pendingTrackInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(
                                        new NoInfoDialogRunnable(this, item
                                        )
                                );
                            }
                        }
                    } else {
                        UrlInfoTask urlTask = new UrlInfoTask(metaDataHandler
                        );
                        trackInfoLoadTask = urlTask;
                        (urlTask).execute(new String[]{item.getUri()});
                    }
                }
            } else {
                // With no pending item, such as after onDestroy cleared it, TrackInfoErrorRunnable
                // is posted instead of starting a fetch.
                if (mainHandler != null) {
                    mainHandler.post(
                            new TrackInfoErrorRunnable(
                                    this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu is shown, the submenu entries matching the stored shuffle and repeat
        // modes are checked.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                PlaylistMode mode = getShuffleMode();
                int menuId = (mode == PlaylistMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subMenuItem = subMenu.findItem(menuId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                RepeatMode behavior = getRepeatMode();
                int menuId;
                switch (behavior) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subMenuItem = subMenu.findItem(menuId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist reacts: the manager's status EXPANDED triggers a new
        // expansion, SAVED a load with a one-day max age, and any other status does nothing.
        if (playlistExpandable) {
            ActivityTracker.onRestart();
            PlaylistStatus status =
                    Audio63370_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                startPlaylistLoad(86400000);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Kept until onResume applies it to the list view.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        ActivityTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Records that the instance is retained across a configuration change; onPause resets the
        // flag.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The list view's own state is saved along with the pending track, the dialog flags and
        // fields, the menu flags and the title, all read back by onCreate and
        // onRestoreInstanceState.
        listState = getListView().onSaveInstanceState();
        savedInstanceState.
                putParcelable("listState", listState);
        if (pendingTrackInfoItem != null) {
            savedInstanceState.
                    putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view =
                    trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                // The scroll offset is read only while the dialog is showing; otherwise nothing is
                // saved and onCreate restores 0.
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription",
                trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", showProgressOnReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityTracker.onStart(this);
        UiHelper.updateActionBar(getSupportActionBar(), themeId);
        playbackType = PodcastPreferences.getPlayerType(this);
        // Binding runs once per start: skipped when a bind is done or already requested.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent intent = new Intent("fr.lornelio.coursislamiquesmp3.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("fr.lornelio.coursislamiquesmp3.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            // The cache binding is paired with the audio binding; cacheServiceBound, which onStop
            // checks before unbinding, is not set here.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }        if (audioServiceReceiver == null) {
            // The filter matches the five actions AudioServiceReceiver handles; each receiver is
            // registered only when none is held, so repeated starts do not register twice.
            IntentFilter filter = new
                    IntentFilter("fr.lornelio.coursislamiquesmp3.broadcast.STATE_CHANGED");
            filter.addAction("fr.lornelio.coursislamiquesmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("fr.lornelio.coursislamiquesmp3.broadcast.POSITION_CHANGED");
            filter.addAction("fr.lornelio.coursislamiquesmp3.broadcast.TRACK_CHANGED");
            filter.addAction("fr.lornelio.coursislamiquesmp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio63370$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new
                    IntentFilter("fr.lornelio.coursislamiquesmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("fr.lornelio.coursislamiquesmp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio63370$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new
                    IntentFilter("fr.lornelio.coursislamiquesmp3.Audio63370.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("fr.lornelio.coursislamiquesmp3.Audio63370.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("fr.lornelio.coursislamiquesmp3.Audio63370.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("fr.lornelio.coursislamiquesmp3.Audio63370.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("fr.lornelio.coursislamiquesmp3.Audio63370.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio63370$PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable &&
                !Audio63370_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        // Unbinds even when only a start was requested, and clears both flags so the next onStart
        // binds again.
        if (serviceBound || serviceStartRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so setTrackTitle and updateSeekBar look them up again after a
        // restart.
        trackTitleView = null;
        seekBar = null;
        hideExpandingProgress();
        ActivityTracker.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
