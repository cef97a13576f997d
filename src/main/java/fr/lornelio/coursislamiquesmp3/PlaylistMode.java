package fr.lornelio.coursislamiquesmp3;

/** Play order of a playlist. */
enum PlaylistMode {
	SEQUENTIAL, SHUFFLE
}
