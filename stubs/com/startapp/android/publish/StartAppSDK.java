// Stand-in for the StartApp ad SDK: no network and no screen; the app id is ignored.
package com.startapp.android.publish;

import android.app.Activity;

public class StartAppSDK {

	public static void init(Activity activity, String appId, boolean returnAds) {
	}
}
