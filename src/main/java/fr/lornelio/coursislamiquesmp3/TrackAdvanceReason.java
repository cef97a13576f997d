package fr.lornelio.coursislamiquesmp3;

/** Why a playlist moves to the next track: a user's request, or the end of the current one. */
enum TrackAdvanceReason {
	MANUAL, COMPLETED
}
