/*
 * Settings screen that configures one fake incoming call and then launches it. Checkbox states and
 * the chosen delay are stored in the app's shared preferences, and both the delay spinner and the
 * custom date-time dialog write the key mujgg. The call button copies those preferences into a
 * CallEntry, serializes it to a numbered private file, and then either starts FinalActivity at
 * once or schedules ServiceForCall through AlarmManager. The counter yuyhf links the two screens:
 * it names the file and travels as the "call" extra that FinalActivity uses to read the entry
 * back. Ads are shown from the menu's failure paths and from the custom-time dialog.
 */
package us.ralvovo.phone.call.incoming.smokingit;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.appnext.ads.interstitial.Interstitial;
import com.appnext.core.callbacks.OnAdError;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class Callsettings2 extends Activity {

	private CheckBox soundCheck; 
	private CheckBox vibrateCheck;
	private CheckBox logCheck;
	private Spinner delaySpinner;
	private ImageView callButton, moreButton;
	/**
	 * The order here must match the position-to-seconds mapping in the spinner listener: index 0
	 * means an immediate call and index 6 opens the custom dialog.
	 */
	private ArrayList<String> delayOptions = new ArrayList<String>();
	private SharedPreferences prefs;
	/**
	 * Created in onCreate only on ICE_CREAM_SANDWICH and later, and showAd reads it only on those
	 * same versions.
	 */
	private Interstitial interstitialAd;
	private Context context = this;
	private StartAppAd startAppAd = new StartAppAd(this);
	
	 /**
	  * Shows an ad and starts loading the next one. Below ICE_CREAM_SANDWICH it uses the StartApp
	  * ad. On later versions the interstitial is shown only if it has already loaded, and a load
	  * is started either way so that a later call has an ad ready.
	  */
	 private void showAd()
	 {
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			startAppAd.showAd();
			startAppAd.loadAd();
		}
		else{
			if(interstitialAd.isAdLoaded())
			{
				interstitialAd.showAd();
				interstitialAd.loadAd();
			}
			else interstitialAd.loadAd();
		}
	 }
	 
	 @Override
	 public void onBackPressed() {
		 
		  // Passes the back press to the ad object before the default handling closes the
		  // activity.
		  startAppAd.onBackPressed();
		  super.onBackPressed();
		 }
	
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
	        	
	        	
	        	   // If no app can take the share chooser, the exception is caught and an ad is
	        	   // shown instead; the item still counts as handled.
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
	                // Opens a store search for the publisher; if no app handles the market: URI,
	                // startActivity throws and the catch shows an ad.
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
	
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		StartAppSDK.init(this, LauncherActivity.startAppId, true);
		
		setContentView(R.layout.activity_settings2);
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			 interstitialAd = new Interstitial(this,LauncherActivity.appnextPlacementId);
		  	interstitialAd.loadAd();
		  	
		  	// If the interstitial fails to load, the StartApp ad is shown in its place.
		  	interstitialAd.setOnAdErrorCallback(new OnAdError() {
				
				@Override
				public void adError(String error) {
					startAppAd.showAd();
					startAppAd.loadAd();
				}
			});
		}
		
		 // The preferences file is named after the package, and FinalActivity reads the same file
		 // and keys.
		 prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

		 // Resets the delay to 0 to match the spinner's first entry, so a custom timestamp from an
		 // earlier visit does not carry over.
		 prefs.edit().putLong("mujgg", 0).commit();
		
		 callButton = findViewById(R.id.call);
		 moreButton = findViewById(R.id.more);
		 vibrateCheck = findViewById(R.id.vibrate);
		 soundCheck = findViewById(R.id.sound);
		 logCheck = findViewById(R.id.log);
		 delaySpinner = findViewById(R.id.delay);
		 delayOptions.add("Call immediately");
		 delayOptions.add("10 seconds");
		 delayOptions.add("30 seconds");
		 delayOptions.add("1 minute");
		 delayOptions.add("5 minutes");
		 delayOptions.add("10 minutes");
		 delayOptions.add("Custom");
		 
		
		 
		 ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.delay_spinner, delayOptions);
		 delaySpinner.setAdapter(adapter);
		 delaySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
				 SharedPreferences.Editor editor = prefs.edit();
				 
				 // Maps the spinner position to a delay in seconds; for example, position 3 ("1
				 // minute") stores 60. Position 6 stores nothing here. The dialog writes a
				 // timestamp only when Set is pressed with a future time, and otherwise mujgg
				 // keeps its previous value.
				 if(position == 0) editor.putLong("mujgg", 0).commit();
				 else if(position == 1) editor.putLong("mujgg", 10).commit();
				 else if(position == 2) editor.putLong("mujgg", 30).commit();
				 else if(position == 3) editor.putLong("mujgg", 60).commit();
				 else if(position == 4) editor.putLong("mujgg", 300).commit();
				 else if(position == 5) editor.putLong("mujgg", 600).commit();
				 else if(position == 6) 
				 {
					 showCustomTimeDialog();	
					
				 }
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		 
		 callButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				 // The checkbox states are committed first because the CallEntry built next reads
				 // them back out of the preferences.
				 SharedPreferences.Editor editor = prefs.edit();
				 editor.putBoolean("ce", vibrateCheck.isChecked());
				 editor.putBoolean("bvc", soundCheck.isChecked());
				 editor.putBoolean("jyf", logCheck.isChecked());
				 editor.commit();
				 
				 // Copies the current preferences, using the same defaults FinalActivity uses when
				 // it reads them directly.
				 CallEntry callEntry = new CallEntry(prefs.getString("hted", "Private number"), prefs.getString("fe", ""),
						 							prefs.getString("jy", ""), prefs.getBoolean("bvc", true), prefs.getBoolean("ce", true),
						 							prefs.getBoolean("jyf", true), prefs.getLong("mujgg", 0));
				 
				 // The counter is incremented and committed before the file is written, so each
				 // press gets a new file; for example, a counter of 2 produces "Call 3".
				 int savedCalls = prefs.getInt("yuyhf", 0);
				 savedCalls = savedCalls + 1;
				 prefs.edit().putInt("yuyhf", savedCalls).commit();
				 // A failed write is ignored. FinalActivity then cannot open the file and falls
				 // back to the current preferences.
				 try {
					
					 FileOutputStream fos = context.openFileOutput("Call " + savedCalls, Context.MODE_PRIVATE);
					 ObjectOutputStream oos = new ObjectOutputStream(fos);
					 oos.writeObject(callEntry);
					 oos.close();
					 fos.close();
					 
				} 
				 catch (Exception e) 
				 {
					
					 
				}
				
				 // Chooses the launch path by value: 0 starts the call now, 1 to 600 counts as
				 // seconds from now, and anything larger is treated as a time in milliseconds.
				 long delayTime = prefs.getLong("mujgg", 0);
				 if(delayTime == 0)
				 {
					
					// Re-reads the counter committed just above, so it equals savedCalls.
					int call = prefs.getInt("yuyhf", 0);
					Intent intent = new Intent(getApplicationContext(), FinalActivity.class);
					intent.putExtra("call", call);
					startActivity(intent);
				   
					
				 }
				 else if(delayTime < 601)
				 {
			
					int call = prefs.getInt("yuyhf", 0);
				    Intent intent = new Intent(getApplicationContext(), ServiceForCall.class);
				    intent.putExtra("call", call);
				    // Every call uses request code 0 and the same component, and extras do not
				    // count when PendingIntents are matched. Setting an alarm with this
				    // PendingIntent therefore replaces any earlier one still pending, and
				    // FLAG_UPDATE_CURRENT gives it this call's number.
				    PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
			        // For example, a delay of 30 sets the alarm to the current time plus 30 000
			        // ms; RTC_WAKEUP wakes the device when that time is reached.
			        Calendar calendar = Calendar.getInstance();
			        calendar.setTimeInMillis(System.currentTimeMillis());
			        calendar.add(Calendar.SECOND, (int) delayTime);
			        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
				   	
			        // Sends the user to the home screen, so the call later appears over whatever
			        // is open.
			        Intent i = new Intent(Intent.ACTION_MAIN);
			        i.addCategory(Intent.CATEGORY_HOME);
			        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			        startActivity(i);
				 }
				 else
				 {
					// a custom time was chosen: delayTime holds an absolute timestamp
					
					int call = prefs.getInt("yuyhf", 0);
				    Intent intent = new Intent(getApplicationContext(), ServiceForCall.class);
				    intent.putExtra("call", call);
				    PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
			        
			        // The custom value is already in epoch milliseconds, so it goes straight to
			        // the alarm without adding the current time.
			        alarmManager.set(AlarmManager.RTC_WAKEUP, delayTime, pendingIntent);
			        
			        Intent i = new Intent(Intent.ACTION_MAIN);
			        i.addCategory(Intent.CATEGORY_HOME);
			        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			        startActivity(i);
				 }
				 
				
			}
		});
		 
		 // Runs the same publisher search as the menu's more item.
		 moreButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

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
					
				}
			});

	}
	
	
	
	/**
	 * Shows an ad, then a dialog with date and time pickers. The dialog is created before the Set
	 * listener is attached so that the listener can dismiss it.
	 */
	private void showCustomTimeDialog()
	{
		 
		 showAd();
		
		 final View customTimeView = View.inflate(context, R.layout.custom_time, null);
		 final AlertDialog customTimeDialog = new AlertDialog.Builder(context).create();
		 final DatePicker datePicker = customTimeView.findViewById(R.id.date_picker);
		 final TimePicker timePicker = customTimeView.findViewById(R.id.time_picker);
		
		 // Makes the time picker follow the device's 12- or 24-hour setting.
		 timePicker.setIs24HourView(DateFormat.is24HourFormat(this));
		 
		 View setButton = customTimeView.findViewById(R.id.set);
		 setButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				
				// DatePicker months are zero-based, as GregorianCalendar expects, so the month
				// passes through unchanged; seconds are zero and the default time zone applies.
				GregorianCalendar chosenTime = new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), timePicker.getCurrentHour(), timePicker.getCurrentMinute());
				
				// A past choice shows an alert and leaves the custom dialog open, with mujgg
				// unchanged.
				if(chosenTime.getTimeInMillis() < System.currentTimeMillis())
				{
					
					
					
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
		        	builder.setTitle("PAST DATE")
		        	       .setMessage("Enter date in the future")
		        	       .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() 
					{ 
			        	   public void onClick(DialogInterface dialog, int whichButton) 
			        	   { 
			        		   
			        		   showAd();
			        		   
			        	   } 
			           })
			           .setIcon(android.R.drawable.ic_dialog_alert)
			           .show();
					
				}
				else
				{
					 // Stores the chosen time in epoch milliseconds. Any present-day value of this
					 // kind is far above 600, so the call button takes the absolute-time branch.
					 prefs.edit().putLong("mujgg", chosenTime.getTimeInMillis()).commit();
					 customTimeDialog.dismiss();
				}
				
			}
		});
		 
		 // The view must be attached before show, or the dialog appears empty.
		 customTimeDialog.setView(customTimeView);
		 customTimeDialog.show();	 
	}
}
