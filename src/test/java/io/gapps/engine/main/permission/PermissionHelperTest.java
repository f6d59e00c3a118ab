/*
 * Tests PermissionHelper.onRequestPermissionsResult. Its Pair gives the denied permission labels
 * (null when none are denied) and whether the app should keep asking. The result depends on the
 * package manager and not only on the grant array, so each test sets the shadow package manager's
 * install flag or rationale flags, or denies the camera through CameraDenied. The dialog test also
 * follows the rationale dialog's buttons to the new request or to the toast.
 */
package io.gapps.engine.main.permission;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ApplicationPackageManager;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import io.gapps.engine.R;
import io.gapps.engine.main.activities.MainActivity;

import java.util.Set;

import kotlin.Pair;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {

    private static final String INSTALL = Manifest.permission.REQUEST_INSTALL_PACKAGES;
    /**
     * Labels end in a space; MainActivity trims them for display.
     */
    private static final String LABEL = "Request Install Packages ";
    private static final String[] REQUESTED = {INSTALL};
    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String[] CAMERA_ONLY = {CAMERA};

    private final PermissionHelper helper = new PermissionHelper();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Turns the flags tests switched on back off, so no test sees another test's install or
        // rationale settings.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(INSTALL, false);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, false);
    }

    /** Robolectric's package manager grants the app every runtime permission; this one denies the camera. */
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class CameraDenied extends ShadowApplicationPackageManager {
        @Implementation
        @Override
        protected int checkPermission(String permName, String pkgName) {
            // Every other permission goes to the default shadow, which grants it.
            return CAMERA.equals(permName) ? PERMISSION_DENIED : super.checkPermission(permName, pkgName);
        }
    }

    @Test
    public void allGrantedStopsAsking() {
        // With installs allowed, no permission is left denied.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);

        // 777 is the code the helper answers to; anotherRequestCodeKeepsAsking shows that a
        // different code is not taken as the answer.
        Pair<Set<String>, Boolean> result = helper.onRequestPermissionsResult(activity, 777, REQUESTED, new int[]{PERMISSION_GRANTED});

        assertNull(result.getFirst());
        assertFalse(result.getSecond());
    }

    @Test
    @Config(shadows = CameraDenied.class)
    public void deniedWithRationaleShowsTheDialogWhoseButtonsAskAgainOrShowTheToast() {
        // When a rationale is due, the helper explains in a dialog instead of giving up.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);

        Pair<Set<String>, Boolean> result = helper.onRequestPermissionsResult(activity, 777, CAMERA_ONLY, new int[]{PERMISSION_DENIED});

        assertTrue(result.getFirst().contains("Camera "));
        // Still asking, since the user may yet allow the camera.
        assertTrue(result.getSecond());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // The positive button asks for the camera again under the same code 777; idle runs any
        // work the click posted.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(777, shadowOf(activity).getLastRequestedPermission().requestCode);
        // REQUEST_INSTALL_PACKAGES, denied too, is no runtime permission and is not asked for.
        assertArrayEquals(CAMERA_ONLY, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // A second denial brings a new dialog, and its negative button shows the rationale toast
        // instead of asking.
        helper.onRequestPermissionsResult(activity, 777, CAMERA_ONLY, new int[]{PERMISSION_DENIED});
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.permissions_msg_on_rationale), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deniedWithoutRationaleStopsAsking() {
        // With no rationale flag and no install permission, the label is reported, no dialog is
        // shown and asking stops.
        Pair<Set<String>, Boolean> result = helper.onRequestPermissionsResult(activity, 777, REQUESTED, new int[]{PERMISSION_DENIED});

        assertTrue(result.getFirst().contains(LABEL));
        assertFalse(result.getSecond());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void anotherRequestCodeKeepsAsking() {
        // Code 1 is not the helper's request, so the denial is reported but the keep-asking flag
        // stays true.
        Pair<Set<String>, Boolean> result = helper.onRequestPermissionsResult(activity, 1, REQUESTED, new int[]{PERMISSION_DENIED});

        assertTrue(result.getFirst().contains(LABEL));
        assertTrue(result.getSecond());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
