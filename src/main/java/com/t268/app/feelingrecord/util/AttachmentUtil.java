package com.t268.app.feelingrecord.util;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

/**
 * Starts the system recorders for a result; the caller's onActivityResult gets the recording's
 * URI as the result data.
 */
public class AttachmentUtil {

	public static void recordSound(Activity activity, int requestCode) {
		Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
		activity.startActivityForResult(intent, requestCode);
	}

	public static void recordVideo(Activity activity, int requestCode) {
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		activity.startActivityForResult(intent, requestCode);
	}
}
