/*
 * Wraps one looping MediaPlayer for the raw "music" resource, using the Context given at
 * construction. playMusic replaces any existing player. Pause, stop and continue act only while a
 * player exists, and freeMusic releases it and clears the reference.
 */
package com.pelvelia.util;

import android.content.Context;
import android.media.MediaPlayer;

import com.pelvelia.mofashousi.R;

import java.io.IOException;

public class CMIDPlayer {

	private Context context;
	private MediaPlayer player;

	public CMIDPlayer(Context context) {
		this.context = context;
	}

	public void playMusic() {
		// Releases the previous player first, so this object holds at most one.
		freeMusic();
		player = MediaPlayer.create(context, R.raw.music);
		player.setLooping(true);
		try {
			player.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		player.start();
	}

	public void freeMusic() {
		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}
	}

	/**
	 * Stop keeps the instance and prepares it again, so a later continueMusic can start it.
	 */
	public void stopMusic() {
		if (player != null) {
			player.stop();
			try {
				player.prepare();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void pauseMusic() {
		if(player != null) {
			player.pause();
		}
	}
	
	public void continueMusic() {
		if(player != null) {
			if(!player.isPlaying()) {
				player.start();
			}
		}
	}
}
