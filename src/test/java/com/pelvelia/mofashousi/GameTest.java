/*
 * Robolectric tests that start GameActivity, reach its GameView and the activity's private fields
 * by reflection, and drive the board through taps, main-looper time and direct logic calls. Each
 * started game is kept in a list so the after-hook can tear down any game a test left running. The
 * before-hook gives the shadow media player a duration for every source so the game's music can be
 * set up. settle and waitFor poll in bounded loops and fail an assertion rather than hang.
 */
package com.pelvelia.mofashousi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.pelvelia.util.CMIDPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The game screen's jobs (play, countdown, scores, music), then the board rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
	private final List<ActivityController<GameActivity>> games = new ArrayList<>();

	@Before
	public void knowTheMusic() {
		// Gives every data source a 1000 ms duration and a preparation delay of 0 in the shadow
		// player.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@After
	public void endGames() {
		for (ActivityController<GameActivity> game : games) {
			// Skips games that a test has already destroyed, so no lifecycle is run twice.
			if (!game.get().isDestroyed()) {
				game.pause().stop().destroy();
			}
		}
	}

	private ActivityController<GameActivity> startGame() {
		// setup() runs create, start, resume and makes the activity visible, so the game is
		// showing when this returns.
		ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
		games.add(game);
		return game;
	}

	private static GameView view(GameActivity activity) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		// Takes the first child of the content frame, where the tests expect the GameView to be.
		return (GameView) content.getChildAt(0);
	}

	private static Object field(Object owner, String name) throws Exception {
		// getDeclaredField looks only at the owner's own class, so a field inherited from a
		// superclass is not found.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	private static void setField(Object owner, String name, Object value) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(owner, value);
	}

	private static void tap(GameView view, int x, int y) {
		long now = SystemClock.uptimeMillis();
		// Aims at the centre of cell (x, y): cells are 40 pixels square from the board's draw
		// origin, so cell (1, 1) is hit at beginDrawX + 60, beginDrawY + 60.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
				view.beginDrawX + x * 40 + 20, view.beginDrawY + y * 40 + 20, 0));
	}

	private static boolean moving(GameView view) {
		// Any of the four flags, or a frame count other than 0, counts as the board still moving.
		return view.isDown || view.isClear || view.isExchange || view.isReExchange || view.moveFrame != 0;
	}

	/** Runs the frame loop until nothing moves on the board. */
	private static void settle(GameView view) {
		// At most 1000 steps of 10 ms, which is 10 seconds of looper time, before the assertion
		// below fails.
		for (int i = 0; i < 1000 && moving(view); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		assertFalse(moving(view));
	}

	private static void frames(GameView view, int count) {
		for (int i = 0; i < count; i++) {
			view.logic();
		}
	}

	/** A full board without runs: types step by one along a row and by two down a column. */
	private static void noRuns(GameView view) {
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				// Neighbours along the first index differ by 1 mod 4 and along the second by 2 mod
				// 4, so no two adjacent cells match; for example, column 0 reads 1, 3, 1, 3 down
				// its cells.
				view.body[i][j] = 1 + (i + 2 * j) % 4;
			}
		}
	}

	private static int[][] copy(int[][] body) {
		int[][] copy = new int[body.length][];
		for (int i = 0; i < body.length; i++) {
			// Each column is cloned, so later changes to the board leave the copy as it was.
			copy[i] = body[i].clone();
		}
		return copy;
	}

	private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// Up to 100 rounds of 100 ms of real time, about 10 seconds, because the countdown runs on
		// its own thread; each round also runs work posted to the main looper.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(condition.getAsBoolean());
	}

	// Jobs

	@Test
	public void playFillsTheBoardThenASwapClearsARunAndTheColumnRefills() {
		GameView view = view(startGame().get());
		settle(view);
		for (int[] column : view.body) {
			for (int type : column) {
				// Once the first fill has settled, every cell must hold a type from 1 to 8.
				assertTrue(type >= 1 && type <= 8);
			}
		}

		noRuns(view);
		// With noRuns, cells (0, 0) and (0, 2) are both 1 and (0, 1) is 3, so putting 1 at (1, 1)
		// and swapping it into (0, 1) makes exactly one run of three, while the 3 moved to (1, 1)
		// forms none.
		view.body[1][1] = 1;
		view.gameScore = 0;
		int bombs = view.bomb.vector.size();
		tap(view, 1, 1);
		// The second tap, on a neighbour, swaps at once, so the new type is in place before any
		// frame runs.
		tap(view, 0, 1);
		assertEquals(1, view.body[0][1]);
		while (view.isExchange) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		// Each cleared cell is expected to give 10 points and one bomb entry: 3 cells give 30
		// points and three more entries.
		assertEquals(30, view.gameScore);
		assertEquals(bombs + 3, view.bomb.vector.size());
		// Cleared cells hold 0 until the fall refills them.
		assertEquals(0, view.body[0][0] + view.body[0][1] + view.body[0][2]);

		settle(view);
		assertTrue(view.body[0][0] > 0 && view.body[0][1] > 0 && view.body[0][2] > 0);
	}

	@Test
	public void countdownEndsTheGameWithADialogAndHoldsWhilePaused() throws Exception {
		ActivityController<GameActivity> game = startGame();
		GameActivity activity = game.get();
		ProgressBar bar = activity.findViewById(R.id.titleprogress);
		assertEquals(100, bar.getMax());
		long begin = System.currentTimeMillis();
		waitFor(() -> bar.getProgress() == 99);
		waitFor(() -> bar.getProgress() == 98);
		assertTrue(System.currentTimeMillis() - begin >= 4500);

		// An interrupt ends the countdown's sleep at once, standing in for the next second.
		Thread thread = (Thread) field(activity, "thread");
		// While the game is paused, a woken countdown must not step, so the bar stays at 98; after
		// resume, a second interrupt lets it reach 97.
		game.pause();
		thread.interrupt();
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
		assertEquals(98, bar.getProgress());
		game.resume();
		thread.interrupt();
		waitFor(() -> bar.getProgress() == 97);

		// Setting progress to 1 makes the next step the last one; with the top score at 0, a score
		// of 10 beats it and the dialog reports success.
		view(activity).gameScore = 10;
		setField(activity, "progress", 1);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(0, bar.getProgress());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		Context app = RuntimeEnvironment.getApplication();
		// The expected message is the score label, the score, two spaces and then the success
		// text.
		assertEquals(app.getString(R.string.score) + "10  " + app.getString(R.string.seccess),
				shadowOf(dialog).getMessage().toString());
		// Pressing the positive button is expected to finish the activity.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void equallingTheTopScoreLoses() throws Exception {
		GameActivity activity = startGame().get();
		// With nothing scored, a score of 0 equals the top score of 0, which the game treats as a
		// loss.
		setField(activity, "progress", 1);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.endsWith(RuntimeEnvironment.getApplication().getString(R.string.fail)));
	}

	@Test
	public void scoreIsKeptOverAPauseAndTheTopScoreForTheNextGame() {
		ActivityController<GameActivity> game = startGame();
		GameView view = view(game.get());
		view.gameScore = 40;
		// Pause is expected to save the score and resume to load it back, so the 0 written in
		// between is replaced by 40.
		game.pause();
		view.gameScore = 0;
		game.resume();
		assertEquals(40, view.gameScore);
		game.pause().stop().destroy();

		// The destroyed game's 40 becomes the next game's top score, while the new game's own
		// score starts at 0.
		GameView next = view(startGame().get());
		assertEquals(40, next.topScore);
		assertEquals(0, next.gameScore);
	}

	@Test
	public void musicFollowsTheGameAndTheOption() throws Exception {
		ActivityController<GameActivity> game = startGame();
		// Two levels of reflection: first the activity's CMIDPlayer, then the MediaPlayer it
		// wraps.
		CMIDPlayer music = (CMIDPlayer) field(game.get(), "player");
		MediaPlayer player = (MediaPlayer) field(music, "player");
		// Calls that a real player refuses in its current state fail here too.
		shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		assertEquals(R.raw.music, shadowOf(player).getSourceResId());
		assertTrue(player.isLooping());
		assertTrue(player.isPlaying());
		game.pause();
		assertFalse(player.isPlaying());
		game.resume();
		assertTrue(player.isPlaying());
		music.stopMusic();
		assertFalse(player.isPlaying());
		music.continueMusic();
		assertTrue(player.isPlaying());

		// The music option is turned off between pause and resume; the resumed game is then
		// expected to drop its player.
		game.pause();
		RuntimeEnvironment.getApplication().getSharedPreferences("data", Context.MODE_PRIVATE)
				.edit().putBoolean("musicState", false).commit();
		game.resume();
		assertNull(field(game.get(), "player"));
		// The released wrapper must take free and then pause without throwing, even under the
		// emulated state checks.
		music.freeMusic();
		music.pauseMusic();

		// A game started with music off creates no player at all.
		assertNull(field(startGame().get(), "player"));
	}

	// Rules

	@Test
	public void swapWithoutARunIsSwappedBack() {
		GameView view = view(startGame().get());
		settle(view);
		noRuns(view);
		view.gameScore = 0;
		int[][] before = copy(view.body);
		// The two taps are on diagonal cells, yet the swap is still expected to happen; on this
		// board the swap makes no run.
		tap(view, 2, 2);
		tap(view, 3, 3);
		assertEquals(before[3][3], view.body[2][2]);
		assertEquals(before[2][2], view.body[3][3]);
		// Eight frames are expected to finish the swap and begin the swap back, and eight more to
		// end it.
		frames(view, 8);
		assertTrue(view.isReExchange);
		assertArrayEquals(before, view.body);
		frames(view, 8);
		assertFalse(moving(view));
		assertEquals(0, view.gameScore);
	}

	@Test
	public void tapsThatAreNotANeighbourOrComeMidMoveSwapNothing() {
		GameView view = view(startGame().get());
		settle(view);
		int[][] before = copy(view.body);
		tap(view, 1, 1);
		assertTrue(view.isSelected);
		// Cell (3, 1) is two cells from (1, 1), so the second tap clears the selection instead of
		// swapping.
		tap(view, 3, 1);
		assertFalse(view.isSelected);
		assertFalse(view.isExchange);

		// Taps during a fall select nothing, and during a clear a neighbouring pair must not swap.
		view.isDown = true;
		tap(view, 4, 4);
		assertFalse(view.isSelected);
		view.isDown = false;
		view.isClear = true;
		tap(view, 4, 4);
		tap(view, 4, 5);
		assertFalse(view.isExchange);
		assertArrayEquals(before, view.body);
	}

	@Test
	public void runsOfThreeOrMoreClearInRowsAndColumns() {
		GameView view = view(startGame().get());
		settle(view);
		noRuns(view);
		for (int i = 2; i < 6; i++) {
			// Four 8s run along the first index at j = 7, and three 7s along the second at i = 0;
			// noRuns never uses 7 or 8, so each run ends exactly there.
			view.body[i][7] = 8;
		}
		view.body[0][3] = view.body[0][4] = view.body[0][5] = 7;
		view.gameScore = 0;
		int bombs = view.bomb.vector.size();
		view.isDown = true;
		frames(view, 8);
		assertTrue(view.isClear);
		// Seven cleared cells at 10 points each give 70 points and seven bomb entries.
		assertEquals(70, view.gameScore);
		assertEquals(bombs + 7, view.bomb.vector.size());
		assertEquals(0, view.body[2][7] + view.body[5][7] + view.body[0][3] + view.body[0][5]);
		// The cells just past each end of the run of 8s must survive.
		assertNotEquals(0, view.body[1][7]);
		assertNotEquals(0, view.body[6][7]);
	}

	@Test
	public void aFallShiftsTheColumnAboveAGapDownAndFillsTheTopRow() {
		GameView view = view(startGame().get());
		settle(view);
		noRuns(view);
		int[][] before = copy(view.body);
		// A gap at (3, 5): the cells at j = 0 to 4 above it each move down one, with tempMove
		// reading 2 for j = 1 to 5, and j = 0 gets a new type; j = 6 and column 2 stay as they
		// were.
		view.body[3][5] = 0;
		view.isDown = true;
		frames(view, 8);
		for (int j = 1; j <= 5; j++) {
			assertEquals(before[3][j - 1], view.body[3][j]);
			assertEquals(2, view.tempMove[3][j]);
		}
		assertTrue(view.body[3][0] >= 1 && view.body[3][0] <= 8);
		assertEquals(before[3][6], view.body[3][6]);
		assertArrayEquals(before[2], view.body[2]);
	}

	@Test
	public void bombDropsACopyOnceItHasShrunkAway() {
		Bitmap block = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		// One 40-pixel image over a 320 by 455 area; ten paints are expected to shrink the entry
		// away, after which a move leaves one entry, and one more paint and move leave none.
		Bomb bomb = new Bomb(new Bitmap[] {block}, 320, 455);
		bomb.add(0, 67, 0);
		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 455, Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 10; i++) {
			bomb.paint(canvas, new Paint());
		}
		bomb.move();
		assertEquals(1, bomb.vector.size());
		bomb.paint(canvas, new Paint());
		bomb.move();
		assertTrue(bomb.vector.isEmpty());
	}
}
