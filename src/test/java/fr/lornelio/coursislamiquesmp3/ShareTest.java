package fr.lornelio.coursislamiquesmp3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/** Job 8: a row shared from its context menu, and what is playing shared from the action bar. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ShareTest extends ScreenJob {
	/** The text the action bar's share provider was handed, from the history it keeps per file name. */
	private String actionBarShare() throws Exception {
		Class<?> model = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel");
		Method get = model.getDeclaredMethod("get", Context.class, String.class);
		Method intent = model.getDeclaredMethod("getIntent");
		get.setAccessible(true);
		intent.setAccessible(true);
		Intent shared = (Intent) intent.invoke(get.invoke(null, activity, "share_history.xml"));
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		return shared.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void shareRowAndNowPlaying() throws Exception {
		open();
		longPress(1, R.string.audio_context_menu_share);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("text/plain", sent.getType());
		assertEquals(string(R.string.listening_to, titles()[1]), sent.getStringExtra(Intent.EXTRA_TEXT));

		assertEquals(string(R.string.listening_to, string(R.string.app_name)), actionBarShare());
		// the share item, once a row plays, shares what is playing
		tapRow(0);
		menu(R.id.share);
		assertEquals(string(R.string.listening_to, titles()[0]),
				shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}
}
