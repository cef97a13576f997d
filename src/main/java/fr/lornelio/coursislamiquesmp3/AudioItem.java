/*
 * Holds one playlist track, and identity is decided by the uri alone: title, description and
 * metadata play no part in isSameAs. The class is Parcelable so tracks can travel in intents. The
 * artist, album and year fields are package-private and are set after construction, as CREATOR
 * does.
 */
package fr.lornelio.coursislamiquesmp3;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its URI (an asset name relative to the playlist folder, or a URL,
 * which is also its cache key), title, description, kind and optional metadata.
 */
public class AudioItem implements Parcelable {

	private final String uri;
	private final String title;
	private final String details;
	private final AudioCacheId trackType;
	String artist;
	String album;
	String year;

	AudioItem(String uri, String title, String details, AudioCacheId trackType) {
		this.uri = uri;
		this.title = title;
		this.details = details;
		// A null kind becomes ASSET, so trackType is never null and isAsset and writeToParcel need
		// no check.
		this.trackType = trackType != null ? trackType : AudioCacheId.ASSET;
	}

	/** A placeholder that matches no real item. */
	static AudioItem empty() {
		return new AudioItem(null, null, null, null);
	}

	String getUri() {
		return uri;
	}

	String getTitle() {
		return title;
	}

	/** The track's description. */
	String getDetails() {
		return details;
	}

	String getArtist() {
		return artist;
	}

	String getAlbum() {
		return album;
	}

	String getYear() {
		return year;
	}

	AudioCacheId getTrackType() {
		return trackType;
	}

	boolean isAsset() {
		return trackType.isLocal();
	}

	boolean isRemote() {
		return !isAsset();
	}

	/**
	 * Only URL tracks qualify: STREAM and PLAYLIST tracks are remote but are not downloadable.
	 */
	boolean isDownloadable() {
		return trackType == AudioCacheId.URL;
	}

	boolean isSameAs(AudioItem other) {
		// A null uri never matches, so two items from empty() are not the same track.
		return other != null && uri != null && uri.equals(other.uri);
	}

	static boolean isSameTrack(AudioItem a, AudioItem b) {
		// A null first item gives false, and isSameAs handles a null second one.
		return a != null && a.isSameAs(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(details);
		dest.writeString(trackType.name());
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments from left to right, so the four reads take uri, title,
			// details and kind in the order writeToParcel wrote them. valueOf reverses the name()
			// written for the kind.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					AudioCacheId.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
