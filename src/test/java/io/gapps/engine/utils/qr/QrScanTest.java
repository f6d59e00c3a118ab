/*
 * Tests the QR scanning path in two ways: DecodeThread alone on a generated frame, and QrActivity
 * on a Robolectric camera whose preview callback is fed the same frame again and again. nv21 draws
 * a real QR code into an otherwise white NV21 image, inside the crop the activity takes from its
 * scan frame view. The scan state kept statically on QrActivity is reset before each test, and
 * private fields are reached by reflection. until polls for up to ten seconds and feeds a frame
 * and runs the main looper on each pass, because results appear only after frames and looper runs.
 */
package io.gapps.engine.utils.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import io.gapps.engine.R;
import io.gapps.engine.utils.qr.activity.QrActivity;
import io.gapps.engine.utils.qr.decoder.DecodeThread;
import io.gapps.engine.utils.qr.frame.Frame;
import io.gapps.engine.utils.qr.frame.FrameCropRect;
import io.gapps.engine.utils.qr.frame.FrameSize;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QrScanTest {

    /**
     * Twenty characters; NOT-A-LICENCE, at thirteen, is the wrong length and is refused without a
     * licence check.
     */
    private static final String CODE = "ABCDEFGHIJ0123456789";
    /**
     * Frame size for the direct decode test: 320 by 400 gives an NV21 array of 192,000 bytes.
     */
    private static final int WIDTH = 320;
    private static final int HEIGHT = 400;

    private ActivityController<QrActivity> controller;
    private QrActivity activity;
    /**
     * Read from QrActivity by reflection in startScanning. It stays null until then, and until
     * uses that to skip feeding frames.
     */
    private Camera camera;
    private byte[] frame;

    @Before
    public void resetScanState() throws Exception {
        // The scan state lives in QrActivity's companion and outlives each activity.
        setStatic("errorCount", 0);
        setStatic("lastCode", null);
        setStatic("cameraOpened", false);
    }

    @Test
    public void decodeGivesTheTextOfTheCodeInsideTheCrop() throws Exception {
        // A 240 by 240 square from (40, 80), well inside the 320 by 400 frame.
        Rect code = new Rect(40, 80, 280, 320);
        byte[] data = nv21(CODE, WIDTH, HEIGHT, code);
        FrameSize size = new FrameSize(WIDTH, HEIGHT);

        DecodeThread decoder = new DecodeThread();
        Frame inside = new Frame(size, new FrameCropRect(code.left, code.top, code.width(), code.height()), data);
        // camera is null here, so until only polls; the test lets decode return null on early
        // calls and waits for the text.
        assertTrue(until(() -> CODE.equals(decoder.decode(inside))));

        DecodeThread missing = new DecodeThread();
        // Rows 0 to 59 end above the code, which starts at row 80, so no call may find it.
        Frame outside = new Frame(size, new FrameCropRect(0, 0, WIDTH, 60), data);
        // Ten tries 50 ms apart make sure no late result turns up either.
        for (int i = 0; i < 10; i++) {
            assertNull(missing.decode(outside));
            Thread.sleep(50);
        }
    }

    @Test
    public void aRefusedLicenceCodeEndsTheScanWithWrongCode() throws Exception {
        startScanning(CODE);

        // The code is read and then refused, which shows the second error message.
        assertTrue(until(() -> message().equals(activity.getString(R.string.qr_msg_scanning_2_error))));
        // Within 1.5 s of looper time the activity finishes, cancelled with wrongCode true, which
        // MainActivity turns into the refused-code message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("wrongCode", false));
    }

    @Test
    public void aCodeOfAnotherLengthPausesTheScanAndTheSixthErrorEndsIt() throws Exception {
        startScanning("NOT-A-LICENCE");

        // A 13-character code shows the first error message, in red.
        assertTrue(until(() -> message().equals(activity.getString(R.string.qr_msg_scanning_1_error))));
        TextView text = activity.findViewById(R.id.qrScanVText);
        assertEquals(activity.getResources().getColor(R.color.colorRed), text.getCurrentTextColor());

        // Frames in the 1 s pause are dropped; each frame after it is one more error.
        for (int i = 0; i < 3; i++) {
            scanOneFrame();
        }
        // Each 1 s of looper time ends one pause, and the next frame is one more error. With the
        // first error before the loop, five pauses bring the sixth error, which finishes the
        // activity.
        int pauses = 0;
        while (!activity.isFinishing() && pauses < 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            pauses++;
            scanOneFrame();
        }
        assertEquals(5, pauses);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // getBooleanExtra defaults to true here, so passing proves the extra is present and false.
        assertFalse(shadowOf(activity).getResultIntent().getBooleanExtra("wrongCode", true));
    }

    @Test
    public void aPauseKeepsTheCameraPreviewingAndScanningResumesUntilTheActivityStops() throws Exception {
        startScanning("NOT-A-LICENCE");
        // The preview is running once scanning has started.
        assertTrue(shadowOf(camera).isPreviewing());

        // A pause keeps the camera, and frames fed after resume are still scanned.
        controller.pause().resume();
        assertTrue(until(() -> message().equals(activity.getString(R.string.qr_msg_scanning_1_error))));

        controller.pause().stop();
        // Only stop releases the camera.
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void withoutACameraTheToastSaysSo() {
        // With no camera info, the activity finds no camera to open.
        ShadowCamera.clearCameraInfo();

        activity = Robolectric.buildActivity(QrActivity.class).create().start().get();

        assertEquals(activity.getString(R.string.qr_msg_camera_error), ShadowToast.getTextOfLatestToast());
    }

    /** Opens QrActivity on a back camera whose every preview frame shows the given code. */
    private void startScanning(String text) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // A back-facing camera at index 0 for the activity to find.
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        controller = Robolectric.buildActivity(QrActivity.class).create().start();
        activity = controller.get();
        SurfaceView view = activity.findViewById(R.id.cameraSView);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            // The activity registered these callbacks in create; with no real surface they are
            // called here by hand.
            callback.surfaceCreated(holder);
        }
        // As on a device, the surface has its size before the scan overlay is drawn.
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, WIDTH, HEIGHT);
        controller.resume().visible();
        // Runs the layout and drawing that resume posted.
        shadowOf(Looper.getMainLooper()).idle();
        // Now laid out, the scan frame gives the crop.
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());

        View scanFrame = activity.findViewById(R.id.qrScanFrame);
        // The scan frame's position and size give the rectangle the code is drawn into, so it
        // matches the crop the activity uses.
        Rect code = new Rect((int) scanFrame.getX(), (int) scanFrame.getY(),
                (int) scanFrame.getX() + scanFrame.getWidth(), (int) scanFrame.getY() + scanFrame.getHeight());
        // The frame takes the surface view's laid-out size, not WIDTH by HEIGHT.
        frame = nv21(text, view.getWidth(), view.getHeight(), code);
        // The private camera field is read so the test can drive its preview callback.
        camera = (Camera) getField(activity, "camera");
    }

    private void scanOneFrame() {
        // Delivers one preview frame as the camera would, then runs what the activity posted in
        // reply.
        shadowOf(camera).invokePreviewCallback(frame);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String message() {
        return ((TextView) activity.findViewById(R.id.qrScanVText)).getText().toString();
    }

    /** Feeds preview frames and runs the main looper until the condition holds, for ten seconds at most. */
    private boolean until(BooleanSupplier condition) throws InterruptedException {
        // Sleeps 50 ms between passes.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (camera != null) {
                scanOneFrame();
            }
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /** An NV21 frame, white but for a QR code of the text drawn into the given rectangle. */
    private static byte[] nv21(String text, int width, int height, Rect where) {
        // NV21 holds a full-size luma plane followed by half as many bytes of interleaved chroma:
        // 320 by 400 gives 128,000 + 64,000 = 192,000 bytes.
        byte[] data = new byte[width * height * 3 / 2];
        // Luma 0xFF is white; the chroma bytes get the same fill.
        Arrays.fill(data, (byte) 0xFF);
        try {
            // The matrix is scaled to the rectangle's size, so its cells map one to one onto frame
            // pixels.
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, where.width(), where.height());
            for (int y = 0; y < where.height(); y++) {
                for (int x = 0; x < where.width(); x++) {
                    if (matrix.get(x, y)) {
                        // Only luma bytes change: row top + y, width bytes per row, then column
                        // left + x; dark cells become 0.
                        data[(where.top + y) * width + where.left + x] = 0;
                    }
                }
            }
        } catch (Exception e) {
            // An encoding failure fails the test at once.
            throw new AssertionError(e);
        }
        return data;
    }

    private static void setStatic(String name, Object value) throws Exception {
        // getDeclaredField finds private fields of QrActivity itself, and set takes null as owner
        // because the field is static.
        Field field = QrActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static Object getField(Object owner, String name) {
        try {
            // Looks only at the object's own class, not at its superclasses.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
