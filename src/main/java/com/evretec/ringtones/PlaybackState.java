/*
 * Renaming a constant changes the STATE value that receivers get.
 */
package com.evretec.ringtones;

/**
 * What the audio service's player is doing. The name is sent as the STATE extra of the
 * STATE_CHANGED broadcast.
 */
public enum PlaybackState {
	Stopped,
	Preparing,
	Playing,
	Paused
}
