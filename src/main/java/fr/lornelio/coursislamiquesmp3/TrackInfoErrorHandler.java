/*
 * Takes TrackInfoCallback2's place when the tags cannot be read. It closes the getting-info
 * dialog, clears the pending track and task, fills the fields from the item alone and opens
 * DIALOG_TRACK_INFO.
 */
package fr.lornelio.coursislamiquesmp3;

final class TrackInfoErrorHandler implements Runnable {
    final Audio63428 activity;
    final AudioItem item;

    TrackInfoErrorHandler(Audio63428 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Only title and description are known; the other fields are blanked.
        this.activity.removeDialog(Audio63428.DIALOG_GET_TRACK_INFO);
        this.activity.pendingTrack = null;
        this.activity.pendingTask = null;
        this.activity.trackInfoTitle = this.item.getTitle();
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.getDetails();
        // Scroll goes back to the top for each new item.
        this.activity.trackInfoScrollY = 0;
        // The flag stays true until TrackInfoOkListener or TrackInfoCancelListener clears it.
        this.activity.trackInfoShowing = true;
        this.activity.showDialog(Audio63428.DIALOG_TRACK_INFO);
    }
}
