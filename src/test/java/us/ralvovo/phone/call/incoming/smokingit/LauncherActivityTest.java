/*
 * Tests the caller form. It checks that Next saves the name, number and picked photo to the app's
 * prefs and opens the settings screen. It also checks that an empty name removes the saved name,
 * so the call screen shows "Private number".
 */
package us.ralvovo.phone.call.incoming.smokingit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The caller form, the app's start. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

	@Test
	public void nextSavesTheCallerAndOpensSettings() {
		Activity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.name)).setText("Mom");
		((EditText) activity.findViewById(R.id.phone)).setText("555 0100");

		activity.findViewById(R.id.photo).performClick();
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		assertEquals("image/*", picker.getType());
		// The fake result goes through onActivityResult, which stores the picked URI before Next
		// is clicked.
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));

		activity.findViewById(R.id.next).performClick();
		SharedPreferences prefs = prefs(activity);
		assertEquals("Mom", prefs.getString("hted", null));
		assertEquals("555 0100", prefs.getString("fe", null));
		assertEquals("content://media/1", prefs.getString("jy", null));
		assertEquals(Callsettings2.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void emptyNameSavesNoNameSoTheCallIsPrivate() {
		Activity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		// Earlier values are stored first, so the test shows that Next removes the name and
		// overwrites the photo with an empty string when none was picked.
		prefs(activity).edit().putString("hted", "Earlier caller").putString("jy", "content://media/1").commit();
		activity.findViewById(R.id.next).performClick();
		assertFalse(prefs(activity).contains("hted"));
		assertEquals("", prefs(activity).getString("jy", null));

		// Built without a "call" extra and with no name in the prefs, the call screen shows
		// "Private number".
		ActivityController<FinalActivity> call = Robolectric.buildActivity(FinalActivity.class).setup();
		assertEquals("Private number", ((TextView) call.get().findViewById(R.id.name)).getText().toString());
		call.pause();
	}

	/**
	 * Opens the same private prefs file the app uses, named after the package. The other test
	 * classes import it statically.
	 */
	static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
	}
}
