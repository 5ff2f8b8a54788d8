package com.PriteNo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Random;

/**
 * A game started the way the app starts it (PlayerSetup, PriteNo, GameplayOptions), with the
 * loop thread held so that a test runs the game's frames itself, 50 ms of game time each, and
 * with the game's random numbers scripted.
 */
class Game {

	/** Answers nextInt from a script, then from a seeded sequence. */
	static class ScriptedRandom extends Random {
		final Deque<Integer> answers = new ArrayDeque<Integer>();

		ScriptedRandom() {
			super(1);
		}

		@Override
		public int nextInt(int bound) {
			Integer answer = answers.poll();
			return answer == null ? super.nextInt(bound) : answer;
		}
	}

	final ActivityController<PriteNo> controller;
	final PriteNo activity;
	final PriteNoView view;
	final GameboardThread thread;
	final ScriptedRandom random = new ScriptedRandom();
	private PlayerSetup playerSetup;
	private Intent intent;

	Game(Intent intent) {
		this(Robolectric.buildActivity(PriteNo.class, intent).setup());
	}

	/** The game screen recreated from the state that Android kept. */
	Game(Bundle savedInstanceState) {
		this(Robolectric.buildActivity(PriteNo.class).setup(savedInstanceState));
	}

	private Game(ActivityController<PriteNo> started) {
		controller = started;
		activity = controller.get();
		view = (PriteNoView) activity.findViewById(R.id.gameboard);
		thread = view.getThread();
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(view.getHolder());
			callback.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, 320, 480);
		}
		holdLoop();
		thread.random = random;
	}

	/** PlayerSetup starts the game with the given player name. */
	static Game fromPlayerSetup(String name) {
		PlayerSetup setup = Robolectric.setupActivity(PlayerSetup.class);
		((EditText) setup.findViewById(R.id.playerName)).setText(name);
		setup.findViewById(R.id.startButton).performClick();
		Intent intent = shadowOf(setup).getNextStartedActivity();
		Game game = new Game(intent);
		game.playerSetup = setup;
		game.intent = intent;
		return game;
	}

	/** Hands the game's result back to the PlayerSetup that started it; returns what that starts. */
	Intent backToPlayerSetup() {
		shadowOf(playerSetup).receiveResult(intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
		return shadowOf(playerSetup).getNextStartedActivity();
	}

	/**
	 * Answers the options screen that the game asked for, as a player does; the script is what
	 * the random numbers give from then on: each bug's colour (after the first three), row and
	 * column, then the left and right colours of each piece.
	 */
	Game chooseOptions(int difficulty, int level, Integer... script) {
		random.answers.addAll(Arrays.asList(0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
		random.answers.addAll(Arrays.asList(script));
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		GameplayOptions options = Robolectric.buildActivity(GameplayOptions.class, request).setup().get();
		int[] buttons = { R.id.difficulty1, R.id.difficulty2, R.id.difficulty3 };
		options.findViewById(buttons[difficulty - 1]).performClick();
		for (int i = 0; i < level; i++) options.findViewById(R.id.addLevel).performClick();
		options.findViewById(R.id.startButton).performClick();
		shadowOf(activity).receiveResult(request, shadowOf(options).getResultCode(), shadowOf(options).getResultIntent());
		// The first piece was drawn before the script; it takes the script's next colours as a
		// landed piece's successor does.
		piece().createPreviewPiece();
		piece().createNewPiece();
		return this;
	}

	/** Turns the piece upright if asked, moves it to the column with the keys and drops it. */
	void place(boolean upright, int column) {
		if (upright) key(KeyEvent.KEYCODE_W);
		while (piece().getColumnOfLeft() < column) key(KeyEvent.KEYCODE_D);
		while (piece().getColumnOfLeft() > column) key(KeyEvent.KEYCODE_A);
		key(KeyEvent.KEYCODE_ENTER);
		settle();
	}

	/** Drops upright pieces in column 3 until the game is over. */
	void stackToTheTop() {
		for (int i = 0; i < 12 && thread.getAppState() == GameboardThread.STATE_RUNNING; i++) place(true, 3);
	}

	/** Parks the loop thread at the start of its next frame. */
	void holdLoop() {
		thread.pauseThread();
		while (thread.getState() != Thread.State.WAITING) Thread.yield();
	}

	/** Runs the game for the given number of 50 ms frames. */
	void frames(int count) {
		try {
			Method update = GameboardThread.class.getDeclaredMethod("updateGame");
			update.setAccessible(true);
			for (int i = 0; i < count; i++) {
				set("mLastTime", System.currentTimeMillis() - 50);
				set("mAnimationStartTime", (Long) get("mAnimationStartTime") - 50);
				update.invoke(thread);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Runs frames until nothing falls, blinks or waits to land, at most 50 s of game time. */
	void settle() {
		for (int i = 0; i < 1000 && thread.getAppState() == GameboardThread.STATE_RUNNING; i++) {
			int drops = (Integer) get("piecesDroppedThisLevel");
			frames(1);
			if (drops != (Integer) get("piecesDroppedThisLevel")) {
				while (thread.getAppState() == GameboardThread.STATE_RUNNING
						&& (Boolean.TRUE.equals(get("mAnimateClearedBlocks")) || Boolean.TRUE.equals(get("mAnimateFallingBlocks")))) frames(1);
				return;
			}
		}
	}

	GamePiece piece() {
		return (GamePiece) get("piece");
	}

	int score() {
		return (Integer) get("score");
	}

	int bugCount() {
		return (Integer) get("bugCount");
	}

	int level() {
		return (Integer) get("level");
	}

	/** A key pressed for one frame; returns whether the game took the key down. */
	boolean key(int keyCode) {
		boolean taken = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		frames(1);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		return taken;
	}

	/** A tap on the board. */
	void tap() {
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		touch(MotionEvent.ACTION_UP, 100, 100);
	}

	void touch(int action, float x, float y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/** The status text that the game shows, once the main thread has had the game's messages. */
	String status() {
		shadowOf(Looper.getMainLooper()).idle();
		return ((TextView) activity.findViewById(R.id.text)).getText().toString();
	}

	void close() {
		controller.pause().stop().destroy();
	}

	Object get(String name) {
		try {
			Field field = GameboardThread.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(thread);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private void set(String name, Object value) {
		try {
			Field field = GameboardThread.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(thread, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
