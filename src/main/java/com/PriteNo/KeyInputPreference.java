/*
 * Implements a settings entry that binds one game action to a hardware key code. The stored value
 * is an int key code, and when none is stored getDefault supplies one based on the preference key.
 * Opening the dialog shows the current binding, and the first key the dialog receives becomes the
 * new one: onKey stores it, refreshes the summary and dismisses the dialog. getDisplayName turns a
 * code into text, using fixed labels for the listed keys and the keyboard map's character
 * otherwise.
 */
package com.PriteNo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class KeyInputPreference extends DialogPreference implements DialogInterface.OnKeyListener{


	/**
	 * Built-in keyboard map, used to label stored codes where no key event is at hand, as in the
	 * summary and the dialog's opening text.
	 */
	KeyCharacterMap keyCharacterMap = KeyCharacterMap.load(KeyCharacterMap.BUILT_IN_KEYBOARD);

	public KeyInputPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;
	}

	@Override
	public CharSequence getSummary() {
		// Reads the stored code, falling back to getDefault for this preference's key, e.g.
		// keyboardLeft with nothing stored gives KEYCODE_A.
		int key = getPersistedInt(getDefault(getKey()));
		String summary = "当前按键: " + getDisplayName(key, keyCharacterMap.getDisplayLabel(key));
		return summary;
	}

	private Context mContext;

	/**
	 * Code shown in the dialog; set when the dialog is built and overwritten by each key press.
	 */
	private int myKeyCode;

	private TextView textView;
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		LinearLayout layout = new LinearLayout(mContext);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.setMinimumWidth(100);
		layout.setPadding(20, 20, 20, 20);
		textView = new TextView(mContext);
		textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// When nothing is stored this is the per-key default from getDefault, as in the summary.
		myKeyCode = getPersistedInt(getDefault(getKey()));
		textView.setText("当前按键: " + getDisplayName(myKeyCode, keyCharacterMap.getDisplayLabel(myKeyCode))+"\n\n请按下按键更改设置...");
		layout.addView(textView);
		builder.setView(layout);

		// Sends key presses in the dialog to onKey instead of the dialog's own handling.
		builder.setOnKeyListener(this);

		super.onPrepareDialogBuilder(builder);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// On a positive close the current myKeyCode is saved again; on any other close nothing is
		// written here.
		if(positiveResult){
			persistInt(myKeyCode); // save the keyCode instead of the unicode char
			setSummary(getSummary());// update summary view
			return;
		}

	}

	/**
	 * Takes the first key event the dialog gets, Back and Menu included, and saves it at once
	 * rather than waiting for onDialogClosed; returning true consumes the event.
	 */
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

		this.myKeyCode = keyCode;
		textView.setText("当前按键: " + getDisplayName(keyCode, event.getDisplayLabel())+ "\n\n请按下按键更改设置...");
		persistInt(keyCode); // save the keyCode instead of the unicode char
		setSummary(getSummary());// update summary view
		// Closing straight after the key means one press rebinds the action.
		dialog.dismiss();
		return true;
	}



	/**
	 * The listed keys get fixed labels; any other code shows the supplied character as a
	 * one-character string.
	 */
	private String getDisplayName(int keyCode, char defaultDisplayName) {
		String result;

		switch (keyCode) {
		case KeyEvent.KEYCODE_ALT_LEFT:
			result = "左Alt键";
			break;
		case KeyEvent.KEYCODE_ALT_RIGHT:
			result = "右Alt键";
			break;
		case KeyEvent.KEYCODE_BACK:
			result = "返回键";
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
			result = "导航键 - 确定";
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			result = "导航键 - 下";
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			result = "导航键 - 左";
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			result = "导航键 - 右";
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			result = "导航键 - 上";
			break;
		case KeyEvent.KEYCODE_ENTER:
			result = "回车键";
			break;
		case KeyEvent.KEYCODE_MENU:
			result = "菜单键";
			break;
		case KeyEvent.KEYCODE_SHIFT_LEFT:
			result = "左Shift键";
			break;
		case KeyEvent.KEYCODE_SHIFT_RIGHT:
			result = "右Shift键";
			break;
		case KeyEvent.KEYCODE_TAB:
			result = "Tab键";
			break;
		case KeyEvent.KEYCODE_SYM:
			result = "Sym";
			break;
		case KeyEvent.KEYCODE_SPACE:
			result = "空格键";
			break;
		case KeyEvent.KEYCODE_SEARCH:
			result = "搜索键";
			break;
		case KeyEvent.KEYCODE_DEL:
			result = "删除";
			break;
		default:
			result = "" + defaultDisplayName;
			break;
		}
		return result;
	}

	/**
	 * Maps ten known preference keys to defaults: the keyboard2 set to the navigation pad, the
	 * keyboard set to A, D, S, W and Enter. Any other key, null included, gives -1, because equals
	 * is called on the literal.
	 */
	public static int getDefault(String preferenceKey) {
		int defaultVal=-1;

		if("keyboard2Left".equals(preferenceKey))
			defaultVal=KeyEvent.KEYCODE_DPAD_LEFT;
		else if("keyboard2Right".equals(preferenceKey))
			defaultVal=KeyEvent.KEYCODE_DPAD_RIGHT;
		else if("keyboard2Down".equals(preferenceKey))
			defaultVal=KeyEvent.KEYCODE_DPAD_DOWN;
		else if("keyboard2Rotate".equals(preferenceKey))
			defaultVal=KeyEvent.KEYCODE_DPAD_UP;
		else if("keyboard2Drop".equals(preferenceKey))
			defaultVal=KeyEvent.KEYCODE_DPAD_CENTER;
		else if("keyboardLeft".equals(preferenceKey))
			defaultVal=KeyEvent.KEYCODE_A;
		else if("keyboardRight".equals(preferenceKey))
			defaultVal=KeyEvent.KEYCODE_D;
		else if("keyboardDown".equals(preferenceKey))
			defaultVal=KeyEvent.KEYCODE_S;
		else if("keyboardRotate".equals(preferenceKey))
			defaultVal=KeyEvent.KEYCODE_W;
		else if("keyboardDrop".equals(preferenceKey))
			defaultVal=KeyEvent.KEYCODE_ENTER;

		return defaultVal;
	}
}
