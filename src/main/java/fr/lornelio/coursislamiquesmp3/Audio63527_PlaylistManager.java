package fr.lornelio.coursislamiquesmp3;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND, SAVE and CANCEL requests and reports each outcome by broadcast. The in-memory
 * playlist is static, so it outlives each service instance, and EXPAND and SAVE always work on it.
 */
public class Audio63527_PlaylistManager extends IntentService
{
	// PlaylistManager storage
	private static Playlist currentPlaylist = null;
	/**
	 * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
	 * while onHandleIntent uses them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile PlaylistStore playlistStorage = null; 

	private volatile PlaylistBuilder playlistExpander = null; 
	
	private volatile boolean cancelRequested = false;

	public Audio63527_PlaylistManager()
	{
		super("Audio63527_PlaylistManager");
	}

	/*
	 * Static class accessors
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Returns the stored playlist only if it is no older than maxAgeInMillis; zero or less
	 * disables the age check. A negative age, meaning a timestamp later than now, counts as stale.
	 * On null the status is STALE, NOT_FOUND or ERROR_LOADING, or it stays as the caller left it
	 * if the store reports cancellation without throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillis)
	{
		Playlist playlist = null; // The Playlist to return
		
		// Get a storage manager
		playlistStorage = new PlaylistStore();
		if (playlistStorage == null) return playlist;

		// FileNotFoundException is a subclass of IOException, so its catch must stay first: a
		// missing file maps to NOT_FOUND, other read failures to ERROR_LOADING.
		try
		{
			// Taken before load so time spent reading the file does not add to the age.
			final long now = System.currentTimeMillis();
			playlistStorage.load(this, filename);
			if (!playlistStorage.isCancelled() && !playlistStorage.isFailed())
			{
				final long age = now - playlistStorage.timestamp;
				// With the default 86400000 ms (24 hours), a playlist saved 3600000 ms ago is
				// fresh and one saved 90000000 ms ago is stale.
				if (maxAgeInMillis <= 0 || (age >= 0 && age <= maxAgeInMillis))
				{
					playlist = playlistStorage.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
				else
				{
					setStatus(PlaylistStatus.STALE);
				}
			}
			else if (playlistStorage.isFailed())
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		catch (FileNotFoundException e) // No playlist stored locally
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) // Error loading playlist
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/* *************************
	 * Static utility functions
	 * *************************
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxWrapper)
	{
		// UNKNOWN is returned when no status has been stored yet.
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN; 
		// This preferences file name must match the one in setStatus; each manager class keeps its
		// own.
		SharedPreferences playlistManagerPrefs = ctxWrapper.getSharedPreferences(
			"fr.lornelio.coursislamiquesmp3.Audio63527.PlaylistManager", MODE_PRIVATE);
		if (playlistManagerPrefs != null && playlistManagerPrefs.contains("STATUS"))
		{
			playlistStatus = PlaylistStatus.valueOf(
				playlistManagerPrefs.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
		}

		return playlistStatus;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING; on success broadcasts
	 * PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			// Broadcast error with status, no data, status will be in intent extra
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Save playlist data to local storage
		setStatus(PlaylistStatus.SAVING);

		// Load storage manager
		playlistStorage = new PlaylistStore(playlist);
		if (playlistStorage == null) return;

		// Attempt saving
		try
		{
			playlistStorage.save(this, filename);

			// Broadcast success on intent action with data
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction("fr.lornelio.coursislamiquesmp3.Audio63527.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.FILENAME", filename);

			//Send Broadcast
			sendBroadcast(intent);
		}
		catch (IOException e) // Error saving
		{
			e.printStackTrace();

			// Broadcast error with status, no data, status will be in intent extra
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Status is persisted as well as kept in the field, so the static readStatus helpers can query
	 * it from any context without a service instance. commit() writes synchronously, so a
	 * broadcast sent right after already sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences playlistManagerPrefs = getSharedPreferences(
			"fr.lornelio.coursislamiquesmp3.Audio63527.PlaylistManager", MODE_PRIVATE);
		if (playlistManagerPrefs != null)
		{
			SharedPreferences.Editor editor = playlistManagerPrefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the status field, so callers must call setStatus before this.
	 * Filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("fr.lornelio.coursislamiquesmp3.Audio63527.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		//Send Broadcast
		sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper ctxWrapper)
	{
		return (readStatus(ctxWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * These report the last step recorded, so they stay true only until a later status is written.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper)
	{
		PlaylistStatus status = readStatus(ctxWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctxWrapper)
	{
		PlaylistStatus status = readStatus(ctxWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/* ********************************
	 * IntentService lifecycle methods
	 * ********************************
	 */
	
	@Override
	public void  onCreate()
	{
		super.onCreate();
	}
	
	/**
	 * A save in progress is left to finish; only loading and expansion are cancelled here.
	 */
	@Override
	public void  onDestroy()
	{
		// Stop ongoing operations
        if (status != PlaylistStatus.SAVING && playlistStorage != null &&
        		(playlistStorage.isRunning() || playlistStorage.isPending()))
        {
        	playlistStorage.state = PlaylistStoreState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
        {
        	playlistExpander.cancel();
        }

        // Allow the service to be destroyed
        super.onDestroy();
	}

	@Override
	protected void  onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("fr.lornelio.coursislamiquesmp3.Audio63527.PlaylistManager.action.LOAD".equals(action))
			{
				// LOADING is recorded first so isLoadingOrExpanding reports the request for its
				// whole duration.
				setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                		"fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.FILENAME");
                final long maxAgeInMillis = intent.getLongExtra(
                		"fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                		86400000L);
                if (filename == null || "".equals(filename))
                {
        			// Broadcast error with status, no data, status will be in intent extra
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
                	return;
                }

                // Attempt to load locally-stored playlist
                final Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
        		
        		// Handle cancellation
                if (cancelRequested || (playlistStorage != null && playlistStorage.isCancelled()) ||
                		(playlistExpander != null && playlistExpander.isCancelled()))
        		{
        			// A playlistExpander left from an earlier EXPAND in this instance also counts,
        			// so its cancelled flag ends a load here too.
        			setStatus(PlaylistStatus.CANCELLED_LOADING);
        			broadcastError(filename, null);
        		}
        		else
        		{
        			if (playlist != null)
        			{
        				// Playlist already available
        				if (playlist != null)
        				{
        					Intent broadcastIntent = new Intent();
        					broadcastIntent.setAction(
        							"fr.lornelio.coursislamiquesmp3.Audio63527.PlaylistManager.broadcast.PLAYLIST_LOADED");
        					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        					// Set before the broadcast so receivers calling getCurrentPlaylist see
        					// the loaded playlist.
        					setCurrentPlaylist(playlist);
        					broadcastIntent.putExtra("fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.FILENAME", filename);

        					//Send Broadcast
        					sendBroadcast(broadcastIntent);
        				}
        			}
        			else
        			{
        				// Broadcast error with status, no data, status will be in intent extra
        				Intent broadcastIntent = new Intent();
        				broadcastIntent.setAction(
        							"fr.lornelio.coursislamiquesmp3.Audio63527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        				// STATUS carries the outcome set by loadPlaylist, such as STALE or
        				// NOT_FOUND.
        				broadcastIntent.putExtra("fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.STATUS", status.name());
        				broadcastIntent.putExtra("fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.FILENAME", filename);

        				//Send Broadcast
        				sendBroadcast(broadcastIntent);
        			}
        		}
			}
	        else if ("fr.lornelio.coursislamiquesmp3.Audio63527.PlaylistManager.action.EXPAND".equals(action))
	        {
                // Expand playlist data from resources
	        	// Note: expansion is always performed on the current playlist stored in memory
	        	// attempts to expand a playlist that is not currently in memory will fail
	        	setStatus(PlaylistStatus.EXPANDING);

	        	// If there is no current playlist to operate on, error out
	        	Playlist playlist = getCurrentPlaylist();
        		if (playlist == null)
        		{
        			// Broadcast error with status, no data, status will be in intent extra
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);

        			return;
        		}
	        	
        		// Kept before the playlist variable is replaced or nulled, so the error broadcasts
        		// below can still name it.
        		final String playlistId = playlist.getId();
                // All four resource ids are expected; a missing extra becomes 0, which is not a
                // valid resource id.
                final int filesResId = intent.getIntExtra(
                		"fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra(
                		"fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra(
                		"fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra(
                		"fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra(
                		"fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.FILENAME");
                // A null filename passes this test; savePlaylist then reports ERROR_SAVING.
                final boolean shouldSave = !"".equals(filename) &&
                		intent.getBooleanExtra(
                				"fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                				false);

        		// Handle cancellation
        		if (cancelRequested)
        		{
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, playlist.getId());
        			playlist = null;
        			return;
        		}
        		else if (playlist != null)
	            {
        			// Without resources there is nothing to expand from
        			final Resources resources = getResources();
        			if (resources == null)
        			{
        				playlist = null;
        			}
        			else
        			{
        				// The rebuilt playlist keeps the current id and name and copies
        				// description, author, genre and artwork, then takes its tracks from the
        				// four parallel arrays.
        				playlistExpander = new PlaylistBuilder(playlist.getId(), playlist.getName());

        				if (playlistExpander != null)
	                	{
	    					// Extract names from resources
	                		final String[] files = resources.getStringArray(filesResId);
	                		final String[] titles = resources.getStringArray(titlesResId);
	                		final String[] descriptions = resources.getStringArray(descriptionsResId);
	                		final String[] trackTypes = resources.getStringArray(trackTypesResId);

                        	playlist = playlistExpander
		            			.setDescription(playlist.getDescription())
		            			.setAuthor(playlist.getAuthor())
		            			.setGenre(playlist.getGenre())
		            			.setArtwork(playlist.getArtwork())
		            			.addTracks(files, titles, descriptions, trackTypes)
		            			.build();
        				}
        				else
        					playlist = null;
        			}
	            }
        		else
	            {
					playlist = null;
        		}
	
        		// Checked after building because a CANCEL can arrive on the main thread while the
        		// arrays are read or the playlist is built.
        		if (playlistExpander != null && playlistExpander.isCancelled())
        		{
	            	// Broadcast error with status, no data, status will be in intent extra
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, playlistId);
				}
        		else if (playlist != null)
                {
            		setStatus(PlaylistStatus.EXPANDED);
                    if (playlist != null)
                    {
                    	// Broadcast success on intent action with data
                    	Intent broadcastIntent = new Intent();
                    	broadcastIntent.setAction(
                    							"fr.lornelio.coursislamiquesmp3.Audio63527.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    	// Set before the broadcast so receivers calling getCurrentPlaylist see the
                    	// expanded playlist.
                    	setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra("fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());

                        //Send Broadcast
                        sendBroadcast(broadcastIntent);
                    }
                    
                    // Optionally save data to local storage
                    if (shouldSave)
        			{
                        // This runs after PLAYLIST_EXPANDED is sent, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);
        			}
                }
        		else
                {
                	// Broadcast error with status, no data, status will be in intent extra
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
        		}
	        }
	        else if ("fr.lornelio.coursislamiquesmp3.Audio63527.PlaylistManager.action.SAVE".equals(action))
	        {
                // Store playlist data to local storage
	        	// Note: saving is always performed on the current playlist stored in memory
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(
						"fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.FILENAME");
				
            	// Saves whatever playlist is in memory; with none, savePlaylist reports
            	// ERROR_SAVING.
            	Playlist playlist = getCurrentPlaylist();
            	savePlaylist(playlist, filename);
	        }
	        else if ("fr.lornelio.coursislamiquesmp3.Audio63527.PlaylistManager.action.CANCEL".equals(action))
	        {
				// Nothing to do here; the cancel flag is set in onStartCommand
	        }
		}
	}
	
	/**
	 * This runs on the main thread as each intent arrives, while onHandleIntent runs later on the
	 * single worker thread in queue order. Handling CANCEL here lets it reach a task already in
	 * progress; the same intent is still queued and does nothing when onHandleIntent reaches it.
	 */
	@Override
    public int  onStartCommand(Intent intent, int flags, int startId)
	{
		// Handle cancellation requests as soon as they arrive, outside the worker thread
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("fr.lornelio.coursislamiquesmp3.Audio63527.PlaylistManager.action.CANCEL".equals(action))
			{
				// This flag is never cleared, so later LOAD and EXPAND requests handled by this
				// instance take their cancelled path.
				cancelRequested = true;
				
				// Cancel ongoing operations
				if (playlistStorage != null)
					playlistStorage.state = PlaylistStoreState.CANCELLED;
				
				if (playlistExpander != null)
					playlistExpander.cancel();

				stopSelf(); // final cleanup done in onDestroy()
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
