package com.PriteNo;

import android.content.Context;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * View that draws, takes keystrokes, etc. for the game.
 *
 * Input and drawing are delegated to the GameboardThread.
 */
class PriteNoView extends SurfaceView implements SurfaceHolder.Callback, View.OnClickListener, SensorListener {

	/** Pointer to the text view to display "Paused.." etc. */
	private TextView mStatusText;
	private RelativeLayout mStatusContainer;

	/** The thread that actually draws the animation */
    private GameboardThread thread;

    /**
     * Constructor for the Gameboard, created from the XML configuration file
     * for this application.
     *
     * @param context the application's context
     * @param attrs attrs from the XML configuration file describing this View
     */
    public PriteNoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        Log.w(getClass().getName(), "PriteNoView constructor");

        // register our interest in hearing about changes to our surface
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);

        // create thread only; it's started by the activity
        thread = new GameboardThread(holder, context, new Handler() {
            @Override
	        public void handleMessage(Message m) {
		        // Expects "viz" as a View visibility constant and "text" as the status string;
		        // setTextView must have run before the first message arrives.
		        mStatusContainer.setVisibility(m.getData().getInt("viz"));
		        mStatusText.setText(m.getData().getString("text"));
	        }
        });

        setFocusable(true); // make sure we get key events
        // Focusable in touch mode so key events keep arriving after the screen has been touched.
        setFocusableInTouchMode(true);
        setClickable(true);
        setSelected(true);
        requestFocus();
        
        setOnClickListener (this);
    }

    /**
     * Fetches the animation thread corresponding to this Gameboard-View.
     *
     * @return the animation thread
     */
    public GameboardThread getThread() {
        return thread;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	return thread.onTouchEvent(event);
    }
    
    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        return thread.onTrackballEvent(event);
    }
    
    
    /**
     * Standard override to get key-press events.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        return thread.doKeyDown(keyCode, msg);
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent msg) {
        return thread.doKeyUp(keyCode, msg);
    }

	public void onClick(View v) {
		thread.click();
	}
	
	public void onSensorChanged(int sensor, float[] values) {
		synchronized (this) {
			// Readings are truncated toward zero, e.g. 12.7 becomes 12; the Z value drives the
			// horizontal input and Y the vertical one.
			int diffX = (int) values[SensorManager.DATA_Z];
			int diffY = (int) values[SensorManager.DATA_Y];
			
			thread.accelerometer(diffX, diffY);
		}
	}

    public void onAccuracyChanged(int sensor, int accuracy) {
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        Log.w(getClass().getName(), "onWindowFocusChanged");

        // Losing focus calls both pause() and pauseThread(); regaining focus only resumes the
        // thread, and the pause() call is not undone here.
        if (!hasWindowFocus) {
            thread.pause();
            thread.pauseThread();
        } else {
        	thread.resumeThread();
        }
    }
    
    
    /**
     * Installs a pointer to the text view used for messages.
     */
    public void setTextView(TextView textView, RelativeLayout container) {
        mStatusContainer = container;
        mStatusText = textView;
        
         // prevent status text element from getting/stealing focus
        textView.setClickable(false);
        textView.setFocusable(false);
        textView.setFocusableInTouchMode(false);
    }

    /* Callback invoked when surface dimensions change. */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    	Log.w(getClass().getName(), "surfaceChanged");
        thread.setSurfaceSize(width, height);
    }
    
    /*
     * Callback invoked when the Surface has been created and is ready to be
     * used.
     */
    public void surfaceCreated(SurfaceHolder holder) {
    	Log.w(getClass().getName(), "surfaceCreated");
        // resume the thread now that there is a surface to draw on
        thread.resumeThread();
    }

    /*
     * Callback invoked when the Surface has been destroyed and must no longer
     * be touched. WARNING: after this method returns, the Surface/Canvas must
     * never be touched again!
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        // pause the thread so it stops drawing to the surface
    	Log.w(getClass().getName(), "surfaceDestroyed");
    	thread.pauseThread();
    }
    
}
