package fr.lornelio.coursislamiquesmp3;

/**
 * A running playlist task, as Audio63527 holds it: the only call made on it is cancel, in onStop.
 * AsyncTask's own cancel(boolean) implements it.
 */
interface PlaylistExpandTask {
	boolean cancel(boolean mayInterruptIfRunning);
}
