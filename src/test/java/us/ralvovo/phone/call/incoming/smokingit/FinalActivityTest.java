/*
 * Tests the incoming call screen under Robolectric: what it shows, the ringtone and vibration it
 * starts, how touches on the bottom control answer or end a call, the call log row it writes, and
 * what happens when the screen is left. Each test writes a CallEntry to "Call 1" or sets prefs,
 * then opens FinalActivity with a "call" extra. It then inspects the shadow media player,
 * vibrator, content resolver and views.
 */
package us.ralvovo.phone.call.incoming.smokingit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static us.ralvovo.phone.call.incoming.smokingit.LauncherActivityTest.prefs;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.CallLog;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.ObjectOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** The incoming call screen, answering, ending and leaving it. */
@RunWith(RobolectricTestRunner.class)
public class FinalActivityTest {

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The create listener adds every MediaPlayer the activity makes to this list, so
	 * players.get(0) is the ringtone player.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<>();
	private ActivityController<FinalActivity> controller;
	private FinalActivity activity;

	@Before
	public void setUp() {
		// Robolectric can only prepare media it has been told about, so the default ringtone URI
		// is registered with a duration of 30000 ms.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
				new ShadowMediaPlayer.MediaInfo(30000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		ringVolume(5);
	}

	@After
	public void tearDown() {
		controller.pause(); // stops the timer thread
	}

	@Test
	public void savedCallRingsVibratesAndShowsTheScaledPhoto() throws Exception {
		File image = new File(context.getCacheDir(), "photo.png");
		// A real 1280 by 1280 PNG is written to the cache directory, so the activity can decode it
		// from a file URI.
		ImageIO.write(new BufferedImage(1280, 1280, BufferedImage.TYPE_INT_RGB), "png", image);
		// The prefs name differs from the entry's, so the name shown proves that the saved file
		// wins over the prefs.
		prefs(context).edit().putString("hted", "From prefs").commit();
		open(new CallEntry("Mom", "555 0100", Uri.fromFile(image).toString(), true, true, true, 0));

		assertEquals("Mom", text(R.id.name));
		assertEquals("555 0100", text(R.id.phone));
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		assertTrue(vibrator().isVibrating());
		// The pattern waits 0 ms, vibrates 300 ms and pauses 300 ms. Repeat index 0 loops it from
		// the start until it is stopped.
		assertArrayEquals(new long[] {0, 300, 300}, vibrator().getPattern());
		assertEquals(0, vibrator().getRepeat());
		// 1280 px on a 320 px wide screen halves twice
		BitmapDrawable photo = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.photo)).getDrawable();
		assertEquals(320, photo.getBitmap().getWidth());
	}

	@Test
	public void withoutTheFileThePrefsDriveTheCall() {
		prefs(context).edit().putString("hted", "Boss").putString("fe", "555 0199").putBoolean("bvc", false).putBoolean("ce", false).commit();
		// No "Call 9" file exists, so the name and number come from the prefs. With "bvc" and "ce"
		// both false, no player is created and nothing vibrates.
		open(new Intent(context, FinalActivity.class).putExtra("call", 9));
		assertEquals("Boss", text(R.id.name));
		assertEquals("555 0199", text(R.id.phone));
		assertTrue(players.isEmpty());
		assertFalse(vibrator().isVibrating());
	}

	@Test
	public void silentRingVolumePlaysNoRingtone() throws Exception {
		ringVolume(0);
		open(new CallEntry("Mom", "555 0100", "", true, false, true, 0));
		// On a silent ring stream the player is created and set up, but it stays INITIALIZED and
		// never reaches STARTED.
		assertEquals(ShadowMediaPlayer.State.INITIALIZED, players.get(0).getState());
	}

	@Test
	public void answerStopsTheRingAndRunsTheTimer() throws Exception {
		open(new CallEntry("Mom", "555 0100", "", true, true, true, 0));
		// A press at x 10 released at x 300 answers the call. Ringing and vibration stop at once,
		// and with no photo URI the photo view shows the caller drawable.
		touch(10, MotionEvent.ACTION_DOWN);
		touch(300, MotionEvent.ACTION_UP);

		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
		assertFalse(vibrator().isVibrating());
		assertEquals(R.drawable.answered, drawable(R.id.down));
		assertEquals(R.drawable.up_answered, drawable(R.id.up));
		assertEquals(R.drawable.caller, drawable(R.id.photo));
		waitFor("00:00");
		// Seeing 00:01 shows that the timer ticked at least once, and the logged duration of at
		// least 1 second depends on that tick.
		waitFor("00:01");

		// On the answered call, a release at x 300 ends it and writes an incoming row,
		// CallLog.Calls type 1.
		touch(300, MotionEvent.ACTION_UP);
		assertEquals("Call ended", text(R.id.about));
		ContentValues row = callLog();
		assertEquals(1, (int) row.getAsInteger(CallLog.Calls.TYPE));
		assertEquals("555 0100", row.getAsString(CallLog.Calls.NUMBER));
		assertTrue(row.getAsInteger(CallLog.Calls.DURATION) >= 1);
	}

	@Test
	public void rejectLogsAMissedCallThenGoesHomeAndBackToTheStart() throws Exception {
		open(new CallEntry("Mom", "555 0100", "", true, true, true, 0));
		// A press at 300 released at 10 rejects the ringing call, which is logged as type 3
		// (missed) with a duration of 0.
		touch(300, MotionEvent.ACTION_DOWN);
		touch(10, MotionEvent.ACTION_UP);

		assertEquals("Call ended", text(R.id.about));
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
		assertFalse(vibrator().isVibrating());
		assertEquals(R.drawable.ended, drawable(R.id.down));
		assertEquals(R.drawable.up_ended, drawable(R.id.up));
		ContentValues row = callLog();
		assertEquals(3, (int) row.getAsInteger(CallLog.Calls.TYPE));
		assertEquals(0, (int) row.getAsInteger(CallLog.Calls.DURATION));

		// Within 2 seconds of looper time the screen goes home and finishes. After 4 more seconds,
		// 6 in all, the launcher opens again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertTrue(activity.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(LauncherActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void loggingOffWritesNoCallLogRow() throws Exception {
		// With ringtone, vibration and logging all off, ending the call still shows "Call ended"
		// but inserts nothing.
		open(new CallEntry("Mom", "555 0100", "", false, false, false, 0));
		touch(300, MotionEvent.ACTION_DOWN);
		touch(300, MotionEvent.ACTION_UP);
		assertEquals("Call ended", text(R.id.about));
		assertTrue(shadowOf(context.getContentResolver()).getInsertStatements().isEmpty());
	}

	@Test
	public void leavingTheScreenStopsTimerRingAndVibration() throws Exception {
		open(new CallEntry("Mom", "555 0100", "", true, true, true, 0));
		controller.pause();
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
		assertFalse(vibrator().isVibrating());

		open(new CallEntry("Mom", "555 0100", "", false, false, true, 0));
		touch(10, MotionEvent.ACTION_DOWN);
		touch(10, MotionEvent.ACTION_UP);
		waitFor("00:00");
		controller.pause();
		// A running timer would tick within 1.5 s of real time, so text still at 00:00 shows the
		// pause stopped it.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("00:00", text(R.id.about));
	}

	private void open(CallEntry entry) throws Exception {
		// Writes the entry as the serialized "Call 1" file, then opens the screen with call number
		// 1 so that it reads that file.
		ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput("Call 1", Context.MODE_PRIVATE));
		out.writeObject(entry);
		out.close();
		open(new Intent(context, FinalActivity.class).putExtra("call", 1));
	}

	private void open(Intent intent) {
		// Each open replaces the controller, so tearDown pauses only the last screen opened.
		controller = Robolectric.buildActivity(FinalActivity.class, intent).setup();
		activity = controller.get();
	}

	private void ringVolume(int volume) {
		((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, volume, 0);
	}

	private void touch(float x, int action) {
		long now = SystemClock.uptimeMillis();
		activity.findViewById(R.id.down).dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 10, 0));
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private int drawable(int id) {
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private ShadowVibrator vibrator() {
		return shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE));
	}

	private ContentValues callLog() {
		List<InsertStatement> inserts = shadowOf(context.getContentResolver()).getInsertStatements();
		assertEquals(1, inserts.size());
		assertEquals(CallLog.Calls.CONTENT_URI, inserts.get(0).getUri());
		return inserts.get(0).getContentValues();
	}

	// the timer ticks on its own thread, once a second of real time
	private void waitFor(String shown) throws InterruptedException {
		// Polls up to 100 times, 50 ms apart (about 5 seconds), and idles the main looper each
		// time so text the timer thread posts gets applied.
		for(int i = 0; i < 100 && !shown.equals(text(R.id.about)); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(shown, text(R.id.about));
	}
}
