/*
 * Robolectric tests for the high-score screen. They cover how records enter the local list, how
 * game stats are uploaded to the score server on loopback, how the internet tab reads the top
 * games back, and the error text shown when no server answers. openAfterARecord seeds a pending
 * record the way the game leaves it and opens HighScore. rows flattens the table into a short
 * string that one assertion can check. The server answers on its own threads, so the tests poll it
 * with awaitGames and pump the main looper with idle while a download finishes.
 */
package com.PriteNo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import scoreserver.ScoreServer;

@RunWith(RobolectricTestRunner.class)
public class HighScoreTest {

	private ScoreServer server;
	private Game game;

	/**
	 * The game closes first and the server stops after it, so the port is free for the next test,
	 * which opens a new server on the same DEFAULT_PORT.
	 */
	@After
	public void stop() {
		if (game != null) game.close();
		if (server != null) server.stop();
	}

	@Test
	public void aRecordEntersTheLocalListAtItsRankUnderThePlayersNameOnce() throws Exception {
		// The server must be listening before any record is opened, because opening the screen
		// with a record sends that game's stats.
		server = new ScoreServer(ScoreServer.DEFAULT_PORT);
		// In an empty list the first record takes rank 1, and rows marks it "new" because only the
		// fresh row gets a ColorDrawable background.
		HighScore screen = openAfterARecord("Bob", 500, 3);
		assertEquals("[1 Bob 500 3 new]", rows(screen));
		assertEquals("Bob", text(screen, R.id.maxComboName));

		screen = openAfterARecord("Ann", 300, 5);
		assertEquals("[1 Bob 500 3, 2 Ann 300 5 new]", rows(screen));
		assertEquals("Ann", text(screen, R.id.maxComboName));
		assertEquals("最高连击纪录: 5", text(screen, R.id.maxComboText));
		// A lower combo leaves the record where it is.
		screen = openAfterARecord("Cy", 400, 4);
		// A score of 400 falls between 500 and 300, so it takes rank 2 and pushes the 300 entry
		// down to rank 3.
		assertEquals("[1 Bob 500 3, 2 Cy 400 4 new, 3 Ann 300 5]", rows(screen));
		assertEquals("Ann", text(screen, R.id.maxComboName));

		// Opened again, from a menu, the list is the same and nothing is new.
		screen = Robolectric.setupActivity(HighScore.class);
		assertEquals("[1 Bob 500 3, 2 Cy 400 4, 3 Ann 300 5]", rows(screen));
		// getLocalHighScores reads the same prefs file that file() opens, and it pads the list to
		// at least ten slots; here index 1 is rank 2.
		List<HighScoreContainer> local = HighScore.getLocalHighScores(file());
		assertTrue(local.size() >= 10);
		assertEquals(400, local.get(1).score);
		// Slots past the three records have a null name, and getDisplayName shows them as "_ _ _",
		// which is why rows skips that text.
		assertNull(local.get(3).name);
		assertEquals("_ _ _", local.get(9).getDisplayName());

		// Each record's game stats went to the score server.
		awaitGames(3);
		// The server keeps uploads in arrival order, so index 2 is the third record opened.
		assertEquals("Cy", server.getGames().get(2).get("name"));
	}

	@Test
	public void aLostGamesStatsReachTheServerAndTheInternetTabListsTheUploadedGames() throws Exception {
		server = new ScoreServer(ScoreServer.DEFAULT_PORT);
		game = Game.fromPlayerSetup("Ann").chooseOptions(1, 0,
				0, 0, 0, 1, 0, 6, 1, 0, 7,
				0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1);
		// The location goes into the default shared preferences, not the game's own prefs file,
		// and is set before the loss so the upload carries it.
		PreferenceManager.getDefaultSharedPreferences(game.activity).edit().putString("onlineHighScoreLocation", "Oslo").commit();
		game.tap();
		game.stackToTheTop();
		assertEquals(GameboardThread.STATE_LOSE, game.thread.getAppState());

		awaitGames(1);
		Map<String, String> lost = server.getGames().get(0);
		assertEquals("Ann", lost.get("name"));
		assertEquals("Oslo", lost.get("location"));
		assertEquals("0", lost.get("score"));
		// The upload's install_id and gameCounter must match what the game keeps in its own prefs
		// file.
		assertEquals(file().getString("install_id", null), lost.get("install_id"));
		assertEquals(String.valueOf(file().getInt("gameCounter", 0)), lost.get("gameCounter"));

		// The lost game does not enter the local list: after this record the local tab shows only
		// the 700 row.
		HighScore screen = openAfterARecord("Ann", 700, 4);
		awaitGames(2);
		screen.findViewById(R.id.internetScoresButton).performClick();
		// The message is still visible right after the click, so the fetch runs off the main
		// thread.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.downloadingMessage).getVisibility());
		// Polls up to 200 rounds of about 25 ms each, roughly five seconds, and stops once the
		// message is hidden.
		for (int i = 0; i < 200 && screen.findViewById(R.id.downloadingMessage).getVisibility() == View.VISIBLE; i++) idle();
		// The server sorts by score, best first, so 700 comes before 0. The lost game sent no
		// combo, the server replies with an empty combo field, and the screen shows "-". Internet
		// rows show the location in parentheses after the name.
		assertEquals("[1 Ann (Oslo) 700 4, 2 Ann (Oslo) 0 -]", rows(screen));

		screen.findViewById(R.id.localScoresButton).performClick();
		// Switching back redraws the local list, and the record opened on this same screen is
		// still marked new.
		assertEquals("[1 Ann 700 4 new]", rows(screen));
	}

	@Test
	public void withTheServerDownTheInternetTabShowsItsError() throws Exception {
		// No ScoreServer is started here, so the download cannot connect.
		HighScore screen = Robolectric.setupActivity(HighScore.class);
		screen.findViewById(R.id.internetScoresButton).performClick();
		// Text beginning with "正在下载" marks a download still in progress; the loop waits for it to
		// be replaced.
		for (int i = 0; i < 200 && text(screen, R.id.downloadingMessage).startsWith("正在下载"); i++) idle();
		assertEquals("无法下载网络高分榜，请稍后再试。", text(screen, R.id.downloadingMessage));
		assertEquals("[]", rows(screen));
	}

	/** HighScore opened as the game opens it after a record by the named player. */
	private static HighScore openAfterARecord(String player, int score, int combo) {
		// The record takes its name from onlineHighScoreName in the default shared preferences.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("onlineHighScoreName", player).commit();
		file().edit().putInt("new_high_score", score).putInt("new_high_score_combo", combo).commit();
		HighScore screen = Robolectric.setupActivity(HighScore.class);
		// Opening the screen consumes the pending record keys, so a later opening cannot add the
		// same record twice.
		assertFalse(file().contains("new_high_score"));
		return screen;
	}

	private static SharedPreferences file() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(PriteNo.PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Waits at most 200 × 25 ms for the uploads, then asserts the exact count, so an extra upload
	 * fails the test as well.
	 */
	private void awaitGames(int count) throws InterruptedException {
		for (int i = 0; i < 200 && server.getGames().size() < count; i++) Thread.sleep(25);
		assertEquals(count, server.getGames().size());
	}

	/**
	 * The sleep gives the download thread time to run; idling the main looper then runs whatever
	 * it posted back, such as the table update.
	 */
	private static void idle() {
		try {
			Thread.sleep(25);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(HighScore screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The named rows of the table under its title row, "rank name score combo [new]". */
	private static String rows(HighScore screen) {
		TableLayout table = (TableLayout) screen.findViewById(R.id.highScoreTable);
		List<String> rows = new ArrayList<String>();
		for (int i = 1; i < table.getChildCount(); i++) {
			TableRow row = (TableRow) table.getChildAt(i);
			String name = ((TextView) row.getChildAt(1)).getText().toString();
			// Placeholder rows with no name are left out, so an empty table gives "[]".
			if (name.equals("_ _ _")) continue;
			String line = ((TextView) row.getChildAt(0)).getText() + " " + name + " " + ((TextView) row.getChildAt(2)).getText() + " " + ((TextView) row.getChildAt(3)).getText();
			rows.add(row.getBackground() instanceof ColorDrawable ? line + " new" : line);
		}
		return rows.toString();
	}
}
