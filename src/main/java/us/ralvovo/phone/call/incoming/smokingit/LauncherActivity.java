package us.ralvovo.phone.call.incoming.smokingit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * The app's start: the fake caller's name, number and photo. Next saves them to the prefs that
 * Callsettings2 and FinalActivity read, and opens Callsettings2.
 */
public class LauncherActivity extends Activity {

	// Placeholder ad ids; the ad SDK stand-ins in stubs/ ignore them.
	public static final String publisherName = "ralvovo";
	public static final String startAppId = "000000000";
	public static final String appnextPlacementId = "00000000-0000-0000-0000-000000000000";

	private EditText nameField, numberField;
	/**
	 * Stays "" until a picture is picked. Next saves it as it is, so a photo from an earlier run
	 * is replaced by "".
	 */
	private String photoUri = "";

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_launcher);

		nameField = findViewById(R.id.name);
		numberField = findViewById(R.id.phone);

		findViewById(R.id.photo).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				// onActivityResult never checks this request code, so any RESULT_OK result sets
				// the photo.
				startActivityForResult(intent, 1);
			}
		});

		findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SharedPreferences.Editor editor = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit();
				String name = nameField.getText().toString();
				// With no name saved, the call screens show their default, "Private number".
				if(name.equals("")) editor.remove("hted");
				else editor.putString("hted", name);
				// The number is always saved, even when empty; only the name is removed.
				editor.putString("fe", numberField.getText().toString());
				editor.putString("jy", photoUri);
				// commit writes synchronously, so the prefs are in place before Callsettings2
				// starts and reads them.
				editor.commit();
				startActivity(new Intent(getApplicationContext(), Callsettings2.class));
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A cancelled pick keeps the photo chosen before.
		if(resultCode == RESULT_OK) photoUri = data.getData().toString();
	}
}
