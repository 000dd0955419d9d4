package com.qualevik.meon;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Preferences screen over res/xml/prefs.xml; its keys are the strings the game reads them by.
 */
public class EditPreferences extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs);
	}
}
