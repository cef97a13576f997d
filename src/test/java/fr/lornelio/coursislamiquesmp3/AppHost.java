package fr.lornelio.coursislamiquesmp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of a device, under Robolectric, for the start and the tests: it launches a screen as the launcher
 * does, runs the app's own services when a screen binds or starts them (Robolectric only records those calls), and
 * gives the MediaPlayer shadow a length for each track it opens. It stands in for the device; it is not app code.
 */
public class AppHost {
	/** The length the MediaPlayer shadow gives each track. */
	public static final int TRACK_MS = 90000;

	public final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
	private final java.util.List<Intent> binds = new java.util.ArrayList<>();
	private int startId;
	public ActivityController<? extends Activity> screen;

	public AppHost() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
		// an AsyncTask's background part runs as it is started, so settle() sees its result
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// what the app binds (AudioService binds the cache as it is created, the screens bind both): a device creates
		// the service and hands its binder over
		bindable(new Intent(app, AudioCacheService.class));
		bindable(new Intent("fr.lornelio.coursislamiquesmp3.audio.action.START", null, app, AudioService.class));
	}

	private void bindable(Intent intent) {
		binds.add(intent);
		Service service = service(intent.getComponent().getClassName());
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
	}

	/** The running instance of a service class, created on first use as Android does. */
	@SuppressWarnings("unchecked")
	public <S extends Service> S service(Class<S> cls) {
		return (S) service(cls.getName());
	}

	private Service service(String className) {
		ServiceController<? extends Service> controller = services.get(className);
		if (controller == null) {
			try {
				controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			services.put(className, controller);
		}
		return controller.get();
	}

	/** Starts a screen from its launcher entry, and runs what that sets going. */
	public <A extends Activity> A launch(Class<A> cls) {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, cls);
		ActivityController<A> controller = Robolectric.buildActivity(cls, intent).setup();
		screen = controller;
		settle();
		return controller.get();
	}

	/**
	 * Runs what the app left pending until nothing is: the main looper's tasks, the services it started (each intent
	 * delivered to onStartCommand) and the worker threads' loopers.
	 */
	public void settle() {
		for (int round = 0; round < 200; round++) {
			ShadowLooper.idleMainLooper();
			Intent started = shadowOf(app).getNextStartedService();
			if (started != null) {
				if (isBind(started)) {
					continue; // Robolectric records a bind as a start too; a device starts nothing for it
				}
				ServiceController<? extends Service> controller = services.get(started.getComponent().getClassName());
				if (controller == null) {
					service(started.getComponent().getClassName());
					controller = services.get(started.getComponent().getClassName());
				}
				controller.withIntent(started).startCommand(0, ++startId);
				continue;
			}
			boolean busy = false;
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				if (looper != Looper.getMainLooper() && !shadowOf(looper).isIdle()) {
					shadowOf(looper).idle();
					busy = true;
				}
			}
			if (!busy && shadowOf(Looper.getMainLooper()).isIdle()) {
				return;
			}
		}
	}

	private boolean isBind(Intent intent) {
		for (Intent bind : binds) {
			if (bind.filterEquals(intent)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Rotates the screen. Robolectric recreates the activity, but its own showDialog keeps dialogs outside the
	 * activity's managed ones, so the host does the device's part: the old screen's dialogs go with it, and those
	 * that showed are made, prepared and shown again on the new screen, before anything it posted runs.
	 */
	public void rotate() {
		Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(shadowOf(screen.get()), "dialogForId");
		java.util.List<Integer> showing = new java.util.ArrayList<>();
		for (Map.Entry<Integer, Dialog> dialog : dialogs.entrySet()) {
			if (dialog.getValue().isShowing()) {
				showing.add(dialog.getKey());
				dialog.getValue().dismiss();
			}
		}
		screen.recreate();
		for (int id : showing) {
			screen.get().showDialog(id);
		}
		settle();
	}

	/** Lets time pass on the main looper (timers, the seek bar updater, the shadow player's position). */
	public void advance(long millis) {
		ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
		settle();
	}

	/** Draws the screen's window into a PNG file. */
	public void writePng(String path) throws IOException {
		View root = screen.get().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
