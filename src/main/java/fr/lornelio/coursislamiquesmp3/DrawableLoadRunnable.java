package fr.lornelio.coursislamiquesmp3;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

/**
 * Drains the loader's request queue and posts each result to the loader's handler, so callbacks
 * run on that handler's thread, not on the thread calling run.
 */
final class DrawableLoadRunnable implements Runnable
{
	final DrawableLoader loader;
	
	/** Sets up the runnable with a reference to the loader.
	  */
	private DrawableLoadRunnable (DrawableLoader drawableLoader)
	{
		this.loader = drawableLoader;
	}

	/** Package-level entry point used by the loader.
	  */
	DrawableLoadRunnable (DrawableLoader drawableLoader, byte unused)
	{
		this(drawableLoader);
	}

	/** The runnable's main loop. Returns when the request queue is
	  * empty.
	  */
	public final void run()
	{
		// Holding this instance's lock keeps two calls to run on the same instance from draining
		// the queue at the same time.
		synchronized (this)
		{
			// Loop while the queue isn't empty
			while (loader.requests.size() > 0)
			{
				// Takes the first DrawableRequest from the queue
				DrawableRequest item = (DrawableRequest) loader.requests.remove(0);

				// Skips null entries
				if (null != item)
				{
					// If there is a cached icon, use it
	 	            if (loader.cache.contains(item.index))
	 	            {
	 	              // A cache entry can exist but hold null; that case falls through and loads
	 	              // the drawable again.
	 	              if (loader.cache.get(item.index) != null)
	 	              {
						// Delivers the cached icon
	 	                loader.handler.post(new CachedDrawableDeliverRunnable(this, item));
						// Iterates back to the top
	 	                continue;
	 	              }
	 	            }

					// Either reference may have been cleared. Without a context nothing is loaded
					// and the request is dropped with no callback.
					Context currentContext = (loader.contextRef != null) ? (Context) loader.contextRef.get() : null;
					TypedArray icons = (loader.drawablesRef != null) ? (TypedArray) loader.drawablesRef.get() : null;
					
	 	            // The array is reloaded only when its reference is gone and a context is still
	 	            // available.
	 	            if (icons == null && currentContext != null)
	 	            {
						// Loads the drawable array
	 	            	loader.loadDrawables(currentContext.getResources());
						// Gets the icons if they loaded successfully
	 	                if (loader.drawablesRef != null)
	 	                {
	 	                	icons = (TypedArray) loader.drawablesRef.get();
	 	                }
	 	            }
					
					// If icons were loaded and the context wasn't garbage-collected
	 	            if ((currentContext != null) && (icons != null) && (item != null))
	 	            {
						// Checks that the requested index is within range
	 	                final boolean indexInRange = item.index >= 0 && item.index < 0xffffff;
						// If it is in range and within the loaded array
	 	                if (indexInRange && (item.index < icons.length()))
	 	                {
	 	                  // Only indices from 0 through 0xfffffe that are also inside the array
	 	                  // are read; any other index gets no callback. A missing resource is
	 	                  // dropped the same way.
	 	                  try {
							// Gets a drawable for the requested index
							Drawable requestedIcon = icons.getDrawable(item.index);
							if (requestedIcon != null)
							{
								// Caches the icon for later use
								loader.cache.put(item.index, requestedIcon);
								// Delivers the icon to the waiting callback
								loader.handler.post(new DrawableDeliverRunnable(this, item, requestedIcon));
							}
						} catch (Resources.NotFoundException e) {
						}
	 	                }
	 	            }
				}
			}
		}
	}
}
