/*
 * Clicks the menu's two buttons under Robolectric and checks the explicit intent each one starts.
 * The game is also built from the Start intent, to check that its content is a GameView.
 */
package com.pelvelia.mofashousi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Start: the menu opens, Start opens the game and Options the music setting.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

	@Test
	public void menuStartsTheGameAndTheOptions() {
		// The game plays music, so the shadow media player needs a known duration for every
		// source.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();

		menu.findViewById(R.id.start).performClick();
		Intent game = shadowOf(menu).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
		// getNextStartedActivity only records the intent, so the game is built from that intent
		// here and torn down before the next click.
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class, game).setup();
		ViewGroup content = controller.get().findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof GameView);
		controller.pause().stop().destroy();

		menu.findViewById(R.id.option).performClick();
		assertEquals(OptionActivity.class.getName(),
				shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}
}
