/*
 * Carries a freshly loaded drawable to the handler's thread and passes it to the request's
 * callback, doing nothing when the request has no callback.
 */
package fr.lornelio.coursislamiquesmp3;

import android.graphics.drawable.Drawable;

final class DrawableDeliverRunnable implements Runnable
{
	final DrawableRequest request;
	final DrawableLoadRunnable runner;
	final Drawable drawable;
	
	DrawableDeliverRunnable(DrawableLoadRunnable runner, DrawableRequest request, Drawable requestedDrawable) {
		this.runner = runner;
		this.request = request;
		this.drawable = requestedDrawable;
	}
	
	public final void run() {
		if (request.callback != null)
   	       	request.callback.onDrawableLoaded(drawable);
	}
}
