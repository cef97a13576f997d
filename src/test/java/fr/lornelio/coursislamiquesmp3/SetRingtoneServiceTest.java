/*
 * Runs SetRingtoneService without any screen: Robolectric builds the service, and onHandleIntent
 * is called on the test thread with the extras a screen sends. The answer is read back as the last
 * broadcast the application sent. A readable asset must end up as one inserted media row, with a
 * byte-for-byte copy written to the stream registered for that row, set as the default ringtone.
 * An unreadable track must answer ERROR and leave both the media store and the defaults untouched.
 */
package fr.lornelio.coursislamiquesmp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SetRingtoneService: an asset set as the ringtone, and the error answer when the track can't be read. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * The request extras and the answer actions all use this prefix, so the keys built here must
	 * match the ones the service reads and sends.
	 */
	private static final String PREFIX = "fr.lornelio.coursislamiquesmp3.SetRingtoneService.";
	/**
	 * The asset folder of the first screen's shipped playlist, where the track file lives.
	 */
	private static final String FOLDER = "Audio63370/playlist_470190_511117_63370";
	private final Application app = RuntimeEnvironment.getApplication();

	/** Runs one request as the screens send it and returns the service's answer. */
	private Intent setSound(String uri, int type) {
		Intent request = new Intent(app, SetRingtoneService.class)
				.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(uri, "Lesson 1, part 1", "", AudioCacheId.ASSET))
				.putExtra(PREFIX + "AUDIO_FOLDER", FOLDER)
				.putExtra(PREFIX + "RINGTONE_TYPE", type);
		// Calling onHandleIntent directly runs the work synchronously, so the answer broadcast
		// exists once it returns.
		Robolectric.buildService(SetRingtoneService.class, request).create().get().onHandleIntent(request);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The last broadcast is taken as the answer, whatever was sent before it.
		return sent.get(sent.size() - 1);
	}

	@Test
	public void assetBecomesRingtone() throws Exception {
		// The test expects the first insert to come back as id 1 of the external audio table;
		// registering an output stream there captures the bytes the service writes for that row.
		Uri expected = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
		ByteArrayOutputStream copy = new ByteArrayOutputStream();
		shadowOf(app.getContentResolver()).registerOutputStream(expected, copy);

		Intent answer = setSound("lesson1_part1.mp3", RingtoneManager.TYPE_RINGTONE);

		assertEquals(PREFIX + "RINGTONE_SET", answer.getAction());
		ContentValues row = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
		assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
		// A ringtone request files the copy under Ringtones.
		assertEquals("Ringtones", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
		assertEquals("Lesson 1, part 1", row.getAsString(MediaStore.MediaColumns.TITLE));
		InputStream asset = app.getAssets().open(FOLDER + "/lesson1_part1.mp3");
		ByteArrayOutputStream original = new ByteArrayOutputStream();
		// The asset is read to its end, byte by byte, so the whole file is compared with the copy.
		for (int b; (b = asset.read()) != -1; ) original.write(b);
		assertArrayEquals(original.toByteArray(), copy.toByteArray());
		// The default ringtone must point at the very row that was inserted.
		assertEquals(expected, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void unreadableTrackAnswersError() {
		// The alarm type shows that the error path is not tied to the ringtone kind.
		Intent answer = setSound("missing.mp3", RingtoneManager.TYPE_ALARM);

		assertEquals(PREFIX + "ERROR", answer.getAction());
		assertNotNull(answer.getStringExtra(PREFIX + "ERROR_MESSAGE"));
		// Nothing is inserted and no default is set, so the failure comes before the media store
		// is touched.
		assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}
}
