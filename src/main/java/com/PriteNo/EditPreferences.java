package com.PriteNo;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The options screen: every setting the game reads, stored in the default preferences.
 */
public class EditPreferences extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.layout.preferences);
	}
}
