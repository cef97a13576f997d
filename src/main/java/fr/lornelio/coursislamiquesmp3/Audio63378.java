/*
 * Shows a track list with playback controls for one bundled playlist. Playback goes through a
 * bound AudioService, downloads through a bound AudioCacheService, and loading, expansion and
 * saving of the playlist through intents to Audio63378_PlaylistManager, whose results reach three
 * broadcast receivers that call back into this activity. onCreate builds or requests the playlist,
 * onStart binds the services and registers the receivers, and onStop saves, unbinds and
 * unregisters, so service and receiver fields are live only between onStart and onStop. Shuffle
 * and repeat modes are kept in shared preferences and copied to both the screen's and the
 * service's playlist.
 */
package fr.lornelio.coursislamiquesmp3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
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

// Audio player activity for the Audio63378 application.

public class Audio63378 extends SherlockListActivity implements View.OnClickListener {

    /** Dialog showing information about the application. */
    private static final int AUDIO_ABOUT_DIALOG = 0;

    /** Dialog showing the information of a track. */
    static final int TRACK_INFO_DIALOG = 2;

    /** Progress dialog shown while the information of a track is loading. */
    static final int GET_TRACK_INFO_DIALOG = 3;
    
    /** Supplies the style of the action bar. */
    private static ThemeHelper styler = new ThemeHelper();
   
    /** The current color theme ID. */
    int colorTheme = -1;
    
    // The player type read from the podcast preferences.
    private PlayerType playerType = PlayerType.STREAM;

    /** Toast for feedback messages confirming mode changes, etc. */
    private Toast toast = null;
    
    /** Displays the current track title and feedback messages. */
    private TextView titleView;

    /** Displays the current track time. */
    TextView currentTimeView;

    /** Displays the total track time. */
    private TextView totalTimeView;

    /** The track seek bar. */
    SeekBar seekBar;
    
    /** Last displayed status text / track title. */
    String statusText;
    
    /** The Audio service instance for playing audio in the background. */
    AudioService audioService;
    
    /** True if currently bound to the Audio service. */
    boolean serviceBound = false;
    
    /** True if binding has been started but not finished. */
    private boolean bindingStarted = false;
    
    /** The background image view. */
    private ImageView backgroundImage;
    
    /** A reference to the play button, for modifying its state. */
    private ImageButton playButton;

    /** Playlist manager event receiver. */
    private Audio63378$PlaylistManagerReceiver playlistReceiver;
    
    /** A reference to the pause button, for modifying its state or hiding/showing it. */
    private ImageButton pauseButton;
    
    /** Allow the list of tracks to have the ringtone option? */
    private boolean allowRingtone = true;
    
    /** Allow the list of tracks to have the "Set as notification sound" option? */
    private boolean allowNotification = true;

    /** Allow the list of tracks to have the "Set as alarm sound" option? */
    private boolean allowAlarm = true;
    
    /** Allow the list of tracks to have the "Share" option? */
    private boolean allowShare = true;
    
    /** Show the Share action when tracks are playing? */
    private boolean showShareAction = true;

    boolean featureFlag = false;
    
    /** A reference to the refresh menu item, for setting its action view. */
    private MenuItem refreshItem;
    
    /** True when a progress request came before the refresh item existed; onCreateOptionsMenu applies it. */
    private boolean showProgressOnReady;
    
    /** True if the Refresh action is shown. */
    private boolean needRefreshAction;
    
    /** The playlist used by this activity. */
    Playlist playlist;

    AudioCacheStore pendingPlaylistTask;
    
    /** Blink phase of the current time view: true when the next blink shows it, false when it hides it. */
    boolean showTimeOnNextBlink;
    
    /** True to start playback once the list has been updated. */
    boolean needsPlaylistSync;
    
    /** True if the playlist can be expanded. */
    private boolean playlistExpandable;
    
    /** Offset to apply to the index of list items. */
    private int listOffset;
    
    /** State of the play list when the activity is suspended. */
    private Parcelable listState;
    
    /** Handler for posting the results of the track info task. */
    private final Handler handler = new Handler();

    /** Audio service event receiver. */
    private Audio63378$AudioServiceReceiver audioServiceReceiver;
            
    /** Set-ringtone service event receiver. */
    private Audio63378$SetRingtoneReceiver ringtoneReceiver;
    
    /** The current device rotation, -1 if unknown. */
    private int rotation = -1;
    
    /** True if the track info dialog is showing. */
    boolean showingTrackInfo;
    
    /**
     * Vertical scroll offset of the track info dialog's scroll view; onSaveInstanceState captures
     * it only while that dialog is showing, and onCreate reads it back with 0 as the default.
     */
    int trackInfoScrollY;
    
    /**
     * Title shown in the track info dialog; onPrepareDialog shows the "track has no title" string
     * when it is null or empty. Like the fields below, it is written by onSaveInstanceState and
     * read back in onCreate.
     */
    String trackInfoTitle;
    
    /**
     * Album text for the track info dialog. For album, artist, year, shoutcast and description
     * alike, a null or empty value hides the whole row in the dialog: heading, divider line and
     * text.
     */
    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    /**
     * Description text for the track info dialog; when it is shown, onPrepareDialog also posts a
     * ScrollRunnable2 to the dialog's scroll view.
     */
    String trackInfoDescription;

    // The audio item for which track info is currently loading.
    AudioItem pendingTrackInfoItem;
    
    /**
     * The view inflated for TRACK_INFO_DIALOG in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position; both skip that work while it is null.
     */
    private View trackInfoView;
    
    /** The current track info task. */
    ExtractTask infoLoader;
    
    /** The cache service instance for storing streaming tracks locally. */
    AudioCacheService cacheService;
    
    /** True if currently bound to the cache service. */
    boolean cacheServiceBound;
    
    /** Callback for connecting to the service. */
    private ServiceConnection playerConnection = new PlayerServiceConnection63378(this);
    
    /** Callback for connecting to the cache service. */
    private ServiceConnection cacheConnection = new CacheServiceConnection2(this);
    
    /** Progress timer and callback. */
    ProgressTimer progressTimer = new ProgressTimer(new BlinkRunnable2(this));
    
    /** True if we're retaining the current configuration manually. */
    private boolean retainingConfig;
    
    /** Background task cancelled when the activity stops. */
    CacheUpdateTask loadTask;
    
    private static boolean firstRun = true;
    
    /** Formats the track info - artist, album, etc. */
    private String describeTrack(AudioItem trackInfo) {
        // Worked example: title "T", no album, artist "B" and year "Y" give "T (B, Y)", and a
        // remote track then gets a space and its URI appended. Without a title the URI alone is
        // used, and with neither desc stays empty.
        String desc = "";
        if (trackInfo != null) {
            String title = trackInfo.getTitle();
            if (title != null && title.length() > 0) {
                desc = title;
                String album = trackInfo.getAlbum();
                String artist = trackInfo.getArtist();
                String year = trackInfo.getYear();
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of album, artist and year is
                // non-empty; the values present are joined with ", " in the order album, artist,
                // year.
                if (haveAlbum || haveArtist || haveYear) {
                    desc += " (";
                    if (haveAlbum) {
                        desc += album;
                        if (haveArtist) {
                            desc += ", ";
                            desc += artist;
                        }
                        if (haveYear) {
                            desc += ", ";
                            desc += year;
                        }
                    } else if (haveArtist) {
                        desc += artist;
                        if (haveYear) {
                            desc += ", ";
                            desc += year;
                        }
                    } else if (haveYear) {
                        desc += year;
                    }
                    desc += ")";
                }
                // Only remote tracks get their URI, after one separating space.
                if (trackInfo.isRemote()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += trackInfo.getUri();
                }
            } else {
                String uri = trackInfo.getUri();
                if (uri != null && uri.length() > 0) {
                    desc = trackInfo.getUri();
                }
            }
        }
        // The text always goes through the listening_to format string, even when desc is empty.
        return getString(R.string.listening_to, desc);
    }
    
    /** Saves the specified item as a ringtone, notification sound or alarm sound. */    
    private void setAsSound(int position, int type) {
        // The checks run in this order, each ending in a long toast on failure: external storage
        // mounted, a playlist present, a valid item at the position, not a live stream and, for a
        // ringtone only, a device with a phone.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // getSoundTypeName throws for any type other than ringtone, notification or
                    // alarm; onContextItemSelected passes only those three RingtoneManager types,
                    // from groups 1 to 3.
                    if (item.getTrackType().isLiveStream()) {
                        Toast.makeText(this,
                        		getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                       Toast.LENGTH_LONG).show();
                        
                    } else {
                        // A device whose phone type is PHONE_TYPE_NONE gets no ringtone, while
                        // notification and alarm sounds are still set on it.
                        if (!isPhoneCapable() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // SetRingtoneService does the work with the item, the playlist folder
                            // and the sound type; its RINGTONE_SET or ERROR broadcast goes to the
                            // set-ringtone receiver registered in onStart.
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("fr.lornelio.coursislamiquesmp3.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("fr.lornelio.coursislamiquesmp3.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            setRingtoneIntent.putExtra("fr.lornelio.coursislamiquesmp3.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();   
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
            		getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                           Toast.LENGTH_LONG).show();
        }
    }

    /** Loads the playlist if it was previously saved. */
    private void loadPlaylist(long maxAgeMilliseconds) {
        // The manager reads the saved playlist file asynchronously and answers with
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which the playlist receiver handles; the file
        // name must be the one savePlaylist and expandPlaylist use.
        Intent intent = new Intent("fr.lornelio.coursislamiquesmp3.Audio63378.PlaylistManager.action.LOAD", null,
                                   this, Audio63378_PlaylistManager.class);
        intent.putExtra("fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.FILENAME", "Audio63378_playlist.json");
        // onCreate and onRestart pass 86400000 ms, that is one day, and onCreate passes 0 instead
        // while a track info dialog is being restored.
        intent.putExtra("fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /** Updates the playlist list on screen. */
    void updateList(ListView listView) {
        // With a null list view nothing happens, not even a requested playlist sync.
        if (listView != null) {
            // The adapter is created once and later only given the new playlist, so the list keeps
            // one adapter across loads and expansions.
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio63378));
            } else {
                PlaylistAdapter listAdapter = (PlaylistAdapter)getListAdapter();
                if (listAdapter != null) {
                    listAdapter.setPlaylist(playlist);
                }
            }

            // Restore the list position, if there was a position stored.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                // The index and pixel offset come from saveListPosition; with nothing stored both
                // are 0, so the list starts at its top.
                int index = preferences.getInt("listIndex", 0);
                int top = preferences.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }
            
            // If a playlist sync was requested, start the first track.
            if (needsPlaylistSync && playlist != null && audioService != null) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                // Java precedence makes this "idle, or paused on a different playlist", so a
                // service paused on this same playlist stays paused. The flag is cleared whether
                // or not a track was started.
                if (audioService.isIdle() || audioService.isPaused() && !isCurrent) {
                    playTrack(0);
                }
                needsPlaylistSync = false;
            }
        }
    }
    
    /** Updates the on-screen shuffle indicator.
     * 
     * @param mode The new shuffle mode.
     */
    void updateShuffleIndicator(PlaylistMode mode) {
        // The indicator is looked up on every call and ignored when missing; any mode other than
        // SHUFFLE shows the "off" image.
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                break;
            case SHUFFLE:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                break;
            }
        }   
    }
    
    /** Updates the shuffle mode setting. */
    void setShuffleMode(PlaylistMode newMode, String description) {
        // The screen's playlist is shuffled first, so the service's playlist can be compared with
        // its new order below.
        if (playlist != null) {
            playlist.setPlaylistMode(newMode);
            if (newMode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(newMode);
            if (newMode == PlaylistMode.SHUFFLE) {
                // The service's playlist is shuffled on its own only when there is no screen
                // playlist or hasSameOrder reports that the two orders differ.
                if (playlist == null || servicePlaylist.hasSameOrder(playlist) == false) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(newMode);
        // The mode is stored by enum name under PLAYLIST_MODE in the same preferences file
        // getShuffleMode reads, so valueOf can turn it back into a constant; commit writes it
        // before returning.
        SharedPreferences settings = getSharedPreferences("fr.lornelio.coursislamiquesmp3.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        // The menu items pass null, so only the on-screen shuffle toggle shows a toast.
        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }
    
    /** Updates the on-screen repeat indicator.
     * 
     * @param mode The new repeat mode.
     */
    void updateRepeatIndicator(RepeatMode mode) {
        // Each of the three modes has its own image, and any other value falls back to the "off"
        // image.
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                break;
            }
        }   
    }

    /** Updates the repeat mode setting. */
    void setRepeatMode(RepeatMode newMode, String description) {
        // The service receives the mode through its own setRepeatMode rather than through its
        // playlist, and the screen's playlist is updated as well, so both follow the new mode.
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(newMode);
        }
        updateRepeatIndicator(newMode);
        // Stored by name under REPEAT_MODE, where getRepeatMode, the repeat toggle and the options
        // menu read it.
        SharedPreferences settings = getSharedPreferences("fr.lornelio.coursislamiquesmp3.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /** If the description is not blank, shows a toast. */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // One toast is created on first use and reused, so quick mode changes replace its text
            // instead of queueing several toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /** Updates the Play/Pause buttons, hiding or showing them as necessary.
     * 
     * @param isPlaying True if the (current) track is playing, such that hitting Play later
     *                   would have no effect.
     */
    void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only when the caller reports playing and the service holds this screen's
        // playlist. For example, isPlaying true while the service plays another playlist still
        // shows Play. Once both buttons are found, exactly one of them is visible.
        boolean playingCurrentList = false;
        if (isPlaying && isPlayingCurrentPlaylist()) {
            playingCurrentList = true;
        }
        // Both buttons are looked up on first use and cached in their fields, so calls from the
        // receivers work without onCreate's lookup.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingCurrentList) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingCurrentList) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /** Returns true if the specified track has been stored in the audio cache. */
    boolean isTrackCached(String uri) {
        // The short-circuit keeps getFilePath from being called without a bound cache
        // service or with an empty URI.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /** Plays a track. Also sets the current track index.
     * 
     * @param index Index of the track to play.
     */
    void playTrack(int index) {
        // The index is set on the screen's playlist before the playlist goes to the service, so
        // the service receives it with the chosen track current.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item comes from the list adapter, so updateList must have set one before this runs;
        // adapter positions and playlist indices are treated as the same numbers here.
        AudioItem item = (AudioItem)getListAdapter().getItem(index);
        if (item != null && audioService != null) {
            // The service is started as well as bound, so playback goes on after unbinding.
            audioService.setPlaylist(playlist);
            audioService.syncPlaylistState();
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("fr.lornelio.coursislamiquesmp3.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the next updateSeekBar fill the title from the
            // service's now-playing text.
            titleView = null;
            // When not bound yet, the play intent is also used to bind, and bindingStarted makes
            // onStart skip its own binding and onStop unbind; when already bound, the seek bar is
            // refreshed at once.
            if (serviceBound == false) {
                bindingStarted = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }
    
    /** Attaches a playlist to the currently-bound background Audio playing service. */
    void attachPlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new playlist. When the service has no
        // playlist, the new one is handed over directly, without index matching.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // prepareComparison is called before the isIdenticalTo check below.
                Playlist.prepareComparison();
                // The service's playlist is compared with the screen's playlist field, not with
                // newPlaylist; when they are identical only the player state is copied and
                // newPlaylist keeps its current index.
                if (servicePlaylist.isIdenticalTo(playlist) == false) {
                    // When the service holds some other playlist, the method returns here and the
                    // service keeps its own playlist.
                    boolean attached = servicePlaylist.isSamePlaylist(newPlaylist);
                    if (!attached) {
                        return;
                    }
                    // The goal is the index of the service's current track within newPlaylist.
                    // Example: service index -1, current item not found by indexOf, but its URI at
                    // position 4 of newPlaylist, gives 4.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Get the index of the current item in the new
                            // playlist, so it can be selected in the playlist.
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        }
                    } else {
                        // When the item at the service's index is the service's current track,
                        // that index is kept. Otherwise the current track is looked up in
                        // newPlaylist, first as an item and then by URI, and a missing current
                        // track gives -1.
                        AudioItem currentItem = servicePlaylist.getItem(newIndex);
                        if (AudioItem.isSameTrack(currentItem, audioService.getCurrentItem()) == false) {
                            AudioItem item = audioService.getCurrentItem();
                            if (item != null) {
                                newIndex = newPlaylist.indexOf(item);
                                if (newIndex == -1) {
                                    newIndex = newPlaylist.indexOfUri(item.getUri());
                                }
                            } else {
                                newIndex = -1;
                            }
                            
                        }
                    }
                    // An index of -1 or out of range leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The player state is copied whenever the service had a playlist, identical to the
                // screen's or not.
                newPlaylist.setPlayerState(audioService.getPlayerState());
            }
            // The service then takes newPlaylist and syncs its state, also when it had no playlist
            // before.
            audioService.setPlaylist(newPlaylist);
            audioService.syncPlaylistState();
        }
    }
                       
    /** Displays the specified text for the total time of the track. */
    private void setTotalTime(String text) {
        // The view is cached after the first successful lookup; a layout without it makes this a
        // no-op.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    
    /** Returns the human-readable equivalent of a sound type (TYPE_RINGTONE, etc). Used to populate UI.  */
    private String getSoundTypeName(int soundType) {
        String name;
        // Any other value throws IllegalArgumentException, so callers pass only the three
        // RingtoneManager types.
        switch (soundType) {
        case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }
    
    /** Displays the specified text for the current time of the track. */
    void setCurrentTime(String text) {
        // Cached after the first successful lookup; the receivers call this with "0:00" and with
        // TimeFormatter output.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }                    
    }
            
    /** Sets the status text and shows it in the title view. */
    final void setTrackTitle(String text) {
        // statusText is stored even when the title view is missing, because the receivers compare
        // it with the "no track" text and onSaveInstanceState writes it out.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }        
    }
            
    /** Starts asynchronously expanding the playlist. */
    final void expandPlaylist() {
        // The intent is built on the application context. The playlist built below gets no track
        // arrays, only folder, expand mode, owner and the stored modes; the resource arrays go to
        // the manager as extras.
        Intent intent = new Intent("fr.lornelio.coursislamiquesmp3.Audio63378.PlaylistManager.action.EXPAND", null,
                                   getApplicationContext(), Audio63378_PlaylistManager.class);
        Playlist localPlaylist = new PlaylistBuilder(this)
                .setFolder("Audio63378/playlist_470190_511117_63378")
                .setExpandMode(ExpandMode.AUTOMATIC)
                .setPlaylistMode(getShuffleMode())
                .setRepeatMode(getRepeatMode())
                .setOwnerClass(getClass().getName())
                .build();
        if (localPlaylist != null) {
            // The playlist reaches the manager through its static field before the service starts,
            // and the PLAYLIST_EXPANDED branch of the receiver reads the result from that same
            // field.
            Audio63378_PlaylistManager.setCurrentPlaylist(localPlaylist);
            intent.putExtra("fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63378_track_files);
            intent.putExtra("fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63378_track_titles);
            intent.putExtra("fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63378_track_descriptions);
            intent.putExtra("fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63378_track_types);
            intent.putExtra("fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.FILENAME", "Audio63378_playlist.json");
            // The manager is asked to save after expanding, under the same file name loadPlaylist
            // and savePlaylist use.
            intent.putExtra("fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            // The progress shows on the refresh item, or on the next onCreateOptionsMenu if the
            // menu does not exist yet. The playlist receiver hides it on PLAYLIST_EXPANDED or on
            // an ERROR_EXPANDING status.
            showProgress();
        } else {
            // If the builder returns null, no request is sent and the current playlist is shown
            // again.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateList(getListView());
        }
    }
    
    /** Loads the repeat mode (off, one track or all tracks) from the saved shared preferences. */
    final RepeatMode getRepeatMode() {
        // A missing entry reads as OFF. valueOf never returns null, so the playlist, service and
        // OFF fallbacks below apply only when no preferences object is returned. A stored value
        // must be the name of a RepeatMode constant.
        RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences("fr.lornelio.coursislamiquesmp3.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            repeatMode = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.getRepeatMode();
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    
    /** Loads the shuffle mode (playlist sequence or random order) from the saved shared preferences. */
    final PlaylistMode getShuffleMode() {
        // The same scheme as getRepeatMode, with SEQUENTIAL as the default and the service's
        // playlist mode as one of the fallbacks.
        PlaylistMode playlistMode = null;
        SharedPreferences settings = getSharedPreferences("fr.lornelio.coursislamiquesmp3.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            playlistMode = PlaylistMode.valueOf(settings.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.getPlaylistMode();
            } else {
                if (audioService != null) {
                    playlistMode = audioService.getPlaylistMode();
                } else {
                    playlistMode = PlaylistMode.SEQUENTIAL;
                }
            }
        }
        return playlistMode;
    }
    
    /** Saves the scroll position of the current track list and the state and current track of the playlist. */
    private void saveListPosition() {
        // The first visible row and the pixel top of the first child view record the scroll
        // position, and updateList restores the pair through setSelectionFromTop; a list with no
        // child views gives offset 0.
        int index = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                // These go to the activity's own preferences, not to the shared file that holds
                // the modes, and are written only when a playlist exists.
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }
    
    /** If the audioService player is playing the current play list.
     * 
     * @return  TRUE if the current play list is the one of the service, FALSE if not. 
     */
    final boolean isPlayingCurrentPlaylist() {
        // False without a bound service or a playlist, so a true result guarantees that
        // audioService is non-null; onClick relies on this for Previous and Next.
        if (audioService != null && playlist != null) {
            return playlist.isSamePlaylist(audioService.getPlaylist());
        } else {
            return false;
        }
    }
    
    /** If the phone can receive incoming calls. */
    private boolean isPhoneCapable() {
        // A device counts as a phone when no telephony manager is returned; only PHONE_TYPE_NONE
        // counts as no phone.
        boolean phoneCapable = true;
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            if (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                phoneCapable = false;
            }
        }
        return phoneCapable;
    }
    
    /** Creates a Share (ACTION_SEND) intent with track information populated as the body text. */
    private Intent createShareIntent() {
        // The text comes from the first source available: the service's current track (its
        // now-playing text unless that is "no track", plus the URI when remote), then the screen
        // playlist's current item through describeTrack, then the app name.
        String describeText = "";
        // The service's track is described even when it belongs to another playlist.
        if (audioService != null && audioService.hasCurrentTrack()) {
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                describeText = getString(R.string.listening_to, title);
            }
            AudioItem trackInfo = audioService.getCurrentItem();
            if (trackInfo != null && trackInfo.isRemote()) {
                if (describeText.length() > 0) {
                    describeText += " ";
                }
                describeText += trackInfo.getUri();
            }       
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            describeText = describeTrack(playlist.getCurrentItem());
        }
        // Example: a service track with an empty now-playing text that is not remote leaves the
        // text empty, so the app name is used.
        if (describeText.length() == 0) {
            describeText = getString(R.string.listening_to, UiHelper.getAppName(this, colorTheme));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, describeText);
        return shareIntent;
    }
    
    /** Shows a progress indicator on the refresh menu item. */
    private void showProgress() {
        // Before the options menu exists there is no refresh item, so the request is kept in
        // showProgressOnReady and applied in onCreateOptionsMenu.
        if (refreshItem != null) {
            // Swapping the item's action view for the indeterminate progress layout shows the
            // spinner; hideProgress sets the action view back to null.
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            showProgressOnReady = false;
        } else {
            showProgressOnReady = true;
        }
    }
    
    /** Hides the progress indicator on the refresh menu item. */
    final void hideProgress() {
        // The pending flag is also cleared, so onCreateOptionsMenu does not show a progress that
        // has already ended.
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        showProgressOnReady = false;
    }

    /** Updates the position of the seek bar. */        
    final void updateSeekBar() {
        // The view is looked up on every call, because onStop clears the cached field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while the service plays this screen's playlist; with another
            // playlist or no service it is disabled and keeps its last position.
            if (audioService != null && isPlayingCurrentPlaylist()) {                
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    // The bar's maximum is the service's duration, and its progress is set from
                    // getCurrentPosition, as POSITION_CHANGED broadcasts do later.
                    seekBar.setMax(audioService.getDuration());
                    // The title is filled only when the cached view was cleared, as playTrack and
                    // onStop do.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    // A position of -1 from the service shows 0 and "0:00"; a duration of -1
                    // likewise shows "0:00" as the total.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));   
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }
                    // The next refresh is scheduled one second later, only while the service is
                    // playing, in place of one already pending.
                    if (audioService.isPlaying()) {
                        seekBar.removeCallbacks(seekUpdater);
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new ProgressSeekListener is installed on every call, replacing the previous
                // one.
                seekBar.setOnSeekBarChangeListener(new ProgressSeekListener(this));
                // updatePlayPauseButtons checks the playlist again itself, so only isPlaying is
                // passed here.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }
    
    /** Saves the playlist asynchronously. */
    final void savePlaylist() {
        // The manager saves its static current playlist, so the screen's playlist is stored there
        // before the SAVE request starts; the PLAYLIST_SAVED reply is not acted on.
        Intent intent = new Intent("fr.lornelio.coursislamiquesmp3.Audio63378.PlaylistManager.action.SAVE", null,
                                   this, Audio63378_PlaylistManager.class);
        intent.putExtra("fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.FILENAME", "Audio63378_playlist.json");
        Audio63378_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    /**
     * Only forwards to the superclass; no request codes are handled here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    /** Handles the Back button press; tracks this activity. */
	@Override
	public void onBackPressed() {
	    // The tracker is told before super, which may finish the activity.
	    ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}
	
    /** Handles Play/Pause/Previous/Next clicks. */
    @Override
    public void onClick(View v) {
        // Clicks are told apart by view ID, and a null view is ignored.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The screen's playlist goes to the service first, so the index below refers
                    // to it; playback starts at the playlist's current index, or at 0 when there
                    // is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.syncPlaylistState();
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("fr.lornelio.coursislamiquesmp3.extra.TRACK_INDEX", index);
                    // The same PLAYER_TYPE value of 0 that onStart's bind intent carries.
                    intent.putExtra("fr.lornelio.coursislamiquesmp3.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                // Pause and Stop only send an intent to the service, and do nothing without a
                // bound service.
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, it moves to the other track itself.
                // Otherwise only the screen playlist's cursor moves and the list is redrawn to
                // show the new current row, without playing anything.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } 
            } else if (id == R.id.next) {
                // Next works like Previous, with the local move marked as MANUAL.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.moveToNext(TrackAdvanceReason.MANUAL);
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } 
            } else if (id == R.id.indicator_shuffle_box) {
                // The toggle switches between SEQUENTIAL and SHUFFLE with a toast; any mode other
                // than SEQUENTIAL counts as on.
                PlaylistMode mode = getShuffleMode();
                if (mode == PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                // Each press cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, and a toast names
                // the new mode.
                RepeatMode newRepeatMode = getRepeatMode();
                switch (newRepeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean consumed = true;
        // The item ID holds the list position stored by onCreateContextMenu and the group ID
        // selects the action; listOffset is added here because the menu stores the position
        // without it.
        int position = item.getItemId();
        // An ID of -1 is not a track position, so the item goes to the superclass.
        if (position != -1) {
            position += listOffset;
            switch (item.getGroupId()) {
            // Groups 1 to 3 set the track as ringtone, notification sound or alarm sound, each
            // only while its allow flag is set.
            case 1:
                if (allowRingtone) {
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (allowNotification) {
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (allowAlarm) {
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                }
                break;
            // Share builds a new ACTION_SEND with this track's description, while the action bar
            // share describes the current track.
            case 4:
                if (allowShare) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String describeText = describeTrack(audioItem);
                            if (describeText.length() == 0) {
                                describeText = getString(R.string.listening_to, UiHelper.getAppName(this, colorTheme));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, describeText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();   
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Track info only records the item and shows the progress dialog; onPrepareDialog for
            // GET_TRACK_INFO_DIALOG starts the actual loading task.
            case 6:
                if (playlist != null) {
                    AudioItem info = playlist.getItem(position);
                    if (info != null) {
                        info.getTrackType().isLiveStream();
                        pendingTrackInfoItem = info;
                        showDialog(GET_TRACK_INFO_DIALOG);
                    }
                }
                break;
            // Groups 11 and 12 download a downloadable, non-live track, with autoplay on and off;
            // they use the bound cache service when there is one, and otherwise send a DOWNLOAD
            // intent that starts the cache service.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.requestDownload(audioItem.getUri(), false, true);
                        } else {
                            Intent saveIntent = new Intent("fr.lornelio.coursislamiquesmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            saveIntent.putExtra("fr.lornelio.coursislamiquesmp3.extra.FROM_URI", audioItem.getUri());
                            saveIntent.putExtra("fr.lornelio.coursislamiquesmp3.extra.AUTOPLAY", true);
                            startService(saveIntent);
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.requestDownload(audioItem.getUri(), false, false);
                        } else {
                            Intent saveIntent = new Intent("fr.lornelio.coursislamiquesmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            saveIntent.putExtra("fr.lornelio.coursislamiquesmp3.extra.FROM_URI", audioItem.getUri());
                            saveIntent.putExtra("fr.lornelio.coursislamiquesmp3.extra.AUTOPLAY", false);
                            startService(saveIntent);
                        }
                    }
                }
                break;
            // Cancelling a download needs a bound cache service; there is no intent fallback here.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                    	cacheService.cancelDownload(audioItem.getUri());
                    }            
                }
                break;
            // Groups 14 and 15 both play the track at the position.
            case 14:
                playTrack(position);
                break;
            case 15:
                playTrack(position);
                break;
            // Pause (16) and stop (17) act only when the service holds this playlist and the
            // position is its current track; auto-resume is turned off and the state synced first.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.syncPlaylistState();
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.syncPlaylistState();
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                }
                break;
            // Group 18 restarts a track from 0: the service's current track of this playlist is
            // also seeked to 0, and with a bound cache service the stored progress of any track is
            // reset. The list is redrawn only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.syncPlaylistState();
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(position), 0);
                        }
                        updated = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemUri(position), 0);
                        updated = true;
                    }
                    if (updated) {
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Group 19 deletes the track from the cache through the bound service, or through a
            // DELETE intent when unbound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                        	cacheService.deleteItem(audioItem.getUri());
                        } else {
                            Intent deleteIntent = new Intent("fr.lornelio.coursislamiquesmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("fr.lornelio.coursislamiquesmp3.extra.FROM_URI", audioItem.getUri());
                            startService(deleteIntent);
                        }
                    }            
                }
                break;
            default:
                // Unknown groups go to the superclass, and its result is returned.
                consumed = super.onContextItemSelected(item);
                break;
            }
        } else {
            consumed = super.onContextItemSelected(item);
        }
        return consumed;
    }
    
    /** Sets up the controls and the action bar, registers the context menu and loads or builds the playlist. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        // The playback controls are inflated into the stub; NO_ID makes the inflated view keep its
        // own ID, and a null result hides the stub.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controls = controlsStub.inflate();
            if (controls == null) {
                controlsStub.setVisibility(View.GONE);
            } else {
                TextView trackTitle = (TextView)controls.findViewById(R.id.track_title);
                if (trackTitle != null) {
                    // A color ColorParser rejects with IllegalArgumentException leaves the title's
                    // default color.
                    try {
                        int color = ColorParser.parseColor("#000000");
                        trackTitle.setTextColor(color);
                    } catch (IllegalArgumentException e) {
                    }
                }
            }
        }
        // The buttons and toggle boxes all send their clicks to onClick, which tells them apart by
        // view ID.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        View shuffleBox = findViewById(R.id.indicator_shuffle_box);
        if (shuffleBox != null) {
            shuffleBox.setOnClickListener(this);
        }
        View repeatBox = findViewById(R.id.indicator_repeat_box);
        if (repeatBox != null) {
            repeatBox.setOnClickListener(this);
        }
        // -1 marks an unset theme, so the theme is read from the settings only when none is set.
        if (colorTheme == -1) {
            // Get the color theme from the settings, storing it in colorTheme.
            colorTheme = UiHelper.getThemeId(this);
        }
        
        // The action bar is styled with the "list" style from the shared ThemeHelper and then
        // themed with colorTheme.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Set the background styles.
            UiHelper.setupActionBar(actionBar, false, styler.getStyle(this, "list"));
            UiHelper.applyTheme(this, actionBar, colorTheme);
        }
        
        ListView listView = getListView();

        // Set a handler for when an item in the list is long-pressed (called onCreateContextMenu).
        registerForContextMenu(listView);
        
        // The background image is loaded through ImageLoader and released again in onDestroy.
        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null) {
        	ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio63378_background_image);
        }

        boolean startTrackInfoTask = false;
        // These are the values onSaveInstanceState writes. startTrackInfoTask is set when a track
        // info load was pending or its dialog was showing.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            startTrackInfoTask = pendingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown at once, before any service is bound.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            showProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        // Setup depends on whether the manager is already busy. When idle, an expandable playlist
        // is requested from its saved file, and a fixed one is built from the resource arrays and
        // shown at once.
        needsPlaylistSync = false;
        if (!Audio63378_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio63378_track_types, R.array.Audio63378_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day (86400000 ms) as the maximum age of the saved file, replaced by 0 while
                // a track info dialog is pending or showing.
                long maxAgeMilliseconds = 86400000L;
                if (showingTrackInfo || startTrackInfoTask) {
                    maxAgeMilliseconds = 0;
                }
                loadPlaylist(maxAgeMilliseconds);
            } else {
                // A non-expandable playlist is built synchronously, so updateList can show it with
                // no broadcast involved.
                playlist = new PlaylistBuilder(this)
                    .setFolder("Audio63378/playlist_470190_511117_63378")
                    .setTrackArrays(this, R.array.Audio63378_track_files, R.array.Audio63378_track_titles, R.array.Audio63378_track_descriptions, R.array.Audio63378_track_types)
                    .setExpandMode(ExpandMode.AUTOMATIC)
                    .setPlaylistMode(getShuffleMode())
                    .setRepeatMode(getRepeatMode())
                    .setOwnerClass(getClass().getName())
                    .build();
                updateList(listView);
            }
        } else {
            // While the manager is busy, a recreated activity keeps the expandable flags from its
            // saved state and a fresh one recomputes them; the result arrives later through the
            // playlist receiver registered in onStart.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio63378_track_types, R.array.Audio63378_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio63378_PlaylistManager.isExpanding(this)) {
                // If it's expanding, the Refresh action shows a progress indicator.
                showProgress();
            }
        }
        
        // Set the volume buttons to adjust the media.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityTracker.onCreate(this);
        AppInitializer.initialize(this);
        
        // The display's current rotation is kept in rotation, which stays -1 when no display is
        // returned.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }
    
    /** Creates a context menu for a track list item. */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // The cast holds because the context menu is registered only on the list view.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The position plus listOffset is checked against the playlist, while each menu item
        // stores the raw position; onContextItemSelected adds the offset again.
        int position = info.position + listOffset;
        boolean hasTrack = false;
        if (playlist != null && playlist.isValidIndex(position)) {
            hasTrack = true;
        }
        if (hasTrack) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                String title = item.getTitle();
                menu.setHeaderTitle(title);
                // Each entry uses its group ID as the action and the raw position as its item ID;
                // track info is offered only when the item could be read.
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            } 
            // The ringtone entry is offered only on devices with a phone, the same check
            // setAsSound makes.
            if (allowRingtone && isPhoneCapable()) {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotification) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarm) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
        // With managed dialogs, each ID is created once here and passed through onPrepareDialog
        // before every show.
        case AUDIO_ABOUT_DIALOG:
            dialog = AboutDialogHelper.createAboutDialog(this);
            break;
        case TRACK_INFO_DIALOG:
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll position; the OK button and cancel listener
            // each get this activity.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
                            .setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new ResetFlagOnClick(this))
                            .setOnCancelListener(new ResetFlagOnCancel(this))
                            .create();
        	break;
        case GET_TRACK_INFO_DIALOG:
        	// An indeterminate progress dialog whose cancel listener is a CancelTaskOnCancel
        	// holding this activity.
        	ProgressDialog progress = new ProgressDialog(this);
        	dialog = progress;
        	progress.setMessage(getString(R.string.getting_track_info));
        	progress.setIndeterminate(true);
            progress.setOnCancelListener(new CancelTaskOnCancel(this));
        	break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater baseMenuInflater = getSupportMenuInflater();
        baseMenuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share provider's intent is built from the current track when the menu is created.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareProvider = (ShareActionProvider)shareItem.getActionProvider();
                if (shareProvider != null) {
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    shareProvider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        baseMenuInflater.inflate(R.menu.default_options_menu, menu);
        // The Refresh item is only kept when the playlist can be refreshed.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // A progress request made before the menu existed is applied now that the refresh item
            // is known.
            if (showProgressOnReady) {
                showProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
		return super.onCreateOptionsMenu(menu);
	}
	
    /** Cancels the track info task and releases the background image. */
    @Override
    protected void onDestroy() {
        ActivityTracker.onDestroy(this);
        super.onDestroy();
        // The track info task is cancelled with interruption; clearing both the drawable and the
        // background releases the loaded background image.
        if (infoLoader != null) {
            infoLoader.cancel(true);
            infoLoader = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        if (backgroundImage != null) {
        	backgroundImage.setImageDrawable(null);
        	backgroundImage.setBackgroundDrawable(null);
        	backgroundImage = null;
        }
    }
    
    /** Handles list item clicks. */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Example: with listOffset 0, tapping row 3 plays track 3; a negative index is ignored.
        int trackIndex = position + listOffset;
        if (trackIndex >= 0) {
            playTrack(trackIndex);
        }
        super.onListItemClick(l, v, position, id);
    }

    /** Handles option selections, such as stopping the Audio or changing the play modes. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
        // The scroll position is saved first so updateList can restore it once the expanded
        // playlist arrives.
        case R.id.refresh:
            saveListPosition();
            expandPlaylist();
            handled = true;
            break;
        case R.id.share:
            startActivity(createShareIntent());
            handled = true;
            break;
        // The shuffle items leave handled false, so after changing the mode they are also passed
        // to UiHelper.handleOptionsItem and then the superclass.
        case R.id.shuffle_mode_on:
            setShuffleMode(PlaylistMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(PlaylistMode.SEQUENTIAL, null);
            break;
        // The repeat items count as handled only when a playlist exists; otherwise they go on to
        // UiHelper and the superclass like unknown items.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        // This item shows the "no current track" toast on every selection.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        }
        if (handled) {
            return true;
        } else {
            // Unhandled items go first to UiHelper and, if it returns false, to the superclass.
            return UiHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
        }
    }

    /** Handles suspend-activity requests. Saves the scroll position of the list and the playlist state. */
    @Override
    protected void onPause() {
    	ActivityTracker.onPause(this);
        super.onPause();
        // The list position and playlist state are saved each time the activity leaves the
        // foreground; retainingConfig, set by onRetainNonConfigurationInstance, is cleared here.
        saveListPosition();
        retainingConfig = false;
    }
    
    /** Handles preparation for showing the dialog. */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // The fields are filled only while showingTrackInfo is set and the view exists; the
            // title row is always shown, with the "no title" string when empty.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // Each optional field has a heading, a divider line and a text view, all shown
                    // together when the value is non-empty and hidden together otherwise; album,
                    // year, shoutcast and description repeat this pattern.
                    View infoHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View infoLine = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (infoHeading != null) {
                            infoHeading.setVisibility(View.VISIBLE);
                        }
                        if (infoLine != null) {
                            infoLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (infoHeading != null) {
                            infoHeading.setVisibility(View.GONE);
                        }
                        if (infoLine != null) {
                            infoLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    infoHeading = trackInfoView.findViewById(R.id.album_heading);
                    infoLine = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (infoHeading != null) {
                            infoHeading.setVisibility(View.VISIBLE);
                        }
                        if (infoLine != null) {
                            infoLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (infoHeading != null) {
                            infoHeading.setVisibility(View.GONE);
                        }
                        if (infoLine != null) {
                            infoLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    infoHeading = trackInfoView.findViewById(R.id.year_heading);
                    infoLine = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (infoHeading != null) {
                            infoHeading.setVisibility(View.VISIBLE);
                        }
                        if (infoLine != null) {
                            infoLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (infoHeading != null) {
                            infoHeading.setVisibility(View.GONE);
                        }
                        if (infoLine != null) {
                            infoLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    infoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    infoLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (infoHeading != null) {
                            infoHeading.setVisibility(View.VISIBLE);
                        }
                        if (infoLine != null) {
                            infoLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (infoHeading != null) {
                            infoHeading.setVisibility(View.GONE);
                        }
                        if (infoLine != null) {
                            infoLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    infoHeading = trackInfoView.findViewById(R.id.description_heading);
                    infoLine = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (infoHeading != null) {
                            infoHeading.setVisibility(View.VISIBLE);
                        }
                        if (infoLine != null) {
                            infoLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                // Posted to the scroll view's queue instead of run at once, and
                                // only when a description is shown.
                                sv.post(new ScrollRunnable2(this, sv));
                            }
                        }
                    } else {
                        if (infoHeading != null) {
                            infoHeading.setVisibility(View.GONE);
                        }
                        if (infoLine != null) {
                            infoLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == GET_TRACK_INFO_DIALOG) {
            // The loader depends on the track: live streams use LiveInfoTask with a stream
            // handler, assets use MediaMetadataTask on an asset file descriptor, and other tracks
            // use UrlInfoTask on the URI. The running task is kept in infoLoader so onDestroy can
            // cancel it.
            AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.getTrackType().isLiveStream()) {
                    pendingTrackInfoItem = item;
                    StreamInfoHandler63378 localStreamHandler;
                    localStreamHandler = new StreamInfoHandler63378(this, pendingTrackInfoItem);
                    LiveInfoTask localLiveInfoTask = new LiveInfoTask(localStreamHandler);
                    infoLoader = localLiveInfoTask;
                    localLiveInfoTask.execute(pendingTrackInfoItem.getUri());
                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoCallback localTrackInfoCallback = new TrackInfoCallback(this, pendingTrackInfoItem);
                    if (item.isAsset()) {
                        MediaMetadataTask localMediaMetadataTask = new MediaMetadataTask(localTrackInfoCallback);
                        infoLoader = localMediaMetadataTask;
                        try {
                            // Assets are opened relative to the playlist folder: folder "F" and
                            // URI "a.mp3" give "F/a.mp3". A playlist still loading after a rotation
                            // has the screen's folder.
                            String name = item.getUri();
                            String folderPath = playlist != null ? playlist.getFolder() : "Audio63378/playlist_470190_511117_63378";
                            if (folderPath != null && !"".equals(folderPath)) {
                                name = folderPath + "/" + name;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(name);
                            localMediaMetadataTask.execute(fd);
                        } catch (IOException e) {
                            // When the asset cannot be opened, the task and pending item are
                            // dropped and a PlaybackStartRunnable for the item is posted to the
                            // handler.
                            e.printStackTrace();
                            infoLoader = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                            	handler.post(new PlaybackStartRunnable(this, item));
                            }                            	
                        }
                    } else {
                        UrlInfoTask localUrlInfoTask = new UrlInfoTask(localTrackInfoCallback);
                        infoLoader = localUrlInfoTask;
                        localUrlInfoTask.execute(item.getUri());
                    }
                }
            } else {
                // With no pending item, no task starts and a TrackInfoErrorRunnable2 is posted
                // instead.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable2(this));
                }
            }
        }
    }
    
    /** Checks the menu items of the current shuffle and repeat modes. */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked entries follow the stored modes each time the menu is prepared, so changes
        // made through the on-screen toggles show up too.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem shuffleOption = null;
                PlaylistMode mode = getShuffleMode();
                if (mode == PlaylistMode.SEQUENTIAL) {
                    shuffleOption = shuffleSubMenu.findItem(R.id.shuffle_mode_off); 
                } else {
                    shuffleOption = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
                }
                if (shuffleOption != null) {
                    shuffleOption.setChecked(true);
                }
            }
        }
        
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                MenuItem repeatOption = null;
                RepeatMode repeatMode = getRepeatMode();
                // Any repeat mode not listed checks the "off" entry.
                switch (repeatMode) {
                case OFF:
                    repeatOption = repeatSubMenu.findItem(R.id.repeat_mode_off);
                    break;
                case ONE_TRACK:
                    repeatOption = repeatSubMenu.findItem(R.id.repeat_mode_single);
                    break;
                case ALL_TRACKS:
                    repeatOption = repeatSubMenu.findItem(R.id.repeat_mode_all);
                    break;
                default:
                    repeatOption = repeatSubMenu.findItem(R.id.repeat_mode_off);
                    break;
                }
                if (repeatOption != null) {
                    repeatOption.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /** Tracks this activity; refreshes the playlist. */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Refresh the playlist, if it was expandable, in case there's an update.
        if (playlistExpandable) {
            ActivityTracker.onRestart();
            // Only two statuses lead to work: EXPANDED expands the playlist again, and SAVED
            // reloads it with the one-day maximum age; any other status leaves the list as it is.
            // The tracker is told of the restart only for expandable playlists.
            PlaylistStatus status = Audio63378_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }
    
    /** Handles return to activity. Reads the saved state of the list. */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
        // Kept in listState until onResume applies it to the list view.
        listState = savedInstanceState.getParcelable("listState");
    }
    
    /** Restores the saved state of the list, if there is one. */
    @Override
    protected void onResume() {
        super.onResume();

        // Load the track list state.
        if (listState != null) {
            // Applied once and cleared, so a later resume without a new saved state leaves the
            // scroll position alone.
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        ActivityTracker.onResume(this);
    }
    
    /** Notes that the activity is about to be restarted, rather than finished. */
    @Override
    public Object onRetainNonConfigurationInstance() {
        // The flag is set here and cleared on the next onPause; the superclass result is returned
        // unchanged.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    /** Handles requests to save the activity state. Saves the state of the list, the track info
     *  and the status text.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    	super.onSaveInstanceState(savedInstanceState);
        // The list state is also kept in listState, so onResume restores it if the activity
        // resumes without being recreated.
        listState = getListView().onSaveInstanceState();
        savedInstanceState.putParcelable("listState", listState);
        // A null pending item is not written, and onCreate then reads null for it.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog is showing and its view exists;
        // otherwise it is not written and onCreate reads 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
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
        // These keys are the ones onCreate reads back from the saved state.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", showProgressOnReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /** Handles initial display of the activity and reconnecting to the Audio service. */
	@Override
    protected void onStart() {
        super.onStart();
        ActivityTracker.onStart(this);
        
        UiHelper.updateActionBar(getSupportActionBar(), colorTheme);
        
        // The player type is read again from the podcast preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // The audio and cache services are bound together, only when no audio binding exists or is
        // in progress.
        if (!serviceBound && !bindingStarted) {
            bindingStarted = true;
            Intent audioIntent = new Intent("fr.lornelio.coursislamiquesmp3.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("fr.lornelio.coursislamiquesmp3.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, playerConnection, BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null; onStop unregisters it and
        // nulls the field, so every start registers one new instance.
        if (audioServiceReceiver == null) {
            // The filter lists the five actions the audio service receiver tells apart.
            IntentFilter filter = new IntentFilter("fr.lornelio.coursislamiquesmp3.broadcast.STATE_CHANGED");
            filter.addAction("fr.lornelio.coursislamiquesmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("fr.lornelio.coursislamiquesmp3.broadcast.POSITION_CHANGED");
            filter.addAction("fr.lornelio.coursislamiquesmp3.broadcast.TRACK_CHANGED");
            filter.addAction("fr.lornelio.coursislamiquesmp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio63378$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("fr.lornelio.coursislamiquesmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("fr.lornelio.coursislamiquesmp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio63378$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Playlist manager results are received only between onStart and onStop; onRestart
            // reads the manager's stored status for results sent while stopped.
            IntentFilter filter = new IntentFilter("fr.lornelio.coursislamiquesmp3.Audio63378.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("fr.lornelio.coursislamiquesmp3.Audio63378.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("fr.lornelio.coursislamiquesmp3.Audio63378.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("fr.lornelio.coursislamiquesmp3.Audio63378.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("fr.lornelio.coursislamiquesmp3.Audio63378.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio63378$PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // The seek bar is synced at once, and stays disabled while audioService is null.
        updateSeekBar();
    }

    /** Handles hiding the activity. */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on every stop, unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio63378_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The background task is cancelled with interruption and dropped.
        if (loadTask != null) {
        	loadTask.cancel(true);
        	loadTask = null;
        }
        // A binding still pending is unbound too.
        if (serviceBound || bindingStarted) {
            // Both flags are reset so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            bindingStarted = false;
        }
        // The cache connection is unbound only when cacheServiceBound is set.
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        
        // Unregistering and nulling each receiver pairs with the null checks in onStart.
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
        
        // Cleared so the next updateSeekBar and setTrackTitle look the views up again.
        titleView = null;
        seekBar = null;
        // Also clears any pending showProgressOnReady request.
        hideProgress();
        // The tracker is told last, after all cleanup.
        ActivityTracker.onStop(this);
    }

	/**
	 * Leaving through a user action such as the Home key triggers nothing extra in this activity.
	 */
	@Override
	protected void onUserLeaveHint() {
	}
    
    /** Periodic update of the seek bar while the Audio service is playing. */
    Runnable seekUpdater = new ProgressUpdater2(this);

}
