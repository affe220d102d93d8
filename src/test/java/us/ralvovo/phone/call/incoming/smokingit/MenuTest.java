/*
 * Tests the options menu that Callsettings2 and FinalActivity both offer, the settings screen's
 * More button, and that Back finishes the settings screen. assertShareAndMoreApps creates the menu
 * into a RoboMenu, checks both titles, clicks each item and inspects the activity it starts.
 */
package us.ralvovo.phone.call.incoming.smokingit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

/** Share and More apps on both screens, the settings' More button, and Back. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	@Test
	public void settingsMenuMoreButtonAndBack() {
		Activity activity = Robolectric.buildActivity(Callsettings2.class).setup().get();
		assertShareAndMoreApps(activity);

		activity.findViewById(R.id.more).performClick();
		assertPublisherSearch(shadowOf(activity).getNextStartedActivity());

		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void callScreenMenu() {
		ActivityController<FinalActivity> call = Robolectric.buildActivity(FinalActivity.class).setup();
		assertShareAndMoreApps(call.get());
		// Pausing the call screen stops its timer thread, as the call screen tests do in tearDown.
		call.pause();
	}

	private static void assertShareAndMoreApps(Activity activity) {
		Menu menu = new RoboMenu(activity);
		// onCreateOptionsMenu must return true for the menu to be shown.
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertEquals("Share", menu.findItem(R.id.action_share).getTitle().toString());
		assertEquals("More apps", menu.findItem(R.id.action_more).getTitle().toString());

		assertTrue(shadowOf(activity).clickMenuItem(R.id.action_share));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// Share goes through a chooser whose EXTRA_INTENT is the ACTION_SEND intent carrying the
		// app's store page link.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=us.ralvovo.phone.call.incoming.smokingit",
				send.getStringExtra(Intent.EXTRA_TEXT));

		assertTrue(shadowOf(activity).clickMenuItem(R.id.action_more));
		assertPublisherSearch(shadowOf(activity).getNextStartedActivity());
	}

	private static void assertPublisherSearch(Intent intent) {
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The More apps item and the More button both open a market search for the publisher name
		// that LauncherActivity declares.
		assertEquals("market://search?q=pub:" + LauncherActivity.publisherName, intent.getDataString());
	}
}
