/*
 * Turns the tags read for an item into the track info dialog. It closes the getting-info dialog,
 * drops the pending track and task, fills every field and sets the showing flag, then opens
 * DIALOG_TRACK_INFO.
 */
package fr.lornelio.coursislamiquesmp3;

final class TrackInfoCallback2 implements TrackInfoListener {
    final Audio63428 activity;
    final AudioItem item;

    TrackInfoCallback2(Audio63428 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackMetadata(TrackInfo track) {
        this.activity.removeDialog(Audio63428.DIALOG_GET_TRACK_INFO);
        this.activity.pendingTrack = null;
        this.activity.trackInfoTitle = this.item.getTitle();
        // A null track still opens the dialog, with artist, album and year empty.
        if (track != null) {
            this.activity.trackInfoArtist = track.getArtist();
            this.activity.trackInfoAlbum = track.getAlbum();
            this.activity.trackInfoYear = track.getYear();
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.getDetails();
        // Scroll goes back to the top for each new item.
        this.activity.trackInfoScrollY = 0;
        // The flag stays true until TrackInfoOkListener or TrackInfoCancelListener clears it.
        this.activity.trackInfoShowing = true;
        this.activity.pendingTask = null;
        this.activity.showDialog(Audio63428.DIALOG_TRACK_INFO);
    }
}
