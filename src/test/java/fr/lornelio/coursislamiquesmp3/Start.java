/*
 * Launches one screen through AppHost as the launcher would, then prints what it shows: the action
 * bar title, each row's text, the track line with the seek bar's progress over its max, and the
 * visible player buttons. It also writes a PNG of the screen under target/. The screen comes from
 * the screen system property and falls back to Audio63370. It asserts nothing, so it fails only
 * when the launch, a lookup or a cast fails.
 */
package fr.lornelio.coursislamiquesmp3;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs a screen in its host, Robolectric, as the launcher would start it, prints what it shows and writes
 * a PNG of it to target/. Run: mvn test -Dtest=Start [-Dscreen=Audio63378]. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		String name = System.getProperty("screen", "Audio63370");
		AppHost host = new AppHost();
		// The class name is built from this test's package, so the property takes a bare simple
		// name such as Audio63378.
		Activity screen = host.launch(Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class));
		System.out.println("Screen " + name + ": " + ((SherlockListActivity) screen).getSupportActionBar().getTitle());
		// A list activity's list carries the id android.R.id.list, so this finds the list the
		// screen uses.
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			System.out.println("  row " + i + ": " + texts(list.getAdapter().getView(i, null, list)));
		}
		System.out.println("Track: " + ((TextView) screen.findViewById(R.id.track_title)).getText()
				+ "  " + ((TextView) screen.findViewById(R.id.time_current)).getText()
				+ " [" + ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() + "/"
				+ ((SeekBar) screen.findViewById(R.id.seekbar)).getMax() + "] "
				+ ((TextView) screen.findViewById(R.id.time_total)).getText());
		StringBuilder buttons = new StringBuilder("Controls:");
		// ids and names are parallel arrays, so they must keep the same length and order.
		int[] ids = { R.id.prev, R.id.play, R.id.pause, R.id.stop, R.id.next };
		String[] names = { "prev", "play", "pause", "stop", "next" };
		for (int i = 0; i < ids.length; i++) {
			ImageButton button = (ImageButton) screen.findViewById(ids[i]);
			// A button missing from the layout or hidden, as pause is right after opening, is left
			// out of the line.
			if (button != null && button.isShown()) {
				buttons.append(' ').append(names[i]);
			}
		}
		System.out.println(buttons);
		String png = "target/" + name + ".png";
		// The NATIVE graphics mode on this class lets Robolectric render real pixels for this
		// picture.
		host.writePng(png);
		System.out.println("Picture: " + png);
	}

	/**
	 * Flattens a row to its text, depth first. A TextView gives its own text, and a group joins
	 * its children's texts with spaces. Any other view gives an empty string, and trim drops the
	 * trailing space: two text children A and B give "A B".
	 */
	private static String texts(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		StringBuilder out = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.append(texts(((ViewGroup) view).getChildAt(i))).append(' ');
			}
		}
		return out.toString().trim();
	}
}
