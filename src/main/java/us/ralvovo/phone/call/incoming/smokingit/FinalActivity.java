/*
 * Fake incoming-call screen that wakes the display, shows over the lock screen with a caller name,
 * number and photo, and rings and vibrates until the user touches the bottom control. The caller
 * details come from the CallEntry file named by the "call" extra when that file can be read, and
 * otherwise straight from shared preferences; fromSavedCall records which source was used so that
 * endCall picks the matching logging flag. Releasing a touch on the left half answers the call and
 * starts a timer that ticks once per second. The right half, or any release after answering, ends
 * the call: it stops sound and vibration, can write a call-log row, and leaves for the home
 * screen.
 */
package us.ralvovo.phone.call.incoming.smokingit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.CallLog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.ObjectInputStream;

public class FinalActivity extends Activity {
	
	private ImageView photoView, downButton, upButton;
	private TextView nameView, aboutView, phoneView;
	private SharedPreferences prefs;
	private Context context = this;
	private StartAppAd startAppAd = new StartAppAd(this);
	
	 /**
	  * Shows the StartApp ad and preloads the next one.
	  */
	 private void showAd()
	 {
		startAppAd.showAd();
		startAppAd.loadAd();		
	 }

	/**
	 * Placeholder until onCreate reads the real display width; the width is used both to split
	 * touches into halves and to downsample the photo.
	 */
	private int screenWidth = 1080;
	/**
	 * Set on ACTION_DOWN and read on ACTION_UP, so the side where the finger first pressed decides
	 * the outcome.
	 */
	private boolean leftSideTouched;
	private MediaPlayer ringtonePlayer;
	private MediaPlayer secondaryPlayer;
	private Vibrator vibrator;
	/**
	 * Call duration counters, changed only inside runnables that the handler runs on the main
	 * thread.
	 */
	private int seconds = 0, minutes = 0;
	/**
	 * Keeps the timer loop running; endCall and onPause clear it.
	 */
	private boolean timerRunning = true;
	/**
	 * True when no photo URI was given; after answering, a placeholder caller image is shown
	 * instead.
	 */
	private boolean noPhoto = false;
	/**
	 * Decides whether endCall logs an incoming call or a missed call.
	 */
	private boolean answered = false;
	private CallEntry savedEntry;
	private boolean fromSavedCall = false;
	/**
	 * Created on the main thread, so every runnable posted to it runs there.
	 */
	private Handler handler = new Handler();
	
	
	   @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	        // Inflate the menu; this adds items to the action bar if it is present.
	        getMenuInflater().inflate(R.menu.main, menu);
	        return true;
	    }

	       @Override
	    public boolean onOptionsItemSelected(MenuItem item) {

	        boolean returnValue;

	        int id = item.getItemId();

	        //noinspection SimplifiableIfStatement
	        if (id == R.id.action_share) {
	        	
	        	
	        	   try
	               {
	        		   Intent sendIntent = new Intent(Intent.ACTION_SEND);
		                sendIntent.setType("text/plain");
		                String sAux = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
		                sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
		                sendIntent.putExtra(Intent.EXTRA_TEXT, sAux);
		                startActivity(Intent.createChooser(sendIntent, "Share via"));
	              }
	              catch(Exception e)
	              {
	            	  showAd();
	              }

	            returnValue = true;
	        }

	        else if (id == R.id.action_more) {

	      
	        	  try
	              {
	        		  Intent intent = new Intent(Intent.ACTION_VIEW);
	                String sAux = "market://search?q=pub:" + LauncherActivity.publisherName;
	                intent.setData(Uri.parse(sAux));
	                startActivity(intent);
	              }
	              catch(Exception e)
	              {
	            	  showAd();
	              }


	            returnValue = true;
	        }

	        else
	        {
	        	
	        	returnValue = super.onOptionsItemSelected(item);
	        }
	        

	        return returnValue;
	    }
	
	@Override
	public void onAttachedToWindow() 
	{	 
	    // Turns the screen on, shows the activity over the lock screen and dismisses a keyguard,
	    // as an incoming call would.
	    this.getWindow().setFlags(
	            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
	            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
	            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
	            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
	            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
	            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
	}
	
	@SuppressLint("NewApi") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or the window feature cannot be requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		StartAppSDK.init(this, LauncherActivity.startAppId, true);
		setContentView(R.layout.activity_final);
		prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		
		WindowManager wm = getWindowManager();
		// Display.getSize exists only from HONEYCOMB_MR2; older devices use getWidth.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			Point size = new Point();
			wm.getDefaultDisplay().getSize(size);
			screenWidth = size.x;
		}
		else
		{
			screenWidth = wm.getDefaultDisplay().getWidth();
		}
		 
		 photoView = findViewById(R.id.photo);
		 nameView = findViewById(R.id.name);
		 aboutView = findViewById(R.id.about);
		 phoneView = findViewById(R.id.phone);
		 downButton = findViewById(R.id.down);
		 upButton = findViewById(R.id.up);
		 // Default details, shown unless a saved entry loads and overwrites them.
		 nameView.setText(prefs.getString("hted", "Private number"));
		 phoneView.setText(prefs.getString("fe", ""));
		 
		 
		 // Both launch paths in the settings screen put "call" in the extras. getInt returns 0 if
		 // the key is missing, which would look for "Call 0".
		 Bundle extras = getIntent().getExtras();
			if (extras != null) {
				try
				{
						int call = extras.getInt("call");
						// Matches the "Call " + counter name the settings screen writes.
						FileInputStream fis = openFileInput("Call " + call);
						CallEntry fileContents;
						// The finally block closes the file even if deserialization fails. The
						// outer catch swallows any error and leaves fromSavedCall false, so the
						// preferences fallback below runs.
						try
						{
							ObjectInputStream ois = new ObjectInputStream(fis);
							fileContents = (CallEntry) ois.readObject();
							ois.close();
						}
						finally
						{
							fis.close();
						}
						
						if(fileContents != null)
						{
							savedEntry = fileContents;
							nameView.setText(savedEntry.getName());
							phoneView.setText(savedEntry.getNumber());
							
							// An empty URI means no photo; the placeholder is then used after
							// answering.
							if(savedEntry.getPhotoUri().equals(""))
							{
								noPhoto = true;
							}
							else
							{
								// If the image cannot be opened or decoded, the layout's default
								// photo stays.
								try
								{
									photoView.setImageBitmap(loadScaledBitmap(Uri.parse(savedEntry.getPhotoUri())));
								}
								catch(FileNotFoundException e)
								{
									
								}
								catch(OutOfMemoryError e)
								{
									
								}
								
								
							}
							
							 if(savedEntry.shouldPlayRingtone()) playRingtone();
							 if(savedEntry.shouldVibrate())
							 {
								 vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
								 // Pattern: wait 0 ms, vibrate 300 ms, pause 300 ms; repeating
								 // from index 0 loops until cancelVibration.
								 long[] pattern = {0, 300, 300};
								 vibrator.vibrate(pattern, 0);
							 }
							 
							 fromSavedCall = true;
						}
				}
				catch(Exception e)
				{
					
				}
				
			}
			
			// Fallback that reads the caller details from preferences, with the same defaults as
			// the settings screen.
			if(!fromSavedCall)
			{
				if(prefs.getBoolean("bvc", true)) playRingtone();
				 if(prefs.getBoolean("ce", true))
				 {
					 vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					 long[] pattern = {0, 300, 300};
					 vibrator.vibrate(pattern, 0);
				 }
				
				 String photoUri = prefs.getString("jy", "");
				 if(photoUri.equals(""))
				 {
					noPhoto = true;
				 }
					else 
				 {
						try
						{
				 			// Only FileNotFoundException is caught on this path.
				 			photoView.setImageBitmap(loadScaledBitmap(Uri.parse(photoUri)));
						}
						catch(FileNotFoundException e)
						{
							
						}
				 }
			}

		 
		 // touching the left half answers the call, the right half rejects it
		 downButton.setOnTouchListener(new View.OnTouchListener()
		 {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				// X is measured within the button but compared with half the screen width. With a
				// width of 1080, a press at x=300 answers because 300 < 540, and a press at x=800
				// ends the call.
				if(event.getAction() == MotionEvent.ACTION_DOWN)
					{
					if(event.getX() < (screenWidth / 2)) leftSideTouched = true;
					else leftSideTouched = false;
					}
				else if(event.getAction() == MotionEvent.ACTION_UP)
					{
					if(leftSideTouched) answerCall();
					else endCall();
					}
				// Returning true consumes ACTION_DOWN so that the matching ACTION_UP is delivered
				// to this listener.
				return true;
			}
		});
	}
	
	private void playRingtone()
	{
		
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Copies the ring volume onto the music stream; the flag suppresses the sound and
		// vibration that normally confirm a volume change.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamVolume(AudioManager.STREAM_RING), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		
		try 
		{
			Uri currentRingtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			ringtonePlayer = new MediaPlayer();
			ringtonePlayer.setDataSource(this, currentRingtone);
			// Plays only when the ring volume is not zero, so a silenced ringer stays silent; the
			// player is still created and kept so that it is released later.
			if (audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0) 
			{
				ringtonePlayer.setAudioStreamType(AudioManager.STREAM_RING);
	        	// Loops until releaseRingtone runs.
	        	ringtonePlayer.setLooping(true);
				ringtonePlayer.prepare();
				ringtonePlayer.start();
			}
		} 
		catch (Exception exception) 
		{

		}
	}
	
	/**
	 * Stops the ringing, switches the images to the answered state, and starts the on-screen call
	 * timer.
	 */
	private void answerCall()
	{	
		answered = true;
		releaseRingtone();
		cancelVibration();
		downButton.setImageResource(R.drawable.answered);
		upButton.setImageResource(R.drawable.up_answered);
		// After answering, any release ends the call with no side check.
		downButton.setOnTouchListener(new View.OnTouchListener() 
		{
			
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				if(event.getAction() == MotionEvent.ACTION_UP) endCall();
				return true;
			}
		});
		
		// The background thread only sleeps and posts, so the counters and text change on the main
		// thread. For example, at minutes 2 and seconds 5 the text shows "02:05" and seconds
		// becomes 6; at 59 the next tick resets seconds to 0 and adds a minute. The first tick
		// shows "00:00".
		new Thread(new Runnable() {
			
			@Override
			public void run() 
			{
				while(timerRunning)
				{
					try
					{
						handler.post(new Runnable() {
							
							@Override
							public void run() 
							{
								String tempMin = "";
								String tempSec = "";
								if(minutes < 10) tempMin = "0" + minutes;
								else tempMin = "" + minutes;
								if(seconds < 10) tempSec = "0" + seconds;
								else tempSec = "" + seconds;
								
								aboutView.setText(tempMin + ":" + tempSec);
								seconds++;
								if(seconds == 60)
								{
									seconds = 0;
									minutes++;
								}
							}
						});
						// An interrupted sleep is swallowed, and the loop continues while
						// timerRunning is true.
						Thread.sleep(1000);
					}
					catch(Exception e)
					{
						
					}
				}
				
			}
		}).start();
		
		// The placeholder image appears only after answering, and only when no photo was set.
		if(noPhoto) photoView.setImageResource(R.drawable.caller);
		
		
	}
	
	private void endCall()
	{
		releaseRingtone();
		cancelVibration();
		releaseSecondaryPlayer();
		downButton.setImageResource(R.drawable.ended);
		upButton.setImageResource(R.drawable.up_ended);
		aboutView.setText("Call ended");
		timerRunning = false;
		// An ended call can be neither answered nor ended again.
		downButton.setOnTouchListener(null);
		
		// The 2-second delay leaves "Call ended" visible before the ad is shown, the home screen
		// is opened and the activity finishes.
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() 
			{
				
				showAd();
				
				Intent i = new Intent(Intent.ACTION_MAIN);
		        i.addCategory(Intent.CATEGORY_HOME);
		        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        startActivity(i);
		        
		        finish();
			}
		}, 2000);
		
		// Posted to the same handler as the 2-second task, so LauncherActivity starts 6 s after
		// the call ends, after this activity has already finished.
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() 
			{
				
				Intent i = new Intent(context, LauncherActivity.class);
				startActivity(i);
			}
		}, 6000);
		
		boolean shouldLog;
		
		// Uses the saved entry's logging flag when the entry was loaded, and otherwise the jyf
		// preference with a default of true.
		if(fromSavedCall && savedEntry != null) shouldLog = savedEntry.shouldLog();
		else shouldLog = prefs.getBoolean("jyf", true);
		
		if(shouldLog)
		{
			try
			{
				if(answered)
				{
					// Duration in seconds from the counters; for example, 1 minute and 5 seconds
					// gives 65. A missed call never started the timer, so it records 0.
					addIncomingLog(getContentResolver(), phoneView.getText().toString(), (minutes * 60 + seconds));
				}
				else
				{
					addMissedLog(getContentResolver(), phoneView.getText().toString(), (minutes * 60 + seconds));
				}
				
			}
			catch(Exception e)
			{
				
			}
		}
		
		
		
		
	}
	
	/**
	 * Inserting needs call log write permission; endCall swallows any failure.
	 */
	private static void addIncomingLog(ContentResolver resolver, String number, int duration)
	{
	   // Adds an incoming-call row dated now, marked new (NEW = 1), with the cached name fixed to
	   // "Private number" whatever name was displayed.
	   ContentValues values = new ContentValues();
	   values.put(CallLog.Calls.NUMBER, number);
	   values.put(CallLog.Calls.DATE, System.currentTimeMillis());
	   values.put(CallLog.Calls.DURATION, duration);
	   values.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
	   values.put(CallLog.Calls.NEW, 1);
	   values.put(CallLog.Calls.CACHED_NAME, "Private number");
	   values.put(CallLog.Calls.CACHED_NUMBER_TYPE, 0);
	   values.put(CallLog.Calls.CACHED_NUMBER_LABEL, "");
	   resolver.insert(CallLog.Calls.CONTENT_URI, values);
	}
	
	/**
	 * Adds the same row as addIncomingLog but with the missed-call type.
	 */
	private static void addMissedLog(ContentResolver resolver, String number, int duration)
	{
	   ContentValues values = new ContentValues();
	   values.put(CallLog.Calls.NUMBER, number);
	   values.put(CallLog.Calls.DATE, System.currentTimeMillis());
	   values.put(CallLog.Calls.DURATION, duration);
	   values.put(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE);
	   values.put(CallLog.Calls.NEW, 1);
	   values.put(CallLog.Calls.CACHED_NAME, "Private number");
	   values.put(CallLog.Calls.CACHED_NUMBER_TYPE, 0);
	   values.put(CallLog.Calls.CACHED_NUMBER_LABEL, "");
	   resolver.insert(CallLog.Calls.CONTENT_URI, values);
	}
	
	private void releaseRingtone()
	{
		
		if(ringtonePlayer != null)
		{
			try
			{
				ringtonePlayer.release();
				// Setting the field to null makes a second call, for example from onPause after
				// endCall, do nothing.
				ringtonePlayer = null;
			}
			catch(Exception e)
			{
				
			}
		}
	}
	
	private void releaseSecondaryPlayer()
	{
		
		if(secondaryPlayer != null)
		{
			try
			{
				secondaryPlayer.release();
			}
			catch(Exception e)
			{
				
			}
		}
	}
	
	private void cancelVibration()
	{
		// The vibrator is null when vibration was never started.
		if(vibrator != null) vibrator.cancel();
	}
	
	
	@Override
	protected void onPause() 
	{
		// Leaving the screen stops the timer loop, the ringing and the vibration, whether or not
		// the call was ended.
		timerRunning = false;
		releaseRingtone();
		cancelVibration();
		releaseSecondaryPlayer();
		super.onPause();
	}
	
	// decodes the image downsampled by powers of two so it is not much larger than the screen width
	private Bitmap loadScaledBitmap(Uri imageUri) throws FileNotFoundException 
	{
	    BitmapFactory.Options outDim = new BitmapFactory.Options();
	    // A bounds-only decode allocates no pixels; it only fills in outWidth and outHeight.
	    outDim.inJustDecodeBounds = true;
	    InputStream boundsStream = getContentResolver().openInputStream(imageUri);
	    BitmapFactory.decodeStream(boundsStream, null, outDim);
	    try { boundsStream.close(); } catch(Exception e) { }

	    int height = outDim.outHeight;
	    int width = outDim.outWidth;

	    int inSampleSize = 1;
	    // Halves while both halves still reach the screen width. For example, with a width of 1080
	    // and a 4000x3000 image, the first pass gives 2000x1500 and a sample size of 2; the next
	    // check fails because 1500/2 = 750 < 1080, so the image is decoded at half size.
	    while (width/2 >= screenWidth && height/2 >= screenWidth) 
	    {
	        width /= 2;
	        height /= 2;
	        inSampleSize *= 2;
	    }

	    BitmapFactory.Options inDim = new BitmapFactory.Options();
	    inDim.inSampleSize = inSampleSize;

	    // A second stream is opened because the first was read through by the bounds pass.
	    InputStream imageStream = getContentResolver().openInputStream(imageUri);
	    Bitmap roughBitmap = BitmapFactory.decodeStream(imageStream, null, inDim);
	    try { imageStream.close(); } catch(Exception e) { }
	    
	    // Null if the stream could not be decoded as an image.
	    return roughBitmap;
	}

}
