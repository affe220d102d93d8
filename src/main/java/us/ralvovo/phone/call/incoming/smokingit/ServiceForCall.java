package us.ralvovo.phone.call.incoming.smokingit;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by the alarm that Callsettings2 sets. It opens the incoming call screen for the call
 * number in the "call" extra.
 */
public class ServiceForCall extends Service {

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Intent i = new Intent(this, FinalActivity.class);
		// A missing extra gives call 0.
		i.putExtra("call", intent.getIntExtra("call", 0));
		// A service has no task of its own, so the activity it starts needs a new one.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
		stopSelf(startId);
		return START_NOT_STICKY;
	}
}
