/*
 * Settings screen: it places a SettingsFragment in the frame container and closes when the
 * toolbar's navigation icon is tapped.
 */
package com.lorvetor.newgallery.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.lorvetor.newgallery.R;
import com.lorvetor.newgallery.fragments.SettingsFragment;

public class SettingsActivity extends AppCompatActivity {

    private void goBack(View v) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> goBack(v));

        getSupportFragmentManager().beginTransaction().replace(R.id.frame, new SettingsFragment()).commit();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Applies the slide-up transition as the screen is torn down.
        overridePendingTransition(R.anim.slide_up_enter, R.anim.slide_up_exit);
    }
}
