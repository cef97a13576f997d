/*
 * List activity that shows one set of audio tracks, defined by resource arrays, and drives a
 * separately bound audio service and cache service from it. On create it either builds the
 * playlist straight from the arrays or asks Audio63428_PlaylistManager to load a saved copy and,
 * failing that, to expand one. The receiver classes handle the manager's answers and call back
 * into refreshList, syncServicePlaylist and the update methods here. Playback commands go to the
 * service as intents, and its broadcasts and the progress runnable keep the seek bar, times, title
 * and buttons current. onStart binds both services and registers three receivers, and onStop
 * undoes all of it, so service and view fields are only dependable between the two.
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
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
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

public class Audio63428
extends SherlockListActivity
implements View.OnClickListener {
    private static boolean ENABLED = true;
    /**
     * Created in the static initializer at the end of the class, so onCreate can always ask it for
     * the list action bar style.
     */
    private static ThemeHelper sLayoutHelper;
    
    /**
     * Set by onRetainNonConfigurationInstance and reset on every pause.
     */
    private boolean retainingConfig;
    /**
     * When true, refreshList starts track 0 if the service is idle or paused on another playlist,
     * then clears it. It stays set while no playlist or no service is available.
     */
    boolean needsSync;
    /**
     * List scroll state carried from onRestoreInstanceState to onResume, where it is applied once
     * and then cleared.
     */
    private Parcelable listState;
    /**
     * Added to each list row to get a playlist index. It keeps its default of 0 in this class, so
     * a row number and a playlist index are the same.
     */
    private int listOffset;
    
    /**
     * Playlist this screen shows. It is null until built in onCreate or delivered by the playlist
     * receiver, so most methods check it first.
     */
    Playlist playlist;
    /**
     * True when the track arrays need the playlist manager; onRestart reloads and onStop saves the
     * playlist only in that case.
     */
    private boolean playlistExpandable;
    
    private boolean shareMenuEnabled = true;
    /**
     * Refresh item of the options menu, kept so a progress view can be swapped in; null before the
     * menu exists or when the menu has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a progress request made while refreshMenuItem was null; onCreateOptionsMenu carries
     * it out, and it survives recreation through the saved state.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh item; true for expandable playlists.
     */
    private boolean needRefreshAction;
    
    /**
     * Each of these flags gates both the matching context menu entry and its handling in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private Audio63428$PlaylistManagerReceiver playlistReceiver;
    private Audio63428$SetRingtoneReceiver ringtoneReceiver;
    private boolean shareEnabled = true;
    
    /**
     * Package-visible so the receivers can read it. It is null until the service is bound and
     * again after onDestroy, so every caller checks it.
     */
    AudioService audioService;
    private Audio63428$AudioServiceReceiver audioServiceReceiver;
    /**
     * Guards the cache service bind in onStart and its unbind in onStop.
     */
    boolean cacheServiceBound;
    boolean serviceBound = false;
    /**
     * Set once bindService is called and before the connection is reported, so onStart does not
     * bind twice and onStop still unbinds a binding that has not completed.
     */
    private boolean serviceBindingPending = false;
    /**
     * Re-read from the podcast preferences on every start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    boolean showTimeOnNextBlink = false;
    /**
     * Cache service, or null while unbound; download and delete requests then go to
     * AudioCacheService as intents.
     */
    AudioCacheService cacheService;
    AsyncTask<?, ?, ?> trackLoader;
    
    /**
     * Views are looked up lazily and cached; onStop clears seekBar and trackTitleView so they are
     * found afresh after a restart.
     */
    TextView timeCurrentView;
    private TextView timeTotalView;
    SeekBar seekBar;
    
    /**
     * The track info fields below survive recreation through onSaveInstanceState and fill the
     * dialog in onPrepareDialog.
     */
    boolean trackInfoShowing;
    /**
     * Ids passed to showDialog and handled in onCreateDialog and onPrepareDialog; id 0 is the
     * about dialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;
    private View trackInfoView;
    private Toast toast = null;
    private AsyncTask<?, ?, ?> trackInfoTask;
    /**
     * Metadata task started for the progress dialog; cancelled and cleared in onDestroy.
     */
    ExtractTask pendingTask;
    /**
     * Track whose details the progress dialog is fetching. It is saved across recreation, and when
     * present at create the playlist file is loaded with maxAge 0 instead of one day.
     */
    AudioItem pendingTrack;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    
    /**
     * -1 means not yet resolved; onCreate fills it from UiHelper, and the share and action bar
     * code read it.
     */
    int themeIndex = -1;
    private ImageView backgroundImage;
    
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing; the service receiver
     * compares it with the no_track string.
     */
    String statusText;

    /**
     * Created on the main thread with the activity, so handlers posted from onPrepareDialog run
     * after that method returns.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    
    /**
     * The connection objects are given this activity so that their callbacks can reach it.
     */
    private ServiceConnection playerConnection = new PlayerServiceConnection2(Audio63428.this);
    private ServiceConnection cacheConnection = new StreamCacheServiceConnection(Audio63428.this);
    
    /**
     * Blinks the elapsed time while paused; the service and playlist receivers start and stop it.
     */
    ProgressTimer progressTicker = new ProgressTimer(new StreamBlinkRunnable(Audio63428.this));
    
    /**
     * Posted on the seek bar one second ahead by updateSeekBar while the service is playing.
     */
    Runnable progressRunnable = new StreamProgressUpdater(Audio63428.this);
    
    /**
     * Builds the text wrapped by the listening_to string. With a title, any non-empty artist, album
     * and year follow in brackets in that order, then the URL when the item shows it: title Song,
     * artist A, year Y, URL u shown gives "Song (A, Y) u". With no title the URL alone is used and
     * nothing else is added. A null track gives an empty title, but the result still goes through
     * listening_to.
     */
    private String buildNowPlayingText(AudioItem track)
    {
        
        String trackTitle = "";
        boolean hasArtist = false;
        boolean hasAlbum = false;
        boolean hasYear = false;
        
        if (track != null)
        {
            trackTitle = track.getTitle();
            
            if (trackTitle == null || trackTitle.length() <= 0)
            {
                String url = track.getUri();
                if (url == null || url.length() <= 0)
                {
                    trackTitle = "";
                }
                else
                {
                    trackTitle = track.getUri();
                }
            }
            else
            {
                String artist = track.getArtist();
                String album = track.getAlbum();
                String year = track.getYear();
                
                // Empty strings count as absent, so an artist of "" adds nothing to the brackets.
                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasYear = year != null && year.length() > 0;
                
                if (hasArtist || hasAlbum || hasYear)
                {
                    // Only non-empty parts go into the brackets, joined by ", ": album B alone
                    // gives "Song (B)", and album B with year Y gives "Song (B, Y)".
                    trackTitle += " (";
                    
                    if (hasArtist)
                    {
                        trackTitle += artist;
                        
                        if (hasAlbum)
                        {
                            trackTitle += ", " + album;
                        }
                        
                        if (hasYear)
                        {
                            trackTitle += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        trackTitle += album;
                        
                        if (hasYear)
                        {
                            trackTitle += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        trackTitle += year;
                    }
                        
                    trackTitle += ")";
                }
                
                // The URI is appended after a space only for items whose isRemote is true.
                if (track.isRemote())
                {
                    if (trackTitle.length() > 0)
                    {
                        trackTitle += " ";
                    }
                    
                    trackTitle += track.getUri();
                }
            }
        }
        
        return getString(R.string.listening_to, trackTitle);
    }
    
    /**
     * Checks a ringtone request and hands the work to SetRingtoneService. External storage must be
     * mounted, a playlist must exist, pos must be a valid index and the track must not be a live
     * stream; a ringtone, unlike a notification or alarm sound, also needs phone hardware. Each
     * failed check shows a long toast instead. getRingtoneTypeName throws for anything but the
     * three RingtoneManager types, so type must be one of them.
     */
    private void setAsRingtone(int pos, int type)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            // We can read and write the media
            if (playlist != null)
            {
                AudioItem item = null;
                // An invalid index leaves item null, which is reported with
                // error_could_not_get_selected_item.
                if (playlist.isValidIndex(pos))
                {
                    item = playlist.getItem(pos);
                }
                if (item != null)
                {
                    if (item.getTrackType().isLiveStream())
                    {
                        // Can't use a live stream as a ringtone
                        Toast.makeText(Audio63428.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Only TYPE_RINGTONE is refused without phone hardware; notification and
                        // alarm sounds still go ahead.
                        if (!isPhoneSupported() && type == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(Audio63428.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // The item, its playlist folder and the type go to the service;
                            // SetRingtoneReceiver listens for the RINGTONE_SET and ERROR answers.
                            Intent intent = new Intent(Audio63428.this, SetRingtoneService.class);
                            intent.putExtra("fr.lornelio.coursislamiquesmp3.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("fr.lornelio.coursislamiquesmp3.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            intent.putExtra("fr.lornelio.coursislamiquesmp3.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(Audio63428.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Audio63428.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // We can't read or write external media
            Toast.makeText(Audio63428.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Asks the playlist manager to load the saved JSON file. maxAge is passed on in milliseconds:
     * onCreate and onRestart give 86400000, one day. The playlist receiver handles the
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED answer.
     */
    private void loadPlaylistFile(long maxAge)
    {
        Intent intent = new Intent("fr.lornelio.coursislamiquesmp3.Audio63428.PlaylistManager.action.LOAD", null, Audio63428.this, Audio63428_PlaylistManager.class);
        intent.putExtra("fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.FILENAME", "Audio63428_playlist.json");
        intent.putExtra("fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    
    /**
     * Shows playlist in the list: the first call creates the PlaylistAdapter, and later calls swap
     * the playlist into the existing adapter. It then restores the scroll position saved by
     * savePreferences and, when needsSync is set, may start playback. A null list view makes it do
     * nothing; a null playlist is passed to the adapter as is.
     */
    void refreshList(ListView listView)
    {
        if (listView != null)
        {
            if (getListAdapter() == null)
            {
                setListAdapter(new PlaylistAdapter(Audio63428.this, playlist, R.layout.audio_list_row_audio63428));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }
            
            // These preferences are private to this activity; listIndex and listTop default to 0,
            // so a first run shows the top of the list.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                int listIndex = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, top);
            }
            
            if (needsSync && playlist != null && audioService != null)
            {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Starts from track 0 when the service has nothing to play or is paused on another
                // playlist; a service already on this playlist is left alone.
                if (audioService.isIdle() ||
                        (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrackAt(0);
                }
                
                needsSync = false;
            }
        }
    }
    
    /**
     * Any mode other than SHUFFLE shows the off icon; a null mode would make the switch throw
     * NullPointerException.
     */
    void updateShuffleIndicator(PlaylistMode shuffle)
    {
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            switch (shuffle)
            {
                case SHUFFLE:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }
    
    /**
     * Applies a shuffle mode to this screen's playlist and to the service's playlist, updates the
     * indicator, stores the mode name under PLAYLIST_MODE and shows message when it is non-empty.
     * Turning shuffle on always reshuffles this screen's playlist.
     */
    private void setShuffleMode(PlaylistMode shuffle, String message)
    {
        if (playlist != null)
        {
            playlist.setPlaylistMode(shuffle);
            if (shuffle == PlaylistMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        
        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        
        if (servicePlaylist != null)
        {
            servicePlaylist.setPlaylistMode(shuffle);
            if (shuffle == PlaylistMode.SHUFFLE)
            {
                // The service playlist is reshuffled only when its order differs from this one:
                // when both are the same object, the shuffle above already covers it and it is not
                // shuffled twice.
                if (playlist == null ? true : !servicePlaylist.hasSameOrder(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        
        updateShuffleIndicator(shuffle);
        
        // getPlaylistMode reads this key, so this write decides what the next toggle, menu check
        // and playlist load see; commit writes it before returning.
        SharedPreferences prefs = getSharedPreferences("fr.lornelio.coursislamiquesmp3.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }
    
    /**
     * Maps each RepeatMode to its indicator icon; any other value shows the off icon.
     */
    void updateRepeatIndicator(RepeatMode repeat)
    {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            switch (repeat)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }
    
    /**
     * Sets repeat on the service and on this playlist, redraws the indicator, stores the name
     * under REPEAT_MODE and shows message when it is non-empty. Unlike shuffle, the service gets
     * the mode directly rather than through its playlist.
     */
    private void setRepeatMode(RepeatMode repeat, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeat);
        }
        
        if (playlist != null)
        {
            playlist.setRepeatMode(repeat);
        }
        
        updateRepeatIndicator(repeat);
        
        SharedPreferences prefs = getSharedPreferences("fr.lornelio.coursislamiquesmp3.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }
    
    /**
     * Keeps a single Toast and changes its text, so every message reuses the same toast object.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(Audio63428.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }
    
    /**
     * Shows exactly one of play and pause: pause only when isPlaying is true and the service holds
     * this screen's playlist, play otherwise. Each button is looked up once and skipped if the
     * layout lacks it.
     */
    void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPause = false;
        
        if (isPlaying && isPlayingCurrentPlaylist())
        {
            showPause = true;
        }
        
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * True only when the cache service is bound, url is non-empty and the file at the cache's path
     * for that url exists; an unbound cache service always gives false.
     */
    boolean isCached(String url)
    {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getFilePath(url)).exists();
    }
    
    /**
     * Plays the track at pos through the service: sets the playlist's current index, hands the
     * playlist to the service, turns off auto-resume and sends the play action with TRACK_INDEX.
     * Nothing is sent while the service is unbound.
     */
    void playTrackAt(int pos)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(pos);
        }
        
        // The track is read from the list adapter, so refreshList must have set one; pos is passed
        // to getItem unchanged.
        AudioItem currentTrack = (AudioItem)getListAdapter().getItem(pos);
        if (currentTrack != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                
                audioService.syncPlaylistState();
                
                audioService.setAutoResume(false);
                
                Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio63428.this, audioService.getClass());
                playIntent.putExtra("fr.lornelio.coursislamiquesmp3.extra.TRACK_INDEX", pos);
                
                startService(playIntent);
                
                // Dropping the cached title view makes the next updateSeekBar look it up again and
                // take the title from the service.
                trackTitleView = null;
                
                // When the service is not yet bound, it is bound with the same play intent and the
                // seek bar is not updated here.
                if (!serviceBound)
                {
                    serviceBindingPending = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateSeekBar();
                }
            }
        }
    }
    
    /**
     * Points the service at newPlaylist without losing its place. If the service holds a playlist
     * that is not identical to the playlist field but is the same playlist, the service's current
     * track is located in newPlaylist and made its current index. A service holding a different
     * playlist is left untouched. With no service playlist, newPlaylist is installed directly. The
     * identity check uses the playlist field, which the receiver sets to newPlaylist before
     * calling.
     */
    void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepareComparison();
                if (!servicePlaylist.isIdenticalTo(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when its item there is still the item being
                    // played. Otherwise, for example with index -1, that item is searched for in
                    // newPlaylist, first by indexOf and then by URI, and the result is -1 if both
                    // fail or nothing is playing.
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        // Look for the track the service is playing in the new playlist
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(item.getUri());
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    
                    // An index still -1 or out of range leaves newPlaylist's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                
                // Also runs for identical playlists, so the list shows the service's play state in
                // every case.
                newPlaylist.setPlayerState(audioService.getPlayerState());
            }
            
            audioService.setPlaylist(newPlaylist);
            audioService.syncPlaylistState();
        }
    }
    
    private void setTotalTimeText(String timeString)
    {
        if (timeTotalView == null)
        {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null)
        {
            timeTotalView.setText(timeString);
        }
    }
    
    /**
     * Returns the string resource naming a RingtoneManager type; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        String name;
        switch (type)
        {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        
        return name;
    }
    
    void setCurrentTimeText(String timeString)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(timeString);
        }
    }
    
    /**
     * statusText records the text even when the view is missing, so it can be saved in the
     * instance state and compared with no_track.
     */
    void setTrackTitle(String status)
    {
        statusText = status;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(status);
        }
    }
    
    /**
     * Starts an expansion in the playlist manager: a fresh playlist with the current shuffle and
     * repeat modes goes into the manager's static field, and the intent names the resource arrays
     * to fill it from. The result is saved after expanding, and the refresh progress runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it. If the builder returns null, the
     * existing list is redrawn instead.
     */
    void expandPlaylist()
    {
        Intent intent = new Intent("fr.lornelio.coursislamiquesmp3.Audio63428.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio63428_PlaylistManager.class);
        
        Playlist p = new PlaylistBuilder(Audio63428.this)
                        .setFolder("Audio63428/playlist_470190_511117_63428")
                        .setExpandMode(ExpandMode.AUTOMATIC)
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(getRepeatMode())
                        .setOwnerClass(getClass().getName())
                        .build();
        
        if (p != null)
        {
            // Stored before startService so that the manager finds the playlist to fill when it
            // handles EXPAND.
            Audio63428_PlaylistManager.setCurrentPlaylist(p);
            
            intent.putExtra("fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63428_track_files);
            intent.putExtra("fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63428_track_titles);
            intent.putExtra("fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63428_track_descriptions);
            intent.putExtra("fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63428_track_types);
            intent.putExtra("fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.FILENAME", "Audio63428_playlist.json");
            intent.putExtra("fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            
            startService(intent);
            
            showRefreshProgress();
        }
        else
        {
            Toast.makeText(Audio63428.this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }
    
    /**
     * Reads REPEAT_MODE from shared preferences, defaulting to OFF. valueOf never returns null, so
     * the playlist and service fallbacks run only if getSharedPreferences returned null; a stored
     * name that is not a RepeatMode constant makes valueOf throw.
     */
    RepeatMode getRepeatMode()
    {
        RepeatMode repeat = null;
        
        SharedPreferences prefs = getSharedPreferences("fr.lornelio.coursislamiquesmp3.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            repeat = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeat == null)
        {
            if (playlist != null)
            {
                repeat = playlist.getRepeatMode();
            }
            else if (audioService != null)
            {
                repeat = audioService.getRepeatMode();
            }
            else
            {
                repeat = RepeatMode.OFF;
            }
        }
        return repeat;
    }
    
    /**
     * Same lookup for PLAYLIST_MODE, defaulting to SEQUENTIAL; the fallbacks below run only
     * without preferences, and an unknown stored name throws.
     */
    PlaylistMode getPlaylistMode()
    {
        PlaylistMode shuffle = null;
        
        SharedPreferences prefs = getSharedPreferences("fr.lornelio.coursislamiquesmp3.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            shuffle = PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
        }
        if (shuffle == null)
        {
            if (playlist != null)
            {
                shuffle = playlist.getPlaylistMode();
            }
            else if (audioService != null)
            {
                shuffle = audioService.getPlaylistMode();
            }
            else
            {
                shuffle = PlaylistMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }
    
    /**
     * Stores the first visible row and its top pixel offset so refreshList can put the list back
     * exactly, plus the playlist's player state and current index. Example: row 5 scrolled so its
     * top is at -12 is saved as listIndex 5 and listTop -12.
     */
    private void savePreferences()
    {
        int listIndex = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        // An empty list has no child at 0, so the offset is stored as 0.
        int top = (v == null) ? 0 : v.getTop();
        
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", top);
                
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }
    
    /**
     * True only when the service is bound, a playlist exists and isSamePlaylist matches it to the
     * service's playlist; whether anything is actually playing is not checked.
     */
    boolean isPlayingCurrentPlaylist()
    {
        boolean isSamePlaylist = false;
        if (audioService != null)
        {
            if (playlist != null)
            {
                if (playlist.isSamePlaylist(audioService.getPlaylist()))
                {
                    isSamePlaylist = true;
                }
            }
        }
        return isSamePlaylist;
    }
    
    /**
     * A missing TelephonyManager counts as supported; only PHONE_TYPE_NONE returns false.
     */
    private boolean isPhoneSupported()
    {
        TelephonyManager tmgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean supported = (tmgr == null) || (tmgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return supported;
    }
    
    /**
     * Builds a text/plain ACTION_SEND intent describing what is playing. With a current service
     * track, its now-playing text goes into listening_to unless it is empty or the no_track
     * string, and a remote track's URI is appended. Otherwise, if the playlist has a current
     * index, its current item is formatted by buildNowPlayingText.
     */
    private Intent buildShareIntent()
    {
        String trackTitle = "";
        
        if (audioService != null && audioService.hasCurrentTrack())
        {
            String title = audioService.getNowPlayingText();
            if (title == null || title.length() <= 0 || title.equals(getString(R.string.no_track)))
            {
                trackTitle = "";
            }
            else
            {
                trackTitle = getString(R.string.listening_to, title);
            }
            
            AudioItem track = audioService.getCurrentItem();
            if (track != null)
            {
                if (track.isRemote())
                {
                    if (trackTitle.length() > 0)
                    {
                        trackTitle += " ";
                    }
                    
                    trackTitle += track.getUri();
                }
            }
        }
        else if (playlist == null ? false : playlist.getCurrentIndex() != -1)
        {
            trackTitle = buildNowPlayingText(playlist.getCurrentItem());
        }
        
        // The app name is shared when no track text was found.
        if (trackTitle.length() == 0)
        {
            trackTitle = getString(R.string.listening_to, UiHelper.getAppName(Audio63428.this, themeIndex));
        }
        
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
        return shareIntent;
    }
    
    /**
     * Swaps the refresh item for an indeterminate progress view; before the options menu exists it
     * only sets progressPending, and onCreateOptionsMenu shows the progress once the item is
     * found.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }
    
    /*package*/ void hideRefreshProgress()
    {
        // Also clears progressPending, so a request that arrived before the menu existed is not
        // shown when the menu is built.
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(null);
        }
        progressPending = false;
    }
    
    /*package*/ void updateSeekBar()
    {
        // Looked up on every call, because onStop clears the field. When the service holds this
        // playlist the bar is enabled and filled; otherwise it is only disabled. With a current
        // track the maximum is the duration, and the progress and both time texts come from the
        // service.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) && isPlayingCurrentPlaylist())
            {
                // The seek bar reflects the current track on the current playlist,
                // so update it
                seekBar.setEnabled(true);

                if (audioService.hasCurrentTrack())
                {
                    int total = audioService.getDuration();
                    seekBar.setMax(total);
                    
                    // The title is refetched only when the title view was dropped, as after onStop
                    // or playTrackAt.
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    
                    int current = audioService.getCurrentPosition();
                    // -1 from getCurrentPosition or getDuration means unknown and shows 0:00.
                    if (current != -1)
                    {
                        seekBar.setProgress(current);
                        setCurrentTimeText(TimeFormatter.format(current));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }
                    
                    if (audioService.isPlaying())
                    {
                        // Removing first keeps at most one pending copy of the runnable, however
                        // often this method runs.
                        seekBar.removeCallbacks(progressRunnable);
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                
                seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(Audio63428.this));
                
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }
    
    /*package*/ void savePlaylist()
    {
        // Saves this playlist to the JSON file through the manager.
        Intent intent = new Intent("fr.lornelio.coursislamiquesmp3.Audio63428.PlaylistManager.action.SAVE", null, Audio63428.this, Audio63428_PlaylistManager.class);
        intent.putExtra("fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.FILENAME", "Audio63428_playlist.json");
        
        // Must come before startService, because the SAVE intent carries only the file name and
        // the manager takes the playlist from this static field.
        Audio63428_PlaylistManager.setCurrentPlaylist(playlist);
        
        startService(intent);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed()
    {
        // ActivityTracker sees the back press before the default handling finishes the activity.
        ActivityTracker.onBackPressed(Audio63428.this);
        super.onBackPressed();
    }
    
    /**
     * Handles the transport buttons and the two indicator boxes; each id is compared in turn and
     * an unknown view is ignored.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            
            if (id == R.id.play)
            {
                // Play hands this playlist to the service and starts at its current index, or 0
                // without a playlist; nothing happens before the service is bound.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.syncPlaylistState();
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio63428.this, audioService.getClass());
                    intent.putExtra("fr.lornelio.coursislamiquesmp3.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("fr.lornelio.coursislamiquesmp3.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio63428.this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio63428.this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // Prev and next go to the service only when it plays this playlist, which also
                // proves audioService is non-null. Otherwise they just move this playlist's
                // current index and redraw the highlight, without starting playback.
                if (isPlayingCurrentPlaylist())
                {
                    Intent playIntent = new Intent(audioService.getPreviousAction(), null, Audio63428.this, audioService.getClass());
                    startService(playIntent);
                }
                else if (playlist != null)
                {
                    playlist.moveToPrevious();
                    
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Audio63428.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent playIntent = new Intent(audioService.getNextAction(), null, Audio63428.this, audioService.getClass());
                    startService(playIntent);
                }
                else if (playlist != null)
                {
                    playlist.moveToNext(TrackAdvanceReason.MANUAL);
                    
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Audio63428.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle_box)
            {
                // Toggles between SEQUENTIAL and SHUFFLE according to the stored mode.
                PlaylistMode shuffle = getPlaylistMode();
                if (shuffle == PlaylistMode.SEQUENTIAL)
                {
                    setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat_box)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for the
                // new mode.
                RepeatMode repeat = getRepeatMode();
                switch (repeat)
                {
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
     * The item id carries the list row and the group id the command; groups 1 to 4 and 6 are the
     * ones onCreateContextMenu adds. Any listed group returns true, even when a guard such as a
     * null playlist made it do nothing; other groups and id -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        boolean handled = false;
        
        int listPosition = item.getItemId();
        if (listPosition != -1)
        {
            handled = true;
            int position = listOffset + listPosition;
            
            switch (item.getGroupId())
            {
                case 1:
                    if (ringtoneEnabled)
                    {
                        setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2:
                    if (notificationEnabled)
                    {
                        setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3:
                    if (alarmEnabled)
                    {
                        setAsRingtone(position, RingtoneManager.TYPE_ALARM);                        
                    }
                    break;
                case 4:
                    if (shareEnabled)
                    {
                        Intent shareIntent = null;
                        
                        if (playlist != null)
                        {
                            // Get the selected item
                            AudioItem selection = null;
                            selection = playlist.getItem(position);
                            if (selection != null)
                            {
                                // Shares the text of the selected row, not of the playing track as
                                // buildShareIntent does.
                                String trackTitle = buildNowPlayingText(selection);
                                
                                if (trackTitle.length() == 0)
                                {
                                    trackTitle = getString(R.string.listening_to, UiHelper.getAppName(Audio63428.this, themeIndex));
                                }
                                
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                            }
                            else
                            {
                                Toast.makeText(Audio63428.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(Audio63428.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        
                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null)
                    {
                        // Get the selected item
                        AudioItem selection = playlist.getItem(position);
                        if (selection != null)
                        {
                            selection.getTrackType().isLiveStream();
                            // Set before showDialog, because onPrepareDialog starts the metadata
                            // fetch for pendingTrack.
                            pendingTrack = selection;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null)
                    {
                        AudioItem current = playlist.getItem(position);
                        // Only downloadable items that are not live streams are downloaded. Group
                        // 11 asks for autoplay and group 12 does not; both send a DOWNLOAD intent
                        // to AudioCacheService when the cache service is unbound.
                        if (current != null && current.isDownloadable() && !current.getTrackType().isLiveStream())
                        {
                            // Stream the file and download it
                            if (cacheService != null)
                            {
                                cacheService.requestDownload(current.getUri(), false, true);
                            }
                            else
                            {
                                Intent intent = new Intent("fr.lornelio.coursislamiquesmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("fr.lornelio.coursislamiquesmp3.extra.FROM_URI", current.getUri());
                                intent.putExtra("fr.lornelio.coursislamiquesmp3.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null)
                    {
                        AudioItem current = playlist.getItem(position);
                        if (current != null && current.isDownloadable() && !current.getTrackType().isLiveStream())
                        {
                            // Download the file without playing it
                            if (cacheService != null)
                            {
                                cacheService.requestDownload(current.getUri(), false, false);
                            }
                            else
                            {
                                Intent intent = new Intent("fr.lornelio.coursislamiquesmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("fr.lornelio.coursislamiquesmp3.extra.FROM_URI", current.getUri());
                                intent.putExtra("fr.lornelio.coursislamiquesmp3.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null)
                    {
                        // Cancelling needs the bound cache service; without it nothing happens.
                        if (cacheService != null)
                        {
                            AudioItem currentTrack = playlist.getItem(position);
                            if (currentTrack != null)
                            {
                                cacheService.cancelDownload(currentTrack.getUri());
                            }
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both play the chosen row.
                    playTrackAt(position);
                    break;
                case 15:
                    playTrackAt(position);
                    break;
                case 16:
                    // Pause here and stop in group 17 act only when this row is the current track
                    // of the playlist the service holds; other rows are ignored.
                    if (audioService != null && playlist != null)
                    {
                        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentTrack = isSamePlaylist && playlist.isCurrentIndex(position);
                        if (isSamePlaylist && isCurrentTrack)
                        {
                            // Pause playback
                            audioService.syncPlaylistState();
                            audioService.setAutoResume(false);
                            Intent playIntent = new Intent(audioService.getPauseAction(), null, Audio63428.this, audioService.getClass());
                            startService(playIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null)
                    {
                        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentTrack = isSamePlaylist && playlist.isCurrentIndex(position);
                        if (isSamePlaylist && isCurrentTrack)
                        {
                            // Stop playback
                            audioService.syncPlaylistState();
                            audioService.setAutoResume(false);
                            Intent playIntent = new Intent(audioService.getStopAction(), null, Audio63428.this, audioService.getClass());
                            startService(playIntent);
                        }
                    }
                    break;
                case 18:
                    // Restarts a track from zero. For the current track the service seeks to 0 and
                    // the cache's stored progress is reset; for any other row only the cache
                    // progress is reset, and only with a bound cache service. The list is redrawn
                    // only when something was reset.
                    if (audioService != null && playlist != null)
                    {
                        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentTrack = isSamePlaylist && playlist.isCurrentIndex(position);
                        boolean listNeedsRefresh = false;
                        
                        if (isSamePlaylist && isCurrentTrack)
                        {
                            // Reset the position in the service and in the cache
                            audioService.syncPlaylistState();
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getItemUri(position), 0);
                            }
                            listNeedsRefresh = true;
                        }
                        else if (cacheService != null)
                        {
                            // Reset the position in the cache
                            cacheService.setProgress(playlist.getItemUri(position), 0);
                            listNeedsRefresh = true;
                        }

                        if (listNeedsRefresh)
                        {
                            // Refresh the list
                            BaseAdapter adapter = (BaseAdapter)getListAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null)
                    {
                        AudioItem current = playlist.getItem(position);
                        if (current != null)
                        {
                            if (cacheService != null)
                            {
                                // Deletes the cached copy, through the bound service or a DELETE
                                // intent.
                                cacheService.deleteItem(current.getUri());
                            }
                            else
                            {
                                Intent intent = new Intent("fr.lornelio.coursislamiquesmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("fr.lornelio.coursislamiquesmp3.extra.FROM_URI", current.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }
        
        return handled;
    }

    /**
     * Inflates the controls, wires the listeners, restores the dialog and title state, then
     * chooses how to obtain the playlist: leave a running manager request alone, load the saved
     * file for expandable arrays, or build the playlist directly from the arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        
        boolean showingTrackInfo = false;
        
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                // The controls were not inflated, so hide the stub
                stub.setVisibility(View.GONE);
            }
            else
            {
                // Force the colour of the track title
                TextView tv = (TextView)inflated.findViewById(R.id.track_title);
                if (tv != null)
                {
                    try
                    {
                        // A parse failure leaves the colour that the layout gives.
                        tv.setTextColor(ColorParser.parseColor("#000000"));
                    }
                    catch (IllegalArgumentException e)
                    {
                        // Ignore
                    }
                }
            }
        }
        
		// The buttons are cached in fields, where updatePlayPauseButtons finds them without
		// another lookup.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
        if (playButton != null)
        {
            playButton.setOnClickListener(Audio63428.this);
        }
        
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(Audio63428.this);
        }
        
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(Audio63428.this);
        }
        
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(Audio63428.this);
        }
        
        View shuffleIndicator = findViewById(R.id.indicator_shuffle_box);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(Audio63428.this);
        }
        
        View repeatIndicator = findViewById(R.id.indicator_repeat_box);
        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(Audio63428.this);
        }
        
        // Resolved once per instance; the action bar, share text and onStart read it.
        if (themeIndex == -1)
        {
            themeIndex = UiHelper.getThemeId(Audio63428.this);
        }
        
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            // sLayoutHelper comes from the static initializer, so it is set by the time this runs.
            UiHelper.setupActionBar(actionBar, false, Audio63428.sLayoutHelper.getStyle(Audio63428.this, "list"));
            UiHelper.applyTheme(this, actionBar, themeIndex);
        }
        
        ListView listView = getListView();
        // Long presses on rows open the menu built in onCreateContextMenu.
        registerForContextMenu(listView);
        
        // Attempt to load the background image
        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null)
        {
            ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio63428_background_image);
        }
        
        if (savedInstanceState != null)
        {
            // Get saved state
            showingTrackInfo = trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A pending info request counts as showing track info when the load age is chosen
            // below.
            pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
            {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            // Restored so that a progress display requested before recreation returns when the
            // menu is built.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        needsSync = false;
        // When the manager is already loading or expanding, no new request is made and the
        // playlist receiver handles that request's result.
        if (!Audio63428_PlaylistManager.isLoadingOrExpanding(Audio63428.this))
        {
            playlistExpandable = Playlist.isExpandable(Audio63428.this, R.array.Audio63428_track_types, R.array.Audio63428_track_files);
            
            if (playlistExpandable)
            {
                // Set up the playlist
                needRefreshAction = true;
                // maxAge is one day, 86400000 ms, normally and 0 while track info is shown or
                // being fetched.
                long age = (!showingTrackInfo && (pendingTrack == null)) ? 86400000L : 0L;
                loadPlaylistFile(age);
            }
            else
            {
                // Build the playlist directly
                playlist = new PlaylistBuilder(Audio63428.this)
                            .setFolder("Audio63428/playlist_470190_511117_63428")
                            .setTrackArrays(Audio63428.this,
                                    R.array.Audio63428_track_files,
                                    R.array.Audio63428_track_titles,
                                    R.array.Audio63428_track_descriptions,
                                    R.array.Audio63428_track_types)
                            .setExpandMode(ExpandMode.AUTOMATIC)
                            .setPlaylistMode(getPlaylistMode())
                            .setRepeatMode(getRepeatMode())
                            .setOwnerClass(getClass().getName())
                            .build();
                
                // A playlist built directly from the arrays is complete, so the list is filled at
                // once without the manager.
                refreshList(listView);
            }
        }
        else
        {
            // After recreation these flags come from the saved state; on a fresh create they are
            // worked out here.
            if (savedInstanceState == null)
            {
                // Work out whether the playlist can be expanded
                playlistExpandable = Playlist.isExpandable(Audio63428.this, R.array.Audio63428_track_types, R.array.Audio63428_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows progress for an expansion that is already running.
            if (Audio63428_PlaylistManager.isExpanding(Audio63428.this))
            {
                showRefreshProgress();
            }
        }
        
        // Set volume control stream to music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        ActivityTracker.onCreate(Audio63428.this);
        AppInitializer.initialize(Audio63428.this);
        
        // Get the initial rotation state
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
    }
    
    /**
     * Builds the row menu only for a valid playlist index: track info when the row has an item,
     * then ringtone (which also needs phone hardware), notification, alarm and share entries, each
     * gated by its flag. An invalid position or a missing playlist gives an empty menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // Menu item ids hold the raw row, not position, because onContextItemSelected adds
        // listOffset itself.
        int position = listOffset + info.position;
        if (playlist == null ? false : playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                // The selected item is an audio file
                menu.setHeaderTitle(item.getTitle());
                
                // Add the menu items
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                // No item at this position
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            if (ringtoneEnabled && isPhoneSupported())
            {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);                                        
            }
            if (alarmEnabled)
            {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);                                        
            }
            if (shareEnabled)
            {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);                                        
            }
        }
    }

    /**
     * Dialogs are created once and reused; onPrepareDialog fills them each time they are shown, so
     * the track info contents are not set here.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        
        switch (id)
        {
            case 0:
                dialog = AboutDialogHelper.createAboutDialog(Audio63428.this);
                break;
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(Audio63428.this).inflate(R.layout.audio_track_info, null);
                
                dialog = new AlertDialog.Builder(Audio63428.this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new TrackInfoOkListener(Audio63428.this))
                                .setOnCancelListener(new TrackInfoCancelListener(Audio63428.this))
                                .create();
                break;
            case DIALOG_GET_TRACK_INFO:
                dialog = new ProgressDialog(Audio63428.this);
                
                ProgressDialog progressDialog = (ProgressDialog)dialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                
                progressDialog.setOnCancelListener(new ProgressCancelListener(Audio63428.this));
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        
        return dialog;
    }

    /**
     * Inflates both menus and gives the share provider an intent built now, so it describes the
     * track current when the menu was created. The refresh item is kept or removed according to
     * needRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getSupportMenuInflater();
        
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        // Find the share action provider and set its history file and intent
        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                ShareActionProvider provider = (ShareActionProvider)shareItem.getActionProvider();
                if (provider != null)
                {
                    provider.setShareHistoryFileName("share_history.xml");
                    provider.setShareIntent(buildShareIntent());
                }
            }
        }
        else
        {
            // Remove the menu item
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);

        // refreshMenuItem is captured here, so a progress request made earlier through
        // progressPending is carried out now.
        if (needRefreshAction)
        {
            // Find the refresh item
            refreshMenuItem = menu.findItem(R.id.refresh);
            
            if (progressPending)
            {
                // Set up the indeterminate progress indicator
                showRefreshProgress();
            }
        }
        else
        {
            // Remove the menu item
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels the metadata task, drops the service and pending-track references and clears the
     * background image's drawables before releasing the view.
     */
    @Override
    protected void onDestroy()
    {
        ActivityTracker.onDestroy(Audio63428.this);
        
        super.onDestroy();
        
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        
        this.audioService = null;
        
        if (backgroundImage != null)
        {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }
    
    /**
     * Tapping a row plays it; a negative position is ignored.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int pos, long id)
    {
        int offsetPosition = listOffset + pos;
        if (offsetPosition >= 0)
        {
            playTrackAt(offsetPosition);
        }
        super.onListItemClick(l, v, pos, id);
    }

    /**
     * Shuffle items return false after applying the mode, so UiHelper and the superclass also see
     * them; repeat items do the same only when there is no playlist, and then the mode is not
     * applied.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        
        switch (item.getItemId())
        {
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio63428.this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case (R.id.refresh):
                // The scroll position is saved first so refreshList can restore it when the
                // expanded playlist arrives.
                savePreferences();
                expandPlaylist();
                break;
            case (R.id.share):
                startActivity(buildShareIntent());
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                // Always shows the no_current_track toast, whatever is playing.
                Toast.makeText(Audio63428.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
                break;
        }
        
        if (!handled)
        {
            handled = UiHelper.handleOptionsItem(Audio63428.this, item);
            
            if (!handled)
            {
                handled = super.onOptionsItemSelected(item);
            }
        }
        
        return handled;
    }
    
    /**
     * Saves scroll and player state on every pause and resets retainingConfig.
     */
    @Override
    protected void onPause()
    {
        ActivityTracker.onPause(Audio63428.this);
        
        super.onPause();
        
        savePreferences();
        
        retainingConfig = false;
    }
    
    /**
     * Fills a dialog each time it is shown. Track info falls back to track_has_no_title, and
     * artist, album, year, shoutcast and description each show their heading, line and text only
     * when non-empty. The progress dialog starts the fetch for pendingTrack: LiveInfoTask for live
     * streams, MediaMetadataTask on an asset descriptor for assets, UrlInfoTask otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
        {
            // Nothing is filled while trackInfoShowing is false, so the views keep their previous
            // contents.
            if (trackInfoShowing && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleText.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }
                
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }
                
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }
                
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        
                        ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so that the scroll happens after layout
                            scrollView.post(new ScrollToBottomTask(Audio63428.this, scrollView));
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GET_TRACK_INFO)
        {
            if (pendingTrack != null)
            {
                // This runs on every preparation, so each showDialog for this id starts a new
                // fetch.
                final AudioItem cachedTrack = pendingTrack;
                
                if (cachedTrack.getTrackType().isLiveStream())
                {
                    // Start task to get live stream metadata
                    pendingTrack = cachedTrack;
                    StreamInfoCallback callback = new StreamInfoCallback(Audio63428.this, cachedTrack);
                    LiveInfoTask task = new LiveInfoTask(callback);
                    pendingTask = task;
                    task.execute(cachedTrack.getUri());
                }
                else
                {
                    pendingTrack = cachedTrack;
                    TrackInfoCallback2 callback = new TrackInfoCallback2(Audio63428.this, cachedTrack);
                    if (cachedTrack.isAsset())
                    {
                        MediaMetadataTask task = new MediaMetadataTask(callback);
                        pendingTask = task;
                        try
                        {
                            String url = cachedTrack.getUri();
                            String mediaFile;
                            // The asset path is folder + "/" + URI, or the URI alone when the
                            // folder is empty: folder f and URI a.mp3 open f/a.mp3.
                            String folder = playlist != null ? playlist.getFolder() : "Audio63428/playlist_470190_511117_63428";
                            if (folder == null || "".equals(folder))
                            {
                                mediaFile = url;
                            }
                            else
                            {
                                mediaFile = folder + "/" + url;
                            }
                            task.execute(getAssets().openFd(mediaFile));
                        }
                        catch (IOException e)
                        {
                            // A missing asset clears the pending state and posts the error
                            // handler, which then runs after this method returns.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrack = null;
                            if (handler != null)
                            {
                                handler.post(new TrackInfoErrorHandler(Audio63428.this, cachedTrack));
                            }
                        }
                    }
                    else
                    {
                        UrlInfoTask task = new UrlInfoTask(callback);
                        pendingTask = task;
                        task.execute(cachedTrack.getUri());
                    }
                }
            }
            else
            {
                if (handler != null)
                {
                    // With no pending track, NoTrackHandler is posted instead of starting a fetch.
                    handler.post(new NoTrackHandler(Audio63428.this));
                }
            }
        }
    }

    /**
     * Each time the menu opens, checks the submenu items matching the stored modes; any shuffle
     * mode other than SEQUENTIAL checks the on item, and an unlisted repeat mode checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        SubMenu shuffleMenu;
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
            shuffleMenu = shuffleMenuItem.getSubMenu();

            if (shuffleMenu != null)
            {
                PlaylistMode shuffle = getPlaylistMode();
                int menuItemId = (shuffle == PlaylistMode.SEQUENTIAL)
                                    ? R.id.shuffle_mode_off
                                    : R.id.shuffle_mode_on;
                
                MenuItem shuffleItem = shuffleMenu.findItem(menuItemId);
                if (shuffleItem != null)
                {
                    shuffleItem.setChecked(true);
                }
            }
        }
        
        SubMenu repeatMenu;
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            repeatMenu = repeatMenuItem.getSubMenu();

            if (repeatMenu != null)
            {
                RepeatMode repeat = getRepeatMode();
                int menuItemId;
                switch (repeat)
                {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }
                
                MenuItem repeatItem = repeatMenu.findItem(menuItemId);
                if (repeatItem != null)
                {
                    repeatItem.setChecked(true);
                }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only for expandable playlists: a manager status of EXPANDED starts a new expansion, SAVED
     * reloads the file with a one-day maxAge, and any other status does nothing.
     * ActivityTracker.onRestart is called only on this path.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        
        if (playlistExpandable)
        {
            ActivityTracker.onRestart();
            
            PlaylistStatus status = Audio63428_PlaylistManager.readStatus(Audio63428.this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistFile(86400000L);
            }
        }
    }
    
    /**
     * Only the list state is read here; onResume applies it and clears it.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        
        listState = savedInstanceState.getParcelable("listState");
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        
        // Applied once and then dropped, so later resumes keep the user's own scrolling.
        if (listState != null)
        {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        
        ActivityTracker.onResume(Audio63428.this);
    }

    /**
     * Marks a configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }
    
    /**
     * Keys written here are read back in onCreate and onRestoreInstanceState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        
        if (pendingTrack != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The dialog scroll offset is saved only while track info is showing; otherwise the key is
        // absent and onCreate reads 0.
        if (trackInfoShowing && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        outState.putString("StatusText", statusText);
    }
    
    /**
     * Binds the audio service unless it is bound or binding, binds the cache service, registers
     * each of the three receivers once and refreshes the seek bar. Every bind and registration
     * here has its counterpart in onStop, and the null checks keep a repeated onStart from
     * registering a receiver twice.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        
        ActivityTracker.onStart(Audio63428.this);
        
        UiHelper.updateActionBar(getSupportActionBar(), themeIndex);
        
        // Get the current player type
        playerType = PodcastPreferences.getPlayerType(Audio63428.this);
        
        // The binding intent is the START action with PLAYER_TYPE 0; serviceBindingPending is set
        // before the bind so a second start does not bind again.
        if (!serviceBound && !serviceBindingPending)
        {
            // Bind to the audio service
            serviceBindingPending = true;
            Intent playIntent = new Intent("fr.lornelio.coursislamiquesmp3.audio.action.START", null, Audio63428.this, AudioService.class);
            playIntent.putExtra("fr.lornelio.coursislamiquesmp3.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (!cacheServiceBound)
        {
            // Bind to the audio cache service
            bindService(new Intent(Audio63428.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (audioServiceReceiver == null)
        {
            // Register for audio service broadcasts
            IntentFilter filter = new IntentFilter("fr.lornelio.coursislamiquesmp3.broadcast.STATE_CHANGED");
            filter.addAction("fr.lornelio.coursislamiquesmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("fr.lornelio.coursislamiquesmp3.broadcast.POSITION_CHANGED");
            filter.addAction("fr.lornelio.coursislamiquesmp3.broadcast.TRACK_CHANGED");
            filter.addAction("fr.lornelio.coursislamiquesmp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioServiceReceiver = new Audio63428$AudioServiceReceiver(Audio63428.this);
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        
        if (ringtoneReceiver == null)
        {
            // Register to receive broadcasts about the ringtone setting service
            IntentFilter filter = new IntentFilter("fr.lornelio.coursislamiquesmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("fr.lornelio.coursislamiquesmp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            ringtoneReceiver = new Audio63428$SetRingtoneReceiver(Audio63428.this);
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        
        if (playlistReceiver == null)
        {
            // Register to receive broadcasts about the playlist manager
            IntentFilter filter = new IntentFilter("fr.lornelio.coursislamiquesmp3.Audio63428.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("fr.lornelio.coursislamiquesmp3.Audio63428.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("fr.lornelio.coursislamiquesmp3.Audio63428.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("fr.lornelio.coursislamiquesmp3.Audio63428.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("fr.lornelio.coursislamiquesmp3.Audio63428.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            playlistReceiver = new Audio63428$PlaylistManagerReceiver(Audio63428.this);
            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, filter);
            }
        }
        
        // If the service is not bound yet, isPlayingCurrentPlaylist is false and this only
        // disables the seek bar.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is saving or expanding, cancels
     * trackInfoTask, unbinds both services, unregisters the receivers and drops the cached views,
     * so no broadcast reaches this screen while it is stopped.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        
        if (playlistExpandable)
        {
            // Save the playlist state unless the playlist manager is busy
            if (!Audio63428_PlaylistManager.isSavingOrExpanding(Audio63428.this))
            {
                savePlaylist();
            }
        }
        
        // If there is a pending task, cancel it now as we're shutting down
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        
        // Unbind the audio service
        if (serviceBound || serviceBindingPending)
        {
            // A binding that has not completed is unbound as well, since bindService was already
            // called for it.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindingPending = false;
        }
        
        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        
        trackTitleView = null;
        seekBar = null;
        
        // Also clears progressPending, so no progress request is carried into the next menu
        // creation.
        hideRefreshProgress();
        
        ActivityTracker.onStop(Audio63428.this);
    }
    
    @Override
    protected void onUserLeaveHint()
    {
    }
    
    static
    {
        sLayoutHelper = new ThemeHelper();
    }
}
