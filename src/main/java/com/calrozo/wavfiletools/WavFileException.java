/*
 * Checked exception that carries only a message, so callers must catch or declare it.
 */
package com.calrozo.wavfiletools;

/**
 * Thrown by WavFile when a file is not a WAV it can read or a call does not fit the file's state.
 */
public class WavFileException extends Exception {

    public WavFileException(String message) {
        super(message);
    }
}
