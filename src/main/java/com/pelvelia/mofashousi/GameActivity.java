/*
 * Runs the game full screen with a countdown bar in a custom title. A background thread lowers the
 * shared progress field once per tick and posts a message. The handler on the main thread copies
 * that value into the bar and, at zero, shows the final score against topScore and finishes on OK.
 * Scores persist in the MYPREFS file, while the music switch is read from the "data" file.
 * onResume starts the view's self-posting frame loop and onPause removes it.
 */
package com.pelvelia.mofashousi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.pelvelia.util.CMIDPlayer;

public class GameActivity extends Activity{
	
	/**
	 * The worker thread only changes progress; this handler touches the views because it runs on
	 * the main thread. Setting gameEnd here makes the worker leave its loop after its current
	 * sleep.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			progressBar.setProgress(progress);
			if(progress == 0){
				gameEnd = true;
				String str = getResources().getString(R.string.score);
				str += gameView.gameScore+"  ";
				if(gameView.gameScore > gameView.topScore){
					str += getResources().getString(R.string.seccess);
				}else{
					str += getResources().getString(R.string.fail);
				}
				AlertDialog.Builder dialog = new AlertDialog.Builder(GameActivity.this)
	        		.setTitle(R.string.end)
	        		.setMessage(str)
	        		.setPositiveButton(R.string.ok,
	        			new DialogInterface.OnClickListener(){
	        				public void onClick(DialogInterface dialog, int whichButton){
	        					finish();
	        				}
	        			});
				dialog.show();
			}
		}
	};
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN
		);
		WindowManager wm=getWindowManager();
		Display display = wm.getDefaultDisplay();
		gameView = new GameView(this,display.getWidth(),display.getHeight());
		// requestWindowFeature has to come before setContentView, and setFeatureInt after it;
		// setFeatureInt sets the title layout that holds the progress bar findViewById then looks
		// up.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(gameView);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.titlelayout);
		progressBar = findViewById(R.id.titleprogress);
		progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progressbarstyle));
		// Unpaused, the bar reaches 0 about 103 seconds in: the first tick drops it to 99 and
		// sleeps 5 s, then the other 99 steps follow 1 s apart, the last at 5 + 98 = 103 s.
		progress = 100;
		progressBar.setMax(progress);
		progressBar.setProgress(progress);
		firstIn = true;
		thread = new GameThread();
		thread.start();
		gameEnd = false;
		SharedPreferences sp = this.getSharedPreferences("data",MODE_PRIVATE);
		musicState = sp.getBoolean("musicState", true);
		if(musicState){
			player = new CMIDPlayer(this);
			player.playMusic();
		}
	}
	
	/**
	 * Stops the frame loop and freezes the countdown; the thread still sends a message every
	 * second but no longer lowers progress.
	 */
	protected void onPause() {
		super.onPause();
		if(player!=null)
		{
			player.pauseMusic();
		}
		savePreferences();
		paused = true;
		gameView.removeCallbacks(gameView);
	}
	protected void onResume() {
		super.onResume();
		paused = false;
		// The music switch may have changed in the "data" file while paused, so the player is
		// created or freed to match before resuming.
		boolean storedMusicState=this.getSharedPreferences("data", MODE_PRIVATE).getBoolean("musicState", true);
    	if(musicState!=storedMusicState)
    	{
    		musicState=storedMusicState;
	    	if(musicState)
	    	{
	    		player = new CMIDPlayer(this);
	    		player.playMusic();
	    	}
	    	else
	    	{
	    		player.freeMusic();
	    		player=null;
	    	}
    	}
    	if(player!=null)
    		player.continueMusic();

		
		loadPreferences();
		gameView.run();
		
	}
	protected void savePreferences(){
		SharedPreferences sp = getSharedPreferences(MYPREFS,MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("score", gameView.gameScore);
		editor.commit();

	}
	/**
	 * Folds the current score into topScore and zeroes gameScore before savePreferences, so the
	 * next session starts with a score of 0.
	 */
	protected void onDestroy() {
		super.onDestroy();
		gameEnd = true;
		if(gameView.gameScore > gameView.topScore){
			gameView.topScore = gameView.gameScore;
		}
		gameView.gameScore = 0;
		SharedPreferences sp = getSharedPreferences(MYPREFS,MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("topScore", gameView.topScore);
		editor.commit();
		savePreferences();
		if(player != null){
			player.freeMusic();
		}
	}
	public void loadPreferences(){
		SharedPreferences sp = getSharedPreferences(MYPREFS,MODE_PRIVATE);
		gameView.gameScore = sp.getInt("score", 0);
		gameView.topScore = sp.getInt("topScore", 0);
	}
	private GameView gameView;
	private int progress;
	private static int REFRESH_PROGRESSBAR = 0;
	private ProgressBar progressBar;
	private GameThread thread;
	private boolean firstIn;
	private boolean gameEnd;
	private boolean paused;
	public static final String MYPREFS = "game";
	private boolean musicState;
	private  CMIDPlayer player;
	/**
	 * Counts the 100-step progress down once per second after an initial 5-second pause, and holds
	 * it while the screen is paused. It stops only when gameEnd is set, either by the end dialog or
	 * by onDestroy.
	 */
	class GameThread extends Thread{

		@Override
		public void run() {
			super.run();
			while(true){
				if(gameEnd){
					break;
				}
				Message msg = new Message();
				msg.what = REFRESH_PROGRESSBAR;
				if(progress > 0 && !paused){
					progress --;
				}
				mHandler.sendMessage(msg);
				try{
					if(firstIn){
						Thread.sleep(5*1000);
						firstIn = false;
					}else{
						Thread.sleep(1*1000);
					}
				}catch(InterruptedException e){
					e.printStackTrace();
				}
			}
		}
	}
}
