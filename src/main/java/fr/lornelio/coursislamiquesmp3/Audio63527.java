/*
 * Drives one fixed playlist screen through the Android lifecycle. onCreate either asks the
 * playlist manager for a saved or expanded playlist, or builds one at once from the Audio63527
 * track resource arrays. onStart binds AudioService and AudioCacheService and registers the three
 * receivers, and onStop saves, unbinds and unregisters. The playlist held here and the one held by
 * the service are kept in step through applyPlaylist, setShuffleMode and setRepeatMode, and
 * isPlayingPlaylist decides whether service state belongs on this screen. Track info is fetched by
 * showing dialog 3, whose preparation starts a background task, and dialog 2 lays out the
 * trackInfo fields.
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
import android.content.SharedPreferences.Editor;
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
 * Track list for one fixed playlist, with player controls bound to AudioService. Playback commands
 * go to the service as startService intents, and state comes back through broadcasts received
 * between onStart and onStop. Loading and expanding the playlist is handed to
 * Audio63527_PlaylistManager. The Playlist object itself is passed through that manager's static
 * current-playlist field, not in the intent.
 */
public class Audio63527 extends SherlockListActivity implements View.OnClickListener {

	private static final String PLAYLIST_NAME = "Audio63527";

	/**
	 * Resolves to "Audio63527_playlist.json". LOAD, EXPAND and SAVE requests all pass this name,
	 * so they address one stored file.
	 */
	private static final String PLAYLIST_FILENAME = PLAYLIST_NAME + "_playlist.json";

	/**
	 * A named preferences file that holds the shuffle and repeat modes as enum names. It is
	 * separate from getPreferences(MODE_PRIVATE), which holds the list position written by
	 * saveListPosition.
	 */
	private static final String SHARED_PREFS_NAME = "fr.lornelio.coursislamiquesmp3.AudioActivity";

	private static final String SHARED_PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";

	private static final String SHARED_PREFS_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * -1 means the theme has not been resolved yet. onCreate fills it in from UiHelper, and it is
	 * later used for the action bar and the app-name fallback in share text.
	 */
	int themeId = -1;

	private PlayerType playerType = PlayerType.STREAM;

	private static boolean sFirstLaunch = true;

	/**
	 * Shared by every instance. onCreate uses it only to pick the "list" action bar style.
	 */
	private static ThemeHelper sHelper = new ThemeHelper();

	/**
	 * Created lazily by showToast and then reused, so a new mode message replaces the text of the
	 * toast already on screen.
	 */
	private Toast toast = null;

	/**
	 * Inflated in onCreateDialog(2) and filled on each showing by onPrepareDialog(2);
	 * onSaveInstanceState reads its scroll view.
	 */
	private View trackInfoView;

	boolean showTimeOnNextBlink = false;

	/**
	 * Scroll offset of the track-info dialog. It is captured in onSaveInstanceState only while the
	 * dialog shows, and restored in onCreate with a default of 0.
	 */
	int trackInfoScrollY;

	/**
	 * The trackInfo strings are the fields shown in dialog 2. An empty or null value hides that
	 * field's heading, line and text.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * Restored from the bundle in onCreate. While it is true, onCreate loads the playlist with a
	 * maximum age of 0.
	 */
	boolean showingTrackInfo;

	/**
	 * serviceBound and bindRequested together stop bindService from being called twice while a
	 * connection is still pending. onStop clears both once it has unbound.
	 */
	boolean serviceBound = false;

	private boolean bindRequested = false;

	/**
	 * These four flags gate the matching context-menu entries, both when the menu is built and
	 * when an entry is handled.
	 */
	private boolean ringtoneEnabled = true;

	private boolean notificationEnabled = true;

	private boolean alarmEnabled = true;

	private boolean shareEnabled = true;

	private boolean shareMenuEnabled = true;

	/**
	 * Handler created on the main thread; onPrepareDialog posts its track-info error runnables to
	 * it.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	/**
	 * Both connections receive this activity. The service connection is bound in onStart and
	 * playTrack and unbound in onStop; the cache connection is unbound only when audioCacheBound
	 * is set.
	 */
	private ServiceConnection audioServiceConnection = new AudioServiceConnection(
			this);

	private ServiceConnection audioCacheConnection = new AudioCacheServiceConnection(
			this);

	/**
	 * A receiver field is null while it is not registered. onStart registers it only when null,
	 * and onStop unregisters it and sets it back to null, so it is never registered twice.
	 */
	private Audio63527$AudioServiceReceiver audioServiceReceiver;

	private PlaylistExpandTask expandTask;

	private Audio63527$SetRingtoneReceiver setRingtoneReceiver;

	private Audio63527$PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Makes the current-time text blink while playback is paused. startProgressTimer and
	 * stopProgressTimer are its only entry points here.
	 */
	ProgressTimer progressTicker = new ProgressTimer(new ProgressCallback(this));

	/**
	 * Posted on the seek bar one second after updateSeekBar whenever the service is playing.
	 */
	Runnable seekUpdater = new SeekUpdater(this);

	/**
	 * Set in onRetainNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean configurationChanging;

	/**
	 * The item whose info is being fetched for dialog 3. A non-null value is saved in the bundle
	 * as GettingTrackInfo so the fetch can resume after recreation.
	 */
	AudioItem trackInfoItem;

	/**
	 * Null until the connection supplies the service, and nulled again in onDestroy. Nearly every
	 * use checks it first.
	 */
	AudioService audioService;

	boolean audioCacheBound;

	AudioCacheService audioCacheService;

	/**
	 * This activity's own playlist. isSamePlaylist against the service's playlist decides whether
	 * playback belongs to this screen.
	 */
	Playlist playlist;

	/**
	 * Added to adapter positions to turn them into playlist indexes in onListItemClick,
	 * onCreateContextMenu and onContextItemSelected.
	 */
	private int listOffset;

	/**
	 * True when the track arrays need the manager's expand step. It selects load versus direct
	 * build in onCreate, the save in onStop and the reload in onRestart.
	 */
	private boolean playlistIsExpandable;

	AudioCacheStore cacheStore;

	ExtractTask infoTask;

	/**
	 * The refresh menu item. It is set only when onCreateOptionsMenu keeps that item, and the
	 * spinner is shown in it as an action view.
	 */
	private MenuItem refreshItem;

	/**
	 * Records a spinner request made before the menu existed. onCreateOptionsMenu honours it once
	 * refreshItem is available.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Decides whether the refresh item stays in the options menu; it is set when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;

	private ImageView backgroundImage;

	private ImageButton playButton;

	private ImageButton pauseButton;

	/**
	 * Last text passed to setTrackTitle. It is saved in the bundle, and the service receiver
	 * compares it with the no_track string.
	 */
	String statusText;

	/**
	 * Package-visible so the service receiver can move it. onStop nulls it, and updateSeekBar or
	 * resetSeekBar look it up again.
	 */
	SeekBar seekBar;

	TextView timeCurrent;

	private TextView timeTotal;

	private TextView trackTitle;

	/**
	 * When true, the next refreshList may start track 0 on an idle service. It is cleared only
	 * once a service was available to check.
	 */
	boolean listNeedsUpdate;

	/**
	 * Builds the "listening to" text for one item. The title comes first, with any of artist,
	 * album and year in parentheses and commas between them; a remote item then gets a space and
	 * its URI. For example, title "T", artist "A" and year "Y" with no album give "T (A, Y)". With
	 * no title the URI alone is used, and a null item or empty URI gives an empty label, which is
	 * still passed to the listening_to format.
	 */
	private String buildTrackLabel(AudioItem item) {
		String label = "";
		if (item != null) {
			label = item.getTitle();
			if (label != null && label.length() > 0) {
				// Optionally append artist, album and/or year data.
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					label += " (";
					if (hasArtist) {
						label += artist;
						if (hasAlbum) {
							label += ", " + album;
						}
						if (hasYear) {
							label += ", " + year;
						}
					} else if (hasAlbum) {
						label += album;
						if (hasYear) {
							label += ", " + year;
						}
					} else if (hasYear) {
						label += year;
					}
					label += ")";
				}

				// If the item is a stream, append the URI as well.
				if (item.isRemote()) {
					if (label.length() > 0) {
						label += " ";
					}
					label += item.getUri();
				}
			} else {
				// If the item has no title, use the URI.
				String uri = item.getUri();
				if (uri != null && uri.length() > 0) {
					label = item.getUri();
				} else {
					label = "";
				}
			}
		}
		String message = getString(R.string.listening_to, label);
		return message;
	}

	/**
	 * id is a playlist index that already includes listOffset. The checks run in order: external
	 * storage mounted, a playlist present, a valid index, not a live stream, and a phone present
	 * when the type is ringtone. Each failed check shows a long toast instead of starting
	 * SetRingtoneService.
	 */
	private void setAsRingtone(int id, int ringtoneType) {
		String ringtoneTypeLabel;
		// "mounted" is the value of Environment.MEDIA_MOUNTED. The item will be written to
		// external storage, so nothing proceeds without it.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			AudioItem setToItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(id)) {
					setToItem = playlist.getItem(id);
				}

				if (setToItem != null) {
					if (setToItem.getTrackType().isLiveStream()) {
						ringtoneTypeLabel = getTypeLabel(ringtoneType);
						Toast
								.makeText(
										this,
										getString(
												R.string.unable_to_set_live_stream,
												ringtoneTypeLabel),
										Toast.LENGTH_LONG).show();
					} else {
						// Warn the user if a ringtone is being set from a
						// device that has no phone.
						if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							// Only the ringtone type needs a phone; notification and alarm sounds
							// are still set on a device without telephony.
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							// The service gets the item, the playlist folder and the ringtone
							// type. Its RINGTONE_SET or ERROR reply arrives at
							// SetRingtoneReceiver.
							Intent intent = new Intent(this,
									SetRingtoneService.class);
							intent
									.putExtra(
											"fr.lornelio.coursislamiquesmp3.SetRingtoneService.AUDIO_ITEM",
											setToItem);
							intent.putExtra(
									"fr.lornelio.coursislamiquesmp3.SetRingtoneService.AUDIO_FOLDER",
									playlist.getFolder());
							intent.putExtra(
									"fr.lornelio.coursislamiquesmp3.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);
							startService(intent);
						}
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
			ringtoneTypeLabel = getTypeLabel(ringtoneType);
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							ringtoneTypeLabel), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the manager to load the playlist file, passing the age limit unchanged. Callers pass
	 * 86400000 ms, which is 24 hours, or 0 while track info is pending. The reply is
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent(
				"fr.lornelio.coursislamiquesmp3.Audio63527.PlaylistManager.action.LOAD",
				null, this, Audio63527_PlaylistManager.class);
		intent.putExtra("fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		intent.putExtra(
				"fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist. It then
	 * restores the position saved by saveListPosition, defaulting to row 0 at offset 0. If
	 * listNeedsUpdate is set and a service is present, it may start track 0. Nothing happens when
	 * listView is null.
	 */
	void refreshList(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_audio63527));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				// Scrolls getListView(), not the listView argument.
				getListView().setSelectionFromTop(index, top);
			}

			// If the playlist has changed while the audio service is busy,
			// start playing from the first track.
			if (listNeedsUpdate && playlist != null) {
				if (audioService != null) {
					boolean playListsAreCompatible = playlist
							.isSamePlaylist(audioService.getPlaylist());
					// && binds tighter than ||. An idle service starts track 0 whatever the
					// playlists are, while a paused one does so only when they are
					// incompatible.
					if (audioService.isIdle() || audioService.isPaused()
							&& !playListsAreCompatible) {
						int trackIndex = 0;
						playTrack(trackIndex);
					}
					// Cleared only inside the service check, so a call made before the service
					// connects leaves the request pending.
					listNeedsUpdate = false;
				}
			}
		}
	}

	/**
	 * The default case shows the same off icon as SEQUENTIAL. value must not be null, because a
	 * switch on a null enum throws NullPointerException.
	 */
	private void updateShuffleIndicator(PlaylistMode value) {
		ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			switch (value) {
			case SEQUENTIAL:
				shuffleImage.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				shuffleImage.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				shuffleImage.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	/**
	 * The mode is applied to the activity's playlist and separately to the service's, then stored
	 * in preferences. A null or empty message, as the options menu passes, shows no toast.
	 */
	private void setShuffleMode(PlaylistMode value, String message) {
		if (playlist != null) {
			playlist.setPlaylistMode(value);
			if (value == PlaylistMode.SHUFFLE) {
				// Setting SHUFFLE reshuffles each time, even if the playlist was already shuffled.
				playlist.shuffle();
			}
		}
		Playlist audioServicePlaylist = null;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}
		if (audioServicePlaylist != null) {
			audioServicePlaylist.setPlaylistMode(value);
			if (value == PlaylistMode.SHUFFLE) {
				boolean shuffle = true;
				if (playlist != null) {
					// The activity's playlist has just been shuffled. When the service's playlist
					// already has the same order, as when both fields hold one object, a second
					// shuffle is skipped so the two orders do not diverge.
					if (audioServicePlaylist.hasSameOrder(playlist)) {
						shuffle = false;
					}
				}
				if (shuffle) {
					audioServicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(value);
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHARED_PREFS_PLAYLIST_MODE, value.name());
				// commit writes synchronously, so getShuffleMode sees the new value immediately.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateRepeatIndicator(RepeatMode value) {
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			switch (value) {
			case OFF:
				repeatImage.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				repeatImage.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				repeatImage.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_all));
				break;
			default:
				repeatImage.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	/**
	 * The service gets the new mode first, then the activity's playlist, then the indicator and
	 * preferences.
	 */
	private void setRepeatMode(RepeatMode value, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(value);
		}
		if (playlist != null) {
			playlist.setRepeatMode(value);
		}
		updateRepeatIndicator(value);
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHARED_PREFS_REPEAT_MODE, value.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Empty or null messages are ignored.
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
	 * Exactly one of play and pause is visible. Pause shows only when isPlaying is true and the
	 * service is playing this playlist, and the button views are looked up lazily.
	 */
	void updatePlayPauseButtons(boolean isPlaying) {
		boolean setToPause = false;
		if (isPlaying && isPlayingPlaylist()) {
			setToPause = true;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (setToPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (setToPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Accessors used by the activity's helper classes.
	static boolean isCachedFilePresent(Audio63527 activity, String uri) {
		return activity.audioCacheService != null && uri != null
				&& uri.length() > 0
				&& new File(activity.audioCacheService.getFilePath(uri))
						.exists();
	}

	/**
	 * index is used both as a playlist index and as an adapter position, so the two are expected
	 * to line up. The playlist is handed to the service and synced, auto-resume is turned off, and
	 * the service is started with TRACK_INDEX. When not yet bound, the same intent is used to
	 * bind.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem item = (AudioItem) getListAdapter().getItem(index);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.syncPlaylistState();
			audioService.setAutoResume(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			serviceIntent.putExtra(
					"fr.lornelio.coursislamiquesmp3.extra.TRACK_INDEX", index);
			startService(serviceIntent);
			// Dropping the cached title view makes the next updateSeekBar reload the title from
			// the service's now-playing text.
			trackTitle = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(serviceIntent, audioServiceConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				// When already bound, the seek bar is refreshed at once; otherwise the connection
				// handles it.
				updateSeekBar();
			}
		}
	}

	/**
	 * Reconciles a new playlist with the one the service holds, then hands the new one to the
	 * service. When the service holds a different playlist altogether, the method returns early
	 * and the service keeps its own. Otherwise the current index is carried over, or found again
	 * by item and then by URI. The player state is copied before the handover.
	 */
	void applyPlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				// Called before the isIdenticalTo and isSamePlaylist comparisons that follow.
				Playlist.prepareComparison();
				// Compares with this.playlist. The playlist receiver has already assigned the new
				// playlist to that field, so in that path the check compares against the new
				// playlist.
				if (!audioServicePlaylist.isIdenticalTo(this.playlist)) {
					if (!audioServicePlaylist.isSamePlaylist(playlist)) {
						return;
					}
					int index = audioServicePlaylist.getCurrentIndex();
					// -1 means the service playlist has no current index. A mismatch between its
					// indexed item and the service's current item also forces a search.
					if (index == -1
							|| !AudioItem.isSameTrack(audioServicePlaylist
									.getItem(index), audioService
									.getCurrentItem())) {
						// Try to find the audio service's currently
						// loaded track in the updated playlist.
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = playlist.indexOf(item);
							// Falls back to URI matching when the item itself is not found, for
							// example when the rebuilt playlist holds new item objects for the
							// same tracks.
							if (index == -1) {
								index = playlist.indexOfUri(item.getUri());
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or one out of range leaves the new playlist's own current
					// index as it was.
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				playlist.setPlayerState(audioService.getPlayerState());
			}
			audioService.setPlaylist(playlist);
			audioService.syncPlaylistState();
		}
	}

	private void setTotalTime(String text) {
		if (timeTotal == null) {
			timeTotal = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(text);
		}
	}

	/**
	 * Maps the three RingtoneManager types to labels and throws IllegalArgumentException for any
	 * other value.
	 */
	private String getTypeLabel(int ringtoneType) {
		String ringtoneTypeLabel;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			ringtoneTypeLabel = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			ringtoneTypeLabel = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			ringtoneTypeLabel = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ringtoneTypeLabel;
	}

	void setCurrentTime(String text) {
		if (timeCurrent == null) {
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(text);
		}
	}

	/**
	 * These static helpers let collaborating classes clear a field; each returns the value it just
	 * stored.
	 */
	static AudioItem clearTrackInfoItem(Audio63527 activity) {
		activity.trackInfoItem = null;
		return null;
	}

	/**
	 * statusText is updated even when the title view is missing, so the text still survives in the
	 * bundle.
	 */
	final void setTrackTitle(String title) {
		statusText = title;
		if (trackTitle == null) {
			trackTitle = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitle != null) {
			trackTitle.setText(title);
		}
	}

	static int resetTrackInfoScrollY(Audio63527 activity) {
		activity.trackInfoScrollY = 0;
		return 0;
	}

	/**
	 * Starts a rebuild from the track resource arrays. An empty playlist carrying the current
	 * modes is placed in the manager's static field. Because of SAVE_AFTER_EXPANDING the manager
	 * saves the result itself. PLAYLIST_EXPANDED or ERROR later hides the spinner shown here.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent(
				"fr.lornelio.coursislamiquesmp3.Audio63527.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio63527_PlaylistManager.class);
		// The same folder id used for the directly built playlist in onCreate and for the
		// asset-path fallback in onPrepareDialog.
		String id = "Audio63527/playlist_470190_511117_63527";
		Playlist playlist = new PlaylistBuilder(this).setFolder(id).setExpandMode(
				ExpandMode.AUTOMATIC).setPlaylistMode(getShuffleMode())
				.setRepeatMode(getRepeatMode()).setOwnerClass(getClass().getName())
				.build();
		// When the builder yields no playlist, the list is redrawn with the existing playlist and
		// no spinner is shown.
		if (playlist != null) {
			// The empty playlist carries the current shuffle and repeat modes into the manager,
			// which fills it from the resource arrays.
			Audio63527_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra(
					"fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio63527_track_files);
			intent.putExtra(
					"fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio63527_track_titles);
			intent.putExtra(
					"fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio63527_track_descriptions);
			intent.putExtra(
					"fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio63527_track_types);
			intent.putExtra(
					"fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.FILENAME",
					PLAYLIST_FILENAME);

			intent.putExtra(
					"fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);
			startService(intent);
			showProgressAction();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	static ExtractTask clearInfoTask(Audio63527 activity) {
		activity.infoTask = null;
		return null;
	}

	/**
	 * Stored preferences win. getString returns the OFF default when nothing is stored, and
	 * valueOf then never yields null, so the fallback chain below is used only when
	 * getSharedPreferences returns null. An unknown stored name makes valueOf throw.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode value = null;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			value = RepeatMode.valueOf(prefs.getString(
					SHARED_PREFS_REPEAT_MODE, RepeatMode.OFF.name()));
		}
		if (value == null) {
			if (playlist != null) {
				value = playlist.getRepeatMode();
			} else if (audioService != null) {
				value = audioService.getRepeatMode();
			} else {
				value = RepeatMode.OFF;
			}
		}
		return value;
	}

	/**
	 * Stored preferences win, with SEQUENTIAL as the default; the fallback chain applies only when
	 * the preferences object is null.
	 */
	final PlaylistMode getShuffleMode() {
		PlaylistMode value = null;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			value = PlaylistMode.valueOf(prefs.getString(
					SHARED_PREFS_PLAYLIST_MODE, PlaylistMode.SEQUENTIAL
							.name()));
		}
		if (value == null) {
			if (playlist != null) {
				value = playlist.getPlaylistMode();
			} else if (audioService != null) {
				value = audioService.getPlaylistMode();
			} else {
				value = PlaylistMode.SEQUENTIAL;
			}
		}
		return value;
	}

	/**
	 * Saves the first visible row and its top pixel offset, 0 when the list has no child views,
	 * for refreshList to restore. It also stores the playlist's player state and current index,
	 * and is called from onPause and before a refresh.
	 */
	private void saveListPosition() {
		int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState()
							.name());
					editor.putInt("currentTrack", playlist
							.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * True only when a service is bound, a playlist is present, and the service's playlist counts
	 * as the same playlist.
	 */
	final boolean isPlayingPlaylist() {
		boolean isPlayingPlaylist = false;
		if (audioService != null) {
			if (playlist != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				isPlayingPlaylist = playlist
						.isSamePlaylist(audioServicePlaylist);
			}
		}
		return isPlayingPlaylist;
	}

	/**
	 * Skipped until timeCurrent has been looked up. After blinking stops, the text is forced
	 * visible.
	 */
	final void stopProgressTimer() {
		if (progressTicker != null && timeCurrent != null) {
			progressTicker.stopBlinking();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A missing TelephonyManager is treated as having a phone.
	 */
	private boolean hasPhone() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Share text comes from the service's current track when there is one, using the now-playing
	 * text unless it is the no_track string, with a remote item's URI appended. Otherwise it comes
	 * from the activity playlist's current item. If the text is still empty, the app name fills
	 * the listening_to format.
	 */
	private Intent createShareIntent() {
		String message = "";
		if (audioService != null && audioService.hasCurrentTrack()) {
			String title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0
					&& !title.equals(getString(R.string.no_track))) {
				message = getString(R.string.listening_to, title);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.isRemote()) {
				if (message.length() > 0) {
					message += " ";
				}
				message += item.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			message = buildTrackLabel(playlist.getCurrentItem());
		}
		if (message.length() == 0) {
			String appName = UiHelper.getAppName(this, themeId);
			message = getString(R.string.listening_to, appName);
		}
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, message);
		return shareIntent;
	}

	/**
	 * Without a refresh item the request is remembered, and onCreateOptionsMenu shows the spinner
	 * once the item exists.
	 */
	private void showProgressAction() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Unlike updateSeekBar, this reuses the cached seek bar and looks it up only when it is null.
	 */
	final void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Also clears any pending spinner request, so a menu created later does not show one.
	 */
	final void hideProgressAction() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Looks up the seek bar on each call. It enables the bar only when the service is playing this
	 * playlist, and otherwise disables it. A position or duration of -1 is shown as 0 and "0:00".
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitle == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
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
						// Any pending update is removed first, so at most one seekUpdater is
						// queued on the bar.
						seekBar.removeCallbacks(seekUpdater);
						seekBar.postDelayed(seekUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is installed on every call, replacing the previous one.
				seekBar.setOnSeekBarChangeListener(new SeekBarListener63527(this));
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The playlist travels through the manager's static field, not the intent; only the file name
	 * is sent.
	 */
	final void savePlaylist() {
		Intent intent = new Intent(
				"fr.lornelio.coursislamiquesmp3.Audio63527.PlaylistManager.action.SAVE",
				null, this, Audio63527_PlaylistManager.class);
		intent.putExtra("fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);

		// Placed in the field just before the SAVE request is started.
		Audio63527_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	final void startProgressTimer() {
		if (progressTicker != null) {
			progressTicker.startBlinking();
		}
	}

	final void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Static entry point for helper classes to start the first track.
	 */
	static void playFirstTrack(Audio63527 activity) {
		activity.playTrack(0);
	}

	static boolean clearListNeedsUpdate(Audio63527 activity) {
		activity.listNeedsUpdate = false;
		return false;
	}

	static AudioCacheStore clearCacheStore(Audio63527 activity) {
		activity.cacheStore = null;
		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Audio buttons
	 */
	@Override
	public void onClick(View v) {
		// Play hands the activity's playlist to the service and starts at the playlist's current
		// index, or 0 without a playlist, with player type 0. Pause and stop are sent only while a
		// service is bound. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF,
		// ONE_TRACK, ALL_TRACKS and back to OFF.
		if (v != null) {
			int viewId = v.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.syncPlaylistState();
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra(
							"fr.lornelio.coursislamiquesmp3.extra.TRACK_INDEX",
							trackIndex);
					intent.putExtra(
							"fr.lornelio.coursislamiquesmp3.extra.PLAYER_TYPE",
							0);
					startService(intent);
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// isPlayingPlaylist returning true implies audioService is non-null. Otherwise
				// only the activity's playlist cursor moves and the rows are redrawn, with no
				// playback.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.moveToPrevious();
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.moveToNext(TrackAdvanceReason.MANUAL);
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle_box) {
				// Any mode other than SEQUENTIAL is treated as on and switches to SEQUENTIAL.
				if (getShuffleMode() == PlaylistMode.SEQUENTIAL) {
					setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat_box) {
				RepeatMode value = getRepeatMode();
				switch (value) {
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
	 * The item id carries the adapter position set in onCreateContextMenu; listOffset is added to
	 * get a playlist index. The group id selects the action. An id of -1 or an unknown group goes
	 * to the superclass, and every handled group returns true.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result;
		int position = item.getItemId();
		if (position != -1) {
			position += listOffset;
			switch (item.getGroupId()) {
			case 1:
				if (ringtoneEnabled) {
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (notificationEnabled) {
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (alarmEnabled) {
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String message = buildTrackLabel(audioItem);
							if (message.length() == 0) {
								String appName = UiHelper.getAppName(this, themeId);
								message = getString(R.string.listening_to,
										appName);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT,
									message);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.getTrackType().isLiveStream();
						trackInfoItem = audioItem;
						// Shows the progress dialog. onPrepareDialog(3) then starts the fetch for
						// trackInfoItem.
						showDialog(3);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.getTrackType().isLiveStream()) {
						// Groups 11 and 12 differ only in the autoplay setting, true here and
						// false in 12. Without a bound cache service, the request goes to
						// AudioCacheService as a DOWNLOAD intent.
						if (audioCacheService != null) {
							audioCacheService.requestDownload(audioItem.getUri(), false, true);
						} else {
							Intent intent = new Intent(
									"fr.lornelio.coursislamiquesmp3.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"fr.lornelio.coursislamiquesmp3.extra.FROM_URI",
									audioItem.getUri());
							intent.putExtra(
									"fr.lornelio.coursislamiquesmp3.extra.AUTOPLAY",
									true);
							startService(intent);
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.getTrackType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.requestDownload(audioItem.getUri(), false, false);
						} else {
							Intent intent = new Intent(
									"fr.lornelio.coursislamiquesmp3.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"fr.lornelio.coursislamiquesmp3.extra.FROM_URI",
									audioItem.getUri());
							intent.putExtra(
									"fr.lornelio.coursislamiquesmp3.extra.AUTOPLAY",
									false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs a bound cache service; there is no intent fallback here.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.getUri());
					}
				}
				break;
			// Groups 14 and 15 both play the chosen track.
			case 14:
				playTrack(position);
				break;
			case 15:
				playTrack(position);
				break;
			case 16:
				// Pause and stop apply only when the chosen row is the service's current track in
				// this playlist.
				if (audioService != null && playlist != null) {
					boolean isCurrentTrack = (playlist
							.isSamePlaylist(audioService.getPlaylist()) && playlist
							.isCurrentIndex(position));
					if (isCurrentTrack) {
						audioService.syncPlaylistState();
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService
								.getPauseAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					boolean isCurrentTrack = (playlist.isSamePlaylist(audioService
							.getPlaylist()) && playlist.isCurrentIndex(position));
					if (isCurrentTrack) {
						audioService.syncPlaylistState();
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService
								.getStopAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
				}
				break;
			// Restarts a track from 0. The current track is also seeked to 0 in the service. The
			// cached progress is cleared when the cache service is bound, and rows are redrawn
			// only if something changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed;
					boolean isCurrentTrack = (playlist.isSamePlaylist(audioService
							.getPlaylist()) && playlist.isCurrentIndex(position));
					if (isCurrentTrack) {
						audioService.syncPlaylistState();
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(position), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemUri(position), 0);
						changed = true;
					} else {
						changed = false;
					}
					if (changed) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							// Deletes through the bound cache service, or otherwise through a
							// DELETE intent.
							audioCacheService.deleteItem(audioItem.getUri());
						} else {
							Intent intent = new Intent(
									"fr.lornelio.coursislamiquesmp3.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"fr.lornelio.coursislamiquesmp3.extra.FROM_URI",
									audioItem.getUri());
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			result = true;
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	/**
	 * The controls stub is inflated, the buttons are wired, and the theme and background are
	 * applied before the saved state is restored. If the manager is already loading or expanding,
	 * the activity waits for its broadcast. Otherwise an expandable playlist is loaded through the
	 * manager, and any other playlist is built at once from the resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated != null) {
				TextView view = (TextView) inflated
						.findViewById(R.id.track_title);
				if (view != null) {
					try {
						view.setTextColor(ColorParser.parseColor("#000000"));
					} catch (IllegalArgumentException e) {
						// Keep the default text color.
					}
				}
			} else {
				stub.setVisibility(View.GONE);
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
		View shuffleBox = findViewById(R.id.indicator_shuffle_box);
		if (shuffleBox != null) {
			shuffleBox.setOnClickListener(this);
		}
		View repeatBox = findViewById(R.id.indicator_repeat_box);
		if (repeatBox != null) {
			repeatBox.setOnClickListener(this);
		}
		if (themeId == -1) {
			themeId = UiHelper.getThemeId(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			UiHelper.setupActionBar(actionBar, false, sHelper.getStyle(
					this, "list"));
			UiHelper.applyTheme(this, actionBar, themeId);
		}
		ListView listView = getListView();
		registerForContextMenu(listView);
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(),
					R.drawable.audio63527_background_image);
		}
		boolean waitForTrackInfo = false;
		// Restores the track-info and menu state written by onSaveInstanceState under the same
		// keys.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			waitForTrackInfo = showingTrackInfo;
			trackInfoItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				// A pending fetch counts as waiting even if the dialog was not showing.
				waitForTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState
					.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState
					.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState
					.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState
					.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}
		// Cleared on every creation, so refreshList does not start a track unless this is set
		// again.
		listNeedsUpdate = false;
		if (Audio63527_PlaylistManager.isLoadingOrExpanding(this)) {
			// Expandability is computed only on a fresh start; after recreation it comes from the
			// bundle.
			if (savedInstanceState == null) {
				playlistIsExpandable = Playlist.isExpandable(this,
						R.array.Audio63527_track_types,
						R.array.Audio63527_track_files);
				needRefreshAction = playlistIsExpandable;
			}
			if (Audio63527_PlaylistManager.isExpanding(this)) {
				showProgressAction();
			}
		} else {
			playlistIsExpandable = Playlist.isExpandable(this,
					R.array.Audio63527_track_types,
					R.array.Audio63527_track_files);

			if (playlistIsExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours. It drops to 0 while track info is showing or pending.
				long maxPlaylistAge = 86400000L;
				if (showingTrackInfo || waitForTrackInfo) {
					maxPlaylistAge = 0;
				}
				loadPlaylist(maxPlaylistAge);
			} else {
				String id = "Audio63527/playlist_470190_511117_63527";
				// Built directly from the four track arrays with the stored modes, then shown at
				// once; no manager broadcast is involved.
				playlist = new PlaylistBuilder(this).setFolder(id).setTrackArrays(
						this, R.array.Audio63527_track_files,
						R.array.Audio63527_track_titles,
						R.array.Audio63527_track_descriptions,
						R.array.Audio63527_track_types).setExpandMode(ExpandMode.AUTOMATIC)
						.setPlaylistMode(getShuffleMode()).setRepeatMode(
								getRepeatMode()).setOwnerClass(getClass().getName())
						.build();
				refreshList(listView);
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityTracker.onCreate(this);
		AppInitializer.initialize(this);
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// info.position is stored as the item id, and onContextItemSelected adds listOffset again.
		int id = info.position + listOffset;
		// No entries are added for an invalid index or a missing playlist.
		if (playlist != null && playlist.isValidIndex(id)) {
			AudioItem item = playlist.getItem(id);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, info.position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a phone, while the notification and alarm entries do
			// not.
			if (ringtoneEnabled && hasPhone()) {
				menu.add(1, info.position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, info.position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, info.position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, info.position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dialog 0 is the about dialog, 2 shows track info, and 3 is an indeterminate progress dialog
	 * shown while info is fetched. Each dialog is created once per id, and onPrepareDialog fills
	 * it in every time it is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 0:
			dialog = AboutDialogHelper.createAboutDialog(this);
			break;
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(
					R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new TrackInfoOkListener63527(this)).setOnCancelListener(
							new TrackInfoCancelListener63527(this)).create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new LoadingCancelListener(this));
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * The share intent is built when the menu is created and is not updated elsewhere in this
	 * class. The refresh item is kept only when needRefreshAction is set, and a spinner requested
	 * earlier is applied here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider provider = (ShareActionProvider) item
						.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					Intent shareIntent = createShareIntent();
					provider.setShareIntent(shareIntent);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		inflater.inflate(R.menu.default_options_menu, menu);
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showProgressAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);
		super.onDestroy();
		// Cancels any pending track-info fetch and drops references held by this activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView listView, View v, int position,
			long id) {
		// A negative index is ignored, but the click still reaches the superclass.
		int index = listOffset + position;
		if (index >= 0) {
			playTrack(index);
		}
		super.onListItemClick(listView, v, position, id);
	}

	/**
	 * Shuffle items leave handled false, so after the mode changes the item still goes to
	 * UiHelper.handleOptionsItem and the superclass. Repeat items count as handled only when a
	 * playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.refresh:
			// The position is saved first, so refreshList can restore it after the
			// PLAYLIST_EXPANDED broadcast.
			saveListPosition();
			expandPlaylist();
			handled = true;
			break;
		case R.id.share:
			Intent shareIntent = createShareIntent();
			startActivity(shareIntent);
			handled = true;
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
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;
		default:
			break;
		}
		return handled || UiHelper.handleOptionsItem(this, item)
				|| super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		ActivityTracker.onPause(this);
		super.onPause();
		// Saves the list position on every pause, so refreshList and later launches can restore
		// it.
		saveListPosition();
		configurationChanging = false;
	}

	/**
	 * For id 2, each of artist, album, year, shoutcast and description shows its heading, line and
	 * text only when non-empty, and the title falls back to track_has_no_title. For id 3, the
	 * fetch for trackInfoItem starts: LiveInfoTask for live streams, MediaMetadataTask for assets,
	 * and UrlInfoTask otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView
						.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView
						.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView
						.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the dialog has been laid out with
							// its new content.
							scrollView.post(new ScrollToDescription(this,
									scrollView));
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			AudioItem trackItem = trackInfoItem;
			if (trackItem != null) {
				if (trackItem.getTrackType().isLiveStream()) {
					trackInfoItem = trackItem;
					LiveInfoCallback callback = new LiveInfoCallback(this,
							trackItem);
					LiveInfoTask liveInfoTask = new LiveInfoTask(callback);
					infoTask = liveInfoTask;
					liveInfoTask.execute(new String[] { trackItem.getUri() });
				} else {
					trackInfoItem = trackItem;
					TrackInfoCallback63527 callback = new TrackInfoCallback63527(this,
							trackItem);
					if (trackItem.isAsset()) {
						MediaMetadataTask metadataTask = new MediaMetadataTask(callback);
						infoTask = metadataTask;
						try {
							String uri = trackItem.getUri();
							// With folder "F" and URI "a.mp3" the asset path is "F/a.mp3". An
							// empty or null folder leaves the URI unchanged.
							String folder = playlist != null ? playlist.getFolder() : "Audio63527/playlist_470190_511117_63527";
							String path = uri;
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + uri;
							}
							metadataTask.execute(new AssetFileDescriptor[] { getAssets()
									.openFd(path) });
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new ShowTrackErrorRunnable(this,
										trackItem));
							}
						}
					} else {
						UrlInfoTask urlInfoTask = new UrlInfoTask(callback);
						infoTask = urlInfoTask;
						urlInfoTask.execute(new String[] { trackItem.getUri() });
					}
				}
			} else {
				if (handler != null) {
					// With no item to fetch, the no-track message is posted instead.
					handler.post(new ShowNoTrackRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Any shuffle mode other than SEQUENTIAL checks the "on" entry. Repeat maps its three
		// modes to their entries, defaulting to off.
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null) {
			SubMenu menuGroup = shuffleMode.getSubMenu();
			if (menuGroup != null) {
				PlaylistMode value = getShuffleMode();
				int menuItemId = R.id.shuffle_mode_on;
				if (value == PlaylistMode.SEQUENTIAL) {
					menuItemId = R.id.shuffle_mode_off;
				}
				MenuItem menuItem = menuGroup.findItem(menuItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null) {
			SubMenu menuGroup = repeatMode.getSubMenu();
			if (menuGroup != null) {
				RepeatMode value = getRepeatMode();
				int menuItemId;
				switch (value) {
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
				MenuItem menuItem = menuGroup.findItem(menuItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed. An EXPANDED status triggers a new expand, SAVED
		// a 24-hour load, and any other status does nothing.
		if (playlistIsExpandable) {
			ActivityTracker.onRestart();
			PlaylistStatus state = Audio63527_PlaylistManager.readStatus(this);

			if (state == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (state == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Holds the list view state from the bundle until onResume applies it once and clears it.
	 */
	private Parcelable listState;

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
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
		// Marks the coming recreation; onPause clears the flag again.
		configurationChanging = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * The keys written here match those read in onCreate, except listState, which
	 * onRestoreInstanceState reads. The dialog's scroll offset is taken from the live view only
	 * while track info is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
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
		outState.putString("TrackInfoDescription",
				trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable",
				playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityTracker.onStart(this);
		UiHelper.updateActionBar(getSupportActionBar(),
				themeId);
		playerType = PodcastPreferences.getPlayerType(this);
		// The guard covers a bind that is still pending. The cache service is bound under the same
		// guard.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent(
					"fr.lornelio.coursislamiquesmp3.audio.action.START",
					null, this, AudioService.class);
			// Player type 0, the same value the play button sends.
			intent.putExtra("fr.lornelio.coursislamiquesmp3.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter iFilter = new IntentFilter(
					"fr.lornelio.coursislamiquesmp3.broadcast.STATE_CHANGED");
			iFilter
					.addAction("fr.lornelio.coursislamiquesmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			iFilter.addAction("fr.lornelio.coursislamiquesmp3.broadcast.POSITION_CHANGED");
			iFilter.addAction("fr.lornelio.coursislamiquesmp3.broadcast.TRACK_CHANGED");
			iFilter.addAction("fr.lornelio.coursislamiquesmp3.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio63527$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, iFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter iFilter = new IntentFilter(
					"fr.lornelio.coursislamiquesmp3.SetRingtoneService.RINGTONE_SET");
			iFilter.addAction("fr.lornelio.coursislamiquesmp3.SetRingtoneService.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio63527$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, iFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter iFilter = new IntentFilter(
					"fr.lornelio.coursislamiquesmp3.Audio63527.PlaylistManager.broadcast.PLAYLIST_LOADED");
			iFilter.addAction("fr.lornelio.coursislamiquesmp3.Audio63527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			iFilter
					.addAction("fr.lornelio.coursislamiquesmp3.Audio63527.PlaylistManager.broadcast.PLAYLIST_SAVED");
			iFilter
					.addAction("fr.lornelio.coursislamiquesmp3.Audio63527.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			iFilter.addAction("fr.lornelio.coursislamiquesmp3.Audio63527.PlaylistManager.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio63527$PlaylistManagerReceiver(
					this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, iFilter);
			}
		}
		// Uses whatever audioService holds at this point; while it is null the seek bar is
		// disabled.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saves only when the manager is not already saving or expanding, and only for expandable
		// playlists.
		if (playlistIsExpandable) {
			if (!Audio63527_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (expandTask != null) {
			expandTask.cancel(true);
			expandTask = null;
		}
		// A bind that is only requested is unbound too, then both flags are cleared so onStart
		// binds again.
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioCacheBound) {
			unbindService(audioCacheConnection);
			audioCacheBound = false;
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
		// Nulling these forces new lookups. A null trackTitle also makes the next updateSeekBar
		// reload the title.
		trackTitle = null;
		seekBar = null;
		hideProgressAction();
		ActivityTracker.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}
}
