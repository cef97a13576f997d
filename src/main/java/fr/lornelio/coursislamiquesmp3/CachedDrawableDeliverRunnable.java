/*
 * Posted to the loader's handler for a drawable that is already cached. It reads the cache when it
 * runs and calls the request's callback only if the entry is still there.
 */
package fr.lornelio.coursislamiquesmp3;

import android.graphics.drawable.Drawable;

final class CachedDrawableDeliverRunnable implements Runnable
{
	final DrawableLoadRunnable runner;
	final DrawableRequest request;
	
	CachedDrawableDeliverRunnable(DrawableLoadRunnable runner, DrawableRequest request) {
		this.runner = runner;
		this.request = request;
	}
	
	public final void run()
	{
		if (request.callback != null)
		{
			Drawable image = runner.loader.cache.get(request.index);
			if (image != null)
				request.callback.onDrawableLoaded(image);
		}
	}
}
