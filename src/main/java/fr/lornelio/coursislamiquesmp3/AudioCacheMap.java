/*
 * Entries live in one HashMap keyed by uri, and every setter goes through item(), so writing to an
 * unknown uri adds it while reading one does not. Status changes are passed to the registered
 * listener. The map is saved to a file through write and read, and sent between components as a
 * Parcelable; both formats hold the same five fields per entry in the same order.
 */
package fr.lornelio.coursislamiquesmp3;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * The audio cache as a uri to CacheItem map. Setters create missing entries. The list tasks write
 * it from their worker threads, hence the synchronized members.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable
{
	static final AudioCacheMap DEFAULT_CACHE = new AudioCacheMap();

	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	private CacheListener listener;

	public AudioCacheMap()
	{
	}

	/**
	 * Used by every setter and by both readers, so the same uri always gets the same CacheItem
	 * instance. A duplicate uri in saved data therefore overwrites the earlier entry and adds no
	 * second one.
	 */
	private CacheItem item(String uri)
	{
		CacheItem item=items.get(uri);
		if (item==null)
		{
			item=new CacheItem(uri);
			items.put(uri,item);
		}
		return item;
	}

	private void changeStatus(String uri, CacheState status)
	{
		CacheItem item=item(uri);
		// The listener fires only on a real change, so setting the same state twice gives one
		// notification. It runs on the caller's thread while the map's lock is held.
		if (item.state!=status)
		{
			item.state=status;
			if (listener!=null) listener.onStatusChanged(uri,status);
		}
	}

	@Override
	public synchronized CacheItem getItem(String uri)
	{
		// An unknown uri gets CacheItem.empty() and not a new entry, so lookups leave hasItem
		// unchanged.
		CacheItem item=items.get(uri);
		return item!=null?item:CacheItem.empty();
	}

	/** The app's own directory on external storage, as Context.getExternalCacheDir() names it. */
	@Override
	public String getCacheDirPath()
	{
		return Environment.getExternalStorageDirectory()+"/Android/data/fr.lornelio.coursislamiquesmp3/cache/audio";
	}

	@Override
	public synchronized void setListener(CacheListener listener)
	{
		this.listener=listener;
	}

	@Override
	public synchronized void setProgress(String uri, int progress)
	{
		// Unlike setProgressStatus, a progress change alone does not notify the listener.
		item(uri).progress=progress;
	}

	@Override
	public synchronized void setProgressStatus(String uri, int progress, CacheState status)
	{
		item(uri).progress=progress;
		changeStatus(uri,status);
	}

	@Override
	public synchronized void setStatus(String uri, CacheState status)
	{
		changeStatus(uri,status);
	}

	@Override
	public synchronized void setFilePath(String uri, String filepath)
	{
		item(uri).filePath=filepath;
	}

	@Override
	public synchronized void setComplete(String uri, boolean complete)
	{
		item(uri).complete=complete;
	}

	@Override
	public synchronized boolean hasItem(String uri)
	{
		return items.containsKey(uri);
	}

	@Override
	public synchronized boolean isCached(String uri)
	{
		return getItem(uri).complete;
	}

	@Override
	public synchronized CacheState getStatus(String uri)
	{
		return getItem(uri).state;
	}

	@Override
	public synchronized String getFilePath(String uri)
	{
		return getItem(uri).filePath;
	}

	/** The last path segment of the uri, without its query, in characters safe for a file name. */
	@Override
	public String getDisplayName(String uri)
	{
		String name=uri.replaceAll("[?#].*","");
		return name.substring(name.lastIndexOf('/')+1).replaceAll("[^A-Za-z0-9._-]","_");
	}

	/** The uri's hash keeps two files of the same name from different folders apart. */
	@Override
	public String createFilePath(String uri)
	{
		// A negative hashCode becomes eight hex digits from its two's complement, so the prefix
		// contains no minus sign.
		return getCacheDirPath()+"/"+Integer.toHexString(uri.hashCode())+"_"+getDisplayName(uri);
	}

	/** Writes the entries for AudioCacheSaver; read reads them back. */
	synchronized void write(DataOutputStream out) throws IOException
	{
		// The count comes first so read knows how many entries follow; the field order must stay
		// the same as in read.
		out.writeInt(items.size());
		for (CacheItem item : items.values())
		{
			out.writeUTF(item.uri);
			out.writeUTF(item.filePath);
			out.writeUTF(item.state.name());
			out.writeBoolean(item.complete);
			out.writeInt(item.progress);
		}
	}

	static AudioCacheMap read(DataInputStream in) throws IOException
	{
		AudioCacheMap map=new AudioCacheMap();
		// A count of zero or less yields an empty map. An unknown state name makes valueOf throw
		// IllegalArgumentException.
		for (int i=in.readInt(); i>0; i--)
		{
			CacheItem item=map.item(in.readUTF());
			item.filePath=in.readUTF();
			item.state=CacheState.valueOf(in.readUTF());
			item.complete=in.readBoolean();
			item.progress=in.readInt();
		}
		return map;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(items.size());
		for (CacheItem item : items.values())
		{
			dest.writeString(item.uri);
			dest.writeString(item.filePath);
			dest.writeString(item.state.name());
			// Booleans are sent as 1 or 0, and createFromParcel treats any non-zero value as true.
			dest.writeInt(item.complete?1:0);
			dest.writeInt(item.progress);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
	{
		@Override
		public AudioCacheMap createFromParcel(Parcel in)
		{
			AudioCacheMap map=new AudioCacheMap();
			for (int i=in.readInt(); i>0; i--)
			{
				CacheItem item=map.item(in.readString());
				item.filePath=in.readString();
				item.state=CacheState.valueOf(in.readString());
				item.complete=in.readInt()!=0;
				item.progress=in.readInt();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size)
		{
			return new AudioCacheMap[size];
		}
	};
}
