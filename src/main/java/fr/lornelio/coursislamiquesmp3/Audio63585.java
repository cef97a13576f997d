/*
 * List screen that plays a fixed playlist of course tracks through a bound AudioService, with
 * play/pause/stop/previous/next controls, a seek bar, shuffle and repeat indicators, and per-track
 * context actions for ringtones, sharing, track info and cache downloads. At creation the playlist
 * is either built directly from four resource arrays or, when expandable, loaded or expanded by
 * Audio63585_PlaylistManager. That service reports back through broadcasts handled by
 * Audio63585$PlaylistManagerReceiver, and the playlist object itself travels through the manager's
 * static current playlist. onStart binds the audio and cache services and registers three
 * receivers; onStop undoes all of this and saves an expandable playlist. Repeat and shuffle modes
 * persist in a shared preference file and are pushed to both the activity's playlist and the
 * service's. Static package helpers give the receivers and listener classes access to private
 * members.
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

public class Audio63585 extends SherlockListActivity implements View.OnClickListener {

	private static final int DIALOG_ABOUT_APP = 0;
	/**
	 * Dialog ids for showDialog. DIALOG_GET_TRACK_INFO is shown from context-menu group 6, and
	 * onPrepareDialog then starts the fetch whose result fills DIALOG_TRACK_INFO.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GET_TRACK_INFO = 3;

	private static boolean debugEnabled = true;
	private static ThemeHelper themeHelper = new ThemeHelper();

	private Audio63585$PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTaskB loadTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog; onSaveInstanceState captures it while that dialog is
	 * showing, and onCreate restores it.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings fill the track info dialog in onPrepareDialog, where a null or empty
	 * value hides that row. They survive rotation through the saved-state bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. When it is non-null in saved state, onCreate treats the
	 * info dialog as needing to be shown again.
	 */
	AudioItem pendingTrackInfoItem;
	ExtractTask trackInfoTask;
	/**
	 * True when the resource arrays require the playlist manager. It selects the load path in
	 * onCreate, the reload in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next updateList starts track 0 if the service is idle or paused on another
	 * playlist, then clears the flag.
	 */
	boolean needsListUpdate;
	private boolean retainingConfiguration;
	/**
	 * List scroll state restored in onRestoreInstanceState and applied once in onResume.
	 */
	private Parcelable listState;
	private MenuItem refreshMenuItem;
	/**
	 * Set when showProgress runs before the options menu exists; onCreateOptionsMenu replays it
	 * once the refresh item is available.
	 */
	private boolean progressRequested;
	/**
	 * Whether the options menu keeps the refresh item; true only for an expandable playlist.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * Added to adapter positions to get playlist indices in the click and context-menu handlers.
	 */
	private int listOffset;
	Playlist playlist;
	CacheSyncTaskB listItemTask;
	SeekBar seekBar;
	TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageView backgroundImageView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Last text passed to setTrackTitle. The receivers compare it with the "no track" string, and
	 * it is saved across rotation.
	 */
	String statusText;
	AudioService audioService;
	private Audio63585$AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set when the cache service is bound; onStop unbinds only while it is true.
	 */
	boolean cacheServiceBound;
	AudioCacheService audioCacheService;
	private Audio63585$SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * -1 means the theme has not been resolved yet; onCreate reads it once from UiHelper.
	 */
	int themeIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * serviceBound and bindRequested together decide whether onStart binds the audio service and
	 * whether onStop unbinds it. bindRequested prevents a second bind before the connection
	 * reports in.
	 */
	boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These flags gate the context-menu entries and their handlers; shareEnabled keeps or removes
	 * the share action in the options menu.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationSoundAllowed = true;
	private boolean alarmSoundAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareEnabled = true;
	boolean showTimeOnNextBlink = false;
	/**
	 * Posts dialog and toast runnables from onPrepareDialog so they run after it returns.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	private ServiceConnection audioServiceConnection = new PlaybackServiceConnection(this);
	private ServiceConnection cacheServiceConnection = new CacheServiceConnection3(this);
	/**
	 * Drives the blinking of the current time while paused, through BlinkRunnable3.
	 */
	ProgressTimer progressHelper = new ProgressTimer(new BlinkRunnable3(this));
	/**
	 * Posted on the seek bar one second after updateSeekBar sees the service playing.
	 */
	Runnable progressUpdater = new ProgressUpdater3(this);

	// Package-level helpers used by the receivers and listener classes of this activity.
	static String formatTime(int time) {
		return TimeFormatter.format(time);
	}

	/**
	 * Builds the "listening to" share text for one item. For example, title "Lesson 1", artist "A",
	 * no album and year "Y" gives "Lesson 1 (A, Y)". A remote item also gets its uri appended
	 * after a space. A null item yields the format string with an empty description.
	 */
	private String describeTrack(AudioItem item) {
		String trackDescription = "";
		if (item != null) {
			String streamName = item.getTitle();
			// With no title, the uri alone is the description and no metadata or uri suffix is
			// added. With neither a title nor a uri the description is empty.
			if (streamName == null || streamName.length() <= 0) {
				String uri = item.getUri();
				if (uri != null && uri.length() > 0) {
					trackDescription = uri;
				}
			}
			else {
				trackDescription = streamName;
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Metadata goes in parentheses in the order artist, album, year, skipping empty
				// ones. With only an album "B" the result is "title (B)".
				if (hasArtist || hasAlbum || hasYear) {
					trackDescription += " (";
					if (hasArtist) {
						trackDescription += artist;
						if (hasAlbum) {
							trackDescription += ", " + album;
						}
						if (hasYear) {
							trackDescription += ", " + year;
						}
					}
					else if (hasAlbum) {
						trackDescription += album;
						if (hasYear) {
							trackDescription += ", " + year;
						}
					}
					else if (hasYear) {
						trackDescription += year;
					}
					trackDescription += ")";
				}
				if (item.isRemote()) {
					if (trackDescription.length() > 0) {
						trackDescription += " ";
					}
					trackDescription += item.getUri();
				}
			}
		}
		return getString(R.string.listening_to, trackDescription);
	}

	/**
	 * Checks in order: external storage mounted, playlist present, index valid, not a live stream,
	 * then the phone check for the ringtone type only. Each failure shows a long toast. Success
	 * hands the item, folder and type to SetRingtoneService.
	 */
	private void setAsRingtone(int position, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.getTrackType().isLiveStream()) {
						String typeName = getRingtoneTypeName(ringtoneType);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
					}
					else if (isPhoneIdle() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						Intent setIntent = new Intent(this, SetRingtoneService.class);
						setIntent.putExtra("fr.lornelio.coursislamiquesmp3.SetRingtoneService.AUDIO_ITEM", item);
						setIntent.putExtra("fr.lornelio.coursislamiquesmp3.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						setIntent.putExtra("fr.lornelio.coursislamiquesmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(setIntent);
					}
					else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			String typeName = getRingtoneTypeName(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the manager to LOAD the saved JSON file, passing maxDelta as the maximum age in
	 * milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxDelta) {
		Intent loadIntent = new Intent("fr.lornelio.coursislamiquesmp3.Audio63585.PlaylistManager.action.LOAD", null, this, Audio63585_PlaylistManager.class);
		loadIntent.putExtra("fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.FILENAME", "Audio63585_playlist.json");
		loadIntent.putExtra("fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxDelta);
		startService(loadIntent);
	}

	/**
	 * Creates the adapter on first use and otherwise rebinds it to the current playlist. It then
	 * restores the row and offset written by saveListPosition, and finally runs the optional
	 * auto-play.
	 */
	private void updateList(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio63585));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) (this.getListAdapter());
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int savedIndex = prefs.getInt("listIndex", 0);
				int savedTop = prefs.getInt("listTop", 0);
				// Restores from the activity's own list view rather than the listView argument;
				// with no saved values it selects row 0 at offset 0.
				getListView().setSelectionFromTop(savedIndex, savedTop);
			}

			if (needsListUpdate && playlist != null && audioService != null) {
				boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Examples: an idle service, or one paused on another playlist, starts track 0
				// here. A service playing anything, or paused on this playlist, is left alone. The
				// flag is cleared either way.
				if (audioService.isIdle() || (audioService.isPaused() && !isThisPlaylist)) {
					playTrack(0);
				}
				needsListUpdate = false;
			}
		}
	}

	static void refreshList(Audio63585 activity, ListView listView) {
		activity.updateList(listView);
	}

	private void updateShuffleIndicator(PlaylistMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
				case SHUFFLE:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist, reshuffling it for SHUFFLE, then to the
	 * service's playlist, then updates the indicator, persists the mode and shows the optional
	 * message.
	 */
	private void setShuffleMode(PlaylistMode mode, String message) {
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (audioPlaylist != null) {
			audioPlaylist.setPlaylistMode(mode);
			// The service playlist is shuffled only when there is no activity playlist or
			// hasSameOrder reports a different order from the freshly shuffled activity playlist.
			if (mode == PlaylistMode.SHUFFLE && (playlist == null || !audioPlaylist.hasSameOrder(playlist))) {
				audioPlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);
		// Stored under PLAYLIST_MODE in the shared file that getShuffleMode reads; commit writes
		// synchronously, so an immediate read sees the new value.
		SharedPreferences prefs = getSharedPreferences("fr.lornelio.coursislamiquesmp3.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
			}
		}
	}

	/**
	 * Pushes the mode to the service and to the activity playlist, then updates the indicator and
	 * stores REPEAT_MODE in the same file that getRepeatMode reads.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}

		updateRepeatIndicator(mode);
		SharedPreferences prefs = getSharedPreferences("fr.lornelio.coursislamiquesmp3.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Reuses one Toast, so rapid mode taps replace its text instead of queueing several toasts;
	 * empty messages are ignored.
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
	 * Exactly one of the two buttons is visible. Pause shows only when showPlaying is true and the
	 * service holds this playlist. Both views are looked up lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean showPlaying) {
		boolean isPlaying = showPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is bound, the uri is non-empty and a file exists at the
	 * path the cache service maps the uri to.
	 */
	static boolean isCachedFilePresent(Audio63585 activity, String uri) {
		return activity.audioCacheService != null && uri != null && uri.length() > 0
				&& new File(activity.audioCacheService.getFilePath(uri)).exists();
	}

	private void playTrack(int index) {
		if (playlist != null) {
			// The current index is set before the playlist is handed to the service, so
			// syncPlaylistState sees the chosen track.
			playlist.setCurrentIndex(index);
		}
		// Requires the list adapter to be set. Nothing is sent when the adapter returns no item
		// for the index or the service is not bound yet.
		AudioItem item = (AudioItem) (getListAdapter().getItem(index));
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.syncPlaylistState();
			audioService.setAutoResume(false);
			// The play command goes through startService with TRACK_INDEX, so it is delivered as a
			// start request alongside the binding.
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("fr.lornelio.coursislamiquesmp3.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Dropping the cached title view makes the next updateSeekBar look it up again and
			// rewrite the title from the service's now-playing text.
			trackTitleView = null;
			// An unbound activity binds now; a bound one refreshes the seek bar immediately.
			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
	}

	// Makes the service follow the given playlist, keeping its current track where possible.
	static void applyPlaylistToService(Audio63585 activity, Playlist newPlaylist) {
		if (activity.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = activity.audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Called right before the comparison calls below.
				Playlist.prepareComparison();
				// A service playlist identical to the activity's current one skips the index
				// remapping and only receives the state copy and handover.
				if (!servicePlaylist.isIdenticalTo(activity.playlist)) {
					// The service is on a different playlist: it is left untouched.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentTrackIndex = servicePlaylist.getCurrentIndex();
					// Keeps the service's index when it still points at the playing item.
					// Otherwise it looks the playing item up in the new playlist, first as an item
					// and then by uri. For example, a track at index 3 of the old list found at 5
					// in the new one yields 5.
					if (currentTrackIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(currentTrackIndex), activity.audioService.getCurrentItem())) {
						AudioItem lastTrackItem = activity.audioService.getCurrentItem();
						if (lastTrackItem != null) {
							currentTrackIndex = newPlaylist.indexOf(lastTrackItem);
							if (currentTrackIndex == -1) {
								currentTrackIndex = newPlaylist.indexOfUri(lastTrackItem.getUri());
							}
						}
						else {
							currentTrackIndex = -1;
						}
					}
					// -1 or an index past the new playlist's end leaves the new playlist's own
					// current index in place.
					if (newPlaylist.isValidIndex(currentTrackIndex)) {
						newPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}
				newPlaylist.setPlayerState(activity.audioService.getPlayerState());
			}
			// With no service playlist at all, the new playlist is handed over directly without
			// remapping.
			activity.audioService.setPlaylist(newPlaylist);
			activity.audioService.syncPlaylistState();
		}
	}

	static void setPlayPauseButtons(Audio63585 activity, boolean showPlaying) {
		activity.updatePlayPauseButtons(showPlaying);
	}

	private void setTotalTime(String timeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	/**
	 * Maps the three RingtoneManager types to display strings; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String typeName;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeName;
	}

	private void setCurrentTime(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	static AudioItem clearTrackInfoItem(Audio63585 activity) {
		activity.pendingTrackInfoItem = null;
		return null;
	}

	/**
	 * statusText is updated even when the view is missing, so the text is still saved on rotation
	 * and compared by the receivers.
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

	static int resetTrackInfoScrollY(Audio63585 activity) {
		activity.trackInfoScrollY = 0;
		return 0;
	}

	final void expandPlaylist() {
		Intent expandIntent = new Intent("fr.lornelio.coursislamiquesmp3.Audio63585.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio63585_PlaylistManager.class);
		PlaylistBuilder builder = new PlaylistBuilder(this);
		// Builds a playlist carrying only the folder, expand mode, current modes and owner; the
		// manager fills in the tracks from the resource ids below.
		Playlist newPlaylist = builder.setFolder("Audio63585/playlist_470190_511117_63585")
								.setExpandMode(ExpandMode.AUTOMATIC)
								.setPlaylistMode(getShuffleMode())
								.setRepeatMode(getRepeatMode())
								.setOwnerClass(getClass().getName())
								.build();
		if (newPlaylist != null) {
			// The intent carries only resource ids, so the playlist itself travels through this
			// static field. It must be set before startService.
			Audio63585_PlaylistManager.setCurrentPlaylist(newPlaylist);
			expandIntent.putExtra("fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63585_track_files);
			expandIntent.putExtra("fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63585_track_titles);
			expandIntent.putExtra("fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63585_track_descriptions);
			expandIntent.putExtra("fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63585_track_types);
			expandIntent.putExtra("fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.FILENAME", "Audio63585_playlist.json");
			expandIntent.putExtra("fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(expandIntent);
			// The spinner stays until the manager sends PLAYLIST_EXPANDED or an ERROR_EXPANDING
			// status.
			showProgress();
		}
		else {
			// If the builder fails, the current playlist is shown as it is.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateList(getListView());
		}
	}

	static ExtractTask clearInfoTask(Audio63585 activity) {
		activity.trackInfoTask = null;
		return null;
	}

	final RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("fr.lornelio.coursislamiquesmp3.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			// A missing key gives OFF. A stored name that is not a constant makes valueOf throw.
			mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		// Reached only when no preferences object is available, because valueOf either returns a
		// constant or throws.
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getRepeatMode();
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	final PlaylistMode getShuffleMode() {
		PlaylistMode mode = null;
		SharedPreferences prefs = getSharedPreferences("fr.lornelio.coursislamiquesmp3.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			// Same rules as getRepeatMode: a missing key gives SEQUENTIAL, and the fallbacks below
			// apply only without a preferences object.
			mode = PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getPlaylistMode();
			}
			else if (audioService != null) {
				mode = audioService.getPlaylistMode();
			}
			else {
				mode = PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Stores the first visible row and its pixel top in the activity's private preferences, which
	 * updateList restores with setSelectionFromTop. It also records the playlist's state and
	 * current track.
	 */
	private void saveListPosition() {
		int firstVisiblePosition = getListView().getFirstVisiblePosition();
		View firstChild = getListView().getChildAt(0);
		int top = firstChild == null ? 0 : firstChild.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstVisiblePosition);
				editor.putInt("listTop", top);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	static void showCurrentTime(Audio63585 activity, String timeString) {
		activity.setCurrentTime(timeString);
	}

	final boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Acts only once currentTimeView has been looked up, and then leaves the time visible so a
	 * blink stopped mid-cycle does not hide it.
	 */
	static void stopBlinking(Audio63585 activity) {
		if (activity.progressHelper != null && activity.currentTimeView != null) {
			activity.progressHelper.stopBlinking();
			activity.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns true when there is no telephony service or the device has a phone radio. A device
	 * reporting PHONE_TYPE_NONE gets false, so the ringtone entry is hidden and ringtone requests
	 * are refused.
	 */
	private boolean isPhoneIdle() {
		TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Text priority: the service's current track (its now-playing text unless that is "no track",
	 * plus the uri for a remote item), then the playlist's current item through describeTrack,
	 * then the app name.
	 */
	private Intent createShareIntent() {
		String listeningTo = "";
		if (audioService != null && audioService.hasCurrentTrack()) {
			String trackTitle = audioService.getNowPlayingText();
			if (trackTitle != null && trackTitle.length() > 0) {
				if (!trackTitle.equals(getString(R.string.no_track))) {
					listeningTo = getString(R.string.listening_to, trackTitle);
				}
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.isRemote()) {
				if (listeningTo.length() > 0) {
					listeningTo += " ";
				}
				listeningTo += item.getUri();
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1) {
			listeningTo = describeTrack(playlist.getCurrentItem());
		}
		if (listeningTo.length() == 0) {
			listeningTo = getString(R.string.listening_to, UiHelper.getAppName(this, themeIndex));
		}
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
		return shareIntent;
	}

	/**
	 * If the menu is not built yet, only the request is recorded; onCreateOptionsMenu calls this
	 * again once refreshMenuItem exists.
	 */
	private void showProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressRequested = false;
		}
		else {
			progressRequested = true;
		}
	}

	/**
	 * Looks up the seek bar if onStop cleared it, then sets progress and the time label to zero.
	 */
	static void resetSeekBar(Audio63585 activity) {
		if (activity.seekBar == null) {
			activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		}
		if (activity.seekBar != null) {
			activity.seekBar.setProgress(0);
		}
		activity.setCurrentTime("0:00");
	}

	final void hideProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		// Clearing the request too stops a later onCreateOptionsMenu from bringing the spinner
		// back.
		progressRequested = false;
	}

	final void updateSeekBar() {
		// Looked up on every call because onStop sets seekBar to null.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar is enabled only while the service is bound and holds this playlist;
			// otherwise it is disabled and left as it is.
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int current = audioService.getCurrentPosition();
					// -1 from the service means no known position; the bar and label fall back to
					// 0 and 0:00, and an unknown duration shows 0:00 the same way.
					if (current != -1) {
						seekBar.setProgress(current);
						setCurrentTime(TimeFormatter.format(current));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int endTime = audioService.getDuration();
					if (endTime != -1) {
						setTotalTime(TimeFormatter.format(endTime));
					}
					else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						// Removing before posting keeps at most one pending progressUpdater on the
						// seek bar, due one second later.
						seekBar.removeCallbacks(progressUpdater);
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// A new listener is attached on every call, and the buttons follow the service's
				// actual playing state.
				seekBar.setOnSeekBarChangeListener(new SeekBarListener3(this));
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * As in expandPlaylist, the playlist goes through the manager's static field before the service
	 * starts.
	 */
	final void savePlaylist() {
		Intent saveIntent = new Intent("fr.lornelio.coursislamiquesmp3.Audio63585.PlaylistManager.action.SAVE", null, this, Audio63585_PlaylistManager.class);
		saveIntent.putExtra("fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.FILENAME", "Audio63585_playlist.json");
		Audio63585_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	static void startBlinking(Audio63585 activity) {
		if (activity.progressHelper != null) {
			activity.progressHelper.startBlinking();
		}
	}

	static void updateModeIndicators(Audio63585 activity) {
		activity.updateShuffleIndicator(activity.getShuffleMode());
		activity.updateRepeatIndicator(activity.getRepeatMode());
	}

	static void playFirstTrack(Audio63585 activity) {
		activity.playTrack(0);
	}

	static boolean clearListNeedsUpdate(Audio63585 activity) {
		activity.needsListUpdate = false;
		return false;
	}

	static CacheSyncTaskB clearListItemTask(Audio63585 activity) {
		activity.listItemTask = null;
		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// The tracker is notified before super, which by default finishes the activity.
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();

			if (viewId == R.id.play) {
				if (audioService != null) {
					// Play hands this activity's playlist to the service and plays its current
					// index, or 0 without a playlist, so pressing play here switches the service
					// away from another playlist.
					audioService.setPlaylist(playlist);
					audioService.syncPlaylistState();
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("fr.lornelio.coursislamiquesmp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("fr.lornelio.coursislamiquesmp3.extra.PLAYER_TYPE", 0);
					startService(playIntent);
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (viewId == R.id.prev) {
				// If the service is on another playlist, previous and next only move this
				// playlist's cursor and redraw the list, without starting playback.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.moveToPrevious();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.moveToNext(TrackAdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle_box) {
				// The toggle reads the persisted mode, so it follows the last stored choice even
				// if the indicator was not refreshed.
				if (getShuffleMode() == PlaylistMode.SEQUENTIAL) {
					setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat_box) {
				// Each tap advances the cycle OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
				RepeatMode mode = getRepeatMode();
				switch (mode) {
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
		int itemId = item.getItemId();
		if (itemId != -1) {
			// The item id is the adapter position set by menu.add, so adding listOffset gives the
			// playlist index.
			int position = listOffset + itemId;
			AudioItem selectedItem;
			// Group ids match those used in onCreateContextMenu and by the list rows.
			switch (item.getGroupId()) {
				case 1:
					if (ringtoneAllowed) {
						setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				case 2:
					if (notificationSoundAllowed) {
						setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				case 3:
					if (alarmSoundAllowed) {
						setAsRingtone(position, RingtoneManager.TYPE_ALARM);
					}
					break;
				case 4:
					if (shareAllowed) {
						Intent shareIntent = null;
						if (playlist != null) {
							selectedItem = playlist.getItem(position);
							if (selectedItem != null) {
								String listeningTo = describeTrack(selectedItem);
								if (listeningTo.length() == 0) {
									listeningTo = getString(R.string.listening_to, UiHelper.getAppName(this, themeIndex));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				case 6:
					if (playlist != null) {
						selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							selectedItem.getTrackType().isLiveStream();
							// Must be set before showDialog, because onPrepareDialog reads it to
							// pick and start the fetch task.
							pendingTrackInfoItem = selectedItem;
							showDialog(DIALOG_GET_TRACK_INFO);
						}
					}
					break;
				case 11:
					if (playlist != null) {
						selectedItem = playlist.getItem(position);
						// Only downloadable, non-live items are fetched. Group 11 asks for
						// playback when the download completes and group 12 does not, either
						// through the bound cache service or through a DOWNLOAD start intent.
						if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.getTrackType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.requestDownload(selectedItem.getUri(), false, true);
							}
							else {
								Intent dl = new Intent("fr.lornelio.coursislamiquesmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								dl.putExtra("fr.lornelio.coursislamiquesmp3.extra.FROM_URI", selectedItem.getUri());
								dl.putExtra("fr.lornelio.coursislamiquesmp3.extra.AUTOPLAY", true);
								startService(dl);
							}
						}
					}
					break;
				case 12:
					if (playlist != null) {
						selectedItem = playlist.getItem(position);
						if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.getTrackType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.requestDownload(selectedItem.getUri(), false, false);
							}
							else {
								Intent dl = new Intent("fr.lornelio.coursislamiquesmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								dl.putExtra("fr.lornelio.coursislamiquesmp3.extra.FROM_URI", selectedItem.getUri());
								dl.putExtra("fr.lornelio.coursislamiquesmp3.extra.AUTOPLAY", false);
								startService(dl);
							}
						}
					}
					break;
				case 13:
					if (playlist != null && audioCacheService != null) {
						selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							audioCacheService.cancelDownload(selectedItem.getUri());
						}
					}
					break;
				case 14:
					playTrack(position);
					break;
				case 15:
					playTrack(position);
					break;
				case 16:
					{
						// Pause (16) and stop (17) act only when the row is the current track of
						// the playlist the service is playing.
						boolean isPlaylistItem = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (isPlaylistItem) {
							audioService.syncPlaylistState();
							audioService.setAutoResume(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;
				case 17:
					{
						boolean isPlaylistItem = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (isPlaylistItem) {
							audioService.syncPlaylistState();
							audioService.setAutoResume(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;
				case 18:
					if (audioService != null && playlist != null) {
						// For the service's current track, playback seeks to 0 and cached progress
						// is reset. For any other row only the cached progress is reset, which
						// needs the cache service. The list is redrawn only when something
						// changed.
						boolean isPlaylistItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						boolean listChanged = false;
						if (isPlaylistItem) {
							audioService.syncPlaylistState();
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getItemUri(position), 0);
							}
							listChanged = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(position), 0);
							listChanged = true;
						}
						if (listChanged) {
							BaseAdapter adapter = (BaseAdapter) getListAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (playlist != null) {
						selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(selectedItem.getUri());
							}
							else {
								Intent request = new Intent("fr.lornelio.coursislamiquesmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								request.putExtra("fr.lornelio.coursislamiquesmp3.extra.FROM_URI", selectedItem.getUri());
								startService(request);
							}
						}
					}
					break;
				default:
					// Unknown groups fall through to super; handled groups return true even when
					// their checks skip the action.
					return super.onContextItemSelected(item);
			}
			return true;
		}
		else {
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the controls keep the id from their own layout, so later
			// findViewById calls still match.
			stub.setInflatedId(View.NO_ID);
			View controls = stub.inflate();
			if (controls == null) {
				stub.setVisibility(View.GONE);
			}
			else {
				TextView titleView = (TextView) controls.findViewById(R.id.track_title);
				if (titleView != null) {
					try {
						// A parse failure throws IllegalArgumentException, which is caught so the
						// layout's default color stays.
						titleView.setTextColor(ColorParser.parseColor("#000000"));
					}
					catch (IllegalArgumentException e) {
						// Keep the default text color.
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

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		View indicatorBox = null;
		indicatorBox = findViewById(R.id.indicator_shuffle_box);
		if (indicatorBox != null) {
			indicatorBox.setOnClickListener(this);
		}
		indicatorBox = findViewById(R.id.indicator_repeat_box);
		if (indicatorBox != null) {
			indicatorBox.setOnClickListener(this);
		}

		if (themeIndex == -1) {
			themeIndex = UiHelper.getThemeId(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			UiHelper.setupActionBar(actionBar, false, themeHelper.getStyle(this, "list"));
			UiHelper.applyTheme(this, actionBar, themeIndex);
		}

		ListView listView = getListView();
		registerForContextMenu(listView);

		backgroundImageView = (ImageView) findViewById(R.id.background_image);
		if (backgroundImageView != null) {
			ImageLoader.loadImage(backgroundImageView, getResources(), R.drawable.audio63585_background_image);
		}

		boolean createDialogAgain = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// The dialog must be shown again if a fetch was pending or the info dialog was open.
			createDialogAgain = pendingTrackInfoItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressRequested = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		needsListUpdate = false;
		// A load or expansion already running, as after a rotation, is not started twice; its
		// broadcast will deliver the playlist. The spinner shows only for an expansion.
		if (Audio63585_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio63585_track_types, R.array.Audio63585_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio63585_PlaylistManager.isExpanding(this)) {
				showProgress();
			}
		}
		else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio63585_track_types, R.array.Audio63585_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// maxDelta is 24 × 60 × 60 × 1000 = 86,400,000 ms normally, and 0 when a track
				// info dialog is being restored.
				loadPlaylist(!showingTrackInfo && !createDialogAgain ? 24L * 60L * 60L * 1000L : 0L);
			}
			else {
				// A non-expandable playlist is built synchronously from the four resource arrays
				// and shown at once.
				playlist = new PlaylistBuilder(this)
								.setFolder("Audio63585/playlist_470190_511117_63585")
								.setTrackArrays(this, R.array.Audio63585_track_files, R.array.Audio63585_track_titles, R.array.Audio63585_track_descriptions, R.array.Audio63585_track_types)
								.setExpandMode(ExpandMode.AUTOMATIC)
								.setPlaylistMode(getShuffleMode())
								.setRepeatMode(getRepeatMode())
								.setOwnerClass(getClass().getName())
								.build();

				updateList(listView);
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityTracker.onCreate(this);
		AppInitializer.initialize(this);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The cast needs AdapterContextMenuInfo, which the list view registered in onCreate
		// supplies. Items use the raw adapter position as id because onContextItemSelected adds
		// listOffset again.
		int position = adapterInfo.position + listOffset;
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem selectedItem = playlist.getItem(position);
			if (selectedItem != null) {
				menu.setHeaderTitle(selectedItem.getTitle());
				menu.add(6, adapterInfo.position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs isPhoneIdle to be true; the other entries depend only
			// on their flags.
			if (ringtoneAllowed && isPhoneIdle()) {
				menu.add(1, adapterInfo.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundAllowed) {
				menu.add(2, adapterInfo.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundAllowed) {
				menu.add(3, adapterInfo.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, adapterInfo.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_ABOUT_APP:
				dialog = AboutDialogHelper.createAboutDialog(this);
				break;
			case DIALOG_TRACK_INFO:
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
								.setTitle(R.string.track_info_dialog_title)
								.setView(trackInfoView)
								.setPositiveButton(android.R.string.ok, new DialogOkListener2(this))
								.setOnCancelListener(new DialogCancelListener3(this))
								.create();
				break;
			case DIALOG_GET_TRACK_INFO:
				{
					ProgressDialog progressDialog = new ProgressDialog(this);
					dialog = progressDialog;
					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					// CancelLoadingListener handles the user cancelling the progress dialog while
					// the fetch runs.
					progressDialog.setOnCancelListener(new CancelLoadingListener(this));
					break;
				}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider shareProvider = (ShareActionProvider) item.getActionProvider();
				if (shareProvider != null) {
					shareProvider.setShareHistoryFileName("share_history.xml");
					// The share intent is built once, when the menu is created, from whatever is
					// playing at that moment.
					shareProvider.setShareIntent(createShareIntent());
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);

		// refreshMenuItem is kept only when the refresh action applies, and a spinner requested
		// before the menu existed is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressRequested) {
				showProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);
		super.onDestroy();

		if (trackInfoTask != null) {
			// cancel(true) allows the running fetch to be interrupted; the pending item and the
			// service reference are dropped after it.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;

		if (backgroundImageView != null) {
			// Both the image and the background drawable are cleared so the view no longer
			// references them.
			backgroundImageView.setImageDrawable(null);
			backgroundImageView.setBackgroundDrawable(null);
			backgroundImageView = null;
		}
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position, long rowId) {
		int selection = listOffset + position;
		// A negative index is ignored; every other row click starts that track.
		if (selection >= 0) {
			playTrack(selection);
		}
		super.onListItemClick(listView, view, position, rowId);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean defaultOptionSelected = false;
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				defaultOptionSelected = true;
				break;
			case R.id.refresh:
				// The list position is saved first so updateList can restore it after the
				// re-expanded playlist arrives.
				saveListPosition();
				expandPlaylist();
				defaultOptionSelected = true;
				break;
			case R.id.share:
				startActivity(createShareIntent());
				defaultOptionSelected = true;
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
					defaultOptionSelected = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					defaultOptionSelected = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					defaultOptionSelected = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				defaultOptionSelected = true;
				break;

			default:
				break;
		}
		// Items handled here return true; otherwise UiHelper gets a chance, then super. Shuffle
		// items and repeat items without a playlist leave the flag false and fall through to that
		// chain.
		return defaultOptionSelected ? true : UiHelper.handleOptionsItem(this, item) ? true : super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		ActivityTracker.onPause(this);
		super.onPause();
		// Saving here lets updateList restore the scroll position the next time the list is
		// filled.
		saveListPosition();
		retainingConfiguration = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog result) {
		super.onPrepareDialog(id, result);
		if (id == DIALOG_TRACK_INFO) {
			// Each optional field shows its heading, divider line and text only when the value is
			// non-empty; the title falls back to the "no title" string instead of hiding.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					}
					else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView title = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (title != null) {
						title.setText(trackInfoArtist);
						title.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (title != null) {
						title.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				title = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (title != null) {
						title.setText(trackInfoAlbum);
						title.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (title != null) {
						title.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				title = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (title != null) {
						title.setText(trackInfoYear);
						title.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (title != null) {
						title.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				title = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (title != null) {
						title.setText(trackInfoShoutcast);
						title.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (title != null) {
						title.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				title = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (title != null) {
						title.setText(trackInfoDescription);
						title.setVisibility(View.VISIBLE);
						ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							// The scroll is restored in a runnable posted to the ScrollView rather
							// than immediately, so it runs after onPrepareDialog returns.
							scroll.post(new ScrollToPositionRunnable(this, scroll));
						}
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (title != null) {
						title.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GET_TRACK_INFO) {
			AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				// The fetch depends on the item type: a live stream reads stream metadata from its
				// uri, an asset reads media metadata from the asset file, and anything else reads
				// from the uri. The task is kept in trackInfoTask so onDestroy can cancel it.
				if (item.getTrackType().isLiveStream()) {
					pendingTrackInfoItem = item;
					StreamMetadataCallback streamCallback = new StreamMetadataCallback(this, item);
					LiveInfoTask liveInfoTask = new LiveInfoTask(streamCallback);
					trackInfoTask = liveInfoTask;
					liveInfoTask.execute(item.getUri());
				}
				else {
					pendingTrackInfoItem = item;
					TrackInfoCallback4 callback = new TrackInfoCallback4(this, item);
					if (item.isAsset()) {
						MediaMetadataTask metadataTask = new MediaMetadataTask(callback);
						trackInfoTask = metadataTask;
						try {
							String urlString = item.getUri();
							// A playlist still loading after a rotation has the screen's folder.
							// For folder "x" and uri "a.mp3" the asset path is "x/a.mp3"; an empty
							// folder leaves the uri as it is.
							String dir = playlist != null ? playlist.getFolder() : "Audio63585/playlist_470190_511117_63585";
							String file = dir != null && !"".equals(dir) ? dir + "/" + urlString : urlString;
							metadataTask.execute(getAssets().openFd(file));
						}
						catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new ShowTrackDialogRunnable(this, item));
							}
						}
					}
					else {
						UrlInfoTask urlInfoTask = new UrlInfoTask(callback);
						trackInfoTask = urlInfoTask;
						urlInfoTask.execute(item.getUri());
					}
				}
			}
			else {
				// No pending item, as when state was lost, posts a toast instead of starting a
				// fetch.
				if (handler != null) {
					handler.post(new UnableToLoadToast(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				// The checked submenu items follow the persisted modes, not the current playlist
				// objects.
				MenuItem shuffleModeItem = subMenu.findItem(getShuffleMode() == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				RepeatMode mode = getRepeatMode();
				int itemId;
				switch (mode) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						itemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem repeatModeItem = subMenu.findItem(itemId);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed. EXPANDED re-expands from resources, SAVED
		// reloads with 1000 × 60 × 60 × 24 = 86,400,000 ms as the age, and any other status does
		// nothing.
		if (playlistExpandable) {
			ActivityTracker.onRestart();
			PlaylistStatus status = Audio63585_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1000 * 60 * 60 * 24);
			}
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
		// The flag is cleared again in onPause.
		retainingConfiguration = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		// These keys mirror the ones onCreate reads; the scroll offset is captured only while the
		// info dialog is showing.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", progressRequested);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override protected void onStart() {
		super.onStart();
		ActivityTracker.onStart(this);
		UiHelper.updateActionBar(getSupportActionBar(), themeIndex);
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds the audio service with the START action and player type 0, plus the cache service,
		// once until onStop resets the flags.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent playIntent = new Intent("fr.lornelio.coursislamiquesmp3.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("fr.lornelio.coursislamiquesmp3.extra.PLAYER_TYPE", 0);
			bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when its field is null, and onStop
		// unregisters it and nulls the field, so registrations stay paired across start and stop.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("fr.lornelio.coursislamiquesmp3.broadcast.STATE_CHANGED");
			filter.addAction("fr.lornelio.coursislamiquesmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("fr.lornelio.coursislamiquesmp3.broadcast.POSITION_CHANGED");
			filter.addAction("fr.lornelio.coursislamiquesmp3.broadcast.TRACK_CHANGED");
			filter.addAction("fr.lornelio.coursislamiquesmp3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio63585$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("fr.lornelio.coursislamiquesmp3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("fr.lornelio.coursislamiquesmp3.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio63585$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("fr.lornelio.coursislamiquesmp3.Audio63585.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("fr.lornelio.coursislamiquesmp3.Audio63585.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("fr.lornelio.coursislamiquesmp3.Audio63585.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("fr.lornelio.coursislamiquesmp3.Audio63585.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("fr.lornelio.coursislamiquesmp3.Audio63585.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio63585$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Runs after binding has been requested; if the service is not connected yet, the bar is
		// simply disabled for now.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is not saved while the manager is already saving or expanding.
		if (playlistExpandable && !Audio63585_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		// The audio service is unbound even if only a bind was requested, and both flags are reset
		// so the next onStart binds again.
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// These views are cleared so the next updateSeekBar and setTrackTitle look them up again,
		// and any pending spinner request is dropped.
		trackTitleView = null;
		seekBar = null;
		hideProgress();
		ActivityTracker.onStop(this);
	}

	@Override protected void onUserLeaveHint() {
	}
}
