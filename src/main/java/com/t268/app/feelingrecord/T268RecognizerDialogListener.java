/*
 * Receives speech-recognition results for an EditText, joining every result chunk in a batch and
 * inserting it at the current cursor; onEnd ignores any SpeechError.
 */
package com.t268.app.feelingrecord;

import android.util.Log;
import android.widget.EditText;

import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechError;
import com.iflytek.ui.RecognizerDialogListener;

import java.util.ArrayList;

public class T268RecognizerDialogListener implements RecognizerDialogListener {
	
	private EditText mEdit;
	
	public T268RecognizerDialogListener(EditText edit) {
		mEdit = edit;
	}

	@Override
	public void onResults(ArrayList<RecognizerResult> results, boolean isLast) {
		StringBuilder sb = new StringBuilder();
		
		for (RecognizerResult recognizerResult : results) {
			sb.append(recognizerResult.text);
		}
		Log.d("Robin", "length: " + sb.length());
		if (sb.length() > 0) {
			// getSelectionStart gives the cursor position, so text is inserted there rather than
			// appended; an empty batch changes nothing.
			int index = mEdit.getSelectionStart();
			mEdit.getText().insert(index, sb.toString());
		}
	}

	@Override
	public void onEnd(SpeechError error) {
	}

}
