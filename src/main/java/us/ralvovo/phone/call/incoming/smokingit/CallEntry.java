package us.ralvovo.phone.call.incoming.smokingit;

import java.io.Serializable;

/**
 * One fake call as Callsettings2 assembles it from prefs and writes it to the file "Call N";
 * FinalActivity reads it back.
 */
public class CallEntry implements Serializable {

	/**
	 * Entries are read back from files written earlier, so changing this id makes Java refuse to
	 * deserialize any "Call N" file already saved.
	 */
	private static final long serialVersionUID = 1L;

	private String name, number, photoUri;
	private boolean playRingtone, vibrate, log;
	private long delay;

	public CallEntry(String name, String number, String photoUri, boolean playRingtone, boolean vibrate, boolean log, long delay)
	{
		this.name = name;
		this.number = number;
		this.photoUri = photoUri;
		this.playRingtone = playRingtone;
		this.vibrate = vibrate;
		this.log = log;
		this.delay = delay;
	}

	public String getName() { return name; }

	public String getNumber() { return number; }

	public String getPhotoUri() { return photoUri; }

	public boolean shouldPlayRingtone() { return playRingtone; }

	public boolean shouldVibrate() { return vibrate; }

	public boolean shouldLog() { return log; }
}
