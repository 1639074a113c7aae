/*
 * Shows the app's settings screen, building its preferences from the settings_preference XML
 * resource when the fragment creates them.
 */
package com.lorvetor.newgallery.fragments;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.lorvetor.newgallery.R;

public class SettingsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.settings_preference);
    }
}
