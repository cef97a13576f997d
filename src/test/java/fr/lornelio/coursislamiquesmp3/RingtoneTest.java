/*
 * Drives the notification, alarm and ringtone items of a row's context menu on each screen, using
 * Robolectric shadows for the storage state and the phone type. A mounted store and a GSM phone
 * give the success path, where the item writes a media row and a default notification sound.
 * Flipping the phone type and storage state then reaches two refusals, and a handed-in live-stream
 * playlist reaches the third. The final insert count ties the steps together: of the three
 * presses, only the first reaches the content resolver.
 */
package fr.lornelio.coursislamiquesmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** Job 7: a row set as notification sound from its context menu, and each refusal. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RingtoneTest extends ScreenJob {
	@Test
	public void setAsSoundAndRefusals() throws Exception {
		// Storage must read as mounted before the first press, since a removed store gets the
		// no-storage refusal checked further down.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TelephonyManager phone = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
		// The ringtone item is expected only while the phone has a voice type: it shows with GSM
		// here and is gone with NONE below.
		shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		open();
		assertNotNull(item(contextMenu(0), string(R.string.audio_context_menu_ringtone)));

		longPress(0, R.string.audio_context_menu_notification_sound);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
		// The resolver's shadow keeps each insert in order, so index 0 is the row the notification
		// press wrote.
		ContentValues row = shadowOf(host.app.getContentResolver()).getInsertStatements().get(0).getContentValues();
		assertEquals(titles()[0], row.getAsString(MediaStore.MediaColumns.TITLE));
		assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));

		// without a phone there is no ringtone to set
		shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		// contextMenu builds a fresh menu on each call, so the new phone type is seen without
		// reopening the screen.
		assertNull(item(contextMenu(0), string(R.string.audio_context_menu_ringtone)));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		longPress(0, R.string.audio_context_menu_alarm_sound);
		// The refusal text nests a second string naming the kind of sound, here the alarm sound.
		assertEquals(string(R.string.unable_to_set_no_external_storage, string(R.string.alarm_sound)), toast());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// handIn loads a one-track playlist, so row 0 is now a live stream and the same long press
		// reaches that refusal.
		handIn(playlist(new String[] { "http://127.0.0.1:1/;stream.mp3", "Live lessons", "", "stream" }));
		longPress(0, R.string.audio_context_menu_notification_sound);
		assertEquals(string(R.string.unable_to_set_live_stream, string(R.string.notification_sound)), toast());
		// Still one insert, because neither refusal wrote to the media store.
		assertEquals(1, shadowOf(host.app.getContentResolver()).getInsertStatements().size());
	}
}
