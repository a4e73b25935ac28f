/*
 * Stand-in for the iFlytek cloud speech recognizer SDK, written for this project.
 */
package com.iflytek.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechConfig;

import java.util.ArrayList;

/**
 * Voice input dialog. A text box stands in for the microphone: OK hands the typed text to the
 * listener as the last batch of results, then ends the session.
 */
public class RecognizerDialog {

	private Context mContext;
	private RecognizerDialogListener mListener;

	public RecognizerDialog(Context context, String params) {
		mContext = context;
	}

	public void setListener(RecognizerDialogListener listener) {
		mListener = listener;
	}

	public void setEngine(String engine, String params, String grammar) {
	}

	public void setSampleRate(SpeechConfig.RATE rate) {
	}

	public void show() {
		final EditText input = new EditText(mContext);
		new AlertDialog.Builder(mContext)
				.setView(input)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (mListener == null) {
							return;
						}
						RecognizerResult result = new RecognizerResult();
						result.text = input.getText().toString();
						ArrayList<RecognizerResult> results = new ArrayList<RecognizerResult>();
						results.add(result);
						mListener.onResults(results, true);
						mListener.onEnd(null);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
}
