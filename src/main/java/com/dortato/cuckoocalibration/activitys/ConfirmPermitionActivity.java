/*
 * Shows a blocking screen that keeps asking for microphone recording permission until the user
 * grants it. The request runs each time the activity starts and again whenever the button is
 * tapped. The result callback checks the matching request code and closes the screen only when the
 * first result is a grant. The back press is consumed, so granting the permission is the only way
 * this screen finishes itself.
 */
package com.dortato.cuckoocalibration.activitys;

import android.Manifest;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.dortato.cuckoocalibration.R;

public class ConfirmPermitionActivity extends AppCompatActivity {

    /**
     * The same code is sent with every request and checked in onRequestPermissionsResult, so
     * results for other request codes are ignored.
     */
    private static final int PERMISSION_REQUEST_CODE = 587;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_permition);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        decorView.setSystemUiVisibility(uiOptions);

        Button button = findViewById(R.id.ask_permission);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                askPermission();
            }
        });
    }
    /**********
    *
    * Make sure user can't get out of the screen
    *
    */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Asking in onStart means the request comes back whenever the user returns to this screen
        // after a denial.
        askPermission();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // The length check covers a request that was cancelled, where grantResults is empty.
            // On a denial the screen stays open.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                finish();
            }
        }
    }

    private void askPermission(){
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_REQUEST_CODE);
    }

}
