package fr.lornelio.coursislamiquesmp3;

import android.app.Activity;
import android.content.Context;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * Action bar and options menu helpers shared by the playlist screens. The app has one theme, the
 * manifest's, so the theme id is always 0 and the bar keeps the look that theme gives it.
 */
final class UiHelper {
    private static final int DIALOG_ABOUT = 0;

    /** The theme id a screen stores and hands back; 0 is the manifest's theme, the only one. */
    static int getThemeId(Activity activity) {
        return 0;
    }

    /** No screen has a parent, so the screens pass false and the bar shows no up arrow. */
    static void setupActionBar(ActionBar actionBar, boolean homeAsUp, int style) {
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
    }

    /** Theme 0 is drawn by the manifest's theme, so the bar needs no change. */
    static void applyTheme(Activity activity, ActionBar actionBar, int themeId) {
    }

    /** Called again in onStart; theme 0 needs no change. */
    static void updateActionBar(ActionBar actionBar, int themeId) {
    }

    /** The name shared when nothing is playing. */
    static String getAppName(Context context, int themeId) {
        return context.getString(R.string.app_name);
    }

    /** Options items the screen itself leaves unhandled: About shows DIALOG_ABOUT. */
    @SuppressWarnings("deprecation")
    static boolean handleOptionsItem(Activity activity, MenuItem item) {
        if (item.getItemId() == R.id.about) {
            activity.showDialog(DIALOG_ABOUT);
            return true;
        }
        return false;
    }
}
