/*
 * Runs as an Android service that owns the app's audio cache and exposes it through
 * AudioCacheStore, mostly by forwarding each call to the held cache object. Downloads, cache saves
 * and cache loads are handed to the FileDownloader, AudioCacheSaver and AudioCacheLoader services
 * through startService. Their replies come back as broadcasts to the three receivers registered in
 * onCreate, and those receivers write into this service's package-private fields. Results are
 * announced to the rest of the app as AudioCache broadcast intents. switchCache chains a save of
 * loadedFile before the load of the new file, with pendingLoadFile carrying the load across the
 * two steps.
 */
package fr.lornelio.coursislamiquesmp3;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore
{
	private AudioCacheService$FileDownloaderReceiver downloaderReceiver;
	private AudioCacheService$AudioCacheSaverReceiver saverReceiver;
	private AudioCacheService$AudioCacheLoaderReceiver loaderReceiver;
	private final Handler handler = new Handler();
	/**
	 * Replaced as a whole by the loader receiver when a load completes, and set to null in
	 * onDestroy.
	 */
	AudioCacheStore cache;
	CacheListener listener;

	/**
	 * loadedFile is the file the current cache was loaded from, and saves go back to it.
	 * pendingLoadFile is a load held back until the running save reports back. An empty string
	 * means none.
	 */
	String loadedFile;
	String pendingLoadFile;
	/**
	 * saving/savingFile and loading/loadingFile mark the one save and the one load in flight. The
	 * receivers act only on replies naming savingFile or loadingFile, and saveCache and loadCache
	 * will not restart the file already named there.
	 */
	boolean saving;
	boolean loading;
	String savingFile;
	String loadingFile;

    public AudioCacheService()
    {
        // Starts with no loaded file and an empty AudioCacheMap, so forwarding calls have a cache
        // even before onCreate runs.
        super();
        loadedFile="";
        pendingLoadFile="";
		cache=new AudioCacheMap();
    }

	/**
	 * These AudioCacheStore methods forward to cache. Once onDestroy has set cache to null, they
	 * return CacheItem.empty(), an empty string, false or CacheState.NONE, or do nothing.
	 */
	@Override
	public final CacheItem getItem(String uri)
	{
		return cache!=null?cache.getItem(uri):CacheItem.empty();
	}

	@Override
	public final String getCacheDirPath()
	{
		return cache!=null?cache.getCacheDirPath():"";
	}

	@Override
	public final void setListener(CacheListener listener)
	{
		this.listener=listener;
	}

	@Override
	public final void setProgress(String file, int progress)
	{
		if (cache!=null) cache.setProgress(file,progress);
	}

	@Override
	public final void setProgressStatus(String file, int progress, CacheState status)
	{
		if (cache!=null) cache.setProgressStatus(file,progress,status);
	}

	@Override
	public final void setStatus(String file, CacheState status)
	{
		if (cache!=null) cache.setStatus(file,status);
	}

	@Override
	public final void setFilePath(String uri, String filepath)
	{
		if (cache!=null) cache.setFilePath(uri, filepath);
	}

	/**
	 * Uses the same FROM_URI, TO_PATH and AUTOPLAY extras as the ALREADY_IN_CACHE reply in
	 * requestDownload, so a receiver can read both the same way.
	 */
	final void broadcastDownloaded(String from, String to, boolean play)
	{
		Intent callbackIntent = new Intent();
		callbackIntent.setAction("fr.sampledev.coursislamiquesmp3.AudioCache.broadcast.DOWNLOADED");
		callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
		callbackIntent.putExtra("fr.sampledev.coursislamiquesmp3.extra.FROM_URI",from);
		callbackIntent.putExtra("fr.sampledev.coursislamiquesmp3.extra.TO_PATH",to);
		callbackIntent.putExtra("fr.sampledev.coursislamiquesmp3.extra.AUTOPLAY",play);
		sendBroadcast(callbackIntent);

	}

	@Override
	public final void setComplete(String uri, boolean complete)
	{
		if (cache!=null) cache.setComplete(uri,complete);
	}

	/**
	 * Returns true when the file is already on disk, which is answered at once with
	 * ALREADY_IN_CACHE, or when a download was started. Returns false for a null cache, a null or
	 * empty uri, or when CachePreferences.canDownload() is false.
	 */
	public final boolean requestDownload(String uri, boolean overwrite, boolean autoplay)
	{
		if (cache!=null&&uri!=null&&uri.length()>0)
		{
			// With overwrite set, the cached check is skipped, so an existing file is fetched
			// again.
			boolean cached=overwrite?false:cache.isCached(uri);
			if (cached)
			{
				String filepath=cache.getFilePath(uri);
				// A cache entry whose file no longer exists on disk falls through to a fresh
				// download instead of being reported as cached.
				if (new File(filepath).exists())
				{
					cache.setStatus(uri,CacheState.READY);
					Intent callbackIntent = new Intent();
					callbackIntent.setAction("fr.sampledev.coursislamiquesmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
					callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
					callbackIntent.putExtra("fr.sampledev.coursislamiquesmp3.extra.FROM_URI",uri);
					callbackIntent.putExtra("fr.sampledev.coursislamiquesmp3.extra.TO_PATH",filepath);
					callbackIntent.putExtra("fr.sampledev.coursislamiquesmp3.extra.AUTOPLAY",autoplay);
					sendBroadcast(callbackIntent);
					return true;
				}
			}
			if (CachePreferences.canDownload())
			{
				// The item is marked QUEUED before its path is prepared. The downloader's
				// DOWNLOADING reply later moves it on through the downloader receiver.
				cache.setStatus(uri,CacheState.QUEUED);
				File dirfile = new File(cache.getCacheDirPath());
				// Creates the cache directory and any missing parents so the downloader has
				// somewhere to write TO_PATH.
				dirfile.mkdirs();
				String path=cache.createFilePath(uri);
				cache.setFilePath(uri,path);
				Intent download = new Intent(this, FileDownloader.class);
				download.putExtra("fr.sampledev.coursislamiquesmp3.extra.FROM_URI",uri);
				download.putExtra("fr.sampledev.coursislamiquesmp3.extra.TO_PATH",cache.getFilePath(uri));
				download.putExtra("fr.sampledev.coursislamiquesmp3.extra.ACCEPT_HEADER","audio/*");
				download.putExtra("fr.sampledev.coursislamiquesmp3.extra.AUTOPLAY",autoplay);
				// The downloader is always told not to overwrite. The overwrite argument only
				// affects the cache check above.
				download.putExtra("fr.sampledev.coursislamiquesmp3.extra.OVERWRITE",false);
				ArrayList<String> unacceptableTypes=new ArrayList<String>();
				unacceptableTypes.add("text/html");
				download.putStringArrayListExtra("fr.sampledev.coursislamiquesmp3.extra.UNACCEPTABLE_MIME_TYPES",unacceptableTypes);
				startService(download);
				return true;
			}
		}
		return false;
	}

	/**
	 * Shares the ERROR action with broadcastErrorMessage and broadcastFileError. This form has an
	 * empty FILE and no ERROR_MESSAGE.
	 */
	final void broadcastError()
	{
		Intent callbackIntent = new Intent();
		callbackIntent.setAction("fr.sampledev.coursislamiquesmp3.AudioCache.broadcast.ERROR");
		callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
		callbackIntent.putExtra("fr.sampledev.coursislamiquesmp3.extra.FILE","");
		sendBroadcast(callbackIntent);
	}
	
	final void broadcastStatusChange(String from, CacheState status)
	{
		Intent callbackIntent = new Intent();
		callbackIntent.setAction("fr.sampledev.coursislamiquesmp3.AudioCache.broadcast.STATUS_CHANGE");
		callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// STATUS carries the enum constant's name(), so a receiver can rebuild it with
		// CacheState.valueOf.
		callbackIntent.putExtra("fr.sampledev.coursislamiquesmp3.extra.STATUS",status.name());
		callbackIntent.putExtra("fr.sampledev.coursislamiquesmp3.extra.FILE",from);
		sendBroadcast(callbackIntent);
		
	}

	final void broadcastDownloading(String from, String to)
	{
		Intent callbackIntent = new Intent();
		callbackIntent.setAction("fr.sampledev.coursislamiquesmp3.AudioCache.broadcast.DOWNLOADING");
		callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
		callbackIntent.putExtra("fr.sampledev.coursislamiquesmp3.extra.FROM_URI",from);
		callbackIntent.putExtra("fr.sampledev.coursislamiquesmp3.extra.TO_PATH",to);
		sendBroadcast(callbackIntent);
	}

	@Override
	public final boolean hasItem(String uri)
	{
		return cache!=null?cache.hasItem(uri):false;
	}

	final void broadcastDeleted(String from, String to)
	{
		Intent callbackIntent = new Intent();
		callbackIntent.setAction("fr.sampledev.coursislamiquesmp3.AudioCache.broadcast.DELETED");
		callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
		callbackIntent.putExtra("fr.sampledev.coursislamiquesmp3.extra.FROM_URI",from);
		callbackIntent.putExtra("fr.sampledev.coursislamiquesmp3.extra.TO_PATH",to);
		sendBroadcast(callbackIntent);
	}

	@Override
	public final boolean isCached(String uri)
	{
		return cache!=null?cache.isCached(uri):false;
	}

	@Override
	public final CacheState getStatus(String uri)
	{
		return cache!=null?cache.getStatus(uri):CacheState.NONE;
	}
	
	final void broadcastErrorMessage(String uri, String error)
	{
		Intent callbackIntent = new Intent();
		callbackIntent.setAction("fr.sampledev.coursislamiquesmp3.AudioCache.broadcast.ERROR");
		callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
		callbackIntent.putExtra("fr.sampledev.coursislamiquesmp3.extra.ERROR_MESSAGE",error);
		callbackIntent.putExtra("fr.sampledev.coursislamiquesmp3.extra.FILE",uri);
		sendBroadcast(callbackIntent);
	}

	@Override
	public final String getFilePath(String uri)
	{
		return cache!=null?cache.getFilePath(uri):"";
	}

	@Override
	public final String getDisplayName(String uri)
	{
		return cache!=null?cache.getDisplayName(uri):"";
	}

	@Override
	public final String createFilePath(String uri)
	{
		return cache!=null?cache.createFilePath(uri):"";
	}

	/**
	 * Skips only when this same file is already loading, so repeated requests start
	 * AudioCacheLoader once. A request for a different file starts anyway and overwrites
	 * loadingFile. The first load's reply then no longer matches and the loader receiver ignores
	 * it.
	 */
	final void loadCache(String filename)
	{
		if (filename!=null&&filename.length()>0&&cache!=null&&!filename.equals(loadingFile))
		{
			Intent loadCache = new Intent(this, AudioCacheLoader.class);
			loadCache.putExtra("fr.sampledev.coursislamiquesmp3.extra.FILENAME", filename);
			loading=true;
			loadingFile=filename;
			startService(loadCache);
			// Starting the pending file here consumes it, so the saver receiver will not start it
			// again.
			if (filename.equals(pendingLoadFile))
			{
				pendingLoadFile="";
			}
		}
	}

	// Saves the current cache first, then loads the requested one once saving is done.
	public final void switchCache(String filepath)
	{
		// With no file loaded yet, the new file loads at once. Otherwise it waits in
		// pendingLoadFile while loadedFile is saved, and the saver receiver starts it whether the
		// save succeeds, is cancelled or fails. Example: loadedFile is a.dat and
		// switchCache(b.dat) saves a.dat; on SAVED, b.dat is loaded. If switchCache(a.dat) comes
		// before that reply, loadedFile still equals a.dat, so the pending b.dat is dropped. If a
		// save of a.dat is already running, saveCache declines, and that running save's reply
		// starts the load.
		if (filepath!=null&&filepath.length()>0)
		{
			if (loadedFile==null||loadedFile.length()==0)
			{
				loadCache(filepath);
			}
			else
			{
				if (!filepath.equals(loadedFile))
				{
					pendingLoadFile=filepath;
					saveCache(loadedFile);
				}
				else
				{
					pendingLoadFile="";
				}
			}
		}
	}

	/**
	 * Only an item whose status is DOWNLOADING gets a CANCEL sent to FileDownloader. Any other
	 * status changes nothing here.
	 */
	public final void cancelDownload(String uri)
	{
		if (cache!=null&&uri!=null&&uri.length()>0)
		{
			CacheState status=cache.getStatus(uri);
			if (status==CacheState.QUEUED)
			{

			}
			else
				if (status==CacheState.DOWNLOADING)
			{
				Intent cancel = new Intent("fr.sampledev.coursislamiquesmp3.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				cancel.putExtra("fr.sampledev.coursislamiquesmp3.extra.FROM_URI",uri);
				startService(cancel);
			}
		}
	}

	/**
	 * Returns true whenever the uri is cached, including when the work for an existing file is
	 * handed to a PlayCachedTask. When the recorded file is already missing, the item is reset at
	 * once to not complete and READY. Nothing happens, and false is returned, when
	 * CachePreferences.canDownload() is false.
	 */
	public final boolean deleteItem(String uri)
	{
		boolean res=false;
		if (cache!=null&&uri!=null&&uri.length()>0&&CachePreferences.canDownload())
		{
			if (cache.isCached(uri))
			{
				res=true;
				String path=cache.getFilePath(uri);
				if (path!=null&&path.length()>0)
				{
					if (new File(path).exists())
					{
						new PlayCachedTask(new DownloadCallback(this,uri,path)).execute(path);
					}
					else
					{
						cache.setComplete(uri,false);
						cache.setStatus(uri,CacheState.READY);
					}
				}
			}
		}
		return res;
	}

	final void broadcastSaved(String filename)
	{
		Intent callbackIntent = new Intent();
		callbackIntent.setAction("fr.sampledev.coursislamiquesmp3.AudioCache.broadcast.SAVED");
		callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
		callbackIntent.putExtra("fr.sampledev.coursislamiquesmp3.extra.FILENAME",filename);
		sendBroadcast(callbackIntent);
	}

	final void broadcastLoaded(String filename)
	{
		Intent callbackIntent = new Intent();
		callbackIntent.setAction("fr.sampledev.coursislamiquesmp3.AudioCache.broadcast.LOADED");
		callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
		callbackIntent.putExtra("fr.sampledev.coursislamiquesmp3.extra.FILENAME",filename);
		sendBroadcast(callbackIntent);
	}

	final void broadcastCancelled(String filename)
	{
		Intent callbackIntent = new Intent();
		callbackIntent.setAction("fr.sampledev.coursislamiquesmp3.AudioCache.broadcast.CANCELLED");
		callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
		callbackIntent.putExtra("fr.sampledev.coursislamiquesmp3.extra.FILENAME",filename);
		sendBroadcast(callbackIntent);
	}

	final void broadcastFileError(String file)
	{
		Intent callbackIntent = new Intent();
		callbackIntent.setAction("fr.sampledev.coursislamiquesmp3.AudioCache.broadcast.ERROR");
		callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
		callbackIntent.putExtra("fr.sampledev.coursislamiquesmp3.extra.FILE",file);
		sendBroadcast(callbackIntent);
	}

	@Override
	public IBinder onBind(Intent arg)
	{
		return new ServiceBinder(this);
	}

	@Override
	public void onCreate()
	{
		// A cache still identical to AudioCacheMap.DEFAULT_CACHE is swapped for a fresh map before
		// this service attaches its listener.
		if (cache==null||cache==AudioCacheMap.DEFAULT_CACHE)
		{
			cache=new AudioCacheMap();
		}
		cache.setListener(new ServiceCacheListener(this));
		// Has the system create the app's external directory, where the cache dir is made.
		getExternalCacheDir();

		// The null checks keep a receiver from being registered twice. Registering also resets the
		// matching in-flight flags, so a save or load recorded before registration is no longer
		// awaited.
		if (downloaderReceiver==null)
		{
			IntentFilter downloaderFilter= new IntentFilter("fr.sampledev.coursislamiquesmp3.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("fr.sampledev.coursislamiquesmp3.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("fr.sampledev.coursislamiquesmp3.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("fr.sampledev.coursislamiquesmp3.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new AudioCacheService$FileDownloaderReceiver(this);
			if (downloaderReceiver!=null)
			{
				registerAppReceiver(downloaderReceiver,downloaderFilter);
			}
		}
		if (saverReceiver==null)
		{
			IntentFilter saverFilter= new IntentFilter("fr.sampledev.coursislamiquesmp3.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("fr.sampledev.coursislamiquesmp3.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("fr.sampledev.coursislamiquesmp3.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheService$AudioCacheSaverReceiver(this);
			if (saverReceiver!=null)
			{
				registerAppReceiver(saverReceiver,saverFilter);
				saving=false;
				savingFile="";
			}
		}
		if (loaderReceiver==null)
		{
			IntentFilter loaderFilter= new IntentFilter("fr.sampledev.coursislamiquesmp3.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("fr.sampledev.coursislamiquesmp3.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("fr.sampledev.coursislamiquesmp3.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheService$AudioCacheLoaderReceiver(this);
			if (loaderReceiver!=null)
			{
				registerAppReceiver(loaderReceiver,loaderFilter);
				loading=false;
				loadingFile="";
			}
		}
    }
    
    @Override
     public void onDestroy()
    {
		if (downloaderReceiver!=null)
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver=null;
		}
		if (saverReceiver!=null)
		{
			unregisterReceiver(saverReceiver);
			saverReceiver=null;
			saving=false;
			savingFile="";
		}
		if (loaderReceiver!=null)
		{
			unregisterReceiver(loaderReceiver);
			loaderReceiver=null;
			loading=false;
			loadingFile="";
		}
		// The saver receiver is unregistered and savingFile cleared before this final save, so
		// saveCache cannot decline it as a duplicate, and its reply reaches no receiver of this
		// service.
		saveCache(loadedFile);
		if (cache!=null)
		{
			cache.setListener(null);
		}
		cache=null;
	}

	/**
	 * From TIRAMISU on, registerReceiver takes an export flag; RECEIVER_NOT_EXPORTED keeps
	 * broadcasts from other apps out. Earlier releases use the two-argument form.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			registerReceiver(receiver,filter,Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			registerReceiver(receiver,filter);
		}
	}

	private void saveCache(String filename)
	{
		// A save of the file already being saved is skipped. The cache must be an AudioCacheMap,
		// since it is cast to one to travel as a Parcelable extra.
		if (filename!=null&&filename.length()>0&&cache!=null&&!filename.equals(savingFile))
		{
			Intent saveCache = new Intent(this, AudioCacheSaver.class);
			saveCache.putExtra("fr.sampledev.coursislamiquesmp3.extra.AUDIO_CACHE", (AudioCacheMap) cache);
			saveCache.putExtra("fr.sampledev.coursislamiquesmp3.extra.FILENAME", filename);
			saving=true;
			savingFile=filename;
			startService(saveCache);
		}
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A start intent must carry an action, because getAction() is dereferenced without a
        // check.
        String action = intent.getAction();
        if (action.equals("fr.sampledev.coursislamiquesmp3.AudioCache.action.START"))
		{

		}
		else if (action.equals("fr.sampledev.coursislamiquesmp3.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("fr.sampledev.coursislamiquesmp3.extra.FILENAME");
			if (filename == null || filename.length()== 0)
			{
				// SAVE_CACHE and LOAD_CACHE fall back to the same default name when FILENAME is
				// missing or empty, so an unnamed save and a later unnamed load use one file.
				filename = "fr.sampledev.coursislamiquesmp3_cache.dat";
			}
			saveCache(filename);
		}
		else if (action.equals("fr.sampledev.coursislamiquesmp3.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("fr.sampledev.coursislamiquesmp3.extra.FILENAME");
			if (filename == null || filename.length()== 0)
			{
				filename = "fr.sampledev.coursislamiquesmp3_cache.dat";
			}
			loadCache(filename);
		}
		else if (action.equals("fr.sampledev.coursislamiquesmp3.AudioCache.action.SET_ITEM"))
		{

		}
		else if (action.equals("fr.lornelio.coursislamiquesmp3.AudioCache.action.DOWNLOAD"))
		{
			// DOWNLOAD and DELETE read their action, FROM_URI and AUTOPLAY under the fr.lornelio
			// prefix but OVERWRITE under fr.sampledev, so senders must use exactly these keys.
			String url = intent.getStringExtra("fr.lornelio.coursislamiquesmp3.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("fr.sampledev.coursislamiquesmp3.extra.OVERWRITE",false);
			boolean autoplay = intent.getBooleanExtra("fr.lornelio.coursislamiquesmp3.extra.AUTOPLAY",false);
			requestDownload(url,overwrite,autoplay);
		}
		else if (action.equals("fr.lornelio.coursislamiquesmp3.AudioCache.action.DELETE"))
		{
			String url = intent.getStringExtra("fr.lornelio.coursislamiquesmp3.extra.FROM_URI");
			deleteItem(url);
		}
        // START_NOT_STICKY means the system does not recreate the service just to deliver a null
        // intent after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent arg)
    {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

}
