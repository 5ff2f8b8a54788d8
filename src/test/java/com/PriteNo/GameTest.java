/*
 * Robolectric tests that play whole games through the Game helper. Each test scripts the random
 * numbers in chooseOptions to lay out bugs and piece colours, taps to start, moves and drops
 * pieces with keys, touches or sensors, and then checks state that Game reads from the loop thread
 * by reflection. The board is read back through occupied and blocks as "column,row" pairs, with
 * row 0 at the bottom. The after-method closes each game, so tests do not share a running
 * activity.
 */
package com.PriteNo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

	private Game game;

	@After
	public void closeGame() {
		// A test that fails before it assigns game leaves the field null.
		if (game != null) game.close();
	}

	@Test
	public void playerSetupStartsTheGameWhichAsksForItsOptions() {
		game = Game.fromPlayerSetup("Ann");
		assertEquals(GameplayOptions.class.getName(), shadowOf(game.activity).peekNextStartedActivityForResult().intent.getComponent().getClassName());
		// The bugs after the first all draw the cell (0,0): after 101 misses in a row the placing
		// starts over.
		game.chooseOptions(2, 3, Collections.nCopies(2 + 2 * 2 + 99 * 3, 0).toArray(new Integer[0]));

		// After the options the game waits for a tap before it runs.
		assertEquals(GameboardThread.STATE_WAITING, game.thread.getAppState());
		assertEquals("点击开始", game.status());
		assertEquals(3, game.level());
		assertEquals(2, game.get("difficulty"));
		// Four bugs per level plus four: level 3 gives 16, and the board must hold exactly that
		// many blocks.
		assertEquals(3 * 4 + 4, game.bugCount());
		assertEquals(3 * 4 + 4, occupied().size());

		// Backing out of the options ends the game screen through the splash screen.
		Game other = Game.fromPlayerSetup("Ann");
		// The second game is closed in finally because the after-method only closes the field.
		try {
			Intent request = shadowOf(other.activity).getNextStartedActivityForResult().intent;
			shadowOf(other.activity).receiveResult(request, Activity.RESULT_CANCELED, null);
			assertTrue(other.activity.isFinishing());
			assertEquals(SplashScreen.class.getName(), other.backToPlayerSetup().getComponent().getClassName());
		} finally {
			other.close();
		}
	}

	@Test
	public void gettingStartedDialogHidesForTwoMinutesOrForGood() throws Exception {
		game = Game.fromPlayerSetup("Ann").chooseOptions(1, 0);
		// Leaving and coming back to a fresh game shows the getting-started dialog.
		AlertDialog dialog = comeBackToTheGame();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		// The same dialog object means no new dialog was shown within the two minutes.
		assertSame(dialog, comeBackToTheGame());

		Field shown = PriteNo.class.getDeclaredField("lastQuickHelpShown");
		shown.setAccessible(true);
		// 121 seconds ago is past the two-minute wait, so coming back shows the dialog again.
		shown.setLong(null, System.currentTimeMillis() - 121000);
		dialog = comeBackToTheGame();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The neutral button stores the choice to hide the dialog for good.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(game.activity).getBoolean("showGettingStarted", true));
		shown.setLong(null, 0);
		// With the last-shown time reset to 0 the wait is long over, yet no new dialog appears,
		// since the stored preference now hides it.
		assertSame(dialog, comeBackToTheGame());
	}

	private AlertDialog comeBackToTheGame() {
		// Going through restart and resume as Android does when returning to the screen; the
		// resume restarts the loop thread.
		game.controller.pause().stop().restart().resume();
		// The resumed loop must be parked again so that the test keeps running the frames itself.
		game.holdLoop();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void keysMoveTurnSpeedUpAndDropThePiece() {
		game = Game.fromPlayerSetup("Ann").chooseOptions(1, 0);
		// A tap leaves the waiting state and starts play.
		game.tap();
		assertEquals(GameboardThread.STATE_RUNNING, game.thread.getAppState());
		GamePiece piece = game.piece();

		// The piece starts with its left half in column 3, so one right step gives 4.
		game.key(KeyEvent.KEYCODE_D);
		assertEquals(4, piece.getColumnOfLeft());
		game.key(KeyEvent.KEYCODE_A);
		game.key(KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(2, piece.getColumnOfLeft());
		game.key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(3, piece.getColumnOfLeft());

		game.key(KeyEvent.KEYCODE_W);
		// A colour in cell (0,1) means the piece stands upright; each turn key toggles it.
		assertTrue(piece.getColor(0, 1) >= 0);
		game.key(KeyEvent.KEYCODE_DPAD_UP);
		assertTrue(piece.getColor(0, 1) < 0);
		game.key(KeyEvent.KEYCODE_VOLUME_UP);
		assertTrue(piece.getColor(0, 1) >= 0);

		for (int key : new int[] { KeyEvent.KEYCODE_S, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN }) {
			game.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
			// The speed follows the key at once: medium while held, normal on release, with no
			// frame run between.
			assertEquals(GamePiece.MEDIUM_DROP_SPEED, piece.dy, 0);
			game.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
			assertEquals(GamePiece.NORMAL_DROP_SPEED, piece.dy, 0);
		}

		// Enter drops the piece fast.
		game.key(KeyEvent.KEYCODE_ENTER);
		assertEquals(GamePiece.FAST_DROP_SPEED, piece.dy, 0);
		// Once dropped fast the piece ignores sideways keys, so the column stays 3.
		game.key(KeyEvent.KEYCODE_D);
		assertEquals(3, piece.getColumnOfLeft());
		game.settle();
		assertEquals(1, game.get("piecesDroppedThisLevel"));
	}

	@Test
	public void touchTrackballAndTiltMoveTurnAndDropThePiece() throws Exception {
		// Turns on the tilt input, which the activity registers for when the game screen starts.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("inputMotion", true).commit();
		game = Game.fromPlayerSetup("Ann").chooseOptions(1, 0);
		game.tap();
		GamePiece piece = game.piece();

		// A drag moves by whole columns, 21 pixels each on this board.
		game.touch(MotionEvent.ACTION_DOWN, 100, 300);
		// A 45-pixel drag is two whole 21-pixel columns, so column 3 becomes 5.
		game.touch(MotionEvent.ACTION_MOVE, 145, 300);
		// The frame between the moves lets the game apply the first drag before the next move
		// event.
		game.frames(1);
		game.touch(MotionEvent.ACTION_MOVE, 145, 300);
		game.touch(MotionEvent.ACTION_UP, 145, 300);
		assertEquals(5, piece.getColumnOfLeft());

		game.touch(MotionEvent.ACTION_DOWN, 100, 300);
		game.touch(MotionEvent.ACTION_MOVE, 100, 250);
		assertTrue("a swipe up turns", piece.getColor(0, 1) >= 0);
		game.touch(MotionEvent.ACTION_UP, 100, 250);
		game.touch(MotionEvent.ACTION_DOWN, 100, 300);
		game.touch(MotionEvent.ACTION_MOVE, 100, 350);
		assertEquals(GamePiece.TOUCH_DROP_SPEED, piece.dy, 0);
		game.touch(MotionEvent.ACTION_UP, 100, 350);
		assertEquals(GamePiece.NORMAL_DROP_SPEED, piece.dy, 0);
		game.tap();
		assertTrue("a tap turns", piece.getColor(0, 1) < 0);

		assertNotNull(game.activity.mSensorManager);
		// A tilt of -8 moves the piece one column left on the next frame.
		game.view.onSensorChanged(SensorManager.SENSOR_ORIENTATION, new float[] { 0, 0, -8 });
		game.frames(1);
		assertEquals(4, piece.getColumnOfLeft());
		game.view.onSensorChanged(SensorManager.SENSOR_ORIENTATION, new float[] { 0, 0, 0 });

		// A trackball move of -2 steps one column left, from 4 back to 3.
		game.view.dispatchTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, -2, 0, 0));
		game.frames(1);
		assertEquals(3, piece.getColumnOfLeft());
		Thread.sleep(300); // the trackball turns the piece at most every 275 ms
		game.view.dispatchTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, -2, 0));
		assertTrue("the trackball turns", piece.getColor(0, 1) >= 0);
		// After those single steps, a held key still moves the piece column after column.
		game.frames(1);
		game.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_D));
		game.frames(5);
		game.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_D));
		assertTrue(piece.getColumnOfLeft() > 4);
		// A click on the board drops the piece fast, as Enter does.
		game.view.performClick();
		assertEquals(GamePiece.FAST_DROP_SPEED, piece.dy, 0);
	}

	@Test
	public void runsAcrossAndDownClearEachBugOnceScoredByDifficulty() {
		// Level 1: eight bugs; five of colour 0 around column 3, which an upright piece of colour 0
		// completes into a row of five and a column of four at once.
		game = Game.fromPlayerSetup("Ann").chooseOptions(3, 1,
				6, 7, 6, 0, 0, 3, 0, 1, 3, 0, 2, 1, 0, 2, 2, 0, 2, 4, 0, 2, 5,
				0, 0);
		// One upright colour-0 piece in column 3 rests on the bugs at rows 0 and 1 and completes
		// both runs.
		game.tap();
		game.place(true, 3);

		assertEquals(2, game.bugCount());
		// Each cleared bug is worth twice the one before, times difficulty 3: 300 × (1 + 2 + … +
		// 32) = 18900 for six bugs, the block in both runs counted once.
		assertEquals(3 * 100 * (1 + 2 + 4 + 8 + 16 + 32), game.score());
		assertEquals("[0,6, 7,6]", blocks());
	}

	@Test
	public void aHalfLeftHangingFallsAndItsClearDoublesInTheChain() {
		game = Game.fromPlayerSetup("Ann").chooseOptions(1, 0,
				0, 0, 0, 1, 1, 0, 2, 5, 7,
				0, 0, 1, 1, 0, 1);
		// Two upright pieces fill columns 0 and 1 above the bugs without clearing anything.
		game.tap();
		game.place(true, 0);
		game.place(true, 1);
		assertEquals(0, game.score());
		// Its left half completes column 0; its right half hangs over column 1, falls, completes it.
		game.place(false, 0);

		// The column clear scores 100, then the fallen half's clear counts twice, 200, as the
		// second link of the chain.
		assertEquals(100 + 200, game.score());
		assertEquals(2, game.bugCount());
		assertEquals(2, game.get("biggestCombo"));
		assertEquals("[0,0, 7,5]", blocks());
	}

	@Test
	public void piecesLandOnTheFloorAndOnBlocksAndTurnOffTheRightWall() {
		game = Game.fromPlayerSetup("Ann").chooseOptions(1, 0,
				6, 0, 6, 1, 6, 2, 2, 6, 3,
				0, 1, 1, 0);
		game.tap();
		// Upright, the piece can reach column 7 against the right wall.
		game.key(KeyEvent.KEYCODE_W);
		while (game.piece().getColumnOfLeft() < 7) game.key(KeyEvent.KEYCODE_D);
		// Turning flat at the wall pushes the piece left to column 6 instead of refusing.
		game.key(KeyEvent.KEYCODE_W);
		assertEquals(6, game.piece().getColumnOfLeft());
		assertTrue(game.piece().getColor(1, 0) >= 0);
		game.place(false, 6);
		game.place(false, 6);

		assertEquals("[0,6, 1,6, 2,6, 3,6, 6,0, 6,1, 7,0, 7,1]", blocks());
		// Each piece block lies beside its sibling in the same row, so every piece landed flat.
		for (GameBlock block : occupied()) {
			if (!block.isBug) assertEquals(block.row, block.getSibling().row);
		}
	}

	@Test
	public void clearingTheLastBugLevelsUpAndATapStartsTheNextLevel() {
		game = Game.fromPlayerSetup("Ann").chooseOptions(1, 0,
				0, 0, 0, 1, 0, 2, 0, 0, 3,
				0, 0, 2, 2, 1, 1, 2, 1);
		// The first piece lands out of the way in column 4 before the clearing pieces.
		game.tap();
		game.place(false, 4);
		game.place(true, 0);
		game.place(true, 1);
		assertEquals(2, game.bugCount());
		game.place(false, 0);

		assertEquals(0, game.bugCount());
		// Clearing the last bug ends the level and waits for a tap.
		assertEquals(GameboardThread.STATE_LEVEL_UP, game.thread.getAppState());
		assertEquals("过关！\n点击进入下一关", game.status());
		// The tap starts level 1, whose eight bugs are the only blocks on the new board.
		game.tap();
		assertEquals(GameboardThread.STATE_RUNNING, game.thread.getAppState());
		assertEquals(1, game.level());
		assertEquals(8, game.bugCount());
		assertEquals(8, occupied().size());
	}

	@Test
	public void aGameOverWithoutARecordLosesAndOneWithARecordWins() {
		game = Game.fromPlayerSetup("Ann").chooseOptions(1, 0,
				0, 0, 0, 1, 0, 6, 1, 0, 7,
				0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 0,
				0, 0, 0, 1, 0, 4, 0, 0, 5,
				0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1);
		SharedPreferences file = game.activity.getSharedPreferences(PriteNo.PREFS_NAME, Context.MODE_PRIVATE);
		// Both games below run on this one activity, so the second starts from a tap after the
		// first is lost.
		game.tap();
		game.stackToTheTop();
		assertEquals(GameboardThread.STATE_LOSE, game.thread.getAppState());
		assertEquals("游戏结束\n点击重新开始", game.status());
		// The first game ends with score 0 and leaves no pending record.
		assertFalse(file.contains("new_high_score"));

		game.tap();
		assertEquals(GameboardThread.STATE_RUNNING, game.thread.getAppState());
		// This flat piece clears and scores 300 before the stack fills again.
		game.place(false, 6);
		assertEquals(300, game.score());
		game.stackToTheTop();
		assertEquals(GameboardThread.STATE_WIN, game.thread.getAppState());
		assertEquals("新纪录！\n点击查看高分榜", game.status());
		assertEquals(300, file.getInt("new_high_score", 0));

		assertEquals(2, game.get("biggestCombo"));
		game.tap();
		// The tap after a record opens the high-score screen, which takes in the pending record.
		assertEquals(HighScore.class.getName(), shadowOf(game.activity).getNextStartedActivity().getComponent().getClassName());

		// Back from the high scores, a new game starts with no combo of the last one.
		game.controller.pause().stop().restart().resume();
		// Parks the loop again after the restart, before the options are answered.
		game.holdLoop();
		game.chooseOptions(1, 0);
		assertEquals(GameboardThread.STATE_WAITING, game.thread.getAppState());
		assertEquals(0, game.get("biggestCombo"));
	}

	@Test
	public void pausesWhenLeftOrUnfocusedAndASavedGameComesBackWhole() {
		game = Game.fromPlayerSetup("Ann").chooseOptions(1, 0,
				6, 0, 6, 1, 0, 0, 0, 0, 1,
				0, 0, 1, 2, 2, 1);
		game.tap();
		game.place(false, 2);
		game.place(false, 5);
		game.key(KeyEvent.KEYCODE_W);
		game.key(KeyEvent.KEYCODE_A);
		game.key(KeyEvent.KEYCODE_A);

		// Pausing the activity pauses the game and shows the resume prompt.
		game.controller.pause();
		assertEquals(GameboardThread.STATE_PAUSE, game.thread.getAppState());
		assertEquals("已暂停\n点击继续", game.status());
		game.controller.resume();
		game.holdLoop();
		game.tap();
		assertEquals(GameboardThread.STATE_RUNNING, game.thread.getAppState());
		// Losing window focus also pauses a running game.
		game.view.onWindowFocusChanged(false);
		assertEquals(GameboardThread.STATE_PAUSE, game.thread.getAppState());

		// Android keeps the state as a parcel while the activity is gone.
		Bundle state = new Bundle();
		// Passing the state through a Parcel checks that everything saved can be written and read
		// back, not only held in the same Bundle.
		game.controller.saveInstanceState(state);
		Parcel parcel = Parcel.obtain();
		state.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		// The rebuilt Bundle is what Android would give a recreated game screen.
		Bundle kept = Bundle.CREATOR.createFromParcel(parcel);
		game.close();
		game = new Game(kept);

		assertEquals(GameboardThread.STATE_PAUSE, game.thread.getAppState());
		assertEquals(300, game.score());
		assertEquals(2, game.bugCount());
		assertEquals("[0,6, 1,6, 5,0, 6,0]", blocks());
		// The only piece left lies in columns 5 and 6, so each block's sibling sits at 11 minus
		// its column.
		for (GameBlock block : occupied()) {
			if (!block.isBug) assertEquals(11 - block.column, block.getSibling().column);
		}
		assertEquals(1, game.piece().getColumnOfLeft());
		assertEquals(1, game.piece().getColor(0, 0));
		assertEquals(2, game.piece().getColor(0, 1));
		game.tap();
		assertEquals(GameboardThread.STATE_RUNNING, game.thread.getAppState());
	}

	@SuppressWarnings("unchecked")
	private List<GameBlock> occupied() {
		// The loop thread's own list, read live by reflection.
		return (List<GameBlock>) game.get("mOccupiedPositions");
	}

	/** The board's blocks as "column,row", in order. */
	private String blocks() {
		TreeMap<Integer, String> sorted = new TreeMap<Integer, String>();
		// The key column × 100 + row sorts by column, then row, while rows stay below 100; a block
		// at column 7, row 5 gets 705 and "7,5".
		for (GameBlock block : occupied()) sorted.put(block.column * 100 + block.row, block.column + "," + block.row);
		return sorted.values().toString();
	}
}
