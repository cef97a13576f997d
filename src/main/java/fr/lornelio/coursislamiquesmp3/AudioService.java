package fr.lornelio.coursislamiquesmp3;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist a screen hands over, with MediaPlayer: asset tracks from the playlist's
 * folder, the file the cache service holds for a track, or else the track's URL (remote files and
 * live streams). The screens bind it and send it the play, pause, stop, previous and next actions;
 * being started as well, it keeps playing once they unbind. Every change of state, position,
 * title and every error is broadcast.
 */
public class AudioService extends Service implements ServiceConnection,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	private static final String ACTION = "fr.lornelio.coursislamiquesmp3.audio.action.";
	private static final String BROADCAST = "fr.lornelio.coursislamiquesmp3.broadcast.";
	private static final String EXTRA = "fr.lornelio.coursislamiquesmp3.extra.";

	private Playlist playlist;
	private MediaPlayer player;
	private AudioItem currentItem;
	/** Folder of the playlist the current item was loaded from. */
	private String currentFolder;
	private PlayerState state = PlayerState.Stopped;
	private boolean prepared;
	private boolean streaming;
	/** A play request for the loaded track resumes it; screens turn this off to restart a row. */
	private boolean autoResume = true;
	private String nowPlayingText;
	private AudioCacheService cacheService;

	@Override
	public void onCreate() {
		super.onCreate();
		nowPlayingText = getString(R.string.no_track);
		// The cache service tells which tracks are on disk.
		bindService(new Intent(this, AudioCacheService.class), this, BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		unbindService(this);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			play(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
		} else if (getPauseAction().equals(action)) {
			pause();
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getPreviousAction().equals(action)) {
			skip(false);
		} else if (getNextAction().equals(action)) {
			skip(true);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		if (binder instanceof ServiceBinder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		cacheService = null;
	}

	String getPlayAction() {
		return ACTION + "PLAY";
	}

	String getPauseAction() {
		return ACTION + "PAUSE";
	}

	String getStopAction() {
		return ACTION + "STOP";
	}

	String getPreviousAction() {
		return ACTION + "PREVIOUS";
	}

	String getNextAction() {
		return ACTION + "NEXT";
	}

	/** The instance the screen handed over, not a copy. */
	Playlist getPlaylist() {
		return playlist;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/** Brings the state of the playlist just handed over in line with the player. */
	void syncPlaylistState() {
		if (playlist != null) {
			playlist.setPlayerState(state);
		}
	}

	void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	/** The screens pass their debug-log switch, which is always off; the service logs nothing. */
	void setLogger(boolean logging) {
	}

	PlayerState getPlayerState() {
		return state;
	}

	boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	boolean isPaused() {
		return state == PlayerState.Paused;
	}

	boolean isIdle() {
		return state == PlayerState.Stopped;
	}

	/** The current track comes from its URL, not from an asset or a cached file. */
	boolean isStreaming() {
		return streaming;
	}

	/** A track is prepared, so its duration and position are known. */
	boolean hasCurrentTrack() {
		return prepared;
	}

	AudioItem getCurrentItem() {
		return currentItem;
	}

	String getNowPlayingText() {
		return nowPlayingText;
	}

	/** In milliseconds; -1 when unknown, as for a live stream. */
	int getDuration() {
		return prepared && !currentItem.getTrackType().isLiveStream() ? player.getDuration() : -1;
	}

	int getCurrentPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	void seekTo(int position) {
		if (prepared) {
			player.seekTo(position);
			Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
			intent.putExtra(EXTRA + "SEEK_POSITION", position);
			sendBroadcast(intent);
		}
	}

	RepeatMode getRepeatMode() {
		return playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
	}

	void setRepeatMode(RepeatMode mode) {
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
	}

	PlaylistMode getPlaylistMode() {
		return playlist != null ? playlist.getPlaylistMode() : PlaylistMode.SEQUENTIAL;
	}

	/**
	 * Plays the track at index, or the playlist's current track (else the first) for an invalid
	 * index. With auto-resume on, a request for the track already loaded resumes it.
	 */
	private void play(int index) {
		boolean resume = autoResume;
		autoResume = true;
		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(index)) {
			index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
		}
		AudioItem item = playlist.getItem(index);
		if (item == null) {
			return;
		}
		playlist.setCurrentIndex(index);
		if (resume && state != PlayerState.Stopped && item.isSameAs(currentItem)
				&& TextUtils.equals(playlist.getFolder(), currentFolder)) {
			if (state == PlayerState.Paused && prepared) {
				player.start();
				setState(PlayerState.Playing);
			} else if (state == PlayerState.Paused) {
				setState(PlayerState.Preparing);
			}
			return;
		}
		load(item);
	}

	/** Loads the item and prepares it; playback starts in onPrepared. */
	private void load(AudioItem item) {
		releasePlayer();
		currentItem = item;
		currentFolder = playlist.getFolder();
		setNowPlayingText(TextUtils.isEmpty(item.getTitle()) ? item.getUri() : item.getTitle());
		Intent changed = new Intent(BROADCAST + "TRACK_CHANGED");
		changed.putExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex());
		sendBroadcast(changed);
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		String uri = item.getUri();
		try {
			streaming = false;
			if (item.isAsset()) {
				AssetFileDescriptor afd = getAssets().openFd(currentFolder + "/" + uri);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else if (cacheService != null && cacheService.isCached(uri)
					&& new File(cacheService.getFilePath(uri)).exists()) {
				player.setDataSource(cacheService.getFilePath(uri));
			} else {
				streaming = true;
				player.setDataSource(uri);
			}
			setState(PlayerState.Preparing);
			player.prepareAsync();
		} catch (IOException e) {
			fail();
		} catch (RuntimeException e) {
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		// A pause during preparation keeps the track paused.
		if (state == PlayerState.Preparing) {
			mp.start();
			setState(PlayerState.Playing);
		}
	}

	/** Moves on in the play order: ONE_TRACK replays, ALL_TRACKS wraps, OFF stops after the last. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null && playlist.moveToNext(TrackAdvanceReason.COMPLETED)
				&& playlist.getCurrentItem() != null) {
			load(playlist.getCurrentItem());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		return true;
	}

	private void pause() {
		if (state == PlayerState.Playing) {
			player.pause();
			setState(PlayerState.Paused);
		} else if (state == PlayerState.Preparing) {
			setState(PlayerState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		setState(PlayerState.Stopped);
		setNowPlayingText(getString(R.string.no_track));
		stopSelf();
	}

	/** Previous or next track; while stopped only the current track moves. */
	private void skip(boolean next) {
		if (playlist == null) {
			return;
		}
		boolean moved = next ? playlist.moveToNext(TrackAdvanceReason.MANUAL) : playlist.moveToPrevious();
		if (moved && state != PlayerState.Stopped && playlist.getCurrentItem() != null) {
			load(playlist.getCurrentItem());
		} else if (moved) {
			setState(state);
		}
	}

	/** Stops with an ERROR broadcast after the Stopped one, so the message stays shown. */
	private void fail() {
		String title = nowPlayingText;
		stop();
		Intent intent = new Intent(BROADCAST + "ERROR");
		intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play_track, title));
		sendBroadcast(intent);
	}

	private void releasePlayer() {
		prepared = false;
		streaming = false;
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlayerState newState) {
		state = newState;
		if (playlist != null) {
			playlist.setPlayerState(newState);
		}
		Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
		intent.putExtra(EXTRA + "STATE", newState.name());
		intent.putExtra(EXTRA + "PLAYER_TYPE", PlayerType.STREAM.ordinal());
		sendBroadcast(intent);
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text;
		Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", text);
		sendBroadcast(intent);
	}
}
