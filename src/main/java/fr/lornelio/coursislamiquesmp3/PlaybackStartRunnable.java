package fr.lornelio.coursislamiquesmp3;

final class PlaybackStartRunnable implements Runnable {
    final Audio63378 activity;
    final AudioItem item;

    PlaybackStartRunnable(Audio63378 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Only title and description are filled; the other fields are blanked so that values from an
        // earlier track are not shown.
        this.activity.removeDialog(Audio63378.GET_TRACK_INFO_DIALOG);
        this.activity.pendingTrackInfoItem = null;
        this.activity.infoLoader = null;
        this.activity.trackInfoTitle = this.item.getTitle();
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.getDetails();
        this.activity.trackInfoScrollY = 0;
        // Set before showing TRACK_INFO_DIALOG and cleared by the dialog's cancel and click listeners.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio63378.TRACK_INFO_DIALOG);
    }
}
