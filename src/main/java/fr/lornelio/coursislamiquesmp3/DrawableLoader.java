package fr.lornelio.coursislamiquesmp3;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The state that DrawableLoadRunnable works on: a queue of requests, a cache by index and the
 * drawables of one array resource. Nothing in the app creates a loader.
 */
final class DrawableLoader
{
	final List requests = new ArrayList();
	final Cache cache = new Cache();
	final Handler handler = new Handler(Looper.getMainLooper());
	Reference contextRef;
	Reference drawablesRef;
	int arrayId;

	void loadDrawables(Resources resources)
	{
		drawablesRef = new WeakReference(resources.obtainTypedArray(arrayId));
	}

	static final class Cache
	{
		private final SparseArray<Drawable> drawables = new SparseArray<Drawable>();

		boolean contains(int index)
		{
			return drawables.indexOfKey(index) >= 0;
		}

		Drawable get(int index)
		{
			return drawables.get(index);
		}

		void put(int index, Drawable drawable)
		{
			drawables.put(index, drawable);
		}
	}
}
