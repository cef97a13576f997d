/*
 * List screen for a fixed playlist of audio tracks defined by resource arrays, with playback
 * controls, shuffle and repeat toggles, sharing, track info dialogs, ringtone assignment and cache
 * downloads. onCreate either asks Audio63575_PlaylistManager to load a saved JSON playlist, whose
 * replies reach PlaylistManagerReceiver and may chain into expandPlaylist, or builds the playlist
 * directly. onStart binds AudioService and AudioCacheService and registers three receivers, and
 * onStop undoes both, so those references are valid only in between. Commands go to the service as
 * intents, state returns as broadcasts to AudioServiceReceiver, and repeat and order modes persist
 * in shared preferences.
 */
package fr.lornelio.coursislamiquesmp3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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

/**
 * Implements OnClickListener for the transport buttons and the shuffle and repeat boxes, all of
 * which onCreate registers.
 */
public class Audio63575 extends SherlockListActivity
  implements View.OnClickListener {
  /**
   * Shared by all instances; onCreate asks it for the list style passed to the action bar setup.
   */
  private static ThemeHelper themeHelper = new ThemeHelper();

  /**
   * Dialog ids for showDialog. DIALOG_GETTING_TRACK_INFO, shown from the context menu, starts an
   * info task when it is prepared, and DIALOG_TRACK_INFO shows the collected fields.
   */
  private static final int DIALOG_ABOUT = 0;
  static final int DIALOG_TRACK_INFO = 2;
  static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * -1 means not resolved yet. onCreate fills it from UiHelper once, and it also selects the app
   * name used in the share text.
   */
  int themeId = -1;
  /**
   * The playlist shown in the list. It may be null while the manager is still loading, and
   * PlaylistManagerReceiver replaces it on each load or expansion.
   */
  Playlist playlist;

  /**
   * Bundle keys written by onSaveInstanceState and read back in onCreate.
   */
  private static final String state_GettingTrackInfo = "GettingTrackInfo";
  private static final String state_ShowingTrackInfo = "ShowingTrackInfo";
  private static final String state_TrackInfoScrollY = "TrackInfoScrollY";
  private static final String state_TrackInfoTitle = "TrackInfoTitle";
  private static final String state_TrackInfoAlbum = "TrackInfoAlbum";
  private static final String state_TrackInfoArtist = "TrackInfoArtist";
  private static final String state_TrackInfoYear = "TrackInfoYear";
  private static final String state_TrackInfoShoutcast = "TrackInfoShoutcast";
  private static final String state_TrackInfoDescription = "TrackInfoDescription";
  private static final String state_StartProgressWhenActionReady = "StartProgressWhenActionReady";
  private static final String state_NeedRefreshAction = "NeedRefreshAction";
  private static final String state_PlaylistIsExpandable = "PlaylistIsExpandable";
  private static final String state_StatusText = "StatusText";
  /**
   * Serves as the folder for both playlist builders, and as the asset path prefix in
   * onPrepareDialog when there is no playlist.
   */
  private static final String state_PlaylistManager_key = "Audio63575/playlist_470190_511117_63575";

  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Created on first use by showToast and reused, so a new message replaces the previous one
   * instead of queueing behind it.
   */
  private Toast statusToast = null;

  /**
   * Saved list scroll state: captured by onRestoreInstanceState, applied once in onResume, then
   * cleared.
   */
  private Parcelable listState;
  /**
   * Added to adapter positions to turn them into playlist indices in list clicks and context menu
   * actions.
   */
  private int listOffset;
  /**
   * Stays -1 until onCreate reads the display rotation, and stays -1 when no display is returned.
   */
  private int rotation = -1;
  /**
   * Package-visible so the receivers can reach it. It is null until a service reference is handed
   * over and again after onDestroy, so callers test it before use.
   */
  AudioService audioService;
  /**
   * onStop unbinds while connected or while a bind is pending, and then clears both flags.
   * bindRequested stops onStart and playTrackAt from binding a second time while a bind is pending.
   */
  boolean serviceConnected = false;
  private boolean bindRequested = false;

  /**
   * Package-visible for AudioServiceReceiver; onStop clears it and updateSeekBar looks it up
   * again.
   */
  SeekBar seekBar;
  TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageView backgroundImage;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private MenuItem refreshMenuItem;
  boolean ready;
  /**
   * The receivers are created and registered in onStart only when null, and unregistered and
   * nulled in onStop, so each start/stop pair registers them exactly once.
   */
  private Audio63575$AudioServiceReceiver audioServiceReceiver;
  private Audio63575$SetRingtoneReceiver setRingtoneReceiver;
  private Audio63575$PlaylistManagerReceiver playlistManagerReceiver;

  /**
   * When true, the next restoreListState may auto-play the first track and then resets it;
   * onCreate starts it false.
   */
  boolean needsPlaylistSync;
  /**
   * Blinks the elapsed time: started on the Paused broadcast and stopped on the others.
   */
  ProgressTimer progressTimer = new ProgressTimer(new ProgressTimerCallback(this));
  /**
   * The track info fields survive recreation through the bundle and are read by onPrepareDialog,
   * where empty ones hide their rows.
   */
  int trackInfoScrollY;
  String trackInfoYear;
  String trackInfoArtist;
  String trackInfoShoutcast;
  String trackInfoAlbum;
  String trackInfoTitle;
  String trackInfoDescription;
  /**
   * Cancelled and cleared in onStop.
   */
  CacheSyncTask cacheSyncTask;
  /**
   * The last text given to setTrackTitle, kept even when the title view is missing. The receivers
   * compare it with the no-track string, and the bundle restores it.
   */
  String statusText;
  /**
   * The item whose track info is being fetched. onPrepareDialog reads it to start the task, and
   * the bundle keeps it, so a recreated activity still counts as showing info.
   */
  AudioItem pendingItem;
  boolean showingTrackInfo;
  /**
   * The running info task; onDestroy cancels it.
   */
  ExtractTask currentTask;
  AudioCacheService audioCacheService;

  /**
   * Set in onCreate. It decides whether the refresh action exists, whether onRestart reloads and
   * whether onStop saves.
   */
  private boolean playlistExpandable;
  private boolean retainingConfig;
  /**
   * A spinner request made before the refresh menu item existed; onCreateOptionsMenu applies it.
   */
  private boolean progressPending;
  /**
   * Keeps the refresh item in the options menu; without it, onCreateOptionsMenu removes the item.
   */
  private boolean needRefreshAction;
  /**
   * Feature switches checked both when the context menu is built and when its items are handled.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;

  boolean showTimeOnNextBlink = false;
  /**
   * Posts the track-info error and empty-item runnables so they run after onPrepareDialog returns.
   */
  private final Handler uiHandler = new Handler();
  /**
   * Passed to bindService in onStart and playTrackAt, and to unbindService in onStop.
   */
  private ServiceConnection playerConnection = new PlayerServiceConnection3(this);

  private ServiceConnection cacheConnection = new AudioCacheServiceConnection63575(this);

  private static boolean defaultEnabled = true;
  private View trackInfoView;

  /* Updates the current time while playing. */
  Runnable positionUpdater = new PositionUpdateRunnable(this);

  /**
   * Builds a playlist shell without track arrays, publishes it through the manager's static
   * holder, and asks the manager to fill it from the four resource arrays and save it; the result
   * comes back as PLAYLIST_EXPANDED. setCurrentPlaylist must run before startService so the
   * manager finds the shell. When the builder returns null, a toast is shown and the list is
   * redrawn from the current playlist.
   */
  final void expandPlaylist()
  {
    Intent intent = new Intent("fr.lornelio.coursislamiquesmp3.Audio63575.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio63575_PlaylistManager.class);
    
    Playlist playlist = new PlaylistBuilder(this).setFolder(state_PlaylistManager_key).setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(getPlaylistOrder()).setRepeatMode(getRepeatMode()).setOwnerClass(getClass().getName()).build();
    if (playlist != null)
    {
      Audio63575_PlaylistManager.setCurrentPlaylist(playlist);
      intent.putExtra("fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63575_track_files);
      intent.putExtra("fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63575_track_titles);
      intent.putExtra("fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63575_track_descriptions);
      intent.putExtra("fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63575_track_types);
      intent.putExtra("fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.FILENAME", "Audio63575_playlist.json");
      intent.putExtra("fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      // The spinner is shown after the request; if the menu isn't built yet, it is deferred
      // through progressPending.
      startService(intent);
      showExpandingProgress();
    }
    else
    {
      Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
      restoreListState(getListView());
    }
  }

  /**
   * Returns the stored REPEAT_MODE, or OFF when nothing is stored. valueOf returns a constant or
   * throws on an unknown stored name, so the fallbacks below are reached only when no preferences
   * object is returned.
   */
  final RepeatMode getRepeatMode()
  {
    RepeatMode mode = null;
    // setRepeatMode and setPlaylistOrder write to this same file name, so reads and writes meet.
    SharedPreferences sharedPreferences = getSharedPreferences("fr.lornelio.coursislamiquesmp3.AudioActivity", MODE_PRIVATE);
    if (sharedPreferences != null) {
      mode = RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }
    if (mode == null)
    {
      if (this.playlist != null) {
        mode = this.playlist.getRepeatMode();
      } else if (this.audioService != null) {
        mode = this.audioService.getRepeatMode();
      } else {
        mode = RepeatMode.OFF;
      }
    }
    return mode;
  }

  /**
   * Same scheme as getRepeatMode, with PLAYLIST_MODE as the key and SEQUENTIAL as the default;
   * setPlaylistOrder writes the value read here.
   */
  final PlaylistMode getPlaylistOrder()
  {
    PlaylistMode mode = null;
    SharedPreferences sharedPreferences = getSharedPreferences("fr.lornelio.coursislamiquesmp3.AudioActivity", MODE_PRIVATE);
    if (sharedPreferences != null) {
      mode = PlaylistMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
    }
    if (mode == null)
    {
      if (this.playlist != null) {
        mode = this.playlist.getPlaylistMode();
      } else if (this.audioService != null) {
        mode = this.audioService.getPlaylistMode();
      } else {
        mode = PlaylistMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * A missing manager counts as having a phone, so only a device known to lack one blocks
   * ringtones.
   */
  private boolean hasPhone()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Checks ownership, not playback: it is true when both playlists exist and isSamePlaylist
   * matches, so a paused or stopped service still counts.
   */
  final boolean isPlayingThisPlaylist()
  {
    boolean flag = false;
    if (this.audioService != null)
      if (this.playlist != null)
      {
        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
          flag = true;
        }
      }
    return flag;
  }

  /**
   * The share text is chosen in this order. First comes the service's now-playing text wrapped in
   * listening_to, followed by a space and the URI for a remote item. Next comes the activity
   * playlist's current item through buildTrackLabel. Last comes listening_to with the app name. A
   * local track titled Lesson gives listening_to(Lesson). The now-playing text is skipped when it
   * equals the no-track string.
   */
  private Intent createShareIntent()
  {
    String text = "";
    if ((this.audioService != null) && (this.audioService.hasCurrentTrack()))
    {
      String title = this.audioService.getNowPlayingText();
      if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
        text = getString(R.string.listening_to, title);
      }
      AudioItem currentItem = this.audioService.getCurrentItem();
      if ((currentItem != null) && (currentItem.isRemote()))
      {
        if (text.length() > 0) {
          text = text + " ";
        }
        text = text + currentItem.getUri();
      }
    }
    else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
    {
      AudioItem currentItem = this.playlist.getCurrentItem();
      text = buildTrackLabel(currentItem);
    }
    if (text.length() == 0) {
      text = getString(R.string.listening_to, UiHelper.getAppName(this, this.themeId));
    }
    Intent intent = new Intent("android.intent.action.SEND");
    intent.setType("text/plain");
    intent.putExtra("android.intent.extra.TEXT", text);
    return intent;
  }

  /**
   * The refresh item exists only after onCreateOptionsMenu. Before that, the request is stored in
   * progressPending and replayed there.
   */
  private void showExpandingProgress()
  {
    if (this.refreshMenuItem != null)
    {
      this.refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
      this.progressPending = false;
    }
    else
    {
      this.progressPending = true;
    }
  }

  /**
   * Also clears progressPending, so a menu built later doesn't bring the spinner back.
   */
  final void hideExpandingProgress()
  {
    if (this.refreshMenuItem != null) {
      this.refreshMenuItem.setActionView(null);
    }
    this.progressPending = false;
  }

  /**
   * Re-finds the seek bar on each call because onStop clears the field. It is enabled only when
   * the service holds this playlist. With a track, max is set to the duration, and progress and
   * labels take the current position, with -1 from the service shown as 0:00. The change listener
   * and the play/pause buttons are refreshed on every call.
   */
  final void updateSeekBar()
  {
    this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar != null) {
      if ((this.audioService != null) && (isPlayingThisPlaylist()))
      {
        this.seekBar.setEnabled(true);
        if (this.audioService.hasCurrentTrack())
        {
          this.seekBar.setMax(this.audioService.getDuration());
          // A null title view marks a pending title, as after playTrackAt, so the now-playing text
          // is written here.
          if (this.trackTitleView == null) {
            setTrackTitle(this.audioService.getNowPlayingText());
          }
          int position = this.audioService.getCurrentPosition();
          if (position != -1)
          {
            this.seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          }
          else
          {
            this.seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          int duration = this.audioService.getDuration();
          if (duration != -1) {
            setTotalTime(TimeFormatter.format(duration));
          } else {
            setTotalTime("0:00");
          }
          if (this.audioService.isPlaying()) {
            // Removing the callback before posting keeps a single pending positionUpdater, however
            // often this runs.
            this.seekBar.removeCallbacks(this.positionUpdater);
            this.seekBar.postDelayed(this.positionUpdater, 1000L);
          }
        }
        else
        {
          this.seekBar.setProgress(0);
        }
        this.seekBar.setOnSeekBarChangeListener(new SeekBarListener2(this));
        updatePlayPauseButtons(this.audioService.isPlaying());
      }
      else
      {
        this.seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Creates the adapter on the first call, otherwise points the existing one at the current
   * playlist, then restores the scroll position saved by saveListPosition.
   */
  void restoreListState(ListView listView)
  {
    if (listView != null)
    {
      if (getListAdapter() == null) {
        setListAdapter(new PlaylistAdapter(this, this.playlist, R.layout.audio_list_row_audio63575));
      } else {
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)getListAdapter();
        if (playlistAdapter != null) {
          playlistAdapter.setPlaylist(this.playlist);
        }
      }
      // getPreferences gives this activity's private file, separate from the shared mode
      // preferences; a missing index and top both default to 0.
      SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
      if (sharedPreferences != null) {
        int index = sharedPreferences.getInt("listIndex", 0);
        int top = sharedPreferences.getInt("listTop", 0);
        getListView().setSelectionFromTop(index, top);
      }
      if ((this.needsPlaylistSync) && (this.playlist != null) && (this.audioService != null))
      {
        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        // Auto-play happens if the service is idle, or if it is paused on a playlist that is not
        // compatible with this one.
        if ((this.audioService.isIdle()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
          playTrackAt(0);
        }
        // Cleared whether or not playback started, so the sync is attempted only once.
        this.needsPlaylistSync = false;
      }
    }
  }

  /* Hands a loaded playlist to the audio service, keeping the playing track
   * selected when the service already holds a compatible playlist. */
  void syncServicePlaylist(Playlist newPlaylist)
  {
    // Does nothing when the service or the new playlist is missing.
    if ((this.audioService != null) && (newPlaylist != null))
    {
      Playlist current = this.audioService.getPlaylist();
      if (current != null)
      {
        Playlist.prepareComparison();
        // When the service's playlist is identical to the activity's, index recovery is skipped
        // and only the player state is copied.
        if (!current.isIdenticalTo(this.playlist))
        {
          if (!current.isSamePlaylist(newPlaylist)) {
            // A service playlist that is not the same playlist is left untouched, and the new one
            // is not handed over.
            return;
          }
          // The service's index is kept if it still points at the item being played. Otherwise
          // that item is found in the new playlist by identity, then by URI. For example, a track
          // at index 3 in the service that sits at index 5 in the new playlist gives 5.
          int index = current.getCurrentIndex();
          if ((index == -1) || (!AudioItem.isSameTrack(current.getItem(index), this.audioService.getCurrentItem())))
          {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.getUri());
              }
            }
            else
            {
              index = -1;
            }
          }
          // An index of -1, or any other invalid index, leaves the new playlist's own current
          // index.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Copied so the new playlist carries the service's playing, paused or stopped state.
        newPlaylist.setPlayerState(this.audioService.getPlayerState());
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.syncPlaylistState();
    }
  }

  /* True when the cache service holds a local copy of the given URI. */
  boolean isCached(String uri)
  {
    // False without a cache service or with a null or empty URI; otherwise checks that a file
    // exists at the path the cache service gives.
    return (this.audioCacheService != null) && (uri != null) && (uri.length() > 0)
        && new File(this.audioCacheService.getFilePath(uri)).exists();
  }

  void updateShuffleIndicator(PlaylistMode mode)
  {
    ImageView imageView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      // Any mode other than SHUFFLE shows the off icon.
      switch (mode) {
      default:
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
        break;
      case SHUFFLE:
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
        break;
      case SEQUENTIAL:
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
      }
    }
  }

  /**
   * Applies the order to both the activity playlist and the service playlist, updates the icon,
   * stores PLAYLIST_MODE for getPlaylistOrder, and shows the message when there is one. Switching
   * to SEQUENTIAL only changes the mode, and only SHUFFLE reorders tracks.
   */
  private void setPlaylistOrder(PlaylistMode mode, String message)
  {
    if (this.playlist != null)
    {
      this.playlist.setPlaylistMode(mode);
      if (mode == PlaylistMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }
    Playlist servicePlaylist = null;
    if (this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.setPlaylistMode(mode);
      if (mode == PlaylistMode.SHUFFLE)
      {
        // The service playlist is shuffled only when hasSameOrder does not match the activity
        // playlist, which was already shuffled above.
        if ((this.playlist == null) || (!servicePlaylist.hasSameOrder(this.playlist))) {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences sharedPreferences = getSharedPreferences("fr.lornelio.coursislamiquesmp3.AudioActivity", MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        // commit blocks until the value is written, before the toast appears.
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  void updateRepeatIndicator(RepeatMode mode)
  {
    ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      // OFF, like any unlisted mode, shows the repeat-off icon.
      switch (mode) {
      default:
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
        break;
      case ALL_TRACKS:
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
        break;
      case ONE_TRACK:
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
        break;
      case OFF:
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
      }
    }
  }

  /**
   * Sets the mode on the service directly and on the activity playlist, then updates the icon and
   * stores REPEAT_MODE. A null or empty message shows no toast.
   */
  private void setRepeatMode(RepeatMode mode, String message)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(mode);
    }
    if (this.playlist != null) {
      this.playlist.setRepeatMode(mode);
    }
    updateRepeatIndicator(mode);
    SharedPreferences sharedPreferences = getSharedPreferences("fr.lornelio.coursislamiquesmp3.AudioActivity", MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * Checks in order: external storage mounted, a playlist present, a valid index, not a live
   * stream, and a phone for ringtones. Each failure shows its own toast. Otherwise
   * SetRingtoneService gets the item, the folder and the type, and answers with broadcasts to
   * SetRingtoneReceiver.
   */
  private void setAsSound(int position, int soundType)
  {
    String storageState = Environment.getExternalStorageState();
    boolean mounted = "mounted".equals(storageState);
    if (mounted) {
      if (this.playlist != null)
      {
        AudioItem audioItem = null;
        if (this.playlist.isValidIndex(position)) {
          audioItem = this.playlist.getItem(position);
        }
        if (audioItem != null)
        {
          if (audioItem.getTrackType().isLiveStream()) {
            // getSoundTypeName throws for any type other than the three RingtoneManager ones, so
            // soundType must be one of them.
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getSoundTypeName(soundType) }), Toast.LENGTH_LONG).show();
          } else if ((!hasPhone()) && (soundType == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("fr.lornelio.coursislamiquesmp3.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("fr.lornelio.coursislamiquesmp3.SetRingtoneService.AUDIO_FOLDER", this.playlist.getFolder());
            intent.putExtra("fr.lornelio.coursislamiquesmp3.SetRingtoneService.RINGTONE_TYPE", soundType);
            startService(intent);
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getSoundTypeName(soundType) }), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Asks the manager to load the saved JSON playlist and passes the allowed age; the reply arrives
   * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void requestPlaylistLoad(long maxAgeMillis)
  {
    Intent intent = new Intent("fr.lornelio.coursislamiquesmp3.Audio63575.PlaylistManager.action.LOAD", null, this, Audio63575_PlaylistManager.class);
    intent.putExtra("fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.FILENAME", "Audio63575_playlist.json");
    intent.putExtra("fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /* Shows the pause button while this playlist is playing, otherwise the play button. */
  void updatePlayPauseButtons(boolean playing)
  {
    boolean showPause = playing && isPlayingThisPlaylist();
    // Both buttons are looked up on first need and cached, and a missing one is skipped.
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      this.playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      this.pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Looks the view up on first use and caches it; if the view is missing, the text is dropped.
   */
  private void setTotalTime(String time)
  {
    if (this.totalTimeView == null) {
      this.totalTimeView = ((TextView)findViewById(R.id.time_total));
    }
    if (this.totalTimeView != null) {
      this.totalTimeView.setText(time);
    }
  }

  /**
   * Package-visible for AudioServiceReceiver, and uses the same lazy lookup as setTotalTime.
   */
  void setCurrentTime(String time)
  {
    if (this.currentTimeView == null) {
      this.currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(time);
    }
  }

  /**
   * One Toast is reused and its text replaced for each message. Null or empty messages are
   * ignored.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (this.statusToast == null) {
        this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.statusToast != null)
      {
        this.statusToast.setText(message);
        this.statusToast.show();
      }
    }
  }

  /**
   * Moves the playlist to the position, hands it to the service with auto-resume off, and sends a
   * play intent carrying TRACK_INDEX. A null adapter item sends nothing, and the current index has
   * already moved at that point.
   */
  void playTrackAt(int position)
  {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(position);
    }
    if (((AudioItem)getListAdapter().getItem(position)) != null) {
      if (this.audioService != null)
      {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.syncPlaylistState();
        this.audioService.setAutoResume(false);
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("fr.lornelio.coursislamiquesmp3.extra.TRACK_INDEX", position);
        startService(intent);
        // Clearing the title view makes the next updateSeekBar write the new now-playing text.
        this.trackTitleView = null;
        if (!this.serviceConnected)
        {
          // Set before binding so onStart does not bind again.
          this.bindRequested = true;
          // Binds with the play intent itself; onStop undoes the bind.
          bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
        }
        else
        {
          // When already connected, the seek bar is refreshed now.
          updateSeekBar();
        }
      }
    }
  }

  /**
   * Maps a RingtoneManager type to its display name; any other value throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int soundType)
  {
    String name = null;
    switch (soundType) {
    default:
      throw new IllegalArgumentException("Invalid type: " + soundType);
    case RingtoneManager.TYPE_RINGTONE:
      name = getString(R.string.ringtone);
      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      name = getString(R.string.notification_sound);
      break;
    case RingtoneManager.TYPE_ALARM:
      name = getString(R.string.alarm_sound);
    }
    return name;
  }

  /**
   * Records the title in statusText before touching the view, so the text survives a missing view
   * and a recreation.
   */
  final void setTrackTitle(String title)
  {
    this.statusText = title;
    if (this.trackTitleView == null) {
      this.trackTitleView = ((TextView)findViewById(R.id.track_title));
    }
    if (this.trackTitleView != null) {
      this.trackTitleView.setText(title);
    }
  }

  /**
   * Publishes the playlist through the manager's static holder before starting the SAVE request
   * that reads it; the PLAYLIST_SAVED reply is ignored.
   */
  final void savePlaylist()
  {
    Intent intent = new Intent("fr.lornelio.coursislamiquesmp3.Audio63575.PlaylistManager.action.SAVE", null, this, Audio63575_PlaylistManager.class);
    intent.putExtra("fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.FILENAME", "Audio63575_playlist.json");
    Audio63575_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  /**
   * Builds the title with a parenthesised list of artist, album and year, then the URI for remote
   * items, and wraps it all in listening_to. For example, title T, artist A, no album and year Y
   * gives T (A, Y). Without a title the URI alone is used, and a null item yields listening_to
   * with an empty string.
   */
  private String buildTrackLabel(AudioItem audioItem)
  {
    String label = "";
    if (audioItem != null)
    {
      label = audioItem.getTitle();
      if ((label == null) || (label.length() <= 0))
      {
        String uri = audioItem.getUri();
        if ((uri != null) && (uri.length() > 0)) {
          label = audioItem.getUri();
        } else {
          label = "";
        }
      }
      else
      {
        String artist = audioItem.getArtist();
        String album = audioItem.getAlbum();
        String year = audioItem.getYear();
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if ((hasArtist) || (hasAlbum) || (hasYear))
        {
          label = label + " (";
          if (hasArtist)
          {
            label = label + artist;
            if (hasAlbum) {
              label = label + ", " + album;
            }
            if (hasYear) {
              label = label + ", " + year;
            }
          }
          else if (hasAlbum)
          {
            label = label + album;
            if (hasYear) {
              label = label + ", " + year;
            }
          }
          else if (hasYear)
          {
            label = label + year;
          }
          label = label + ")";
        }
        // The URI is appended only in the titled branch, because an untitled item already shows
        // it.
        if (audioItem.isRemote())
        {
          if (label.length() > 0) {
            label = label + " ";
          }
          label = label + audioItem.getUri();
        }
      }
    }
    return getString(R.string.listening_to, label);
  }

  /**
   * Stores the first visible row and its pixel offset for restoreListState, plus the playlist's
   * state and current index. A list with no children stores 0 as the offset.
   */
  private void saveListPosition()
  {
    int firstVisible = getListView().getFirstVisiblePosition();
    View firstChild = getListView().getChildAt(0);
    int top = firstChild == null ? 0 : firstChild.getTop();
    SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
    SharedPreferences.Editor editor = null;
    if (sharedPreferences != null) {
      editor = sharedPreferences.edit();
    }
    if ((sharedPreferences != null) && (editor != null))
    {
      editor.putInt("listIndex", firstVisible);
      editor.putInt("listTop", top);
      if (this.playlist != null)
      {
        editor.putString("playerState", this.playlist.getPlayerState().name());
        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
      }
      editor.commit();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    // The tracker is told before the default handling finishes the activity.
    ActivityTracker.onBackPressed(this);
    super.onBackPressed();
  }

  @Override
  public void onClick(View view)
  {
    // A null view is ignored.
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play)
      {
        // Play hands the current playlist to the service and starts its current index, or index 0
        // when there is no playlist.
        if (this.audioService != null)
        {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.syncPlaylistState();
          Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          intent.putExtra("fr.lornelio.coursislamiquesmp3.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
          intent.putExtra("fr.lornelio.coursislamiquesmp3.extra.PLAYER_TYPE", 0);
          startService(intent);
        }
      }
      else if (id == R.id.pause)
      {
        if (this.audioService != null)
        {
          Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.stop)
      {
        if (this.audioService != null)
        {
          Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.prev)
      {
        // With this playlist in the service, previous and next go to the service. Otherwise only
        // the activity playlist's cursor moves and the list redraws, without playback.
        if (isPlayingThisPlaylist())
        {
          Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
          startService(intent);
        }
        else if (this.playlist != null)
        {
          this.playlist.moveToPrevious();
          BaseAdapter baseAdapter = (BaseAdapter)getListAdapter();
          if (baseAdapter != null) {
            baseAdapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next)
      {
        if (isPlayingThisPlaylist())
        {
          Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
          startService(intent);
        }
        else if (this.playlist != null)
        {
          this.playlist.moveToNext(TrackAdvanceReason.MANUAL);
          BaseAdapter baseAdapter = (BaseAdapter)getListAdapter();
          if (baseAdapter != null) {
            baseAdapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle_box)
      {
        // Toggles between the two modes; any mode other than SEQUENTIAL turns shuffle off.
        if (getPlaylistOrder() == PlaylistMode.SEQUENTIAL) {
          setPlaylistOrder(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setPlaylistOrder(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat_box)
      {
        RepeatMode repeatMode = getRepeatMode();
        // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, storing each step.
        switch (repeatMode) {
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

  /**
   * The item id carries the adapter position given in onCreateContextMenu, and listOffset turns it
   * into a playlist index; the group id picks the action. Known groups report handled even when
   * their checks do nothing. Unknown groups and an item id of -1 go to the superclass.
   */
  @Override
  public boolean onContextItemSelected(android.view.MenuItem menuItem) {
    int itemId = menuItem.getItemId();
    boolean handled;
    if (itemId != -1)
    {
      int position = this.listOffset + itemId;

      switch (menuItem.getGroupId())
      {
      case 1:
        if (ringtoneEnabled) {
          setAsSound(position, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (notificationEnabled) {
          setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (alarmEnabled) {
          // Menu group 3 maps to RingtoneManager.TYPE_ALARM.
          setAsSound(position, RingtoneManager.TYPE_ALARM);
        }
        break;
      case 4:
        // The share text uses buildTrackLabel and falls back to listening_to with the app name
        // when the label is empty.
        if (shareEnabled)
        {
          Intent intent;
          if (playlist != null)
          {
            AudioItem selected = playlist.getItem(position);
            if (selected != null)
            {
              String label = buildTrackLabel(selected);
              String text = label.length() == 0
                  ? getString(R.string.listening_to, UiHelper.getAppName(this, this.themeId)) : label;
              intent = new Intent("android.intent.action.SEND");
              intent.setType("text/plain");
              intent.putExtra("android.intent.extra.TEXT", text);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              intent = null;
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            intent = null;
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        break;
      case 6:
        if (playlist != null)
        {
          AudioItem selected = playlist.getItem(position);
          if (selected != null)
          {
            selected.getTrackType().isLiveStream();
            // pendingItem must be set before showDialog, because onPrepareDialog reads it to start
            // the info task.
            pendingItem = selected;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        break;
      case 11:
        if (playlist != null)
        {
          AudioItem selected = playlist.getItem(position);
          // Downloads only downloadable, non-live items. With the cache service bound, the request
          // goes straight to it; otherwise a DOWNLOAD intent starts the service with AUTOPLAY
          // true.
          if ((selected != null) && (selected.isDownloadable()) && (!selected.getTrackType().isLiveStream()))
          {
            if (audioCacheService != null)
            {
              audioCacheService.requestDownload(selected.getUri(), false, true);
              break;
            }
            Intent intent = new Intent("fr.lornelio.coursislamiquesmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("fr.lornelio.coursislamiquesmp3.extra.FROM_URI", selected.getUri());
            intent.putExtra("fr.lornelio.coursislamiquesmp3.extra.AUTOPLAY", true);
            startService(intent);
          }
        }
        break;
      case 12:
        if (playlist != null)
        {
          AudioItem selected = playlist.getItem(position);
          // Same as group 11, but the intent carries AUTOPLAY false.
          if ((selected != null) && (selected.isDownloadable()) && (!selected.getTrackType().isLiveStream()))
          {
            if (audioCacheService != null)
            {
              audioCacheService.requestDownload(selected.getUri(), false, false);
              break;
            }
            Intent intent = new Intent("fr.lornelio.coursislamiquesmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("fr.lornelio.coursislamiquesmp3.extra.FROM_URI", selected.getUri());
            intent.putExtra("fr.lornelio.coursislamiquesmp3.extra.AUTOPLAY", false);
            startService(intent);
          }
        }
        break;
      case 13:
        // Cancelling needs the bound cache service and has no intent fallback.
        if ((playlist != null) && (audioCacheService != null))
        {
          AudioItem selected = playlist.getItem(position);
          if (selected != null) {
            audioCacheService.cancelDownload(selected.getUri());
          }
        }
        break;
      case 14:
        // Groups 14 and 15 both start the track at that position.
        playTrackAt(position);
        break;
      case 15:
        playTrackAt(position);
        break;
      case 16:
        // Pause and stop apply only when the row is the service's current track within this same
        // playlist.
        if ((audioService != null) && (playlist != null)
            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
        {
          audioService.syncPlaylistState();
          audioService.setAutoResume(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;
      case 17:
        if ((audioService != null) && (playlist != null)
            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
        {
          audioService.syncPlaylistState();
          audioService.setAutoResume(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      case 18:
        if ((audioService != null) && (playlist != null))
        {
          boolean changed;
          // For the current track, playback seeks to 0 and its stored cache progress is reset. Any
          // other row only has its cache progress reset, which needs the cache service. The list
          // redraws only when something changed.
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
          {
            audioService.syncPlaylistState();
            audioService.setAutoResume(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getItemUri(position), 0);
            }
            changed = true;
          }
          else if (audioCacheService != null)
          {
            audioCacheService.setProgress(playlist.getItemUri(position), 0);
            changed = true;
          }
          else
          {
            changed = false;
          }
          if (changed)
          {
            BaseAdapter baseAdapter = (BaseAdapter)getListAdapter();
            if (baseAdapter != null) {
              baseAdapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case 19:
        if (playlist != null)
        {
          AudioItem selected = playlist.getItem(position);
          if (selected != null)
          {
            // Delete goes straight to a bound cache service, and otherwise through a DELETE
            // intent.
            if (audioCacheService != null)
            {
              audioCacheService.deleteItem(selected.getUri());
              break;
            }
            Intent intent = new Intent("fr.lornelio.coursislamiquesmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("fr.lornelio.coursislamiquesmp3.extra.FROM_URI", selected.getUri());
            startService(intent);
          }
        }
        break;
      default:
        return super.onContextItemSelected(menuItem);
      }
      handled = true;
    }
    else
    {
      handled = super.onContextItemSelected(menuItem);
    }
    return handled;
  }

  /**
   * Builds the screen, restores saved state and sets up the playlist. If the manager is idle, an
   * expandable playlist is requested through requestPlaylistLoad and arrives via
   * PlaylistManagerReceiver, while a fixed one is built here from the four resource arrays and
   * shown at once. If the manager is busy, only the refresh and spinner state is set up, and the
   * manager's broadcast delivers the playlist.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.audio_list);

    // Inflate the music controls stub.
    ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);

    if (musicControls != null)
    {
      musicControls.setLayoutResource(R.layout.music_controls);
      // NO_ID keeps the inflated layout's own root id instead of overriding it.
      musicControls.setInflatedId(View.NO_ID);
      View view = musicControls.inflate();

      if (view == null)
      {
        /* Nothing was inflated, so hide the stub. */
        musicControls.setVisibility(View.GONE);
      }
      else
      {
          TextView trackTitle = (TextView) view.findViewById(R.id.track_title);
          if (trackTitle != null)
          {
            try
            {
              // An IllegalArgumentException from the parser leaves the default color.
              trackTitle.setTextColor(ColorParser.parseColor("#000000"));
            }
            catch (IllegalArgumentException e)
            {
            }
          }
      }
    }

    // Establish click handlers for the buttons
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
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    View shuffle = findViewById(R.id.indicator_shuffle_box);
    if (shuffle != null) {
      shuffle.setOnClickListener(this);
    }
    View repeat = findViewById(R.id.indicator_repeat_box);
    if (repeat != null) {
      repeat.setOnClickListener(this);
    }

    // Resolved once per instance.
    if (themeId == -1) {
      themeId = UiHelper.getThemeId(this);
    }
    ActionBar actionBar = getSupportActionBar();

    if (actionBar != null) {
      UiHelper.setupActionBar(actionBar, false, themeHelper.getStyle(this, "list"));
      UiHelper.applyTheme(this, actionBar, themeId);
    }

    ListView listView = getListView();

    // Long presses on rows open the menu built in onCreateContextMenu.
    registerForContextMenu(listView);

    backgroundImage = (ImageView) findViewById(R.id.background_image);
    if (backgroundImage != null) {
      ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio63575_background_image);
    }

    boolean wasShowingTrackInfo = false;

    if (savedInstanceState != null)
    {
      // A pending info item also counts as showing info, which makes the load below ignore the
      // one-day age limit.
      wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean(state_ShowingTrackInfo);
      pendingItem = (AudioItem) savedInstanceState.getParcelable(state_GettingTrackInfo);
      if (pendingItem != null) wasShowingTrackInfo = true;
      trackInfoTitle = savedInstanceState.getString(state_TrackInfoTitle);
      trackInfoAlbum = savedInstanceState.getString(state_TrackInfoAlbum);
      trackInfoArtist = savedInstanceState.getString(state_TrackInfoArtist);
      trackInfoYear = savedInstanceState.getString(state_TrackInfoYear);
      trackInfoShoutcast = savedInstanceState.getString(state_TrackInfoShoutcast);
      trackInfoDescription = savedInstanceState.getString(state_TrackInfoDescription);
      trackInfoScrollY = savedInstanceState.getInt(state_TrackInfoScrollY, 0);
      statusText = savedInstanceState.getString(state_StatusText);
      // The views exist after setContentView, so the saved title is shown at once.
      if (statusText != null) setTrackTitle(statusText);
      progressPending = savedInstanceState.getBoolean(state_StartProgressWhenActionReady);
      needRefreshAction = savedInstanceState.getBoolean(state_NeedRefreshAction);
      playlistExpandable = savedInstanceState.getBoolean(state_PlaylistIsExpandable);
    }

    // Prevents auto-play from restoreListState on creation.
    needsPlaylistSync = false;

    if (Audio63575_PlaylistManager.isLoadingOrExpanding(this) == false)
    {
      /* The playlist manager is idle, so set up the playlist here. */

      playlistExpandable = Playlist.isExpandable(this, R.array.Audio63575_track_types, R.array.Audio63575_track_files);
      if (playlistExpandable)
      {
        /* Expandable playlist.
         *
         * Always need a refresh button for media files, so the user can get
         *   the most current list of media files.
         *
         * If we're not returning from showing track info, then refresh the
         *   playlist if it's more than a day old.
         *
         * If we are returning from showing track info, then immediately
         *   request refreshing the list so it gets loaded and expanded.
         */

        needRefreshAction = true;

        long maxAge = showingTrackInfo == false && wasShowingTrackInfo == false ? 86400000L /* ms */ : 0L;

        requestPlaylistLoad(maxAge);
      }
      else
      {
        // Create the playlist now.

          playlist = new PlaylistBuilder(this)
            .setFolder(state_PlaylistManager_key)
            .setTrackArrays(this, R.array.Audio63575_track_files, R.array.Audio63575_track_titles, R.array.Audio63575_track_descriptions, R.array.Audio63575_track_types)
            .setExpandMode(ExpandMode.AUTOMATIC)
            .setPlaylistMode(getPlaylistOrder())
            .setRepeatMode(getRepeatMode())
            .setOwnerClass(getClass().getName())
            .build();
        // The list appears right away with the built playlist.
        restoreListState(listView);
      }
    }
    else
    {
      /* The playlist manager service is currently loading or expanding a
       * playlist.  If it is expanding, show the progress for that phase.
       */

      if (savedInstanceState == null) {
        // On recreation these values come from the bundle instead.
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio63575_track_types, R.array.Audio63575_track_files);
        needRefreshAction = playlistExpandable;
      }

      // Only the expanding phase shows the spinner; a plain load does not.
      if (Audio63575_PlaylistManager.isExpanding(this)) showExpandingProgress();
    }

    // Volume controls go to the audio stream instead of ringing stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Take care of local (housekeeping) activity tracking.
    ActivityTracker.onCreate(this);

    // Take care of initializing shared stuff
    AppInitializer.initialize(this);

    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
    {
      rotation = display.getRotation();
    }
  }

  /**
   * Adds the info, ringtone, notification, alarm and share entries, each with the adapter position
   * as item id and a group id that onContextItemSelected switches on. Nothing is added for an
   * invalid index or without a playlist. A null item gets a generic header and no info entry, and
   * the ringtone entry also needs hasPhone.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
  {    
    super.onCreateContextMenu(menu, v, menuInfo);
    
    AdapterView.AdapterContextMenuInfo info =  
           (AdapterView.AdapterContextMenuInfo)menuInfo;
    
    int listPosition = info.position + listOffset;
    
    if (playlist != null)
    {
      boolean validPosition = playlist.isValidIndex(listPosition);
      if (validPosition)
      {
        AudioItem item = playlist.getItem(listPosition);
        if (item != null)
        {
          menu.setHeaderTitle(item.getTitle());
          menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasPhone()) menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
        if (notificationEnabled) menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled) menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled) menu.add(4, info.position, 0, R.string.audio_context_menu_share);
      }
    }
  }  
  
  /**
   * The framework calls this once per id and reuses the dialog, so per-show work belongs in
   * onPrepareDialog. The track info dialog keeps its inflated view in trackInfoView so that method
   * can fill it.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog d = null;
    ProgressDialog progress;
    switch (id) {
    case DIALOG_ABOUT:
      return AboutDialogHelper.createAboutDialog(this);
    case DIALOG_TRACK_INFO:
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(this.trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogOkListener(this))
          .setOnCancelListener(new DialogCancelListener2(this))
          .create();
    case DIALOG_GETTING_TRACK_INFO:
      progress = new ProgressDialog(this);
      progress.setMessage(getString(R.string.getting_track_info));
      progress.setIndeterminate(true);
      progress.setOnCancelListener(new ProgressCancelListener2(this));
      d = progress;
      break;
    default:
      d = super.onCreateDialog(id);
      break;
    }
    return d;
  }

  /**
   * The share provider gets an intent built now, so its text reflects playback at menu creation.
   * The refresh item is kept only when needRefreshAction holds, and a deferred spinner is applied
   * to it.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getSupportMenuInflater();
    
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareMenuEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        ShareActionProvider actionProvider = (ShareActionProvider) shareItem.getActionProvider();
        if (actionProvider != null)
        {
          actionProvider.setShareHistoryFileName("share_history.xml");
          actionProvider.setShareIntent(createShareIntent());
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
     
    // The default entries are added after the audio entries.
    menuInflater.inflate(R.menu.default_options_menu, menu);

    if (this.needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressPending) showExpandingProgress();
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menu);
  }

  /**
   * Cancels a running info task and drops references to the service and the background drawable.
   */
  @Override
  protected void onDestroy() {
    ActivityTracker.onDestroy(this);

    super.onDestroy();

    /* Cancel any pending info task. */
    if (currentTask != null)
    {
      currentTask.cancel(true);
      currentTask = null;
    }
    pendingItem = null;
    audioService = null;

    if (backgroundImage != null)
    {
      backgroundImage.setImageDrawable(null);
      backgroundImage.setBackgroundDrawable(null);
      backgroundImage = null;
    }
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    int actualPosition = listOffset + position;
    // Negative positions are ignored, while the superclass still sees every click.
    if (actualPosition >= 0) playTrackAt(actualPosition);
    super.onListItemClick(l, v, position, id);
  }

  /**
   * Stop, refresh, share and go-to-current report handled. The shuffle cases leave handled false,
   * so UiHelper and the superclass also see them. Repeat items report handled only when there is a
   * playlist.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {
      case R.id.stop:
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      case R.id.refresh:
        // The scroll position is saved first so restoreListState can return to it after the
        // expansion.
        saveListPosition();
        expandPlaylist();
        handled = true;
        break;
      case R.id.share:
        startActivity(createShareIntent());
        handled = true;
        break;
      case R.id.shuffle_mode_on:
        setPlaylistOrder(PlaylistMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setPlaylistOrder(PlaylistMode.SEQUENTIAL, null);
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null)
        {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null)
        {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
    }

    if (!handled)
    {
      handled = UiHelper.handleOptionsItem(this, item);
      if (!handled) handled = super.onOptionsItemSelected(item);
    }

    return handled;
  }

  @Override
  protected void onPause() {
    ActivityTracker.onPause(this);

    super.onPause();
    
    // Saved on every pause for restoreListState to use.
    saveListPosition();

    // Cleared here; onRetainNonConfigurationInstance sets it.
    retainingConfig = false;
  }

  /**
   * For the info dialog, fills the title and shows or hides each optional field. For the progress
   * dialog, starts a task chosen by item type: live streams use LiveInfoTask on the URI, assets
   * use MediaMetadataTask on a descriptor opened from folder/uri, and other items use UrlInfoTask.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    if (id == DIALOG_TRACK_INFO)
    {
      // Every optional field hides its heading, line and text when empty. The title is always
      // shown, with a placeholder when missing.
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null)
        {
          if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
            titleText.setText(this.trackInfoTitle);
          } else {
            titleText.setText(getString(R.string.track_has_no_title));
          }
        }
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Posted so it runs after the dialog lays out the new text.
              scrollView.post(new ScrollToEndRunnable(this, scrollView));
            }
          }
        }
        else
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == DIALOG_GETTING_TRACK_INFO)
    {
      AudioItem audioItem = this.pendingItem;
      if (audioItem != null)
      {
        boolean isLive = audioItem.getTrackType().isLiveStream();
        if (isLive)
        {
          this.pendingItem = audioItem;
          TrackInfoCallback3 liveCallback = new TrackInfoCallback3(this, audioItem);
          LiveInfoTask liveInfoTask = new LiveInfoTask(liveCallback);
          this.currentTask = liveInfoTask;
          liveInfoTask.execute(new String[] { audioItem.getUri() });
        }
        else
        {
          this.pendingItem = audioItem;
          TrackInfoLoadCallback loadCallback = new TrackInfoLoadCallback(this, audioItem);
          boolean isLocal = audioItem.isAsset();
          if (isLocal)
          {
            MediaMetadataTask metadataTask = new MediaMetadataTask(loadCallback);
            this.currentTask = metadataTask;
            try
            {
              String uri = audioItem.getUri();
              // The folder prefixes the asset path; for example, folder F and uri a.mp3 open
              // F/a.mp3. A null or empty folder leaves the uri unchanged.
              String folder = this.playlist != null ? this.playlist.getFolder() : state_PlaylistManager_key;
              if ((folder != null) && (!"".equals(folder))) {
                uri = folder + "/" + uri;
              }
              AssetFileDescriptor afd = getAssets().openFd(uri);
              metadataTask.execute(new AssetFileDescriptor[] { afd });
            }
            catch (IOException e)
            {
              // On a failed open, the task and the item are cleared and the error runnable is
              // posted to run after this method.
              e.printStackTrace();
              this.currentTask = null;
              this.pendingItem = null;
              if (this.uiHandler != null) {
                this.uiHandler.post(new ErrorPostRunnable(this, audioItem));
              }
            }
          }
          else
          {
            UrlInfoTask urlInfoTask = new UrlInfoTask(loadCallback);
            this.currentTask = urlInfoTask;
            urlInfoTask.execute(new String[] { audioItem.getUri() });
          }
        }
      }
      else if (this.uiHandler != null) {
        // With no item to look up, the empty-item runnable is posted instead.
        this.uiHandler.post(new EmptyPostRunnable(this));
      }
    }
  }

  /**
   * Checks the submenu entries matching the stored order and repeat mode each time the menu is
   * shown.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    int shuffleItemId;
    SubMenu subMenu;
    MenuItem repeatItem;
    if (shuffleItem != null)
    {
      subMenu = shuffleItem.getSubMenu();
      if (subMenu != null)
      {
        if (getPlaylistOrder() == PlaylistMode.SEQUENTIAL) shuffleItemId = R.id.shuffle_mode_off;
        else shuffleItemId = R.id.shuffle_mode_on;
        MenuItem shuffleModeItem = subMenu.findItem(shuffleItemId);
        if (shuffleModeItem != null) shuffleModeItem.setChecked(true);
      }
    }
    repeatItem = menu.findItem(R.id.repeat_mode);
    int repeatItemId;
    if (repeatItem != null)
    {
      subMenu = repeatItem.getSubMenu();
      if (subMenu != null)
      {
        RepeatMode mode = getRepeatMode();
        switch (mode) {
        case ALL_TRACKS:
          repeatItemId = R.id.repeat_mode_all;
          break;
        case ONE_TRACK:
          repeatItemId = R.id.repeat_mode_single;
          break;
        case OFF:
          repeatItemId = R.id.repeat_mode_off;
          break;
        default:
          repeatItemId = R.id.repeat_mode_off;
          break;
        }
        repeatItem = subMenu.findItem(repeatItemId);
        if (repeatItem != null) repeatItem.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Only expandable playlists are refreshed on return. An EXPANDED status re-expands, SAVED
   * reloads with a one-day age limit, and any other status does nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable)
    {
      ActivityTracker.onRestart();
      PlaylistStatus status = Audio63575_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) expandPlaylist();
      else if (status == PlaylistStatus.SAVED) {
        requestPlaylistLoad(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
    // Kept in the field for onResume to apply to the list.
    listState = savedInstanceState.getParcelable("listState");
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    if (listState != null)
    {
      // Applied once and then cleared, so later resumes keep the user's scroll position.
      getListView().onRestoreInstanceState(listState);
      listState = null;
    }
    ActivityTracker.onResume(this);
  }

  @Override
  public Object onRetainNonConfigurationInstance()
  {
    // Marks a configuration change; onPause clears it.
    retainingConfig = true;
    return super.onRetainNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    super.onSaveInstanceState(savedInstanceState);

    // Kept in the field as well as in the bundle.
    listState = getListView().onSaveInstanceState();
    savedInstanceState.putParcelable("listState", listState);

    if (pendingItem != null) savedInstanceState.putParcelable(state_GettingTrackInfo, pendingItem);

    savedInstanceState.putBoolean(state_ShowingTrackInfo, showingTrackInfo);
    // The scroll offset is read from the live view only while the info dialog shows; otherwise no
    // offset is written.
    if ((showingTrackInfo) && (trackInfoView != null))
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt(state_TrackInfoScrollY, trackInfoScrollY);
      }
    }
    savedInstanceState.putString(state_TrackInfoTitle, trackInfoTitle);
    savedInstanceState.putString(state_TrackInfoAlbum, trackInfoAlbum);
    savedInstanceState.putString(state_TrackInfoArtist, trackInfoArtist);
    savedInstanceState.putString(state_TrackInfoYear, trackInfoYear);
    savedInstanceState.putString(state_TrackInfoShoutcast, trackInfoShoutcast);
    savedInstanceState.putString(state_TrackInfoDescription, trackInfoDescription);

    // Saved so that a spinner requested before the menu existed survives recreation.
    savedInstanceState.putBoolean(state_StartProgressWhenActionReady, progressPending);

    savedInstanceState.putBoolean(state_NeedRefreshAction, needRefreshAction);
    savedInstanceState.putBoolean(state_PlaylistIsExpandable, playlistExpandable);

    savedInstanceState.putString(state_StatusText, statusText);
  }

  /**
   * Binds both services once, registers each of the three receivers if absent, and refreshes the
   * seek bar.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    ActivityTracker.onStart(this);

    UiHelper.updateActionBar(getSupportActionBar(), themeId);

    playerType = PodcastPreferences.getPlayerType(this);

    // bindRequested blocks a second bind until onStop clears it; the two services are bound
    // together and unbound together.
    if ((!serviceConnected) && (!bindRequested)) {
      bindRequested = true;
      Intent intent = new Intent("fr.lornelio.coursislamiquesmp3.audio.action.START", null, this, AudioService.class);
      // This is the same PLAYER_TYPE value that the play button sends.
      intent.putExtra("fr.lornelio.coursislamiquesmp3.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, BIND_AUTO_CREATE);
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("fr.lornelio.coursislamiquesmp3.broadcast.STATE_CHANGED");
      intentFilter.addAction("fr.lornelio.coursislamiquesmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("fr.lornelio.coursislamiquesmp3.broadcast.POSITION_CHANGED");
      intentFilter.addAction("fr.lornelio.coursislamiquesmp3.broadcast.TRACK_CHANGED");
      intentFilter.addAction("fr.lornelio.coursislamiquesmp3.broadcast.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new Audio63575$AudioServiceReceiver(this);
      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, intentFilter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("fr.lornelio.coursislamiquesmp3.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("fr.lornelio.coursislamiquesmp3.SetRingtoneService.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      setRingtoneReceiver = new Audio63575$SetRingtoneReceiver(this);
      if (setRingtoneReceiver != null) {
        registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("fr.lornelio.coursislamiquesmp3.Audio63575.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("fr.lornelio.coursislamiquesmp3.Audio63575.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("fr.lornelio.coursislamiquesmp3.Audio63575.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("fr.lornelio.coursislamiquesmp3.Audio63575.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("fr.lornelio.coursislamiquesmp3.Audio63575.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      playlistManagerReceiver = new Audio63575$PlaylistManagerReceiver(this);
      if (playlistManagerReceiver != null) {
        registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }

    // Refreshes the controls for whatever the service is doing now.
    updateSeekBar();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    // An expandable playlist is saved on stop unless the manager is already saving or expanding;
    // expansions are saved by the manager because of SAVE_AFTER_EXPANDING.
    if ((playlistExpandable) && (!Audio63575_PlaylistManager.isSavingOrExpanding(this))) savePlaylist();
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Both connections are released together, matching the pair bound in onStart.
    if ((serviceConnected) || (bindRequested))
    {
      unbindService(playerConnection);
      unbindService(cacheConnection);
      serviceConnected = false;
      bindRequested = false;
    }
    if (audioServiceReceiver != null)
    {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null)
    {
      unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null)
    {
      unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // Cached views are dropped so the next lookups find them again, and the spinner is hidden with
    // progressPending cleared.
    seekBar = null;
    trackTitleView = null;
    hideExpandingProgress();
    ActivityTracker.onStop(this);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }
}
