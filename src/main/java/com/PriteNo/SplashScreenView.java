package com.PriteNo;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class SplashScreenView extends ImageView implements
	android.view.View.OnClickListener {

    private Context mContext;

    public SplashScreenView(Context context, AttributeSet attrs) {

	super(context, attrs);
	mContext = context;

	setFocusable(true);
	setFocusableInTouchMode(true);

	setClickable(true);
	setSelected(true);
	requestFocus();

	setOnClickListener(this);

    }

    /**
     * Consumes every touch event and starts PlayerSetup when the finger lifts. Base click detection
     * never sees touches, so onClick runs only from key presses on the focused view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

	if (event.getAction() != MotionEvent.ACTION_UP)
	    return true;

	Intent intent = new Intent();
	intent.setClass(mContext, PlayerSetup.class);

	mContext.startActivity(intent);

	return true;
    }

    @Override
    public void onClick(View v) {

	Intent intent = new Intent();
	intent.setClass(mContext, PlayerSetup.class);

	mContext.startActivity(intent);
    }

}
