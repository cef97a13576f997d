/*
 * Adapts a Playlist to a list view: count and items come straight from the playlist, ids are
 * positions, and setPlaylist swaps the source and asks the view to redraw.
 */
package fr.lornelio.coursislamiquesmp3;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/** Shows a playlist's tracks in resource order, one row each, the current track in bold. */
public class PlaylistAdapter extends BaseAdapter {

	private final Context context;
	private final int rowLayout;
	private Playlist playlist;

	PlaylistAdapter(Context context, Playlist playlist, int rowLayout) {
		this.context = context;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null playlist shows as an empty list.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The row layout's root must be a TextView; recycled rows are reused as they are.
		final TextView row = (TextView) (convertView != null ? convertView
				: LayoutInflater.from(context).inflate(rowLayout, parent, false));
		final AudioItem item = (AudioItem) getItem(position);
		final String title = item != null ? item.getTitle() : null;
		row.setText(title != null && title.length() > 0 ? title : context.getString(R.string.track_has_no_title));
		// getView runs only for positions below a nonzero count, so playlist is non-null here; a
		// current index of -1 bolds no row.
		row.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
		return row;
	}
}
