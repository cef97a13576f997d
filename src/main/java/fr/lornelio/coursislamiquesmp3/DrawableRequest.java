package fr.lornelio.coursislamiquesmp3;

import android.graphics.drawable.Drawable;

/** A request queued on a DrawableLoader: the index of a drawable in its array, and who gets it. */
final class DrawableRequest
{
	int index;
	Callback callback;

	interface Callback
	{
		void onDrawableLoaded(Drawable drawable);
	}
}
