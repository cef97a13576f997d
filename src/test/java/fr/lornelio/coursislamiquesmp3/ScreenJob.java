package fr.lornelio.coursislamiquesmp3;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.ParameterizedRobolectricTestRunner.Parameter;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowToast;

/**
 * What the job tests share: a screen of Screens.list() started in its host, and what a user does on it and sees,
 * through the views, ids and strings that all the screens share.
 */
public abstract class ScreenJob {
	@Parameters(name = "{0}")
	public static List<Object[]> screens() {
		return Screens.list();
	}

	@Parameter
	public Class<? extends SherlockListActivity> screen;

	final AppHost host = new AppHost();
	SherlockListActivity activity;

	/** Starts the screen from its launcher entry. */
	void open() {
		activity = host.launch(screen);
	}

	AudioService service() {
		return host.service(AudioService.class);
	}

	String name() {
		return screen.getSimpleName();
	}

	String string(int id, Object... args) {
		return host.app.getString(id, args);
	}

	/** One of the screen's own resources, e.g. res("_track_titles", "array") is Audio63370_track_titles. */
	int res(String suffix, String type) {
		return host.app.getResources().getIdentifier(name() + suffix, type, host.app.getPackageName());
	}

	String[] titles() {
		return host.app.getResources().getStringArray(res("_track_titles", "array"));
	}

	/** The asset folder of the screen's playlist. */
	String folder() {
		return name() + "/playlist_470190_511117_" + name().substring(5);
	}

	ListView list() {
		return activity.getListView();
	}

	/** The row as the list draws it. */
	TextView row(int position) {
		return (TextView) list().getAdapter().getView(position, null, list());
	}

	List<String> rows() {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list().getAdapter().getCount(); i++) {
			rows.add(row(i).getText().toString());
		}
		return rows;
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** The drawable resource an image view shows. */
	int image(int id) {
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	void click(int id) {
		activity.findViewById(id).performClick();
		host.settle();
	}

	void tapRow(int position) {
		list().performItemClick(row(position), position, list().getItemIdAtPosition(position));
		host.settle();
	}

	/** Chooses an item of the options menu. */
	void menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		host.settle();
	}

	/** The context menu the screen builds for a long press on a row. */
	ContextMenuBuilder contextMenu(int position) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		activity.onCreateContextMenu(menu, list(),
				new AdapterView.AdapterContextMenuInfo(row(position), position, list().getItemIdAtPosition(position)));
		return menu;
	}

	/** The context menu's item with that title, or null. */
	static MenuItem item(ContextMenuBuilder menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	/** Long press on a row, then the context menu's item titled by that string. */
	void longPress(int position, int title) {
		activity.onContextItemSelected(item(contextMenu(position), string(title)));
		host.settle();
	}

	String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** A playlist of the screen's folder; each track is {uri, title, description, kind}. */
	Playlist playlist(String[]... tracks) {
		String[][] columns = new String[4][tracks.length];
		for (int i = 0; i < tracks.length; i++) {
			for (int c = 0; c < 4; c++) {
				columns[c][i] = tracks[i][c];
			}
		}
		return new PlaylistBuilder(folder(), name()).addTracks(columns[0], columns[1], columns[2], columns[3]).build();
	}

	/** Hands a playlist to the screen as a saved one that its playlist manager loads. */
	void handIn(Playlist playlist) throws Exception {
		String file = name() + "_playlist.json";
		new PlaylistStore(playlist).save(host.app, file);
		host.app.startService(new Intent("fr.lornelio.coursislamiquesmp3." + name() + ".PlaylistManager.action.LOAD", null,
				host.app, Class.forName(screen.getName() + "_PlaylistManager"))
				.putExtra("fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.FILENAME", file));
		host.settle();
	}

	/** Text of a view of a dialog, or null when the view is hidden. */
	static String shownText(android.app.Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	/** Whether a view of that very class (not a subclass) shows anywhere in the window. */
	boolean windowShows(Class<? extends View> cls) {
		return shows(activity.getWindow().getDecorView(), cls);
	}

	private static boolean shows(View view, Class<? extends View> cls) {
		if (view.getClass() == cls && view.isShown()) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (shows(((ViewGroup) view).getChildAt(i), cls)) {
					return true;
				}
			}
		}
		return false;
	}
}
