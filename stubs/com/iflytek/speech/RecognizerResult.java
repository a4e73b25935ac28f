/*
 * Stand-in for the iFlytek cloud speech recognizer SDK, written for this project.
 */
package com.iflytek.speech;

/**
 * One piece of recognized text.
 */
public class RecognizerResult {

	public String text;
}
