/*
 * Stand-in for the iFlytek cloud speech recognizer SDK, written for this project.
 */
package com.iflytek.speech;

public class SpeechConfig {

	/**
	 * Audio sample rate.
	 */
	public enum RATE {
		rate16k
	}
}
