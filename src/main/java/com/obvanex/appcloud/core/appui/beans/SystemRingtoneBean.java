package com.obvanex.appcloud.core.appui.beans;

import android.media.Ringtone;
import android.net.Uri;

/**
 * A system sound in the ringtone picker: its Ringtone (for the title) and its content Uri.
 */
public class SystemRingtoneBean {
	/**
	 * Plain holder: both fields are null until set, and the values are stored as given.
	 */
	private Ringtone ringtone;
	private Uri uri;

	public Ringtone getRingtone() {
		return ringtone;
	}

	public void setRingtone(Ringtone ringtone) {
		this.ringtone = ringtone;
	}

	public Uri getUri() {
		return uri;
	}

	public void setUri(Uri uri) {
		this.uri = uri;
	}
}
