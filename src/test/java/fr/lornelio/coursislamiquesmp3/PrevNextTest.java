package fr.lornelio.coursislamiquesmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Typeface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/** Job 3: previous and next move the service on this playlist, and only the screen's current row otherwise. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PrevNextTest extends ScreenJob {
	private boolean bold(int position) {
		Typeface face = row(position).getTypeface();
		return face != null && (face.getStyle() & Typeface.BOLD) != 0;
	}

	@Test
	public void prevNextWithAndWithoutService() {
		// the service plays another screen's playlist
		Playlist other = new Playlist("Other/playlist", "Other");
		other.add(new AudioItem("other.mp3", "Other", null, AudioCacheId.ASSET));
		service().setPlaylist(other);
		open();
		click(R.id.next);
		click(R.id.next);
		assertEquals(true, bold(1));
		assertEquals(false, bold(0));
		click(R.id.prev);
		assertEquals(true, bold(0));
		assertEquals(false, bold(1));
		assertSame(other, service().getPlaylist());
		assertEquals(PlayerState.Stopped, service().getPlayerState());

		// once a row plays, the service holds this playlist
		tapRow(0);
		click(R.id.next);
		assertEquals(titles()[1], text(R.id.track_title));
		assertEquals(titles()[1], service().getCurrentItem().getTitle());
		assertEquals(PlayerState.Playing, service().getPlayerState());
		click(R.id.prev);
		assertEquals(titles()[0], text(R.id.track_title));
		assertEquals(true, bold(0));
	}
}
