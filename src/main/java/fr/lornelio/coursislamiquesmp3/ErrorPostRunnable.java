package fr.lornelio.coursislamiquesmp3;

/**
 * Posted when an asset's tags cannot be read: shows the track info dialog with only the item's
 * title and description.
 */
final class ErrorPostRunnable implements Runnable
{
  final Audio63575 activity;
  final AudioItem item;

  ErrorPostRunnable(Audio63575 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(Audio63575.DIALOG_GETTING_TRACK_INFO);
    this.activity.pendingItem = null;
    this.activity.currentTask = null;
    this.activity.trackInfoTitle = this.item.getTitle();
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.getDetails();
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(Audio63575.DIALOG_TRACK_INFO);
  }
}
