/*
 * Start activity that shows the splash layout without a title bar. Its options menu has four
 * entries, and each one opens a separate activity: player setup, preferences, high score or help.
 * Any other menu id returns false, so the item is reported as not handled.
 */
package com.PriteNo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

public class SplashScreen extends Activity {
    /**
     * The ids count up from Menu.FIRST so all four are distinct. onOptionsItemSelected matches on
     * these values.
     */
    private final static int MENU_START = Menu.FIRST;
    private final static int MENU_OPTIONS = Menu.FIRST + 1;
    private final static int MENU_HIGH_SCORE = Menu.FIRST + 2;
    private final static int MENU_HELP = Menu.FIRST + 3;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	super.onCreateOptionsMenu(menu);

	// Items are added with order Menu.NONE, so no explicit position is set.
	menu.add(Menu.NONE, MENU_HIGH_SCORE, Menu.NONE,
		R.string.menu_high_score);
	menu.add(Menu.NONE, MENU_OPTIONS, Menu.NONE, R.string.menu_options);
	menu.add(Menu.NONE, MENU_START, Menu.NONE, R.string.menu_start);
	menu.add(Menu.NONE, MENU_HELP, Menu.NONE, R.string.menu_help);

	return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	boolean result = true;
	Intent intent;

	switch (item.getItemId()) {
	case MENU_START:
	    intent = new Intent(this, PlayerSetup.class);
	    startActivity(intent);
	    break;
	case MENU_OPTIONS:
	    intent = new Intent(this, EditPreferences.class);
	    startActivity(intent);
	    break;
	case MENU_HIGH_SCORE:
	    intent = new Intent(this, HighScore.class);
	    startActivity(intent);
	    break;
	case MENU_HELP:
	    intent = new Intent(this, Help.class);
	    startActivity(intent);
	    break;
	// Returning false lets the framework or other handlers process ids this activity did not add.
	default:
	    result = false;
	}
	return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

	super.onCreate(savedInstanceState);

	Log.w(this.getClass().getName(), "onCreate()");

	// Window features must be requested before setContentView. Calling it after that fails at
	// runtime.
	requestWindowFeature(Window.FEATURE_NO_TITLE);

	setContentView(R.layout.splash);

    }

}
