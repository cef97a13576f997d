package fr.lornelio.coursislamiquesmp3;

/**
 * A running track-info lookup, as the screens hold it: the only call made on it is cancel.
 * AsyncTask's own cancel(boolean) implements it.
 */
public interface ExtractTask
{
	boolean cancel(boolean mayInterruptIfRunning);
}
