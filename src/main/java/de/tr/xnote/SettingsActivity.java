/*
 * Shows the preference screen built from the preferences XML resource, which keeps the chosen
 * values in the default shared preferences.
 */
package de.tr.xnote;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/* Einstellungen: Schriftgroesse und Layout der Einkaufsliste */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
