package fr.lornelio.coursislamiquesmp3;

/**
 * Shows the track info dialog with the tags read from an asset or a remote file, after closing
 * the getting-track-info progress dialog.
 */
final class TrackInfoLoadCallback implements TrackInfoListener
{
  final Audio63575 activity;
  final AudioItem item;

  TrackInfoLoadCallback(Audio63575 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackMetadata(TrackInfo trackInfo)
  {
    this.activity.removeDialog(Audio63575.DIALOG_GETTING_TRACK_INFO);
    this.activity.pendingItem = null;
    this.activity.trackInfoTitle = this.item.getTitle();
    // A null result leaves artist, album and year blank instead of null.
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.getArtist();
      this.activity.trackInfoAlbum = trackInfo.getAlbum();
      this.activity.trackInfoYear = trackInfo.getYear();
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // File tags carry no stream status.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.getDetails();
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.currentTask = null;
    this.activity.showDialog(Audio63575.DIALOG_TRACK_INFO);
  }
}
