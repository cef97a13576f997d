package fr.lornelio.coursislamiquesmp3;

/**
 * The kind of a track, parsed from an entry of a screen's track_types array: "asset" (a file in
 * the screen's asset folder), "url" (a remote file), "stream" (a live stream) or "playlist" (a
 * remote list whose playlist the manager expands).
 */
enum AudioCacheId {
	ASSET, URL, STREAM, PLAYLIST;

	static AudioCacheId parse(String type) {
		for (AudioCacheId id : values()) {
			if (id.name().equalsIgnoreCase(type)) {
				return id;
			}
		}
		return ASSET;
	}

	boolean isLiveStream() {
		return this == STREAM;
	}

	boolean isLocal() {
		return this == ASSET;
	}
}
