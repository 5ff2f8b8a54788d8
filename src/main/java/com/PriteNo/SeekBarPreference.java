/*
 * Shows a preference as a dialog with a seek bar and stores the chosen position as an int.
 * onPrepareDialogBuilder builds the bar and loads the stored value. onDialogClosed reads that same
 * bar, so the dialog must be prepared before it closes.
 */
package com.PriteNo;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class SeekBarPreference extends DialogPreference {

    private SeekBar mSeekBar;
    private Context mContext;

    public SeekBarPreference(Context context, AttributeSet attrs) {
	super(context, attrs);
	mContext = context;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

	LinearLayout parentView = new LinearLayout(mContext);
	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
		LinearLayout.LayoutParams.FILL_PARENT,
		LinearLayout.LayoutParams.WRAP_CONTENT);
	parentView.setLayoutParams(params);
	parentView.setMinimumWidth(100);
	parentView.setPadding(20, 20, 20, 20);

	mSeekBar = new SeekBar(mContext);
	// The bar's range is 0 to 89.
	mSeekBar.setMax(89);
	mSeekBar.setLayoutParams(new ViewGroup.LayoutParams(
		LinearLayout.LayoutParams.FILL_PARENT,
		LinearLayout.LayoutParams.WRAP_CONTENT));
	// If nothing is stored yet, the bar starts at 39.
	mSeekBar.setProgress(this.getPersistedInt(39));
	parentView.addView(mSeekBar);

	builder.setView(parentView);

	super.onPrepareDialogBuilder(builder);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {

	// Only a positive close saves the position. Cancelling leaves the stored value unchanged.
	if (positiveResult)
	    persistInt(mSeekBar.getProgress());
    }
}
