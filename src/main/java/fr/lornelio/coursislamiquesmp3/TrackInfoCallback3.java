package fr.lornelio.coursislamiquesmp3;

/**
 * Fills the track info fields from a live stream's status, then closes the getting-track-info
 * progress dialog and shows the track info dialog.
 */
final class TrackInfoCallback3 implements StreamInfoListener
{
  final Audio63575 activity;
  final AudioItem item;

  TrackInfoCallback3(Audio63575 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onStreamInfo(StreamInfo streamInfo)
  {
    this.activity.removeDialog(Audio63575.DIALOG_GETTING_TRACK_INFO);
    this.activity.pendingItem = null;
    // A null or empty result shows only the item's title and no stream lines.
    if ((streamInfo != null) && (streamInfo != StreamInfo.empty()))
    {
      String separator = System.getProperty("line.separator");
      if (streamInfo.getSongTitle().length() > 0) {
        this.activity.trackInfoTitle = this.item.getTitle() + separator + separator + streamInfo.getSongTitle();
      } else {
        this.activity.trackInfoTitle = this.item.getTitle();
      }
      // A nonzero status counts as online; five lines joined by the line separator.
      this.activity.trackInfoShoutcast = ((streamInfo.getStatus() != 0)
          ? this.activity.getString(R.string.metadata_status_online)
          : this.activity.getString(R.string.metadata_status_offline)) + separator
          + this.activity.getString(R.string.metadata_current_listeners, streamInfo.getCurrentListeners(), streamInfo.getUniqueListeners()) + separator
          + this.activity.getString(R.string.metadata_peak_listeners, streamInfo.getPeakListeners()) + separator
          + this.activity.getString(R.string.metadata_max_listeners, streamInfo.getMaxListeners()) + separator
          + this.activity.getString(R.string.metadata_bitrate, streamInfo.getBitrate());
    }
    else
    {
      this.activity.trackInfoTitle = this.item.getTitle();
      this.activity.trackInfoShoutcast = "";
    }
    // Streams carry no tags, so artist, album and year are blank.
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoDescription = this.item.getDetails();
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.currentTask = null;
    this.activity.showDialog(Audio63575.DIALOG_TRACK_INFO);
  }
}
