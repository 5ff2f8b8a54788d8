/*
 * Builds a settings screen whose state lives in two places: mDifficulty, kept in step with the
 * highlighted button by setDifficulty, and the level, kept only as the two-digit text of
 * mStartingLevel. The arrow listeners parse that text, step it within 0 to 20 and write it back
 * padded. The start listener parses it once more, commits both values to preferences, and returns
 * them in the result intent before finishing. onCreate must run before any listener fires, since
 * they all use views and preferences it assigns, and it seeds both values from storage so the last
 * choice reappears.
 */
package com.PriteNo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.widget.TextView;

/**
 * Lets the player pick difficulty (1 to 3) and starting level (0 to 20). The choice is saved to
 * the private "PriteNoFile" preferences and handed back as the activity result.
 */
public class GameplayOptions extends Activity{

	TextView mSlowButton;
	TextView mMedButton;
	TextView mFastButton;

	TextView mStartingLevel;
	/**
	 * Always 1, 2 or 3 once onCreate has run, since setDifficulty maps any other input to 1.
	 */
	int mDifficulty;
	
	/**
	 * Opened in onCreate; the start listener commits into it.
	 */
	SharedPreferences mSettings;

	private static final int MENU_STOP = 1;
	private static final int MENU_OPTIONS = 2;
	private static final int MENU_HIGH_SCORE = 3;
	private static final int MENU_HELP = 4;

	/**
	 * Shared by both level arrows: the focused one turns orange and an unfocused one white.
	 */
	private OnFocusChangeListener mFocusChangeListener = new OnFocusChangeListener(){

		public void onFocusChange(View v, boolean hasFocus) {

			if (hasFocus) v.setBackgroundColor(0xFFFF8600);
			else v.setBackgroundColor(0xFFFFFFFF);

		}
	};

	private OnClickListener mDifficultyButtonListener
	= new OnClickListener() {
		public void onClick(View v) {

			// Any view other than the medium or fast button, including the slow one, selects
			// difficulty 1.
			if (v.equals(mMedButton)) setDifficulty(2);
			else if (v.equals(mFastButton)) setDifficulty(3);
			else setDifficulty(1);
		}
	};

	private OnClickListener mAddLevelButtonListener
	= new OnClickListener() {
		public void onClick(View v) {

			// The level is read back from the label text; unparsable text counts as 0.
			int level = parseInt(mStartingLevel.getText().toString());
			// Ceiling of 20: at 20 a click leaves the value unchanged.
			if (level < 20) level++;

			// Pads to two digits, e.g. 7 shows as 07 and 12 as 12; parseInt reads 07 back as 7.
			if (level < 10) mStartingLevel.setText("0" + level);
			else mStartingLevel.setText(String.valueOf(level));

		}
	};

	private OnClickListener mSubLevelButtonListener
	= new OnClickListener() {
		public void onClick(View v) {

			int level = parseInt(mStartingLevel.getText().toString());

			// Floor of 0, so a click at 00 keeps 00.
			if (level > 0) level--;

			if (level < 10) mStartingLevel.setText("0" + level);
			else mStartingLevel.setText(String.valueOf(level));

		}
	};

	private OnClickListener mStartButtonListener 
	= new OnClickListener() {
		public void onClick(View v) {

			SharedPreferences.Editor editor = mSettings.edit();
			// Saved under the same keys onCreate reads, so the next visit starts from this choice.
			editor.putInt("difficulty", mDifficulty);

			int level = parseInt(mStartingLevel.getText().toString());
			editor.putInt("startingLevel", level);
			// commit writes synchronously, so the values are stored before the screen finishes.
			editor.commit();


			Intent gameIntent = new Intent(GameplayOptions.this, PriteNo.class);
			gameIntent.putExtra("difficulty", mDifficulty);
			gameIntent.putExtra("startingLevel", level);
			// setResult must come before finish for the caller to receive the two values.
			setResult(RESULT_OK, gameIntent);
			finish();
		}
	};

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
	 * Each known id opens another screen on top of this one and returns true; unknown ids return
	 * false.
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



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sets the default handler for every thread in the process that has none of its own, not
		// just this activity.
		Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());
		// Must come before setContentView; Android rejects window feature requests once content
		// has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.game_options);


		mSettings = this.getSharedPreferences(PriteNo.PREFS_NAME, Context.MODE_PRIVATE);

		View startButton = findViewById(R.id.startButton);
		startButton.setOnClickListener(mStartButtonListener);


		// add right and left buttons for level selection
		TextView addLevel = (TextView) findViewById(R.id.addLevel);
		TextView subLevel = (TextView) findViewById(R.id.subLevel);
		addLevel.setOnClickListener(mAddLevelButtonListener);
		subLevel.setOnClickListener(mSubLevelButtonListener);

		addLevel.setOnFocusChangeListener(mFocusChangeListener);
		subLevel.setOnFocusChangeListener(mFocusChangeListener);


		// store ref to the text box to display the level
		mStartingLevel = (TextView) findViewById(R.id.startingLevel);


		// set the click listeners for the 3 difficulty button
		mSlowButton = (TextView) findViewById(R.id.difficulty1);
		mMedButton = (TextView) findViewById(R.id.difficulty2);
		mFastButton = (TextView) findViewById(R.id.difficulty3);

		mSlowButton.setOnClickListener(mDifficultyButtonListener);
		mMedButton.setOnClickListener(mDifficultyButtonListener);
		mFastButton.setOnClickListener(mDifficultyButtonListener);


		// init the values of difficulty and starting level with defaults
		// or slected values from preferences
		int difficulty = mSettings.getInt("difficulty", 1);
		// Defaults of difficulty 1 and level 0 apply when nothing has been saved yet.
		int level = mSettings.getInt("startingLevel", 0);
		if (level < 10) mStartingLevel.setText("0" + level);
		else mStartingLevel.setText(String.valueOf(level));


		// Runs after the three buttons are looked up, because setDifficulty recolors them.
		setDifficulty(difficulty);

	}
	
	/**
	 * Returns 0 for null, empty or non-numeric text instead of throwing, since every exception is
	 * caught.
	 */
	private static int parseInt(String levelStr) {
		
		int levelInt = 0;
		
		try{
			levelInt = Integer.parseInt(levelStr);
		}
		catch(Exception e) {}
		
		return levelInt;
	}
	
	
	/**
	 * Highlights one button in purple and turns the other two black; any value besides 2 or 3 is
	 * treated as 1, e.g. 0 or 5 selects slow.
	 */
	private void setDifficulty(int difficulty) {
		
		if (difficulty == 2) {
			mDifficulty = 2;
			mSlowButton.setTextColor(0xFF000000);
			mMedButton.setTextColor(0xFFDA25FF);
			mFastButton.setTextColor(0xFF000000);
		}
		else if (difficulty == 3) {
			mDifficulty = 3;
			mSlowButton.setTextColor(0xFF000000);
			mMedButton.setTextColor(0xFF000000);
			mFastButton.setTextColor(0xFFDA25FF);
		}
		else {
			mDifficulty = 1;
			mSlowButton.setTextColor(0xFFDA25FF);
			mMedButton.setTextColor(0xFF000000);
			mFastButton.setTextColor(0xFF000000);
		}
		
	}

}
