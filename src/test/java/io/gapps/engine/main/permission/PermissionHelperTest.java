package io.gapps.engine.main.permission;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import io.gapps.engine.R;
import io.gapps.engine.main.activities.MainActivity;

import java.util.Arrays;
import java.util.Set;

import kotlin.Pair;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {

    private static final String INSTALL = Manifest.permission.REQUEST_INSTALL_PACKAGES;
    private static final String LABEL = "Request Install Packages ";
    private static final String[] REQUESTED = {INSTALL};

    private final PermissionHelper helper = new PermissionHelper();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(INSTALL, false);
    }

    @Test
    public void allGrantedStopsAsking() {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);

        Pair<Set<String>, Boolean> result = helper.onRequestPermissionsResult(activity, 777, REQUESTED, new int[]{PERMISSION_GRANTED});

        assertNull(result.getFirst());
        assertFalse(result.getSecond());
    }

    @Test
    public void deniedWithRationaleShowsTheDialogWhoseButtonsAskAgainOrShowTheToast() {
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(INSTALL, true);

        Pair<Set<String>, Boolean> result = helper.onRequestPermissionsResult(activity, 777, REQUESTED, new int[]{PERMISSION_DENIED});

        assertTrue(result.getFirst().contains(LABEL));
        assertTrue(result.getSecond());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(777, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions).contains(INSTALL));

        helper.onRequestPermissionsResult(activity, 777, REQUESTED, new int[]{PERMISSION_DENIED});
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.permissions_msg_on_rationale), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deniedWithoutRationaleStopsAsking() {
        Pair<Set<String>, Boolean> result = helper.onRequestPermissionsResult(activity, 777, REQUESTED, new int[]{PERMISSION_DENIED});

        assertTrue(result.getFirst().contains(LABEL));
        assertFalse(result.getSecond());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void anotherRequestCodeKeepsAsking() {
        Pair<Set<String>, Boolean> result = helper.onRequestPermissionsResult(activity, 1, REQUESTED, new int[]{PERMISSION_DENIED});

        assertTrue(result.getFirst().contains(LABEL));
        assertTrue(result.getSecond());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
