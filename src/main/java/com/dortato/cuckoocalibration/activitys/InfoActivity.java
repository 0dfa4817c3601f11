/*
 * Sets up a portrait screen with dark status-bar icons and an up arrow in the action bar, and puts
 * the build's version name into the version text. It finishes when that arrow is pressed and
 * passes any other menu item to the default handling.
 */
package com.dortato.cuckoocalibration.activitys;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dortato.cuckoocalibration.BuildConfig;
import com.dortato.cuckoocalibration.R;

/**
 * Explains the main screen and shows the app's version. The action bar's up arrow closes it.
 */
public class InfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        View decorView = getWindow().getDecorView();
        // Sets only the light-status-bar flag, so any other system UI flags on the decor view are
        // cleared.
        int uiOptions = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        decorView.setSystemUiVisibility(uiOptions);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView version = findViewById(R.id.version);
        // The version string resource takes the version name as its format argument.
        version.setText(getString(R.string.version, BuildConfig.VERSION_NAME));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
