/*
 * Stand-in for the iFlytek cloud speech recognizer SDK, written for this project.
 */
package com.iflytek.ui;

import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechError;

import java.util.ArrayList;

/**
 * Receives recognized text, then the end of the session (error is null on success).
 */
public interface RecognizerDialogListener {

	void onResults(ArrayList<RecognizerResult> results, boolean isLast);

	void onEnd(SpeechError error);
}
