/*
 * Robolectric tests for the options screen reached from the game menu. They check that a key
 * captured in a key dialog is stored as an int and then drives the resumed game, that the
 * input-mode list stores a string value, and that OK with no key pressed keeps the default.
 * openOptionsFromTheGame takes the game activity through pause and stop before building
 * EditPreferences from the intent the menu started. backToTheGame runs restart and resume, the
 * order Android uses when a stopped activity comes back.
 */
package com.PriteNo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest {

	private Game game;

	/**
	 * game stays null in the test that opens the options screen directly.
	 */
	@After
	public void closeGame() {
		if (game != null) game.close();
	}

	@Test
	public void aKeyPressedInTheDropKeysDialogIsStoredAndDropsThePieceBackInTheGame() {
		game = Game.fromPlayerSetup("Ann").chooseOptions(1, 0);
		game.tap();
		EditPreferences options = openOptionsFromTheGame();
		// The list fixes both which settings appear and their order; settingsShown drops entries
		// with no key.
		assertEquals(Arrays.asList("inputMode", "inputMotion", "trackballSensitivity", "vibrationFeedback", "playSoundFX",
				"showGettingStarted", "keyboardLeft", "keyboardRight", "keyboardDown", "keyboardRotate", "keyboardDrop",
				"keyboard2Left", "keyboard2Right", "keyboard2Down", "keyboard2Rotate", "keyboard2Drop"), settingsShown(options));

		AlertDialog dialog = click(options, "keyboardDrop");
		// The dialog reads the key press itself and stores its key code under the preference's
		// key.
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_X));
		assertEquals(KeyEvent.KEYCODE_X, PreferenceManager.getDefaultSharedPreferences(options).getInt("keyboardDrop", 0));

		backToTheGame();
		// Once back in the game, the stored code takes effect: X sets the falling piece's vertical
		// speed to FAST_DROP_SPEED.
		game.key(KeyEvent.KEYCODE_X);
		assertEquals(GamePiece.FAST_DROP_SPEED, game.piece().dy, 0);
	}

	@Test
	public void theInputModePickedIsStoredAsTheGameReadsItAndModeZeroLeavesTheVolumeKeys() {
		game = Game.fromPlayerSetup("Ann").chooseOptions(1, 0);
		game.tap();
		EditPreferences options = openOptionsFromTheGame();

		AlertDialog dialog = click(options, "inputMode");
		// Item 0 of the list stores the value "0".
		shadowOf(dialog).clickOnItem(0);
		// The list closes its dialog through its window, which Robolectric does not run.
		dialog.dismiss();
		// Running the main looper lets the work posted by dismiss finish before the stored value
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		// Input mode is stored as a String, unlike the key codes, which are ints.
		assertEquals("0", PreferenceManager.getDefaultSharedPreferences(options).getString("inputMode", null));

		backToTheGame();
		// In mode zero the game returns false for volume-up, so the key is not consumed and the
		// system keeps it.
		assertFalse(game.key(KeyEvent.KEYCODE_VOLUME_UP));
		assertTrue(game.piece().getColor(0, 1) < 0);
	}

	@Test
	public void okWithoutPressingAKeyKeepsTheKeysDefault() {
		EditPreferences options = Robolectric.setupActivity(EditPreferences.class);
		AlertDialog dialog = click(options, "keyboardLeft");
		// OK is pressed with no key event sent first.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The stored value must equal KeyInputPreference.getDefault for that key.
		assertEquals(KeyInputPreference.getDefault("keyboardLeft"), PreferenceManager.getDefaultSharedPreferences(options).getInt("keyboardLeft", 0));
	}

	private EditPreferences openOptionsFromTheGame() {
		// A RoboMenu collects the items that onCreateOptionsMenu adds without needing a real
		// window.
		Menu menu = new RoboMenu(game.activity);
		game.activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			// The item is found by its title, and selecting it starts the options screen through
			// an intent.
			if (menu.getItem(i).getTitle().equals("选项")) game.activity.onOptionsItemSelected(menu.getItem(i));
		}
		// The started intent is popped here and handed to buildActivity below, so the options
		// screen opens with the same extras.
		Intent intent = shadowOf(game.activity).getNextStartedActivity();
		// The game is paused and stopped as it would be while another screen covers it.
		game.controller.pause().stop();
		return Robolectric.buildActivity(EditPreferences.class, intent).setup().get();
	}

	/** The game comes back to the front, paused, and a tap goes on playing. */
	private void backToTheGame() {
		game.controller.restart().resume();
		game.holdLoop();
		// A tap moves the game out of pause, which the running-state assertion then checks.
		game.tap();
		assertEquals(GameboardThread.STATE_RUNNING, game.thread.getAppState());
	}

	private static List<String> settingsShown(EditPreferences options) {
		ListView list = options.getListView();
		List<String> keys = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Preference preference = (Preference) list.getAdapter().getItem(i);
			if (preference.getKey() != null) keys.add(preference.getKey());
		}
		return keys;
	}

	/**
	 * Clicks the list row whose preference key matches, then returns the newest dialog, which must
	 * be showing.
	 */
	private static AlertDialog click(EditPreferences options, String key) {
		ListView list = options.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) shadowOf(list).performItemClick(i);
		}
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}
}
