/*
 * Shows the main layout and wires its two buttons, each of which starts its screen with an
 * explicit intent to GameActivity or OptionActivity.
 */
package com.pelvelia.mofashousi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * The launcher screen: Start opens the game and Options opens the music setting.
 */
public class MenuActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the findViewById calls below, or the button lookups find
		// nothing to attach listeners to.
		setContentView(R.layout.main);
		findViewById(R.id.start).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(MenuActivity.this, GameActivity.class));
			}
		});
		findViewById(R.id.option).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(MenuActivity.this, OptionActivity.class));
			}
		});
	}
}
