/*
 * Tests the call settings screen under Robolectric for each way a call starts: at once, after a
 * spinner delay, or at a custom time. Each test builds a fresh activity, changes its views and
 * clicks the call button. It then reads the shared prefs, the serialized "Call N" file, the next
 * started activity or the next alarm in the shadow AlarmManager. The select and pick helpers idle
 * the main looper, so work the views post has run before any assertion.
 */
package us.ralvovo.phone.call.incoming.smokingit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static us.ralvovo.phone.call.incoming.smokingit.LauncherActivityTest.prefs;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ObjectInputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;

/** A call now, after a delay, at a chosen time, and the alarm that starts it. */
@RunWith(RobolectricTestRunner.class)
public class Callsettings2Test {

	private Callsettings2 activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Callsettings2.class).setup().get();
	}

	@Test
	public void callNowSavesTheCallAndOpensIt() throws Exception {
		// The stored counter of 4 becomes 5 on the click. That number names the file "Call 5" and
		// goes out as the "call" extra, which the assertions below check.
		prefs(activity).edit().putString("hted", "Boss").putString("fe", "555 0199").putInt("yuyhf", 4).commit();
		((CheckBox) activity.findViewById(R.id.vibrate)).setChecked(false);
		activity.findViewById(R.id.call).performClick();

		assertFalse(prefs(activity).getBoolean("ce", true));
		assertTrue(prefs(activity).getBoolean("bvc", false));
		assertTrue(prefs(activity).getBoolean("jyf", false));
		assertEquals(5, prefs(activity).getInt("yuyhf", 0));
		// Java serialization reads back the object the click wrote. No photo was saved, so the
		// photo URI comes back as an empty string.
		ObjectInputStream in = new ObjectInputStream(activity.openFileInput("Call 5"));
		CallEntry entry = (CallEntry) in.readObject();
		in.close();
		assertEquals("Boss", entry.getName());
		assertEquals("555 0199", entry.getNumber());
		assertEquals("", entry.getPhotoUri());
		assertTrue(entry.shouldPlayRingtone());
		assertFalse(entry.shouldVibrate());
		assertTrue(entry.shouldLog());

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(FinalActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(5, started.getIntExtra("call", 0));
	}

	@Test
	public void delaySetsAnAlarmAndGoesHome() {
		select(3); // "1 minute"
		long before = System.currentTimeMillis();
		activity.findViewById(R.id.call).performClick();

		ScheduledAlarm alarm = nextAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// The activity reads the clock somewhere between the two currentTimeMillis calls, so the
		// trigger can only be bounded: at least before plus 60000 ms and at most now plus 60000
		// ms.
		assertTrue(alarm.getTriggerAtMs() >= before + 60000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 60000);
		// Fresh prefs hold no counter, so this first call gets number 1, and the alarm's
		// PendingIntent carries it as the "call" extra.
		assertEquals(1, shadowOf(alarm.operation).getSavedIntent().getIntExtra("call", 0));
		assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

		activity.findViewById(R.id.call).performClick(); // a second call while the first is pending
		// The counter moves on to 2, so the second call gets its own number and file name.
		assertEquals(2, shadowOf(nextAlarm().operation).getSavedIntent().getIntExtra("call", 0));
	}

	@Test
	public void alarmStartsTheServiceThatOpensTheCall() {
		select(1); // "10 seconds"
		activity.findViewById(R.id.call).performClick();
		Intent saved = shadowOf(nextAlarm().operation).getSavedIntent();
		assertEquals(ServiceForCall.class.getName(), saved.getComponent().getClassName());

		// The saved intent goes to a real service instance, as the alarm would send it, and
		// startCommand runs onStartCommand once.
		ServiceForCall service = Robolectric.buildService(ServiceForCall.class, saved).create().startCommand(0, 1).get();
		Intent call = shadowOf(service).getNextStartedActivity();
		assertEquals(FinalActivity.class.getName(), call.getComponent().getClassName());
		assertEquals(1, call.getIntExtra("call", 0));
		assertTrue((call.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void customTimeRefusesThePastThenAlarmsAtTheChosenTime() {
		select(6); // "Custom"
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(picker.isShowing());

		Calendar when = Calendar.getInstance();
		when.add(Calendar.DAY_OF_MONTH, -1);
		pick(picker, when);
		assertEquals("PAST DATE", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// The refused pick stores nothing: the key still holds 0 rather than yesterday's time, and
		// the picker stays open for another try.
		assertEquals(0, prefs(activity).getLong("mujgg", -1));
		assertTrue(picker.isShowing());

		when.add(Calendar.DAY_OF_MONTH, 2);
		pick(picker, when);
		// The expected time is built from year, month, day, hour and minute only, so its seconds
		// and milliseconds are zero, and the stored value must match it exactly.
		long chosen = new GregorianCalendar(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH),
				when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE)).getTimeInMillis();
		assertEquals(chosen, prefs(activity).getLong("mujgg", 0));
		assertFalse(picker.isShowing());

		activity.findViewById(R.id.call).performClick();
		// The alarm fires at exactly the stored time, with no delay added.
		assertEquals(chosen, nextAlarm().getTriggerAtMs());
	}

	/**
	 * The spinner reports its selection through a posted callback, so the looper is idled before
	 * the test looks at the result.
	 */
	private void select(int position) {
		((Spinner) activity.findViewById(R.id.delay)).setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ScheduledAlarm nextAlarm() {
		return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
	}

	/**
	 * Fills the dialog's date and time widgets from the calendar, presses its set button, and
	 * idles the looper so that any dialog the press opens has appeared.
	 */
	private static void pick(AlertDialog dialog, Calendar when) {
		((DatePicker) dialog.findViewById(R.id.date_picker)).updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
		TimePicker time = (TimePicker) dialog.findViewById(R.id.time_picker);
		time.setHour(when.get(Calendar.HOUR_OF_DAY));
		time.setMinute(when.get(Calendar.MINUTE));
		dialog.findViewById(R.id.set).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
