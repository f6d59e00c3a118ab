/*
 * Drives MainActivity through the results a scan could return, then checks the status line, the
 * started intents and the cache folder. setUp starts a local HTTP server that serves a fixed
 * random APK and counts requests, so a test can prove whether a download happened. Licences are
 * built to point at that server and are passed as JSON, the same form onActivityResult parses. The
 * install path runs in coroutines, off the test thread, so waitFor keeps running the main looper
 * until the expected effect appears.
 */
package io.gapps.engine.main.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import io.gapps.engine.App;
import io.gapps.engine.R;
import io.gapps.engine.main.license.License;
import io.gapps.engine.utils.qr.activity.QrActivity;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * 100,000 bytes from a Random seeded with 1, so the content is the same on every run and a
     * byte-for-byte comparison shows the whole body arrived.
     */
    private final byte[] apk = new byte[100_000];
    /**
     * Incremented on the server's own thread, hence atomic.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        new Random(1).nextBytes(apk);
        // Port 0 picks a free port; license() reads it back from the server's address.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/app.apk", exchange -> {
            requests.incrementAndGet();
            // Declaring the exact length sends a Content-Length header, unlike the chunked case in
            // ApkDownloaderTest.
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        server.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drops any intent started during setup, so getNextStartedActivity in a test sees only
        // what that test caused.
        shadowOf(activity).clearNextStartedActivities();
    }

    @After
    public void tearDown() {
        // stop(0) closes the server without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void showsTheDeniedPermissionsAndStoresTheAnswer() {
        // Robolectric's package manager grants the app all but REQUEST_INSTALL_PACKAGES, which is
        // no runtime permission: it shows as denied but is not asked for.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // The status shows the trimmed label from showDeniedPermissions.
        assertTrue(status().contains("Request Install Packages"));

        // The camera granted in the dialog: asked no more, though installs stay refused.
        activity.onRequestPermissionsResult(777, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});

        // The install label stays denied. With nothing else left to ask for, the stored flag is
        // false, so the next onCreate makes no request.
        assertEquals(Collections.singleton("Request Install Packages "), App.appState.getPermissions().getFirst());
        assertFalse(App.appState.getPermissions().getSecond());
    }

    @Test
    public void aLicenceThatExpiresLaterDownloadsTheApkAndStartsTheInstaller() throws Exception {
        // 86,400,000 ms puts expiry one day after the local clock.
        scanned(license(System.currentTimeMillis() + 86_400_000L));

        // The status text is the failure message, so a timeout shows where the install path
        // stopped.
        assertTrue(status(), waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // With a URL ending in app.apk the file is saved under that name, and it must match the
        // served bytes exactly.
        assertArrayEquals(apk, Files.readAllBytes(new File(activity.getCacheDir(), "app.apk").toPath()));
        // Progress above zero shows that the listener's updates reached the bar on the main
        // thread.
        assertTrue(((ProgressBar) activity.findViewById(R.id.mainDownloadProgress)).getProgress() > 0);
    }

    @Test
    public void anExpiredLicenceDownloadsNothing() throws Exception {
        // Expiry one minute before the local clock.
        scanned(license(System.currentTimeMillis() - 60_000L));

        assertTrue(waitFor(() -> status().equals(activity.getString(R.string.main_msg_license_expired))));
        // No request reached the server, so the expiry check came before any download.
        assertEquals(0, requests.get());
    }

    @Test
    public void refusedCodesAndFailedScansSayWhy() {
        scannedWithCode(true);
        assertEquals(activity.getString(R.string.main_msg_code_refused), status());

        scannedWithCode(false);
        assertEquals(activity.getString(R.string.main_msg_scan_failed), status());

        String before = status();
        // A cancelled result with no data is what Back on the scan screen gives; the early return
        // leaves the status as it was.
        shadowOf(activity).receiveResult(scanRequest(), Activity.RESULT_CANCELED, null);
        assertEquals(before, status());
    }

    /**
     * Each result needs a fresh request, because receiveResult finds the request code from the
     * intent the activity started.
     */
    private Intent scanRequest() {
        activity.findViewById(R.id.mainScanButton).performClick();
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(QrActivity.class.getName(), request.getComponent().getClassName());
        return request;
    }

    private void scanned(License license) {
        shadowOf(activity).receiveResult(scanRequest(), Activity.RESULT_OK,
                new Intent().putExtra("license", new Gson().toJson(license)));
    }

    private void scannedWithCode(boolean wrongCode) {
        shadowOf(activity).receiveResult(scanRequest(), Activity.RESULT_CANCELED,
                new Intent().putExtra("wrongCode", wrongCode));
    }

    private License license(long expired) {
        String url = "http://localhost:" + server.getAddress().getPort() + "/app.apk";
        // Only expired and url are read by MainActivity.
        return new License("ABCDEFGHIJ0123456789", "hash", expired, "activity", url);
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.mainStatusText)).getText().toString();
    }

    /** Runs the main looper until the coroutines have done their work, for ten seconds at most. */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks every 20 ms. idle runs whatever the coroutines posted to the main looper, and the
        // sleep gives the background threads time for their step.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }
}
