/*
 * Collects the player name and location before a game. onCreate fills both fields from the default
 * preferences. The start button rejects an empty name with a dialog, writes changed values back,
 * then launches the game screen for a result. When that screen returns RESULT_OK with an intent,
 * onActivityResult starts the screen the intent names.
 */
package com.PriteNo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;

import org.apache.http.impl.client.DefaultHttpClient;

public class PlayerSetup extends Activity {

	EditText mPlayerName;
	EditText mLocation;
	

	private static final int MENU_STOP = 1;
	private static final int MENU_OPTIONS = 2;
	private static final int MENU_HIGH_SCORE = 3;
	private static final int MENU_HELP = 4;

	/**
	 * Item ids are the MENU_ constants that onOptionsItemSelected switches on.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(0, MENU_HIGH_SCORE, 0, R.string.menu_high_score);
		menu.add(0, MENU_OPTIONS, 0, R.string.menu_options);
		menu.add(0, MENU_STOP, 0, R.string.menu_stop);
		menu.add(0, MENU_HELP, 0, R.string.menu_help);
		return true;
	}

	/**
	 * Each known id opens another screen and returns true; unknown ids return false.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = true;

		switch (item.getItemId()) {
		case MENU_STOP:
			startActivity(new Intent(this, SplashScreen.class));
			break;
		case MENU_OPTIONS:
			startActivity(new Intent(this, EditPreferences.class));
			break;
		case MENU_HIGH_SCORE:
			startActivity(new Intent(this, HighScore.class));
			break;
		case MENU_HELP:
			startActivity(new Intent(this, Help.class));
			break;
		default:
			result = false;
			break;
		}

		return result;
	}


	/**
	 * Default shared preferences; assigned in onCreate and reused by the start listener to save
	 * edits.
	 */
	SharedPreferences mPreferences;

	/**
	 * Last stored name and location, compared with the fields to skip a write when nothing
	 * changed.
	 */
	String savedName;
	String savedLocation;
	String savedEmail;
	
	String savedPrize;
	String newPrize;
	private final DefaultHttpClient httpClient = new DefaultHttpClient();
	private final Handler mHandler = new Handler();


	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.player_setup);


		// These names live in the default preferences, a different file from the "PriteNoFile"
		// preferences that GameplayOptions uses.
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Missing entries read as empty strings, so both fields start blank on first run.
		savedName = mPreferences.getString("onlineHighScoreName", "");
		savedLocation = mPreferences.getString("onlineHighScoreLocation", "");
		savedEmail = mPreferences.getString("onlineHighScoreEmail", "");
		
		savedPrize = mPreferences.getString("onlineHighScorePrize", "");
		
		

		View startButton = findViewById(R.id.startButton);
		startButton.setOnClickListener(mStartButtonListener);

		mPlayerName = (EditText) findViewById(R.id.playerName);
		mLocation = (EditText) findViewById(R.id.location);

		mPlayerName.setText(savedName);
		mLocation.setText(savedLocation);
	}

	
	
	private OnClickListener mStartButtonListener 
	= new OnClickListener() {
		public void onClick(View v) {

			String newName = mPlayerName.getText().toString();
			String newLocation = mLocation.getText().toString();

			// An empty name stops here: the dialog only informs, and the game is not started. A
			// name of spaces passes this check.
			if (newName == null || newName.equals("")) {
				AlertDialog.Builder alert = new AlertDialog.Builder(PlayerSetup.this);
				alert.setTitle("Enter a Player Name")
				.setMessage("Enter the name or nickname that should show in the high score list.")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				})
				.show();


				return;
			}

			if (newLocation == null) newLocation = "";

			// Writes only when either value differs, then updates the cached copies so a later
			// start in this session compares against what was just saved.
			if (!newName.equals(savedName) || !newLocation.equals(savedLocation)) {
				SharedPreferences.Editor editor = mPreferences.edit();
				editor.putString("onlineHighScoreName", newName);
				editor.putString("onlineHighScoreLocation", newLocation);
				editor.commit();
				savedName = newName;
				savedLocation = newLocation;

			}

			// Request code 0; onActivityResult does not check it, so any result with RESULT_OK and
			// an intent is acted on.
			startActivityForResult(new Intent(PlayerSetup.this, PriteNo.class), 0);
		}
	};

	/** When the game stops, it hands back the screen to go on to: the splash screen. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A cancelled result, or one without an intent, does nothing and leaves this screen
		// showing.
		if (resultCode == RESULT_OK && intent != null) startActivity(intent);
	}
}
