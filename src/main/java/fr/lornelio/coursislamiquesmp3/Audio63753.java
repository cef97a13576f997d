/*
 * Activity that lists the tracks of one playlist and drives playback through a bound AudioService,
 * with downloads and deletions handled by AudioCacheService. The playlist comes from one of two
 * places. If the track arrays are not expandable, it is built directly from resource arrays.
 * Otherwise Audio63753_PlaylistManager loads, expands or saves it, exchanging the list through its
 * static current playlist and reporting back through broadcasts handled by
 * PlaylistManagerReceiver. Shuffle and repeat modes are stored in shared preferences and pushed to
 * both the local and the service playlist. onStart binds the services and registers the receivers;
 * onStop saves an expandable playlist, unbinds and unregisters them.
 */
package fr.lornelio.coursislamiquesmp3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Shows the tracks of the playlist and controls their playback through
 * {@link AudioService}.
 */
public class Audio63753 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * Playlist shown by this activity
	 */
	Playlist playlist;
	/**
	 * Metadata shown by the track info dialog. onPrepareDialog reads these fields,
	 * onSaveInstanceState saves them and onCreate restores them, so the dialog survives
	 * recreation.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
			trackInfoShoutcast, trackInfoDescription;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
	 * under "StatusText", and AudioServiceReceiver compares it with the no_track string.
	 */
	String statusText;
	/**
	 * Item whose info the "getting track info" dialog loads. It is saved as the "GettingTrackInfo"
	 * parcelable, and onCreate then forces a fresh playlist load. It is cleared when the asset
	 * cannot be opened and in onDestroy.
	 */
	AudioItem pendingTrackInfoItem;

	/**
	 * Null until the service connection supplies it, and reset to null in onDestroy. Uses in this
	 * class check it first, either directly or through isPlayingPlaylist.
	 */
	AudioService audioService;
	/**
	 * Vertical scroll of the track info scroll view. It is saved only while the dialog shows, and
	 * onCreate reads it back with a default of 0.
	 */
	int trackInfoScrollY;

	/**
	 * Builds the share text for one item: the title, then an optional "(album, artist, year)"
	 * block that includes only the non-empty parts, then the URI for remote items. For example,
	 * title "T", an empty album, artist "A" and year "Y" give "T (A, Y)". With no title, only the
	 * URI is used. A null item yields an empty body. The body is always wrapped in the
	 * listening_to format string.
	 */
	private String formatNowPlaying(AudioItem item) {

		StringBuilder buffer = new StringBuilder();
		if (item != null) {
			String nowTitle = item.getTitle();
			if (nowTitle != null && nowTitle.length() > 0) {

				/*
				 * "Now Playing" follows this format:
				 * 
				 * [title] ([album], [artist], [year]) [URI]
				 * 
				 * but to do that, we have to ensure that each piece isn't empty.
				 */

				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();

				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				buffer.append(nowTitle);
				if (haveAlbum || haveArtist || haveYear) {

					buffer.append(" ("); // <- Start album/artist block.

					if (haveAlbum) {
						// "Title (Album)". "Title (Album, Artist)".
						buffer.append(album);

						if (haveArtist) {
							buffer.append(", ");
							buffer.append(artist);
						}
						if (haveYear) {
							buffer.append(", ");
							buffer.append(year);
						}
					} else if (haveArtist) {
						// "Title (Artist)". "Title (Artist, Year)".
						buffer.append(artist);
						if (haveYear) {
							buffer.append(", ");
							buffer.append(year);
						}
					} else if (haveYear) {
						// "Title (Year)".
						buffer.append(year);
					}

					buffer.append(")"); // <- End album/artist block.
				}

				// Some items also want their URI after the album/artist block.
				if (item.isRemote()) {

					if (buffer.length() > 0) {
						buffer.append(" ");
					}

					buffer.append(item.getUri());
				}
			} else {
				// Untitled items fall back to their URI. If the URI is null or empty too, the
				// buffer stays empty.
				String contentTitle = item.getUri();
				if (contentTitle != null && contentTitle.length() > 0) {
					buffer.append(item.getUri());
				}
			}
		}

		// The body is formatted into listening_to even when it is empty.
		return getString(R.string.listening_to, buffer.toString());
	}

	/**
	 * Checks each precondition in turn before asking SetRingtoneService to install the track:
	 * external storage is mounted, a playlist exists, the index is valid, the item is not a live
	 * stream, and a phone radio exists when a ringtone is requested. Each failed check shows its
	 * own long toast. getSoundTypeName throws for any type other than ringtone, notification or
	 * alarm, so only those three RingtoneManager constants may be passed.
	 */
	private void setAsSound(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {

			AudioItem audioItem = null;
			if (playlist != null) {
				// An out-of-range position leaves audioItem null, which leads to the
				// could-not-get-item toast below.
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}

				if (audioItem != null) {
					if (audioItem.getTrackType().isLiveStream()) {
						// Live streams can't be set as ringtones.
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else {
						// We also have to check if this phone has a radio. If
						// it doesn't, we can't set a ringtone.
						if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {

							// The service receives the item, the playlist folder it lives in, and
							// the RingtoneManager type as extras.
							Intent intent = new Intent(this,
									SetRingtoneService.class);
							intent.putExtra(
									"fr.lornelio.coursislamiquesmp3.SetRingtoneService.AUDIO_ITEM",
									audioItem);
							intent.putExtra(
									"fr.lornelio.coursislamiquesmp3.SetRingtoneService.AUDIO_FOLDER",
									playlist.getFolder());
							intent.putExtra(
									"fr.lornelio.coursislamiquesmp3.SetRingtoneService.RINGTONE_TYPE",
									type);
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
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Dialog ids
	 */
	private static final int DIALOG_ABOUT_ID = 0;
	/**
	 * Ids passed to showDialog, onCreateDialog and onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO_ID = 2;
	static final int DIALOG_GETTING_TRACK_INFO_ID = 3;

	private static boolean debugEnabled = true;

	/**
	 * Added to adapter positions to turn them into playlist indexes in onCreateContextMenu,
	 * onContextItemSelected and onListItemClick.
	 */
	private int listOffset;
	/**
	 * List scroll state. onSaveInstanceState captures it, onRestoreInstanceState reads it, and
	 * onResume applies it once and clears it.
	 */
	private Parcelable listState;

	/**
	 * Static, so a single instance is shared by all instances of this activity.
	 */
	private static ThemeHelper themeHelper = new ThemeHelper();
	/**
	 * -1 means the theme has not been resolved yet; onCreate resolves it through UiHelper only in
	 * that case.
	 */
	int themeId = -1;

	/**
	 * Reloaded from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single reused toast, so rapid shuffle or repeat taps replace the message instead of
	 * queueing several toasts.
	 */
	private Toast toast = null;

	/**
	 * Only SHUFFLE shows the "on" drawable; SEQUENTIAL and any other mode show "off". Nothing
	 * happens when the layout has no indicator view.
	 */
	private void updateShuffleIndicator(PlaylistMode shuffleMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	/**
	 * Applies the shuffle mode in four places: the activity playlist, the service playlist, the
	 * indicator icon and the "PLAYLIST_MODE" preference, which getPlaylistMode reads back. Turning
	 * shuffle on reshuffles the local playlist.
	 */
	private void setShuffleMode(PlaylistMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.setPlaylistMode(shuffleMode);
			if (shuffleMode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// The service playlist is reshuffled only when hasSameOrder says it differs from the local
		// one, or when there is no local playlist to compare with.
		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(shuffleMode);
			if (shuffleMode == PlaylistMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		// The same preferences file and key are read by getPlaylistMode, so the choice persists
		// across launches. commit writes synchronously.
		SharedPreferences appPreferences = getSharedPreferences(
				"fr.lornelio.coursislamiquesmp3.AudioActivity", MODE_PRIVATE);
		if (appPreferences != null) {
			SharedPreferences.Editor editor = appPreferences.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		// Options-menu callers pass null, which updates the mode without a toast.
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Maps each repeat mode to its drawable; any unlisted mode shows the "off" icon.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_all));
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	/**
	 * Sets the mode on the service and on the local playlist, updates the icon, and persists the
	 * mode under "REPEAT_MODE" for getRepeatMode to read.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences appPreferences = getSharedPreferences(
				"fr.lornelio.coursislamiquesmp3.AudioActivity", MODE_PRIVATE);
		if (appPreferences != null) {
			SharedPreferences.Editor editor = appPreferences.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The toast is created lazily with empty text and then re-texted on each call, so only one
	 * toast object exists per activity.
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
	 * TextViews showing the current and the total time of the track
	 */
	TextView timeCurrentView;
	private TextView timeTotalView;

	/**
	 * Cached lookup. onStop and playTrack reset it to null, which makes refreshSeekBar refill the
	 * title from the service.
	 */
	private TextView trackTitleView;
	/**
	 * Looked up again on every refreshSeekBar and nulled in onStop, so receivers check it for null
	 * before use.
	 */
	SeekBar seekBar;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Each receiver is non-null only between onStart and onStop. The null checks there register
	 * each receiver once and unregister it once.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * View of the track info dialog
	 */
	private View trackInfoView;
	/**
	 * Null while the cache service is not bound. Download and delete actions then fall back to
	 * starting the service with an intent.
	 */
	AudioCacheService cacheService;
	/**
	 * onStop unbinds cacheConnection only while this is true.
	 */
	boolean audioCacheBound;
	/**
	 * Used to post error and not-found runnables, so they run after onPrepareDialog has returned.
	 */
	private final Handler handler = new Handler();

	/**
	 * True while this activity is bound to the audio service
	 */
	boolean serviceBound = false;
	/**
	 * Set when bindService is called and cleared in onStop.
	 */
	private boolean bindRequested;
	/**
	 * Display rotation recorded in onCreate; stays -1 if no display is returned.
	 */
	private int rotation = -1;

	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

	/**
	 * Each flag gates a context-menu entry or action: ringtone, notification, alarm and share.
	 * shareMenuEnabled instead decides whether the options-menu share item is kept.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * True while the track info dialog is filled. onCreate uses it to force a playlist load with a
	 * maximum age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Held so the indeterminate progress view can be attached and removed later. It is null
	 * whenever the refresh item was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a progress request made before the options menu existed. onCreateOptionsMenu then
	 * shows the progress.
	 */
	private boolean progressPending;
	/**
	 * When true, the next updateListView may auto-start track 0. onCreate clears it.
	 */
	boolean needsListRefresh;
	/**
	 * Whether the track arrays describe an expandable playlist. It is saved across recreation and
	 * decides whether onRestart and onStop talk to the playlist manager.
	 */
	private boolean playlistIsExpandable;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private PlaylistExpandTask expandTask;
	PlaylistExpandTask pendingTask;
	boolean showTimeOnNextBlink = false;

	private static final String EXTRA_INTERNAL_TRACK_INDEX = "fr.lornelio.coursislamiquesmp3.extra.TRACK_INDEX";
	private static final String EXTRA_INTERNAL_PLAYER_TYPE = "fr.lornelio.coursislamiquesmp3.extra.PLAYER_TYPE";

	/**
	 * Both connections are given this activity.
	 */
	private ServiceConnection playerConnection = new PlaybackServiceConnectionB(
			this);
	private ServiceConnection cacheConnection = new CacheServiceConnectionB(
			this);
	/**
	 * Blinks the current time while playback is paused. startProgressTimer and stopProgressTimer
	 * switch it on and off from the service state.
	 */
	ProgressTimer progressTimer = new ProgressTimer(new BlinkRunnableB(this));

	/**
	 * Delay in milliseconds before the seek ticker's next run.
	 */
	static final int SEEKBAR_DELAY_MILLIS = 1000;

	/**
	 * Posted on the seek bar by refreshSeekBar while the service is playing.
	 */
	Runnable seekTicker = new SeekTicker(this);

	/**
	 * True from onRetainNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingConfig;

	@Override
	public void onBackPressed() {
		ActivityTracker.onBackPressed(this);

		super.onBackPressed();
	}

	/**
	 * Routes the control buttons by view id. Play hands this playlist to the service and starts it
	 * at the current index, or at 0 without a playlist. Prev and next go to the service only when
	 * it plays this playlist; otherwise they move the local cursor and redraw the list, so the
	 * highlight moves without starting playback. The shuffle box toggles the shuffle mode. The
	 * repeat box cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) {

		if (view != null) {

			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The playlist is handed over before the play intent is sent, so the service
					// plays this list and not whatever it held before.
					audioService.setPlaylist(playlist);
					audioService.syncPlaylistState();
					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					intent.putExtra(EXTRA_INTERNAL_TRACK_INDEX,
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra(EXTRA_INTERNAL_PLAYER_TYPE, 0);

					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass()));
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
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null,
							this, audioService.getClass()));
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
			} else if (id == R.id.indicator_shuffle_box) {
				PlaylistMode currentMode = getPlaylistMode();
				if (currentMode == PlaylistMode.SEQUENTIAL) {
					setShuffleMode(PlaylistMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(PlaylistMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				RepeatMode currentMode = getRepeatMode();

				switch (currentMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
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
	 * The menu item id is the unshifted adapter position set by onCreateContextMenu, and the group
	 * id selects the action. For example, with listOffset 0, long-pressing row 3 gives position 3.
	 * Handled groups return true. An item id of -1 and unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		int position = listOffset + itemId;
		switch (item.getGroupId()) {
		case 1: // ringtone
			if (ringtoneEnabled) {
				setAsSound(position, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2: // notification sound
			if (notificationEnabled) {
				setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3: // alarm sound
			if (alarmEnabled) {
				setAsSound(position, RingtoneManager.TYPE_ALARM);
			}
			break;
		case 4: // share
			if (shareEnabled) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						String msg = formatNowPlaying(audioItem);
						if (msg.length() == 0) {
							msg = getString(R.string.listening_to,
									UiHelper.getAppName(this, themeId));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, msg);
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
		case 6: // track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioItem.getTrackType().isLiveStream();
					pendingTrackInfoItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO_ID);
				}
			}
			break;
		// When the cache service is bound, it is called directly and the break skips the intent.
		// Otherwise the download is requested by starting the service with FROM_URI and AUTOPLAY
		// set to true. Items that are not downloadable, and live streams, are ignored.
		case 11: // download and play
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isDownloadable()
						&& !audioItem.getTrackType().isLiveStream()) {
					if (cacheService != null) {
						cacheService.requestDownload(audioItem.getUri(), false, true);
						break;
					}
					Intent intent = new Intent(
							"fr.lornelio.coursislamiquesmp3.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("fr.lornelio.coursislamiquesmp3.extra.FROM_URI",
							audioItem.getUri());
					intent.putExtra("fr.lornelio.coursislamiquesmp3.extra.AUTOPLAY", true);
					startService(intent);
				}
			}
			break;
		case 12: // download only
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isDownloadable()
						&& !audioItem.getTrackType().isLiveStream()) {
					if (cacheService != null) {
						cacheService.requestDownload(audioItem.getUri(), false, false);
						break;
					}
					Intent intent = new Intent(
							"fr.lornelio.coursislamiquesmp3.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("fr.lornelio.coursislamiquesmp3.extra.FROM_URI",
							audioItem.getUri());
					intent.putExtra("fr.lornelio.coursislamiquesmp3.extra.AUTOPLAY", false);
					startService(intent);
				}
			}
			break;
		case 13: // cancel download
			// Cancelling needs a bound cache service; there is no intent fallback.
			if (playlist != null && cacheService != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.getUri());
				}
			}
			break;
		case 14:
		// Groups 14 and 15 both play the track.
		case 15: // play
			playTrack(position);
			break;
		case 16: // pause
			// Pause acts only on the track the service is currently on, in this playlist.
			// Auto-resume is turned off first.
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position)) {
				audioService.syncPlaylistState();
				audioService.setAutoResume(false);
				startService(new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass()));
			}
			break;
		case 17: // stop
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position)) {
				audioService.syncPlaylistState();
				audioService.setAutoResume(false);
				startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
			}
			break;
		case 18: // reset position to the start
			// When the track is the service's current one, playback seeks to 0 and the cached
			// progress is cleared. Any other track only has its cached progress cleared, which
			// needs the cache service. The list is redrawn only if something changed.
			if (audioService != null && playlist != null) {
				boolean changed;
				if (playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.syncPlaylistState();
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setProgress(playlist.getItemUri(position), 0);
					}
					changed = true;
				} else if (cacheService != null) {
					cacheService.setProgress(playlist.getItemUri(position), 0);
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
		// Deletes directly when the cache service is bound; otherwise sends a DELETE intent with
		// the URI.
		case 19: // delete cached file
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					if (cacheService != null) {
						cacheService.deleteItem(audioItem.getUri());
						break;
					}
					Intent intent = new Intent(
							"fr.lornelio.coursislamiquesmp3.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("fr.lornelio.coursislamiquesmp3.extra.FROM_URI",
							audioItem.getUri());
					startService(intent);
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * statusText is updated even when no title view exists, so the text is still saved across
	 * recreation.
	 */
	final void setTrackTitle(String msg){
		statusText = msg;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(msg);
		}
	}

	/**
	 * Exactly one of the play and pause buttons is visible. For example, with playing true but the
	 * service on another playlist, the play button shows.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// The pause button is only shown while the service plays this
		// playlist
		playing = playing && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Inflates the control bar into its stub, wires the buttons, applies the theme, and registers
	 * the list for context menus. It then restores saved state and decides how the playlist
	 * arrives: built at once from resources, loaded or expanded by the playlist manager, or
	 * awaited from a manager that is already busy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);
		ViewStub musicControlView = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlView != null) {
			musicControlView.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own id instead of replacing it.
			musicControlView.setInflatedId(View.NO_ID);
			View inflatedView = musicControlView.inflate();
			if (inflatedView == null) {
				musicControlView.setVisibility(View.GONE);
			} else {
				TextView v = (TextView) inflatedView
						.findViewById(R.id.track_title);
				if (v != null) {
					try {
						// A parse failure leaves the title text color unchanged.
						int color = ColorParser.parseColor("#000000");
						v.setTextColor(color);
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		View shuffleModeBox = findViewById(R.id.indicator_shuffle_box);
		if (shuffleModeBox != null) {
			shuffleModeBox.setOnClickListener(this);
		}
		View repeatModeBox = findViewById(R.id.indicator_repeat_box);
		if (repeatModeBox != null) {
			repeatModeBox.setOnClickListener(this);
		}

		if (themeId == -1) {
			themeId = UiHelper.getThemeId(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			UiHelper.setupActionBar(actionBar, false, themeHelper.getStyle(this, "list"));
			UiHelper.applyTheme(this, actionBar, themeId);
		}

		ListView listView = getListView();
		registerForContextMenu(listView);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(),
					R.drawable.audio63753_background_image);
		}

		boolean needPlaylistLoad;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			pendingTrackInfoItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			// A pending or visible track info dialog forces a fresh load below, with a maximum age
			// of 0.
			needPlaylistLoad = pendingTrackInfoItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		} else {
			needPlaylistLoad = false;
		}

		needsListRefresh = false;

		// If the manager is idle, an expandable playlist is loaded from its saved JSON file. The
		// saved copy is accepted for up to one day, or only when fresh if track info is involved.
		// Any other playlist is built directly from the resource arrays and shown immediately.
		if (!Audio63753_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistIsExpandable = Playlist
					.isExpandable(this,
							R.array.Audio63753_track_types,
							R.array.Audio63753_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				// The saved playlist is reused for one day, unless track info
				// is being shown.
				loadPlaylist(showingTrackInfo || needPlaylistLoad ? 0
						: (DateUtils.DAY_IN_MILLIS));
			} else {
				playlist = new PlaylistBuilder(this)
						.setFolder("Audio63753/playlist_470190_511117_63753")
						.setTrackArrays(this, R.array.Audio63753_track_files,
								R.array.Audio63753_track_titles,
								R.array.Audio63753_track_descriptions,
								R.array.Audio63753_track_types)
						.setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(getPlaylistMode())
						.setRepeatMode(getRepeatMode()).setOwnerClass(getClass().getName()).build();
				updateListView(listView);
			}
		} else {
			// When the manager is already busy, the playlist arrives later by broadcast. The
			// expandable flags are computed here only on a fresh start, because otherwise they
			// came from the bundle.
			if (savedInstanceState == null) {
				playlistIsExpandable = needRefreshAction = Playlist
						.isExpandable(this,
								R.array.Audio63753_track_types,
								R.array.Audio63753_track_files);
			}
			if (Audio63753_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Makes the volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityTracker.onCreate(this);
		AppInitializer.initialize(this);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
	}

	/**
	 * Builds the long-press menu only for a valid shifted position. Each item id is the unshifted
	 * adapter position, and onContextItemSelected adds listOffset back. The track info entry needs
	 * a non-null item. The ringtone entry also needs a phone radio.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int shiftedPosition = listOffset + info.position;
		AudioItem audioItem = null;

		if (playlist != null && playlist.isValidIndex(shiftedPosition)) {
			audioItem = playlist.getItem(shiftedPosition);
			if (audioItem != null) {

				menu.setHeaderTitle(audioItem.getTitle());
				// Group 6: track info
				menu.add(6, info.position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Groups 1 to 4: ringtone, notification, alarm and share
			if (ringtoneEnabled && hasPhoneRadio()) {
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
	 * Creates the about, track info and "getting track info" dialogs.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_ABOUT_ID:
			dialog = AboutDialogHelper.createAboutDialog(this);
			break;
		case DIALOG_TRACK_INFO_ID:
			// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll.
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new TrackInfoOkListener63753(this))
					.setOnCancelListener(new TrackInfoCancelListener63753(this))
					.create();
			break;
		case DIALOG_GETTING_TRACK_INFO_ID:
			// The progress dialog is indeterminate, because the track info task reports no
			// progress.
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog
					.setOnCancelListener(new ProgressCancelListener63753(this));
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Inflates the audio list options menu and the default options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getSupportMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share intent is built once here from the current track, so it reflects whatever is
		// playing when the menu is created.
		if (shareMenuEnabled) {
			// The share action gets the text describing the current track
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider) shareMenuItem
						.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					shareActionProvider.setShareIntent(buildShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);
		// The refresh item is kept only for expandable playlists. A progress request made before
		// the menu existed is applied now that the item can be found.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels any running track info task, drops the service reference, and releases the
	 * background drawables.
	 */
	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);

		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Clicking a row plays the track at listOffset plus its position. Negative results are
	 * ignored.
	 */
	@Override
	protected void onListItemClick(ListView listview, View view, int position,
			long id) {

		int shiftedPosition = listOffset + position;
		if (shiftedPosition >= 0) {
			playTrack(shiftedPosition);

		}

		super.onListItemClick(listview, view, position, id);
	}

	/**
	 * The shuffle items do not set handled, so they also reach UiHelper.handleOptionsItem and the
	 * superclass. Repeat items count as handled only when a playlist exists. Refresh saves the
	 * list position first, so updateListView can restore it after expansion.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
			}
			handled = true;
			break;
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			handled = true;
			break;
		case R.id.share:
			startActivity(buildShareIntent());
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

	/**
	 * The list position is saved on every pause, so a later updateListView can scroll back to it.
	 */
	@Override
	protected void onPause() {
		ActivityTracker.onPause(this);

		super.onPause();
		saveListPosition();
		retainingConfig = false;
	}

	/**
	 * Fills the track info dialog, or starts loading the track info for the
	 * "getting track info" dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// The dialog is filled only while showingTrackInfo is true and the view exists. Each
		// optional field hides its heading, divider line and text together when empty. An empty
		// title shows the track_has_no_title text instead.
		if (id == DIALOG_TRACK_INFO_ID) {
			boolean loaded = showingTrackInfo && trackInfoView != null;
			if (loaded) {
				TextView textView = null;

				textView = (TextView) trackInfoView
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

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if(albumLine != null) {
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
					if(albumLine != null) {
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
					if(yearLine != null) {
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
					if(yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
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
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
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

						ScrollView scroller = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scroller != null) {
							// The scroll to the top is posted so it runs after the new description
							// has been laid out.
							scroller.post(new ScrollToTopRunnable(this, scroller));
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
		} else if (id == DIALOG_GETTING_TRACK_INFO_ID) {
			// Chooses the metadata source by item type: live streams query their URI, assets are
			// read through a file descriptor, and other items are fetched by URI. The task is kept
			// in trackInfoTask so onDestroy can cancel it.
			AudioItem item = pendingTrackInfoItem;
			if (item != null) {

				if (item.getTrackType().isLiveStream()) {
					pendingTrackInfoItem = item;
					StreamMetadataCallbackB listener = new StreamMetadataCallbackB(
							this, item);
					LiveInfoTask liveTask = new LiveInfoTask(listener);
					trackInfoTask = liveTask;
					liveTask.execute(item.getUri());
				} else {
					pendingTrackInfoItem = item;

					TrackInfoCallback63753 listener = new TrackInfoCallback63753(this,
							item);
					if (item.isAsset()) {
						MediaMetadataTask metadataTask = new MediaMetadataTask(
								listener);
						trackInfoTask = metadataTask;
						try {
							String filename = item.getUri();
							// The asset path is the folder joined to the item URI. For example,
							// folder "F" and URI "a.mp3" open "F/a.mp3". An empty folder uses the
							// URI alone.
							String playlistDir = playlist != null ? playlist.getFolder() : "Audio63753/playlist_470190_511117_63753";
							if (playlistDir != null
									&& !"".equals(playlistDir)) {
								filename = playlistDir + "/" + filename;
							}
							metadataTask.execute(getAssets().openFd(filename));
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new ShowErrorRunnable(this, item));
							}
						}
					} else {
						UrlInfoTask urlTask = new UrlInfoTask(listener);
						trackInfoTask = urlTask;
						urlTask.execute(item.getUri());
					}
				}
			} else {
				// With no pending item, a not-found message is posted instead.
				if (handler != null) {
					handler.post(new ShowNotFoundRunnable(this));
				}
			}
		}
	}

	/**
	 * The running info task, or null. It is kept for cancellation in onDestroy.
	 */
	ExtractTask trackInfoTask;

	/**
	 * Checks the submenu entries that match the stored modes. Any playlist mode other than
	 * SEQUENTIAL checks "shuffle on", and an unlisted repeat mode checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				PlaylistMode mode = getPlaylistMode();
				menuItem = subMenu
						.findItem(mode == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int menuItemId;
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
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
				menuItem = subMenu.findItem(menuItemId);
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

		// Only expandable playlists re-read the manager status. EXPANDED triggers a new expansion,
		// SAVED reloads a saved copy up to one day old, and any other status does nothing.
		if (playlistIsExpandable) {
			ActivityTracker.onRestart();
			PlaylistStatus status = Audio63753_PlaylistManager
					.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);

		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {

		super.onResume();
		// The saved list state is applied once and then dropped, so later resumes keep the current
		// scroll.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		ActivityTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * The keys mirror those read in onCreate and onRestoreInstanceState. The scroll offset is
	 * written only while the track info dialog shows.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		super.onSaveInstanceState(savedInstanceState);

		listState = getListView().onSaveInstanceState();

		savedInstanceState.putParcelable("listState", listState);
		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo",
					pendingTrackInfoItem);
		}
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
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
		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable",
				playlistIsExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds to the audio service, registers the broadcast receivers and
	 * refreshes the seek bar.
	 * 
	 * @see #onStop()
	 */
	@Override
	protected void onStart() {
		super.onStart();
		ActivityTracker.onStart(this);

		UiHelper.updateActionBar(getSupportActionBar(), themeId);

		playerType = PodcastPreferences.getPlayerType(this);

		// bindRequested covers the time between bindService and serviceBound becoming true, so no
		// second bind is made in that gap.
		if (!(serviceBound || bindRequested)) {
			// Bind to the audio service once
			bindRequested = true;
			// Both services are bound with BIND_AUTO_CREATE, so they are created if not already
			// running. The player type extra is 0.
			Intent intent = new Intent("fr.lornelio.coursislamiquesmp3.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra(Audio63753.EXTRA_INTERNAL_PLAYER_TYPE, 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered once per start; onStop unregisters it and sets
		// it back to null.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"fr.lornelio.coursislamiquesmp3.broadcast.STATE_CHANGED");
			filter.addAction("fr.lornelio.coursislamiquesmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("fr.lornelio.coursislamiquesmp3.broadcast.POSITION_CHANGED");
			filter.addAction("fr.lornelio.coursislamiquesmp3.broadcast.TRACK_CHANGED");
			filter.addAction("fr.lornelio.coursislamiquesmp3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"fr.lornelio.coursislamiquesmp3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("fr.lornelio.coursislamiquesmp3.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"fr.lornelio.coursislamiquesmp3.Audio63753.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("fr.lornelio.coursislamiquesmp3.Audio63753.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("fr.lornelio.coursislamiquesmp3.Audio63753.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("fr.lornelio.coursislamiquesmp3.Audio63753.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("fr.lornelio.coursislamiquesmp3.Audio63753.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// While audioService is still null, this disables the seek bar until playback state is
		// known.
		refreshSeekBar();
	}

	/**
	 * Saves an expandable playlist, unbinds from the audio service and
	 * unregisters the receivers. The audio service keeps playing in the
	 * background.
	 * 
	 * @see #onStart()
	 */
	@Override
	protected void onStop() {

		// An expandable playlist is saved unless the manager is already saving or expanding it.
		super.onStop();
		if (playlistIsExpandable && !Audio63753_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// A pending expansion is cancelled.
		if (expandTask != null) {
			expandTask.cancel(true);
			expandTask = null;
		}

		// playerConnection is unbound even if only requested, so a bind still in progress is also
		// released.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioCacheBound) {
			unbindService(cacheConnection);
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
		// Cached views are dropped and looked up again after the activity restarts.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
		ActivityTracker.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Asks the playlist manager to expand the playlist of this activity.
	 */
	final void expandPlaylist() {

		// The playlist built here gets the current modes but no track arrays. The arrays are
		// passed as resource ids in the intent, and the manager is told to save the result to the
		// JSON file. The playlist is published through setCurrentPlaylist before the intent is
		// sent.
		Intent intent = new Intent(
				"fr.lornelio.coursislamiquesmp3.Audio63753.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio63753_PlaylistManager.class);
		// get the most current playlist mode and repeat mode
		Playlist newExpandedPlaylist = new PlaylistBuilder(this)
				.setFolder("Audio63753/playlist_470190_511117_63753")
				.setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(getPlaylistMode())
				.setRepeatMode(getRepeatMode()).setOwnerClass(getClass().getName()).build();
		if (newExpandedPlaylist != null) {
			Audio63753_PlaylistManager
					.setCurrentPlaylist(newExpandedPlaylist);

			intent.putExtra(
					"fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio63753_track_files);
			intent.putExtra(
					"fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio63753_track_titles);
			intent.putExtra(
					"fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio63753_track_descriptions);
			intent.putExtra(
					"fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio63753_track_types);
			intent.putExtra(
					"fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.FILENAME",
					"Audio63753_playlist.json");
			intent.putExtra(
					"fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);
			startService(intent);
			// The progress stays until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
			showRefreshProgress();
		} else {
			/*
			 * If we can't expand the playlist, update the list view with the
			 * old playlist.
			 */
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateListView(getListView());
		}
	}

	/**
	 * Reads "REPEAT_MODE" with OFF as the default. valueOf returns a constant or throws, so the
	 * playlist, service and OFF fallbacks are reached only when getSharedPreferences returns null.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;

		SharedPreferences appPreferences = getSharedPreferences(
				"fr.lornelio.coursislamiquesmp3.AudioActivity",
				MODE_PRIVATE);
		if (appPreferences != null) {
			repeatMode = RepeatMode.valueOf(appPreferences.getString(
					PREF_REPEAT_MODE, RepeatMode.OFF.name()));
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

	/**
	 * Same scheme as getRepeatMode, using "PLAYLIST_MODE" with SEQUENTIAL as the default.
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode playlistMode = null;

		SharedPreferences appPreferences = getSharedPreferences(
				"fr.lornelio.coursislamiquesmp3.AudioActivity",
				MODE_PRIVATE);
		if (appPreferences != null) {
			playlistMode = PlaylistMode.valueOf(appPreferences.getString(
					PREF_PLAYLIST_MODE, PlaylistMode.SEQUENTIAL.name()));
		}

		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.getPlaylistMode();
			} else if (audioService != null) {
				playlistMode = audioService.getPlaylistMode();
			} else {
				playlistMode = PlaylistMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	/**
	 * Builds the share intent describing the current track.
	 * 
	 * @return a text/plain ACTION_SEND intent
	 */
	private Intent buildShareIntent() {
		// Prefers the service's now-playing text, skipping it when it equals no_track, and appends
		// the URI of a remote item. Without a service track, the playlist's current item goes
		// through formatNowPlaying. An empty result becomes listening_to with the app name.
		String msg = "";

		if (audioService != null && audioService.hasCurrentTrack()) {
			String title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0
					&& !title.equals(getString(R.string.no_track))) {
				msg = getString(R.string.listening_to, title);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.isRemote()) {
				if (msg.length() > 0) {
					msg += " ";
				}
				msg += item.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			msg = formatNowPlaying(playlist.getCurrentItem());
		}

		if (msg.length() == 0) {
			msg = getString(R.string.listening_to,
					UiHelper.getAppName(this, themeId));
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, msg);

		return intent;
	}

	/**
	 * Updates the {@link SeekBar}, the times and the play/pause buttons from
	 * the audio service.
	 */
	final void refreshSeekBar() {

		// With the service playing this playlist, the bar's maximum is the duration. A position of
		// -1 shows 0 and "0:00". The ticker is removed before being reposted, so only one chain of
		// ticks runs. Otherwise the bar is disabled.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The title is refilled only after the cached view was reset, which happens in
					// onStop and playTrack.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int seekProgress = audioService.getCurrentPosition();
					if (seekProgress != -1) {
						seekBar.setProgress(seekProgress);
						setTimeCurrent(TimeFormatter
								.format(seekProgress));
					} else {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTimeTotal(TimeFormatter.format(duration));
					} else {
						setTimeTotal("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.removeCallbacks(seekTicker);
						seekBar.postDelayed(seekTicker,
								SEEKBAR_DELAY_MILLIS);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBarListener63753(this));

				// Minimal play/pause buttons that are shown in the layout,
				// should be updated based on the state.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Removes the spinner and cancels any pending request to show it.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressPending = false;
	}

	/**
	 * If the menu item does not exist yet, the request is remembered and onCreateOptionsMenu
	 * applies it.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem
					.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Hands the playlist to the audio service and starts playing the track at
	 * the given position.
	 * 
	 * @see AudioService
	 * @param position
	 */
	void playTrack(int position) {
		// Moves the local cursor, hands the playlist to the service with auto-resume off, and
		// sends the play intent with the index. If the service is not bound yet, the same intent
		// is used to bind. Otherwise the seek bar is refreshed immediately.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem audioItem = (AudioItem) getListAdapter().getItem(position);
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.syncPlaylistState();
			audioService.setAutoResume(false);
			Intent music = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			music.putExtra(EXTRA_INTERNAL_TRACK_INDEX, position);

			startService(music);

			trackTitleView = null;

			// This means that the activity is at a point where it's expecting
			// the service to be ready, but it isn't.
			if (!serviceBound) {
				bindRequested = true;
				bindService(music, playerConnection,
						Context.BIND_AUTO_CREATE);

			} else {
				refreshSeekBar();
			}
		}
	}

	/**
	 * Synchronizes the playlist of the audio service with the given one.
	 * 
	 * @param forPlaylist
	 *            the playlist handed to the audio service
	 */
	void syncPlaylist(Playlist forPlaylist) {
		// Aligns forPlaylist with the track the service is actually on, copies the service's
		// player state, and then hands it to the service. The service's own index is kept when its
		// item is the service's current item. Otherwise the item is searched in forPlaylist, first
		// as an item and then by URI. If the service holds a different playlist, the method
		// returns without changing it.
		if (audioService != null && forPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareComparison();
				if (!servicePlaylist.isIdenticalTo(playlist)) {
					if (servicePlaylist.isSamePlaylist(forPlaylist)) {
						int currentIndex = servicePlaylist.getCurrentIndex();
						if (currentIndex == -1
								|| !AudioItem
										.isSameTrack(
												servicePlaylist
														.getItem(currentIndex),
												audioService.getCurrentItem())) {
							AudioItem currentItem = audioService
									.getCurrentItem();
							if (currentItem != null) {
								currentIndex = forPlaylist
										.indexOf(currentItem);

								if (currentIndex == -1) {
									currentIndex = forPlaylist
											.indexOfUri(currentItem.getUri());
								}
							} else {
								currentIndex = -1;
							}

						}
						if (forPlaylist.isValidIndex(currentIndex)) {
							forPlaylist.setCurrentIndex(currentIndex);
						}
					} else {
						return;
					}
				}
				forPlaylist.setPlayerState(audioService.getPlayerState());
			}
			audioService.setPlaylist(forPlaylist);
			audioService.syncPlaylistState();
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
	}

	/**
	 * The view is looked up lazily and cached. Nothing happens if the layout lacks it.
	 */
	void setTimeCurrent(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	private void setTimeTotal(String time) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(time);
		}

	}

	/**
	 * The playlist is published through the manager's static current playlist before the SAVE
	 * intent, so the manager finds it when handling the action.
	 */
	final void savePlaylist() {

		Intent intent = new Intent("fr.lornelio.coursislamiquesmp3.Audio63753.PlaylistManager.action.SAVE", null,
				this, Audio63753_PlaylistManager.class);
		intent.putExtra(
				"fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.FILENAME",
				"Audio63753_playlist.json");
		Audio63753_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * True when the audio service is playing the playlist of this activity
	 */
	final boolean isPlayingPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// True when the cache service holds a downloaded copy of the given URI.
	boolean isCached(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * Reports true when TelephonyManager is unavailable, and false only for PHONE_TYPE_NONE.
	 */
	private boolean hasPhoneRadio() {
		boolean result = true;

		TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telManager != null) {
			int phoneType = telManager.getPhoneType();
			result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
		return result;
	}

	void startProgressTimer() {
		if (progressTimer != null) {
			progressTimer.startBlinking();
		}
	}

	/**
	 * Does nothing until timeCurrentView has been looked up. It forces the view visible so a
	 * stopped blink cannot leave the time hidden.
	 */
	void stopProgressTimer() {
		if (progressTimer != null && timeCurrentView != null) {
			progressTimer.stopBlinking();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Receives the playlist manager broadcasts and shows the loaded or
	 * expanded playlist.
	 * 
	 * @see Audio63753_PlaylistManager
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * Receiving activity; its fields and methods are reached through this reference.
		 */
		final Audio63753 activity;

		public PlaylistManagerReceiver(Audio63753 activity) {
			super();
			this.activity = activity;
		}

		/**
		 * On PLAYLIST_LOADED and PLAYLIST_EXPANDED, the manager's playlist replaces the local one,
		 * gets the stored modes reapplied, is synced with the service, and is shown. Only the
		 * loaded path saves it again and refreshes the seek bar. PLAYLIST_NOT_LOADED starts an
		 * expansion. An ERROR broadcast with ERROR_EXPANDING hides the spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("fr.lornelio.coursislamiquesmp3.Audio63753.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// needSync is computed before the playlist is replaced, so it compares the service
				// with the old local playlist. It is true when the service has no playlist.
				boolean needSync = activity.audioService != null
						&& (activity.audioService.getPlaylist() != null ? activity.audioService
								.getPlaylist().isSamePlaylist(activity.playlist) : true);
				RepeatMode repeatMode = activity.getRepeatMode();
				PlaylistMode playlistMode = activity.getPlaylistMode();

				Playlist newPlaylist = Audio63753_PlaylistManager
						.getCurrentPlaylist();
				if (newPlaylist != null) {
					activity.playlist = newPlaylist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlaylistMode(playlistMode);
					activity.syncPlaylist(activity.playlist);
					activity.updateListView(activity.getListView());

					activity.updateModeIndicators();

					activity.savePlaylist();

					if (needSync) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.syncPlaylistState();
					}

					activity.refreshSeekBar();

					// A paused service playing this playlist makes the current time blink again.
					if (activity.audioService != null
							&& activity.isPlayingPlaylist()
							&& activity.audioService.getPlayerState() == PlayerState.Paused) {
						activity.startProgressTimer();
					}
				}
			} else if ("fr.lornelio.coursislamiquesmp3.Audio63753.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				activity.expandPlaylist();
			} else if ("fr.lornelio.coursislamiquesmp3.Audio63753.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean needSync = activity.audioService != null
						&& (activity.audioService.getPlaylist() != null ? activity.audioService
								.getPlaylist().isSamePlaylist(activity.playlist) : true);
				RepeatMode repeatMode = activity.getRepeatMode();
				PlaylistMode playlistMode = activity.getPlaylistMode();

				Playlist newPlaylist = Audio63753_PlaylistManager
						.getCurrentPlaylist();
				if (newPlaylist != null) {
					activity.playlist = newPlaylist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlaylistMode(playlistMode);
					activity.syncPlaylist(activity.playlist);
					activity.updateListView(activity.getListView());

					activity.updateModeIndicators();

					if (needSync) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.syncPlaylistState();
					}
				}
				// The spinner is hidden even when no expanded playlist was returned.
				activity.hideRefreshProgress();
			} else if ("fr.lornelio.coursislamiquesmp3.Audio63753.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent
						.getStringExtra("fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus
							.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						activity.hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Called after a new playlist arrives, because its stored modes may differ from what the icons
	 * show.
	 */
	void updateModeIndicators() {
		// Refresh the shuffle and repeat indicators from the saved modes.
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Receives the broadcasts of {@link SetRingtoneService}.
	 * 
	 * @see SetRingtoneService
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		final Audio63753 activity;

		public SetRingtoneReceiver(Audio63753 activity) {
			super();
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("fr.lornelio.coursislamiquesmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("fr.lornelio.coursislamiquesmp3.SetRingtoneService.ERROR".equals(action)) {
			}
		}

	}

	/**
	 * Stores the first visible row and its top pixel offset in this activity's preferences, along
	 * with the playlist's player state and current index. For example, row 7 scrolled 20 px above
	 * the top stores 7 and -20, which updateListView restores with setSelectionFromTop(7, -20).
	 */
	private void saveListPosition() {
		int listIndex = getListView().getFirstVisiblePosition();
		View topView = getListView().getChildAt(0);
		int listTop = (topView == null ? 0 : topView.getTop());
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState()
							.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Receives the broadcasts of {@link AudioService} and updates the player
	 * controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		final Audio63753 activity;

		public AudioServiceReceiver(Audio63753 activity) {
			super();
			this.activity = activity;
		}

		/**
		 * Every broadcast is ignored unless the service is playing this activity's playlist. State
		 * changes update the buttons, the blinking time and the seek bar, then redraw the list.
		 * Position changes move the bar. Now-playing and error messages replace the title.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (activity.isPlayingPlaylist()) {
				if ("fr.lornelio.coursislamiquesmp3.broadcast.STATE_CHANGED".equals(action)) {
					PlayerState state = PlayerState.valueOf(intent
							.getStringExtra("fr.lornelio.coursislamiquesmp3.extra.STATE"));

					switch (state) {
					case Playing:
						activity.refreshSeekBar();
						activity.updatePlayPauseButtons(true);
						activity.stopProgressTimer();
						break;
					// Pausing shows the play button and starts the time blinking.
					case Paused:
						activity.updatePlayPauseButtons(false);
						activity.startProgressTimer();
						break;
					// A new track is being prepared: the title comes from the service, and the bar
					// and time reset to zero.
					case Preparing:
						if (activity.audioService != null) {
							activity.setTrackTitle(activity.audioService
									.getNowPlayingText());
						}
						activity.updatePlayPauseButtons(true);
						activity.stopProgressTimer();

						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setTimeCurrent("0:00");
						break;
					// Stopping clears the title unless it already shows the no_track text.
					case Stopped:
						activity.resetSeekBar();
						activity.updatePlayPauseButtons(false);
						activity.stopProgressTimer();
						if (activity.statusText != null
								&& !activity.statusText
										.equals(getString(R.string.no_track))) {
							activity.setTrackTitle("");
						}
						break;
					default:
						break;
					}

					BaseAdapter adapter = (BaseAdapter) activity
							.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				} else if ("fr.lornelio.coursislamiquesmp3.broadcast.POSITION_CHANGED"
						.equals(action)) {
					if (activity.seekBar != null) {
						int position = intent.getIntExtra(
								"fr.lornelio.coursislamiquesmp3.extra.SEEK_POSITION", 0);
						activity.seekBar.setProgress(position);
						activity.setTimeCurrent(TimeFormatter
								.format(position));
					}
				} else if ("fr.lornelio.coursislamiquesmp3.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					String msg = intent
							.getStringExtra("fr.lornelio.coursislamiquesmp3.extra.NOW_PLAYING_TEXT");
					// An empty text becomes no_track. When the service is stopped and the title is
					// something else, the title is cleared instead.
					if (msg == null || msg.length() == 0) {
						msg = getString(R.string.no_track);
					} else {
						if (activity.audioService != null
								&& activity.audioService.getPlayerState() == PlayerState.Stopped
								&& activity.statusText != null
								&& !activity.statusText
										.equals(getString(R.string.no_track))) {
							msg = "";
						}
					}
					activity.setTrackTitle(msg);
				} else if ("fr.lornelio.coursislamiquesmp3.broadcast.ERROR".equals(action)) {
					String msg = intent
							.getStringExtra("fr.lornelio.coursislamiquesmp3.extra.ERROR_MESSAGE");
					if (msg != null) {
						activity.setTrackTitle(msg);
					}
				}
			}
		}
	}

	/**
	 * Looks up the seek bar if needed, then zeroes it and the time text.
	 */
	void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeCurrent("0:00");
	}

	/**
	 * Shows the playlist in the list view, restores the saved list position
	 * and starts the first track when needed.
	 * 
	 * @param listView
	 *            the list view of this activity
	 */
	void updateListView(ListView listView) {
		// The first call creates the adapter; later calls swap the playlist into it. The position
		// saved by saveListPosition is restored. needsListRefresh is cleared only when both the
		// playlist and the service exist, so an earlier request waits until the service is bound.
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_audio63753));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				int listTop = preferences.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			if (needsListRefresh && playlist != null
					&& audioService != null) {
				boolean isSyncedPlaylist = playlist.isSamePlaylist(audioService
						.getPlaylist());
				// && binds tighter than ||, so track 0 starts when the service is idle, or when it
				// is paused on a playlist other than this one.
				if (audioService.isIdle() || audioService.isPaused()
						&& !isSyncedPlaylist) {
					playTrack(0);
				}
				needsListRefresh = false;
			}
		}
	}

	/**
	 * The manager ignores a saved file older than maxAgeMillis. onCreate passes 0 when track info
	 * forces a fresh load.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(
				"fr.lornelio.coursislamiquesmp3.Audio63753.PlaylistManager.action.LOAD", null,
				this, Audio63753_PlaylistManager.class);
		intent.putExtra(
				"fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.FILENAME",
				"Audio63753_playlist.json");
		intent.putExtra(
				"fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		Audio63753 activity;

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

}
