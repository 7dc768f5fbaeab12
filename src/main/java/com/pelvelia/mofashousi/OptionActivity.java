/*
 * Shows a full-screen options screen whose two radio buttons turn background music on or off. The
 * choice is stored as the boolean "musicState" in the private "data" preferences, which defaults
 * to true. The saved value is checked first, and a listener then writes each later selection back.
 */
package com.pelvelia.mofashousi;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class OptionActivity extends Activity{
	
	private RadioButton musicOn;
	private RadioButton musicOff;
	private RadioGroup musicGroup;
	private boolean musicState;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//全屏显示
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Window features must be requested before setContentView is called.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.option);
		findViews();
		SharedPreferences sharedPre = getSharedPreferences("data", MODE_PRIVATE);
		musicState = sharedPre.getBoolean("musicState", true);
		setDefaultValue(musicState);
		// Attached only after setDefaultValue, so the initial check does not trigger a write. The
		// editor is built once with the listener and reused, and commit stores each change
		// synchronously.
		musicGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			SharedPreferences sharedPre = getSharedPreferences("data", MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPre.edit();

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.musicOn:
					editor.putBoolean("musicState", true);
					break;
				case R.id.musicOff:
					editor.putBoolean("musicState", false);
					break;
				default:
					editor.putBoolean("musicState", true);
					break;
				}
				editor.commit();
			}
		});
	}

	private void findViews() {
		musicOn = findViewById(R.id.musicOn);
		musicOff = findViewById(R.id.musicOff);
		musicGroup = findViewById(R.id.musicMod);
	}
	
	private void setDefaultValue(boolean musicState) {
		if(musicState) musicOn.setChecked(true);
		else musicOff.setChecked(true);
	}
}
