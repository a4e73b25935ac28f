/*
 * Stand-in for the iFlytek cloud speech recognizer SDK, written for this project.
 */
package com.iflytek.speech;

/**
 * An error that ended recognition.
 */
public class SpeechError extends Exception {
}
