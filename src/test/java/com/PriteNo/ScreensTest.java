/*
 * Robolectric tests for the screens around the game: the launcher entry and the splash tap, name
 * checks and storage in player setup, level bounds and the returned choice in gameplay options,
 * paging in help, the options menu of every screen, and the crash handler. Each check builds
 * activities fresh, so anything a first activity stores shows in a second one set up within the
 * same test. checkMenu selects every menu item in turn and records which screen each item starts.
 */
package com.PriteNo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Test
	public void launcherOpensSplashAndATapOpensPlayerSetup() {
		Context app = RuntimeEnvironment.getApplication();
		// The launch intent comes from the manifest's launcher entry, so this assertion checks
		// which screen the app opens first.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(SplashScreen.class.getName(), launch.getComponent().getClassName());

		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
		// The splash view is the first child of the content frame.
		SplashScreenView view = (SplashScreenView) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
		// A full down, move and up gesture at (10, 10); obtain takes down time, event time,
		// action, x, y and meta state.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP }) {
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
		}

		assertEquals(PlayerSetup.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		// One tap opens one screen.
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void playerSetupRefusesAnEmptyNameThenStoresNameAndLocationAndStartsTheGame() {
		PlayerSetup setup = Robolectric.setupActivity(PlayerSetup.class);

		// An empty name must bring up a dialog and start no screen.
		setup.findViewById(R.id.startButton).performClick();
		AlertDialog refusal = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(refusal.isShowing());
		assertNull(shadowOf(setup).getNextStartedActivity());

		((EditText) setup.findViewById(R.id.playerName)).setText("Ann");
		((EditText) setup.findViewById(R.id.location)).setText("Oslo");
		setup.findViewById(R.id.startButton).performClick();

		// Name and location go into the default shared preferences, and the game screen PriteNo is
		// started.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(setup);
		assertEquals("Ann", prefs.getString("onlineHighScoreName", null));
		assertEquals("Oslo", prefs.getString("onlineHighScoreLocation", null));
		assertEquals(PriteNo.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
		// The next visit shows what was saved.
		PlayerSetup again = Robolectric.setupActivity(PlayerSetup.class);
		assertEquals("Ann", ((EditText) again.findViewById(R.id.playerName)).getText().toString());
	}

	@Test
	public void gameplayOptionsKeepTheLevelBetween00And20AndHandBackTheChoice() {
		GameplayOptions options = Robolectric.setupActivity(GameplayOptions.class);
		TextView level = (TextView) options.findViewById(R.id.startingLevel);
		// The level is shown as two digits, zero-padded, and starts at 00.
		assertEquals("00", level.getText().toString());
		// Subtracting at 00 leaves 00, so the level never goes below zero.
		options.findViewById(R.id.subLevel).performClick();
		assertEquals("00", level.getText().toString());
		// Twenty-five additions would pass 20, but the level stops at 20.
		for (int i = 0; i < 25; i++) options.findViewById(R.id.addLevel).performClick();
		assertEquals("20", level.getText().toString());
		options.findViewById(R.id.subLevel).performClick();
		assertEquals("19", level.getText().toString());

		// The difficulty3 button gives difficulty 3 in both the result intent and the stored
		// prefs.
		options.findViewById(R.id.difficulty3).performClick();
		options.findViewById(R.id.startButton).performClick();

		// Start finishes the screen with RESULT_OK and hands the choice back, and also writes it
		// to the game's own prefs file.
		assertTrue(options.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(options).getResultCode());
		Intent result = shadowOf(options).getResultIntent();
		assertEquals(3, result.getIntExtra("difficulty", 0));
		assertEquals(19, result.getIntExtra("startingLevel", 0));
		SharedPreferences stored = options.getSharedPreferences(PriteNo.PREFS_NAME, Context.MODE_PRIVATE);
		assertEquals(3, stored.getInt("difficulty", 0));
		assertEquals(19, stored.getInt("startingLevel", 0));
		// The next visit starts from the stored choice.
		GameplayOptions again = Robolectric.setupActivity(GameplayOptions.class);
		assertEquals("19", ((TextView) again.findViewById(R.id.startingLevel)).getText().toString());
	}

	@Test
	public void helpPagesFromOneToFourAndStopsAtBothEnds() {
		Help help = Robolectric.setupActivity(Help.class);
		TextView page = (TextView) help.findViewById(R.id.currentPageTxt);
		// The page counter reads "current / total"; a previous-page click on page 1 leaves it
		// unchanged.
		assertEquals("1 / 4", page.getText().toString());
		help.findViewById(R.id.prevPageButton).performClick();
		assertEquals("1 / 4", page.getText().toString());
		for (int i = 2; i <= 4; i++) {
			help.findViewById(R.id.nextPageButton).performClick();
			assertEquals(i + " / 4", page.getText().toString());
		}
		help.findViewById(R.id.nextPageButton).performClick();
		assertEquals("4 / 4", page.getText().toString());
		help.findViewById(R.id.prevPageButton).performClick();
		assertEquals("3 / 4", page.getText().toString());
	}

	@Test
	public void everyMenuOpensHighScoresOptionsStartStopAndHelp() {
		// Each entry pairs a menu title with the short name of the screen it starts, in menu
		// order.
		checkMenu(Robolectric.setupActivity(SplashScreen.class), "高分榜 HighScore", "选项 EditPreferences", "开始 PlayerSetup", "帮助 Help");
		checkMenu(Robolectric.setupActivity(PlayerSetup.class), "高分榜 HighScore", "选项 EditPreferences", "停止 SplashScreen", "帮助 Help");
		checkMenu(Robolectric.setupActivity(GameplayOptions.class), "高分榜 HighScore", "选项 EditPreferences", "停止 SplashScreen", "帮助 Help");
		checkMenu(Robolectric.setupActivity(Help.class), "开始 PriteNo", "高分榜 HighScore", "选项 EditPreferences", "停止 SplashScreen");

		// The game screen is built through a controller so that the finally block can take it
		// down.
		ActivityController<PriteNo> game = Robolectric.buildActivity(PriteNo.class).setup();
		try {
			// Drops any activity started during setup, so checkMenu sees only the starts caused by
			// the menu.
			shadowOf(game.get()).getNextStartedActivity();
			// On the game screen, Stop starts no activity itself ("-"); it finishes the screen
			// instead.
			checkMenu(game.get(), "高分榜 HighScore", "选项 EditPreferences", "停止 -", "帮助 Help");
			// Stop ends the game screen and hands back the way to the splash screen.
			assertTrue(game.get().isFinishing());
			assertEquals(SplashScreen.class.getName(), shadowOf(game.get()).getResultIntent().getComponent().getClassName());
		} finally {
			// Pausing, stopping and destroying the game activity runs even when an assertion
			// fails.
			game.pause().stop().destroy();
		}
	}

	/** Each expected entry is "title opened-screen", in menu order; "-" opens none. */
	private static void checkMenu(Activity activity, String... expected) {
		Menu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		List<String> seen = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			assertTrue(activity.onOptionsItemSelected(item));
			Intent started = shadowOf(activity).getNextStartedActivity();
			seen.add(item.getTitle() + " " + (started == null ? "-" : started.getComponent().getShortClassName().substring(1)));
		}
		assertEquals(activity.getClass().getSimpleName(), java.util.Arrays.asList(expected), seen);
	}

	@Test
	public void screensInstallACrashHandlerThatLogsAndHandsOnToThePreviousOne() {
		// The default handler is shared by the whole JVM, so it is restored in finally to keep it
		// from leaking into other tests.
		Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
		final List<Throwable> handedOn = new ArrayList<Throwable>();
		// This recording handler acts as the handler in place before the screens start.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				handedOn.add(e);
			}
		});
		try {
			// Setting up two screens shows that, however many install the handler, a crash still
			// reaches the earlier handler exactly once.
			Robolectric.setupActivity(PlayerSetup.class);
			Robolectric.setupActivity(GameplayOptions.class);
			Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
			assertTrue(installed instanceof CustomExceptionHandler);

			RuntimeException crash = new RuntimeException("boom");
			// Calling the handler directly, instead of throwing, leaves the test thread alive.
			installed.uncaughtException(Thread.currentThread(), crash);
			assertEquals(1, handedOn.size());
			assertEquals(crash, handedOn.get(0));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(original);
		}
	}
}
