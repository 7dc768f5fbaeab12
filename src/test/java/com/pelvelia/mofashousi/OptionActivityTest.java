/*
 * Builds OptionActivity over the data preferences and checks that the radio buttons show the
 * musicState boolean and write it on each click.
 */
package com.pelvelia.mofashousi;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Options: the radio group shows the stored music state and stores each choice at once.
 */
@RunWith(RobolectricTestRunner.class)
public class OptionActivityTest {

	@Test
	public void musicChoiceIsShownAndStored() {
		SharedPreferences data = RuntimeEnvironment.getApplication().getSharedPreferences("data", Context.MODE_PRIVATE);
		OptionActivity options = Robolectric.buildActivity(OptionActivity.class).setup().get();
		RadioButton on = options.findViewById(R.id.musicOn);
		RadioButton off = options.findViewById(R.id.musicOff);
		// With nothing stored yet, music is expected to show as on.
		assertTrue(on.isChecked());

		off.performClick();
		// Each check's default is the opposite of the expected value, so it fails unless the click
		// itself wrote the value.
		assertFalse(data.getBoolean("musicState", true));
		on.performClick();
		assertTrue(data.getBoolean("musicState", false));

		// A new activity must show a stored false as off.
		data.edit().putBoolean("musicState", false).commit();
		options = Robolectric.buildActivity(OptionActivity.class).setup().get();
		assertTrue(((RadioButton) options.findViewById(R.id.musicOff)).isChecked());
	}
}
