/*
 * Thin wrapper over one MediaPlayer in which each method forwards a single call, and the flags
 * fixed at construction decide whether seeking is offered.
 */
package com.evretec.ringtones;

import android.media.MediaPlayer;

/**
 * The audio service's commands to its MediaPlayer, and which of them the current source allows.
 */
public class PlaybackControls {
	public enum PlaybackCommand {
		SEEK_TO
	}

	private final MediaPlayer player;
	private final boolean seekable;
	private final int seekMode;

	PlaybackControls(MediaPlayer player, boolean seekable, int seekMode) {
		this.player = player;
		this.seekable = seekable;
		this.seekMode = seekMode;
	}

	/** A live stream has no position to seek to. */
	public boolean supports(PlaybackCommand command) {
		// Every command except SEEK_TO is always supported, and seekTo itself does not read
		// seekable.
		return command != PlaybackCommand.SEEK_TO || seekable;
	}

	public void seekTo(int msec) {
		// The seek mode (a MediaPlayer.SEEK_* constant) exists only from API 26.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			player.seekTo(msec, seekMode);
		} else {
			player.seekTo(msec);
		}
	}

	void play() {
		player.start();
	}

	void pause() {
		player.pause();
	}

	int getPosition() {
		return player.getCurrentPosition();
	}

	void release() {
		// A released MediaPlayer cannot be used again, so no other method may be called after
		// this.
		player.release();
	}
}
