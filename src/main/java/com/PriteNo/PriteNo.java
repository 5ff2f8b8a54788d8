package com.PriteNo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.admob.android.ads.AdManager;

/**
 * This activity hosts the main game.
 *
 * The main responsibilities of the PriteNo activity are:
 * 1. Create the SurfaceView (which manages and renders the graphics to the
 *    screen.) 
 * 2. Hold on to the GameboardThread (which handles the physics loop) 
 * 3. Notify the thread of various,
 *    relevant lifecycle events (e.g. the application being exited or restarted,
 *    etc.)
 * 4. Manage menu options.
 * 5. Load the preferences and the motion sensor.
 */
public class PriteNo extends Activity {
	
	public static final String PREFS_NAME = "PriteNoFile";
	
	private static final int INTENT_CODE_NEW_GAME_OPTIONS = 0;
	
	private static final int MENU_STOP = 1;
	private static final int MENU_OPTIONS = 2;
	private static final int MENU_HIGH_SCORE = 3;
	private static final int MENU_HELP = 4;

	/**
	 * Static, so it outlives a recreated activity within the same process. Holds the time in
	 * milliseconds when quick help was last confirmed with the positive button; 0 lets the first
	 * check pass.
	 */
	private static long lastQuickHelpShown = 0;

	/** Handle to the surface manager object we interact with */
	private PriteNoView mPriteNoView;

	/** Pointer to the physics thread, just to make things easier to read */
	private GameboardThread mGameboardThread;
	
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		menu.add(0, MENU_HIGH_SCORE, 0, R.string.menu_high_score);
		menu.add(0, MENU_OPTIONS, 0, R.string.menu_options);
		menu.add(0, MENU_STOP, 0, R.string.menu_stop);
		menu.add(0, MENU_HELP, 0, R.string.menu_help);

		return true;
	}
	
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Intent i = null;
		
		switch(item.getItemId()) {
        case MENU_STOP:

            // Stop ends this activity with RESULT_OK and an intent naming SplashScreen; the caller
            // receives it as its activity result.
            i = new Intent(PriteNo.this, SplashScreen.class);
		    PriteNo.this.setResult(Activity.RESULT_OK, i);
		    PriteNo.this.finish();

            handled = true;
            break;
		case MENU_HIGH_SCORE:
			i = new Intent(PriteNo.this, HighScore.class);
			startActivity(i);
			handled = true;
			break;
		case MENU_OPTIONS:
			i = new Intent(PriteNo.this, EditPreferences.class);
			startActivity(i);
			handled = true;
			break;
		case MENU_HELP:
			i = new Intent(PriteNo.this, Help.class);
			startActivity(i);
			handled = true;
			break;
		}
		
		return handled;
	}

    /**
     * method called when the Android framework has first created this instance
     * of this Activity.
     *
     * As part of initializing, it restores the state saved in the Bundle
     * (if one exists) by handing it to the GameboardThread.
     *
     * @param savedInstanceState Activity's Saved State Bundle (if any)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.w(getClass().getName(), "onCreate()");

        // Set before the game thread starts, so that thread is covered too; it becomes the default
        // handler for all threads of the process.
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());
        
		AdManager.setTestDevices(new String[] {
				"TEST_DEVICE_ID_PLACEHOLDER"
		}); 
        
        // Hide title to maximize game screen real estate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // find our View from the Layout
        setContentView(R.layout.main);

        // get handles to the game board view from XML and to its thread.
        mPriteNoView = (PriteNoView) findViewById(R.id.gameboard);
        mGameboardThread = mPriteNoView.getThread();

        // give the game board view handles to the TextView instances (also from the XML layout)
        mPriteNoView.setTextView((TextView) findViewById(R.id.text), (RelativeLayout) findViewById(R.id.textContainer));
        
        if (savedInstanceState == null) {
            // we were just launched: set up new game (STATE_READY = uninitialized)
            mGameboardThread.setState(GameboardThread.STATE_READY);
            Log.w(this.getClass().getName(), "onCreate: SIS is null");
        } else {
            // we are being restored: resume a previous game
            mGameboardThread.restoreState(savedInstanceState);
            Log.w(this.getClass().getName(), "onCreate: SIS is nonnull");
        }
        
        // tie physics sounds to the audio stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Each onCreate inflates a fresh view and so gets a fresh thread, since a Thread can be
        // started only once; onDestroy stops and joins it.
        mGameboardThread.setRunning(true);
        mGameboardThread.start();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // nothing to do here
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        Log.w(getClass().getName(), "onRestart()");
    }

    @Override 
    protected void onStart() {
        super.onStart();
        Log.w(getClass().getName(), "onStart()");

		// Runs on every onStart, so options changed in EditPreferences apply when the user returns
		// here.
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mGameboardThread.mContext);
		
		try {
			mGameboardThread.setSettings(settings);	// load the application options from the settings manager
			// The sensor manager is only ever assigned here; onResume and onStop register and
			// unregister the listener only when it is non-null.
			if (settings.getBoolean("inputMotion", false)) {		// activate motion sensor, if enabled setting
				mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			}
	    } catch ( Exception e ) {
	        // A failure is only logged; the start-up flow below still runs.
	        Log.w("Error loading preferences", e);
	    }
	    
    	// ready, lost and won states have no game in progress: ask for options of a new game
    	if (mGameboardThread.getAppState() == GameboardThread.STATE_READY || mGameboardThread.getAppState() == GameboardThread.STATE_LOSE || mGameboardThread.getAppState() == GameboardThread.STATE_WIN) {
    	    Intent intent = new Intent(this, GameplayOptions.class);
    	    startActivityForResult(intent, INTENT_CODE_NEW_GAME_OPTIONS);
    	} else if ((System.currentTimeMillis() - lastQuickHelpShown) > 120000 && settings.getBoolean("showGettingStarted",true)) {
    		AlertDialog.Builder alert = new AlertDialog.Builder(this);
    		alert.setTitle("入门指南");
    		alert.setIcon(R.drawable.icon);
    		
    		LayoutInflater factory = LayoutInflater.from(this);
    		View textEntryView = factory.inflate(R.layout.getting_started, null);
    		alert.setView(textEntryView);
    		

    		alert.setPositiveButton("确定", 
   	    		new DialogInterface.OnClickListener() {
		   	         public void onClick(DialogInterface dialog, int whichButton) {
					    lastQuickHelpShown = System.currentTimeMillis();
	   	            	dialog.dismiss();
		   	          }
	    	    });
    		
    		alert.setNeutralButton("不再显示", 
    	    		new DialogInterface.OnClickListener() {
		   	         public void onClick(DialogInterface dialog, int whichButton) {
		   	        	// commit() writes synchronously, so the flag is stored before the dialog
		   	        	// closes.
		   	        	SharedPreferences.Editor editor = settings.edit(); 
						editor.putBoolean("showGettingStarted", false); 
						editor.commit();

	   	            	dialog.dismiss();
		   	          }
    	    });

    		alert.show();
		}
    }

    SensorManager mSensorManager;	/* Sensor mgr */

    @Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only RESULT_OK carries options; the extras default to difficulty 1 and starting level 0.
        // Any other result, such as backing out of the options screen, leaves via SplashScreen.
        // The intent is read only in the OK branch because it may be null otherwise.
        if(requestCode == INTENT_CODE_NEW_GAME_OPTIONS){
           if( resultCode == Activity.RESULT_OK ){
         	   int difficulty = intent.getIntExtra("difficulty", 1);
         	   int startingLevel = intent.getIntExtra("startingLevel", 0);
         	   mGameboardThread.setGameOptions(difficulty, startingLevel);
         	   mGameboardThread.doStart(true);
           }
           else {
        	    Intent i = new Intent(this, SplashScreen.class);
        	    setResult(Activity.RESULT_OK, i);
        	    finish();
           }
        }
    }


    /**
     * Callback invoked when the Activity comes back into the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.w(getClass().getName(), "onResume()");

        if (mSensorManager != null)
        	mSensorManager.registerListener(mPriteNoView, SensorManager.SENSOR_ORIENTATION, SensorManager.SENSOR_DELAY_FASTEST );
        
        // The high score prompt is cleared before the thread runs again.
        mPriteNoView.getThread().clearHighScorePrompt();
        mPriteNoView.getThread().resumeThread();
    }

    
    /**
     * Pause the game when the Activity pauses.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.w(getClass().getName(), "onPause()");
        mPriteNoView.getThread().pause(); // pause game when Activity pauses
    }

    @Override
    protected void onStop() {
    	super.onStop();
        Log.w(getClass().getName(), "onStop()");
        if (mSensorManager!=null)
        	mSensorManager.unregisterListener(mPriteNoView);
    }
    
    @Override
    protected void onDestroy() {
    	Log.w(getClass().getName(), "onDestroy()");

    	super.onDestroy();
    	// Order matters: the running flag is cleared first and the thread is then woken, so a
    	// paused thread sees that it must exit. Without the wake-up, join() could wait forever.
    	// Interrupts are ignored and the join is retried until the thread has ended.
    	mGameboardThread.setRunning(false);
    	mGameboardThread.resumeThread();
    	boolean retry = true;
        while (retry) {
            try {
                mGameboardThread.join();
                retry = false;
            } catch (InterruptedException e) {
                // we will try it again and again...
            }
        }
    }
    
   

    /**
     * Invoked by Android when it may be necessary to store Activity state.
     *
     * This can happen in a lot of circumstances, like when the user presses the
     * HOME key. When the Activity is recreated, the state is restored in onCreate().
     *
     * @param outState Bundle in which to place the Saved State.
     */
     @Override 
     protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.w(getClass().getName(), "SIS called");
        // The thread writes its own state; onCreate passes this same bundle to restoreState.
        mGameboardThread.saveState(outState);
    }

}
