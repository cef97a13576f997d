/*
 * OFF stops at the end; ONE_TRACK repeats; ALL_TRACKS wraps around.
 */
package fr.lornelio.coursislamiquesmp3;

enum RepeatMode {
	OFF, ONE_TRACK, ALL_TRACKS
}
