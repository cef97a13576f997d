/*
 * Progress of a PlaylistStore or PlaylistBuilder run; CANCELLED stops either early.
 */
package fr.lornelio.coursislamiquesmp3;

enum PlaylistStoreState {
	PENDING, RUNNING, FINISHED, FAILED, CANCELLED
}
