/*
 * Handles stream metadata for one item: it removes the loading dialog, fills the activity's track
 * info fields and shows the track info dialog. With no info, only the item title is shown and the
 * stream text is blank. Otherwise the song title is added under the item title, and a five-line
 * block is built from status, listeners, peak, maximum and bitrate. Artist, album and year are
 * always blanked, and details come from the item.
 */
package fr.lornelio.coursislamiquesmp3;

final class StreamInfoCallback implements StreamInfoListener {
    final Audio63428 activity;
    final AudioItem item;

    StreamInfoCallback(Audio63428 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        this.activity.removeDialog(Audio63428.DIALOG_GET_TRACK_INFO);
        this.activity.pendingTrack = null;
        // Compared by reference, so only null or the very instance returned by StreamInfo.empty()
        // takes this branch.
        if (streamInfo == null || streamInfo == StreamInfo.empty()) {
            this.activity.trackInfoTitle = this.item.getTitle();
            this.activity.trackInfoShoutcast = "";
        } else {
            String separator = System.getProperty("line.separator");
            if (streamInfo.getSongTitle().length() > 0) {
                // Example: item "Radio" and song "Talk" give "Radio", two line separators and then
                // "Talk", which leaves a blank line between them.
                this.activity.trackInfoTitle = this.item.getTitle() + separator + separator + streamInfo.getSongTitle();
            } else {
                this.activity.trackInfoTitle = this.item.getTitle();
            }
            // Any nonzero status counts as online; only 0 shows offline.
            String sStatus = streamInfo.getStatus() != 0 ? this.activity.getString(R.string.metadata_status_online) : this.activity.getString(R.string.metadata_status_offline);
            String sListeners = this.activity.getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(streamInfo.getCurrentListeners()), Integer.valueOf(streamInfo.getUniqueListeners()) });
            String sPeak = this.activity.getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(streamInfo.getPeakListeners()) });
            String sMax = this.activity.getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(streamInfo.getMaxListeners()) });
            String sBitrate = this.activity.getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.getBitrate()));
            // The five lines are joined with the platform line separator, with no trailing one.
            this.activity.trackInfoShoutcast = new StringBuilder().append(sStatus).append(separator).append(sListeners).append(separator).append(sPeak).append(separator).append(sMax).append(separator).append(sBitrate).toString();
        }
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoDescription = this.item.getDetails();
        this.activity.trackInfoScrollY = 0;
        // Set just before the dialog is shown; pendingTask is cleared as well.
        this.activity.trackInfoShowing = true;
        this.activity.pendingTask = null;
        this.activity.showDialog(Audio63428.DIALOG_TRACK_INFO);
    }
}
