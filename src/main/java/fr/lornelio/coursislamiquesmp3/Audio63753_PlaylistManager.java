package fr.lornelio.coursislamiquesmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Ce PlaylistManager est un service qui a deux objectifs 
 * liés entre eux : 
 *  - charger les playlists depuis un fichier
 *  - étoffer les playlists (par défaut, ne contiennent juste le nom de 
 *    chaque fichier : il faut y ajouter le titre, la description,la langue...)
 *  
 *  Les actions postées sont : 
 *  - ACTION_LOAD : charge la playlist d'un fichier
 *  - ACTION_EXPAND : étoffe la playlist actuelle
 *  - ACTION_SAVE : sauvegarde la playlist actuelle
 *  - ACTION_CANCEL : annule l'opération d'étoffage ou de chargement en cours.
 *  
 *  Les broadcast de retour sont : 
 *  - BROADCAST_PLAYLIST_LOADED : playlist chargée
 *  - BROADCAST_PLAYLIST_NOT_LOADED : playlist non chargée (avec le statut précis)
 *  - BROADCAST_PLAYLIST_EXPANDED : playlist étoffée
 *  - BROADCAST_PLAYLIST_SAVED : playlist sauvegardée
 *  - BROADCAST_ERROR  
 */

public class Audio63753_PlaylistManager extends IntentService {
	// **************************************************************
	// ********** Constantes
	// **************************************************************
	private static final String PREFS_NAME = "fr.lornelio.coursislamiquesmp3.Audio63753.PlaylistManager";
	/**
	 * Status is kept in SharedPreferences under this file name, so the static getters can read it
	 * from any context without a service instance. The name carries the class prefix, so each
	 * manager keeps its own status. The EXTRA_* keys below carry no prefix and are the same
	 * strings in every manager.
	 */
	private static final String PREF_STATUS = "STATUS";
	public static final String ACTION_LOAD = "fr.lornelio.coursislamiquesmp3.Audio63753.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "fr.lornelio.coursislamiquesmp3.Audio63753.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "fr.lornelio.coursislamiquesmp3.Audio63753.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "fr.lornelio.coursislamiquesmp3.Audio63753.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = "fr.lornelio.coursislamiquesmp3.Audio63753.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "fr.lornelio.coursislamiquesmp3.Audio63753.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "fr.lornelio.coursislamiquesmp3.Audio63753.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "fr.lornelio.coursislamiquesmp3.Audio63753.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "fr.lornelio.coursislamiquesmp3.Audio63753.PlaylistManager.broadcast.ERROR";
	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000. This is the default max age for ACTION_LOAD.
	 */
	public static final long ONE_DAY_MILLISECS = 86400000;
	public static final String EXTRA_FILENAME = "fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "fr.lornelio.coursislamiquesmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// **************************************************************
	// ********** Variables globales au service
	// **************************************************************
	// la playlist sur laquelle on travaille
	private static Playlist currentPlaylist = null;
	/**
	 * These fields are written by onStartCommand on the main thread and read by onHandleIntent on
	 * the worker thread, hence volatile.
	 */
	private volatile PlaylistStore store;
	private volatile PlaylistBuilder expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// *********************************
	// ********* Constructeur et méthodes statiques
	// **********************************
	/**
	 * Constructeur
	 */
	public Audio63753_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(Audio63753_PlaylistManager.class.getSimpleName());
	}

	/**
	 * getCurrentPlaylist
	 * 
	 * @return la playlist actuelle
	 */
	static Playlist getCurrentPlaylist() {
		// The playlist is static. It stays set after the service is destroyed and is shared within
		// the process. It changes only after a successful load or expansion, or through
		// setCurrentPlaylist.
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Also reports true while EXPANDING.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audio63753_PlaylistManager.readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audio63753_PlaylistManager.readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Also true while EXPANDING, since an expansion can be followed by a save.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audio63753_PlaylistManager.readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	// **************************************************************
	// ********** Méthodes privées
	// **************************************************************

	/**
	 * loadPlaylist charge la playlist voulue
	 * 
	 * @param filePath
	 *            fichier d'où charger la playlist
	 * @param maxAgeMilliSecs
	 *            si le fichier existe mais qu'il a plus d'une certaine ancienneté,
	 *            il faut considérer que c'est comme s'il n'existait pas
	 * @return la playlist
	 */
	private Playlist loadPlaylist(String filePath, long maxAgeMilliSecs) {

		// Returns null unless the file was read completely and is recent enough. The reason is
		// left in status (STALE, NOT_FOUND, ERROR_LOADING). If the store was cancelled without
		// throwing, status is left unchanged.
		Playlist playlist = null;
		long age = 0;
		// on va charger la playlist dans un objet dédié
		store = new PlaylistStore();

		if (store != null) {
			try {
				// The time is taken before loading, so the load duration does not count toward the
				// age.
				long now = System.currentTimeMillis();
				// load
				store.load(this, filePath);
				// si pas fini parce qu'interrompu ou erreur
				if (!store.isCancelled() && !store.isFailed()) {
					// age en millisecondes
					age = now - store.timestamp;
					// c'est trop vieux ?
					if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
						// A max age of 0 or less disables the check. A negative age (timestamp in
						// the future) counts as stale. With the default, a file saved 25 h ago has
						// age 90,000,000 > 86,400,000, so it is STALE and no playlist is returned.
						this.setStatus(PlaylistStatus.STALE);
					} else {
						// nouvelle instance de playlist pour transférer les données 
						playlist = store.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
					}
				} else if (store.isFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * savePlaylist sauvegarde la playlist actuelle dans un fichier
	 * @param currentPlaylist playlist actuelle
	 * @param filePath fichier dans lequel sauvegarder
	 */
	private void savePlaylist(Playlist currentPlaylist, String filePath) {
		// A null playlist, or a null or empty path, skips saving but still ends in ERROR_SAVING
		// and a BROADCAST_ERROR.
		if (currentPlaylist == null) {
			// nothing to do
		} else if (filePath == null || "".equals(filePath)) {
			// nothing to do
		} else {
			setStatus(PlaylistStatus.SAVING);
			store = new PlaylistStore(currentPlaylist);
			if (store == null) {
				return;
			}
			//save
			try {
				store.save(this, filePath);
				this.setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filePath);
				this.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached only when nothing was saved, because the success path returns early above.
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filePath, null);
	}

	/**
	 * setStatus
	 * 
	 * @param newStatus
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first because broadcastError reads it. commit() writes synchronously,
		// so a later readStatus from another component sees the new value.
		this.status = newStatus;
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	
	/**
	 * The broadcast carries the current status, so setStatus must be called before this.
	 */
	private void broadcastError(String filePath, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filePath != null) {
			intent.putExtra(EXTRA_FILENAME, filePath);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID,
					playlistId);
		}
		this.sendBroadcast(intent);
	}

	// **************************************************************
	// ********** Méthodes callback
	// **************************************************************
	@Override
	public void onCreate() {
		// nothing done here
		super.onCreate();
	}

	/**
	 * A running save is not cancelled here, so a file being written is not interrupted by
	 * destruction. Load and expansion are cancelled.
	 */
	@Override
	public void onDestroy() {
		// si l'on est en train de charger, cancel
		if (this.status != PlaylistStatus.SAVING && store != null && (store.isPending() || store.isRunning())) {
			store.state = PlaylistStoreState.CANCELLED;
		}
		// si l'on est en train d'étoffer, cancel
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the single worker thread, one intent at a time, in arrival order. A cancel waiting
	 * in that queue would only run after the current job, which is why it is intercepted in
	 * onStartCommand.
	 */
	@Override
	/**
	 * onHandleIntent
	 * 
	 * @param intent
	 *            intent
	 */
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio63753_PlaylistManager.ACTION_LOAD.equals(action)) {
				// Status is set before the filename is checked, so an empty name moves from
				// LOADING to ERROR_LOADING.
				this.setStatus(PlaylistStatus.LOADING);
				// on récupère le nom du fichier à charger
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// si ce fichier existe, mais qu'il a plus de xxx jours,
				// il faut le recréer
				final long maxAgeMilliSecs = intent
						.getLongExtra(EXTRA_MAX_AGE_MILLISECS, Audio63753_PlaylistManager.ONE_DAY_MILLISECS);
				// si le nom du fichier est bon
				if (filename != null && !"".equals(filename)) {
					// tentative de chargement
					Playlist playlist = this.loadPlaylist(filename,
							maxAgeMilliSecs);
					// Cancellation wins over a result: even a loaded playlist is dropped and not
					// made current.
					if (this.cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							// ça a marché !
							if (playlist != null) {
								// la playlist est chargée
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// on garde une ref de la playlist en cours
								Audio63753_PlaylistManager.currentPlaylist = playlist;
								// le paramètre contient le nom du fichier
								// chargé pour que l'on vérifie que c'est
								// pour nous
								broadcastIntent.putExtra(EXTRA_FILENAME,
										filename);
								// on broadcast
								this.sendBroadcast(broadcastIntent);
							}
						} else {
							// la playlist n'a pas été récupérée
							Intent broadcastIntent = new Intent();
							// EXTRA_STATUS tells receivers why the load failed: STALE, NOT_FOUND,
							// ERROR_LOADING, or LOADING when the store stopped without an
							// exception.
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// le paramètre contient le statut précis
							broadcastIntent.putExtra(EXTRA_STATUS,
									status.name());
							// et le nom du fichier demandé
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							// on broadcast l'échec
							this.sendBroadcast(broadcastIntent);
						}
					}

				} else {
					// A null or empty filename is reported as ERROR_LOADING with no load
					// attempted.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (Audio63753_PlaylistManager.ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist from the last successful load or expansion. With
				// none, it ends in ERROR_EXPANDING.
				Playlist playlist = Audio63753_PlaylistManager.currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.getId();
					// All four array resource ids are required. A missing extra yields 0, which
					// getStringArray rejects with Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filePath = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty path disables the save here. A null path with the flag set
					// reaches savePlaylist, which reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filePath) 
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					// Set by an earlier ACTION_CANCEL, in which case expansion is skipped
					// entirely.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());
						return;
					} else {
						if (playlist != null) {
							Resources resources = this.getResources();
							if (resources!= null) {
								// création du loader
								expander = new PlaylistBuilder(playlist.getId(), playlist.getName());
								if (expander != null) {
									// ajout des fichiers à la playlist
									String[] filesArray = resources
											.getStringArray(filesResId);
									String[] titlesArray = resources
											.getStringArray(titlesResId);
									String[] descriptionsArray = resources
											.getStringArray(descriptionsResId);
									String[] trackTypesArray = resources
											.getStringArray(trackTypesResId);
									expandedPlaylist = expander
											.setTitle(playlist.getTitle())
											.setLanguage(playlist.getLanguage())
											.setDescription(playlist.getDescription())
											.setCategory(playlist.getCategory())
											.addTracks(filesArray, titlesArray,
													descriptionsArray,
													trackTypesArray).build();
								}
							}
						}
					}

					// une annulation pendant l'étoffage passe aussi par ces vérifications
					if (expander != null && expander.isCancelled()) {
						// The expander can be cancelled from onStartCommand while build() runs, so
						// its state is checked after building and overrides any result.
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							// la playlist est étoffée
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// on garde une ref de la playlist en cours
							// (mise à jour)
							Audio63753_PlaylistManager.currentPlaylist = expandedPlaylist;
							// le paramètre contient l'ID de la playlist
							// étoffée pour que l'on vérifie que c'est
							// pour nous
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.getId());
							// on broadcast
							this.sendBroadcast(broadcastIntent);
						}
						// The save runs only after BROADCAST_PLAYLIST_EXPANDED has been sent.
						// Receivers therefore get the expanded broadcast first, then either the
						// saved one or an error.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filePath);
						}
					} else {
						// la playlist n'a pas été récupérée
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// pas de playlist à étoffer
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (Audio63753_PlaylistManager.ACTION_SAVE.equals(action)) {
				// Set before savePlaylist so that onDestroy, which leaves a SAVING store alone,
				// does not cancel it.
				this.setStatus(PlaylistStatus.SAVING);
				// sauvegarde du store
				savePlaylist(Audio63753_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (Audio63753_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// ACTION_CANCEL is handled directly in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as soon as the intent arrives, so a cancel reaches the store and
	 * expander while onHandleIntent is still busy with them. The intent is still passed to super
	 * and queued, where onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// pour annuler le traitement ou l'un ou l'autre,
		// mieux vaut en intercepter l'intent 
		if (intent != null && Audio63753_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
			// job mis à jour
			this.cancelled = true;
			// si l'on est en train de charger, cancel
			if (store != null) {
				store.state = PlaylistStoreState.CANCELLED;
			}
			// si l'on est en train d'étoffer, cancel
			if (expander != null) {
				expander.cancel();
			}
			// Stopping leads to onDestroy, which cancels any load or expansion still running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
