/*
 * Drives AudioService through its start-command actions on a three-track asset playlist and checks
 * what it broadcasts. ShadowMediaPlayer is told that every source prepares at once and lasts 1000
 * ms, so a track reaches Playing within one looper idle and completes once the looper clock passes
 * 1000 ms. A receiver registered in setUp turns each STATE_CHANGED, POSITION_CHANGED or ERROR
 * broadcast into an "ACTION:value" string in the shared events list. idle() advances the looper
 * and then drains that list.
 */
package fr.lornelio.coursislamiquesmp3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String P = "fr.lornelio.coursislamiquesmp3.";

	/**
	 * Filled by the receiver on the main looper and emptied by idle(), so each call returns only
	 * the events that arrived since the previous call.
	 */
	private final List<String> events = new ArrayList<String>();
	private Context context;
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() {
		// Every data source prepares at once and lasts one second.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		context = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
		filter.addAction(P + "broadcast.POSITION_CHANGED");
		filter.addAction(P + "broadcast.ERROR");
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				// Strips the package and "broadcast." prefix, leaving for example "STATE_CHANGED".
				String action = intent.getAction().substring((P + "broadcast.").length());
				// The first extra present wins: the state name, then the error message, then the
				// seek position, with -1 when it is absent. For example, POSITION_CHANGED with
				// SEEK_POSITION 400 is recorded as "POSITION_CHANGED:400".
				String value = intent.getStringExtra(P + "extra.STATE");
				if (value == null) value = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
				if (value == null) value = "" + intent.getIntExtra(P + "extra.SEEK_POSITION", -1);
				events.add(action + ":" + value);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
		service = Robolectric.buildService(AudioService.class).create().get();
		playlist = new Playlist("Audio63370/playlist_470190_511117_63370", "Lessons");
		// Items have no details and are read from the playlist's asset folder.
		playlist.add(new AudioItem("lesson1_part1.mp3", "One", null, AudioCacheId.ASSET));
		playlist.add(new AudioItem("lesson1_part2.mp3", "Two", null, AudioCacheId.ASSET));
		playlist.add(new AudioItem("lesson1_part3.mp3", "Three", null, AudioCacheId.ASSET));
		service.setPlaylist(playlist);
	}

	/** Delivers an action as the host would, lets the broadcasts arrive and returns them. */
	private List<String> send(String action, int index) {
		Intent intent = new Intent(action);
		// Every action carries a TRACK_INDEX extra; the tests pass 0 when the index plays no part
		// in the assertion.
		intent.putExtra(P + "extra.TRACK_INDEX", index);
		service.onStartCommand(intent, 0, 1);
		return idle(Duration.ZERO);
	}

	private List<String> idle(Duration duration) {
		shadowOf(Looper.getMainLooper()).idleFor(duration);
		// Copying before clearing keeps the returned list stable while later broadcasts keep
		// arriving.
		List<String> copy = new ArrayList<String>(events);
		events.clear();
		return copy;
	}

	private static List<String> list(String... items) {
		List<String> list = new ArrayList<String>();
		for (String item : items) list.add(item);
		return list;
	}

	@Test
	public void playPauseResumeSeekAndStopAreBroadcast() {
		// Playing index 1 emits Preparing and then Playing within one zero-length idle, and makes
		// index 1 current.
		assertEquals(list("STATE_CHANGED:Preparing", "STATE_CHANGED:Playing"), send(service.getPlayAction(), 1));
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals("Two", service.getNowPlayingText());
		assertEquals(1000, service.getDuration());

		// The seek is a direct method call rather than an intent, yet it is still reported by
		// broadcast.
		service.seekTo(400);
		assertEquals(list("POSITION_CHANGED:400"), idle(Duration.ZERO));
		assertEquals(400, service.getCurrentPosition());

		assertEquals(list("STATE_CHANGED:Paused"), send(service.getPauseAction(), 0));
		assertEquals(PlayerState.Paused, playlist.getPlayerState());
		// The play button resumes the loaded track where it was.
		assertEquals(list("STATE_CHANGED:Playing"), send(service.getPlayAction(), 1));
		// No looper time passed after the seek, so the resumed position is still exactly 400.
		assertEquals(400, service.getCurrentPosition());

		assertEquals(list("STATE_CHANGED:Stopped"), send(service.getStopAction(), 0));
		assertEquals(context.getString(R.string.no_track), service.getNowPlayingText());
		// After a stop, the duration reads -1 and the title falls back to the no-track string.
		assertEquals(-1, service.getDuration());
	}

	@Test
	public void completionAdvancesByRepeatMode() {
		String[][] cases = {
				// mode, start index, index after the end of the track, state after it
				{ "OFF", "0", "1", "Playing" },
				{ "OFF", "2", "2", "Stopped" },
				{ "ALL_TRACKS", "2", "0", "Playing" },
				{ "ONE_TRACK", "1", "1", "Playing" } };
		for (String[] c : cases) {
			service.setRepeatMode(RepeatMode.valueOf(c[0]));
			send(service.getPlayAction(), Integer.parseInt(c[1]));
			// 1001 ms is just past the 1000 ms track length, so each case sees exactly one
			// completion. For example, OFF from index 2 has no next track, so the index stays at 2
			// and the last event is Stopped, while ALL_TRACKS from 2 wraps to 0.
			List<String> after = idle(Duration.ofMillis(1001));
			assertEquals(c[0], Integer.parseInt(c[2]), playlist.getCurrentIndex());
			// Only the last event is checked, since a completion can emit several state changes.
			assertEquals(c[0], "STATE_CHANGED:" + c[3], after.get(after.size() - 1));
			// Stopping between cases starts each case from a stopped player.
			send(service.getStopAction(), 0);
		}
	}

	@Test
	public void unpreparableTrackIsReportedAsError() {
		// A fourth item whose asset the test expects to fail to open.
		playlist.add(new AudioItem("missing.mp3", "Missing", null, AudioCacheId.ASSET));
		assertEquals(list("STATE_CHANGED:Stopped", "ERROR:" + context.getString(R.string.unable_to_play_track, "Missing")),
				send(service.getPlayAction(), 3));
		assertEquals(PlayerState.Stopped, service.getPlayerState());
	}
}
