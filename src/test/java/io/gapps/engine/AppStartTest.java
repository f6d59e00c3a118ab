/*
 * Checks app start-up under Robolectric. Building SplashActivity must start MainActivity and
 * finish the splash. App's start-up permission check must leave the install permission's label as
 * the only denied entry, with the keep-asking flag set.
 */
package io.gapps.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import io.gapps.engine.main.activities.MainActivity;
import io.gapps.engine.main.activities.SplashActivity;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void splashStartsMainActivityAndFinishes() {
        // setup() runs create through resume, so whatever the splash starts at launch is already
        // queued.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        // getNextStartedActivity takes the first intent the splash started.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void appStoresDeniedPermissionLabelsAndTheRequestFlag() {
        // The test runner created App, whose onCreate checked the manifest's permissions: the
        // package manager refuses installs of unknown apps until the user allows them.
        assertEquals(Collections.singleton("Request Install Packages "), App.appState.getPermissions().getFirst());
        // The flag stays true, which makes MainActivity's onCreate request permissions.
        assertTrue(App.appState.getPermissions().getSecond());
    }
}
