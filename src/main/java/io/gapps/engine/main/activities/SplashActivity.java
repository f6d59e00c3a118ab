/*
 * Locks portrait orientation, launches MainActivity and finishes at once, so the splash screen
 * does not remain on the back stack.
 */
package io.gapps.engine.main.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public final class SplashActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
