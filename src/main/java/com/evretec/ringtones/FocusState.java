/*
 * A plain enum with three constants and no behavior of its own.
 */
package com.evretec.ringtones;

/**
 * Audio focus as the audio service holds it. LOST_TRANSIENT means focus was taken away for a
 * while during playback, which was paused and resumes when focus comes back.
 */
public enum FocusState {
	NONE,
	GRANTED,
	LOST_TRANSIENT
}
