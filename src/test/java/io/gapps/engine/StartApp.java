package io.gapps.engine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The README's start command: Robolectric, as the host, launches the app by its MAIN/LAUNCHER
 * intent, follows it to MainActivity, presses the scan button, and prints and saves each screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Limiting the intent to this package makes resolveActivity return the app's own launcher
        // entry.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        String name = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0).activityInfo.name;
        Activity splash = launch(name, launcher).setup().get();

        Intent next = shadowOf(splash).getNextStartedActivity();
        // The intent the splash started is passed on as it is, so MainActivity receives the same
        // intent as on a device.
        Activity main = launch(next.getComponent().getClassName(), next).setup().get();
        show(main, "main");

        // The host's device has a back camera, and its preview surface is there before the first draw.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        main.findViewById(R.id.mainScanButton).performClick();
        next = shadowOf(main).getNextStartedActivity();
        // Only created and started, because the surface callbacks must run before resume.
        ActivityController<Activity> scan = launch(next.getComponent().getClassName(), next).create().start();
        SurfaceView surface = scan.get().findViewById(R.id.cameraSView);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // No real surface exists on the host, so each callback the activity registered gets
        // surfaceCreated here.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // The callbacks receive this size as the preview surface's size.
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 320, 470);
        scan.resume().visible();
        // Runs the work that resume posted to the main looper, so the screen is complete when
        // drawn.
        shadowOf(Looper.getMainLooper()).idle();
        show(scan.get(), "scan");
    }

    /**
     * The cast is unchecked because the class is found by name at run time; an unknown name throws
     * ClassNotFoundException.
     */
    @SuppressWarnings("unchecked")
    private static ActivityController<Activity> launch(String name, Intent intent) throws ClassNotFoundException {
        return Robolectric.buildActivity((Class<Activity>) Class.forName(name), intent);
    }

    /**
     * Prints the activity's name and its visible texts, then renders the decor view into an ARGB
     * bitmap of its current size and saves it as PNG. PNG is lossless, so the quality value has no
     * effect.
     */
    private static void show(Activity activity, String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName());
        printTexts(root);
        // createBitmap rejects a zero width or height, so the view must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and target/ must already exist, because
        // FileOutputStream creates no folders.
        try (FileOutputStream out = new FileOutputStream("target/" + file + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved target/" + file + ".png");
    }

    /**
     * Walks the tree depth first in child order and prints each shown TextView that has text,
     * buttons included since Button extends TextView; hidden or empty ones print nothing.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
