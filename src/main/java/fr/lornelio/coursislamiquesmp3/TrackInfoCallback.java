/*
 * Fills the activity's track info fields from one item and its metadata, then shows the track info
 * dialog. Title and details come from the item; artist, album and year come from the metadata, or
 * are blank when it is null. The stream text is always blanked, and the loader reference is
 * cleared before the dialog opens.
 */
package fr.lornelio.coursislamiquesmp3;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio63378 activity;
    final AudioItem item;

    TrackInfoCallback(Audio63378 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackMetadata(TrackInfo track) {
        // GET_TRACK_INFO_DIALOG is removed before the fields are filled and TRACK_INFO_DIALOG is shown.
        this.activity.removeDialog(Audio63378.GET_TRACK_INFO_DIALOG);
        this.activity.pendingTrackInfoItem = null;
        this.activity.trackInfoTitle = this.item.getTitle();
        // Null metadata leaves all three fields empty, so no earlier track's artist, album or year
        // stays on screen.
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
        this.activity.trackInfoScrollY = 0;
        // Set before showing TRACK_INFO_DIALOG; ResetFlagOnCancel and ResetFlagOnClick clear it again.
        this.activity.showingTrackInfo = true;
        // Cleared before showDialog, so CancelTaskOnCancel finds no loader to cancel after this
        // point.
        this.activity.infoLoader = null;
        this.activity.showDialog(Audio63378.TRACK_INFO_DIALOG);
    }
}
