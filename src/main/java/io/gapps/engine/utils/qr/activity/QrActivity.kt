/*
 * Scans a code with the back camera and checks it against a license service, returning the license
 * as JSON to the caller on success. onStart opens the camera, surfaceCreated configures it and
 * installs previewCallback, and surfaceChanged records the preview size and the crop window under
 * the on-screen frame. Each preview frame goes to the decoder while busy is false, and a new
 * result goes to launchLicenseCheck, which fetches on CommonPool and finishes on the UI context.
 * The companion object holds the flags and counters that gate scanning; they live in the class
 * rather than the instance, so they outlast any one activity. Failures go through handleScanError,
 * which may end the activity.
 */
package io.gapps.engine.utils.qr.activity

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Region
import android.hardware.Camera
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.google.firebase.crash.FirebaseCrash
import com.google.gson.Gson
import io.gapps.engine.R
import io.gapps.engine.main.LicenseChecker
import io.gapps.engine.main.license.License
import io.gapps.engine.utils.qr.decoder.DecodeThread
import io.gapps.engine.utils.qr.frame.Frame
import io.gapps.engine.utils.qr.frame.FrameCropRect
import io.gapps.engine.utils.qr.frame.FrameSize
import java.net.URL
import kotlin.coroutines.experimental.CoroutineContext
import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.Job
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.launch

class QrActivity : AppCompatActivity() {

    /**
     * Posted after a delay to reopen frame processing by clearing the shared busy flag.
     */
    private object ResetBusyTask : Runnable {
        override fun run() {
            busy = false
        }
    }

    /**
     * Set to null in onPause, so decoder?.decode yields null and frames are skipped until onResume
     * creates a new one.
     */
    private var decoder: DecodeThread? = null
    private lateinit var camera: Camera
    private val uiContext: CoroutineContext = UI
    private val backgroundContext: CoroutineContext = CommonPool
    private val toneGenerator = ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME)
    /**
     * Both objects are changed in place by surfaceChanged and passed to every Frame, so they must
     * be filled before decoding gives sensible results.
     */
    private var previewSize = FrameSize(0, 0)
    private var scanBounds = FrameCropRect(0, 0, 0, 0)
    private val licenseService = LicenseChecker()

    companion object ScanState {
        private val TAG = QrActivity::class.java.simpleName
        private var focusAreaSize = 400
        private var cameraOrientation = 0
        private var busy = false
        private var cameraOpened = false
        private var errorCount = 0
        private var beepEnabled = true
        private var lastCode: String? = null
    }

    private val surfaceCallback = object : SurfaceHolder.Callback {

        override fun surfaceCreated(sh: SurfaceHolder) {
            // The camera is set up only if onStart managed to open it; setup failures are reported
            // and not rethrown, which leaves the preview blank.
            if (cameraOpened) {
                decoder = DecodeThread()
                try {
                    setupCamera(sh)
                } catch (e: Exception) {
                    FirebaseCrash.report(e)
                }

            }
        }

        override fun surfaceDestroyed(holder: SurfaceHolder) {

        }

        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            previewSize.width = width
            previewSize.height = height
            // At 270 degrees the sensor axes are turned against the screen, so the frame's
            // vertical span becomes the crop's x. For example, height 1080, frameY 300 and
            // frameHeight 400 give cropX 380, and cropY takes frameX.
            if (cameraOrientation == 270) {
                scanBounds.cropX = height - (frameY + frameHeight)
                scanBounds.cropY = frameX
            } else {
                scanBounds.cropX = frameX
                scanBounds.cropY = frameY
            }
            scanBounds.cropWidth = frameWidth
            scanBounds.cropHeight = frameHeight
        }
    }

    private fun setupCamera(holder: SurfaceHolder) {
        val info = Camera.CameraInfo()
        // The orientation is read for camera index 0, and openCamera also opens id 0 through
        // CAMERA_FACING_BACK.
        Camera.getCameraInfo(0, info)
        val rotation = info.orientation
        cameraOrientation = rotation
        val parameters = camera.parameters
        camera.setPreviewDisplay(holder)
        camera.setDisplayOrientation(rotation)
        camera.setPreviewCallback(previewCallback)

        // supportedSceneModes can be null, so the safe call and == true treat null as unsupported.
        if (parameters.supportedSceneModes?.contains(Camera.Parameters.SCENE_MODE_BARCODE) == true) {
            parameters.sceneMode = Camera.Parameters.SCENE_MODE_BARCODE
        }

        // Focus modes are tried in order of preference (continuous picture, then continuous video,
        // then auto); if none is supported, the default mode is kept.
        if (parameters.supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
        } else if (parameters.supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO
        } else if (parameters.supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.focusMode = Camera.Parameters.FOCUS_MODE_AUTO
        }

        // Camera.Area coordinates run from -1000 to 1000, so a size of 400 gives the central 800
        // units, or 40% of each axis.
        if (parameters.maxNumFocusAreas > 0) {
            parameters.focusAreas = buildFocusAreas(focusAreaSize)
        }

        if (parameters.maxNumMeteringAreas > 0) {
            parameters.meteringAreas = buildFocusAreas(focusAreaSize)
        }

        if (parameters.isVideoStabilizationSupported) {
            if (!parameters.videoStabilization) {
                parameters.videoStabilization = true
            }
        }

        // The first listed range is applied only when the camera offers more than one.
        if (parameters.supportedPreviewFpsRange.size > 1) {
            parameters.setPreviewFpsRange(parameters.supportedPreviewFpsRange[0][0], parameters.supportedPreviewFpsRange[0][1])
        }
        // Parameters are applied before startPreview so the preview starts with them.
        camera.parameters = parameters
        camera.startPreview()
    }

    private fun buildFocusAreas(area: Int): List<Camera.Area> {
        return listOf(
                Camera.Area(Rect(-area, -area, area, area), 1)
        )
    }

    private val previewCallback = Camera.PreviewCallback { data, _ ->
        fun isScanDataValid(data: String): Boolean {
            return data != lastCode
        }

        fun isScanLengthValid(it: String): Boolean {
            return it.length == 20
        }

        // busy blocks decoding while a check runs or an error message is showing.
        if (data != null && !busy) {
            val result = decoder?.decode(Frame(previewSize, scanBounds, data))
            result?.let {
                if (!it.isBlank()) {
                    // A result that differs from lastCode starts a license check and becomes the
                    // new lastCode.
                    if (isScanDataValid(it)) {
                        launchLicenseCheck(it)
                        lastCode = it
                    } else {
                        // In this branch the result equals lastCode and is not blank, so lastCode
                        // cannot be null here. A repeated 20-character code takes the ending error
                        // path; any other repeat blocks frames until the delayed reset.
                        if (isScanLengthValid(lastCode!!)) {
                            handleScanError(3)
                        } else {
                            busy = true
                            handleScanError(2)
                        }
                    }
                }
            }
        }
    }

    private fun launchLicenseCheck(tag: String): Job {
        // The coroutine runs on the UI context, so busy is checked again when its body starts,
        // which stops a second check from starting for the same scan.
        return launch(uiContext) {
            if (!busy) {
                busy = true
                setProcessingVisible(true)
                if (tag.length == 20) {
                    // The code is appended directly to the service URL from resources, and the
                    // fetch runs on the background pool so the UI thread only waits on await.
                    val url = URL(resources.getString(R.string.service_check_license_url) + tag)
                    val deferred = async(backgroundContext) { licenseService.fetchLicense(url, tag) }
                    val license: License? = deferred.await()
                    // A license counts only when it exists and has a non-blank hash; it is
                    // returned as Gson JSON under "license" with RESULT_OK.
                    if (license != null && !license.hash.isBlank()) {
                        val resultData = Intent()
                        resultData.putExtra("license", Gson().toJson(license))
                        setResult(RESULT_OK, resultData)
                        finish()
                    } else {
                        handleScanError(3)
                    }
                } else {
                    handleScanError(2)
                }
            }
        }
    }

    private fun setProcessingVisible(visible: Boolean) {
        if (visible) {
            findViewById<ImageView>(R.id.processingLayout).visibility = View.VISIBLE
            findViewById<ProgressBar>(R.id.processingIndicator).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.processingLayout).visibility = View.INVISIBLE
            findViewById<ProgressBar>(R.id.processingIndicator).visibility = View.INVISIBLE
        }
    }

    /**
     * Case 2 shows the first error text and reopens scanning after one second. Case 3 holds busy
     * and, after 1.5 seconds, ends with RESULT_CANCELED and wrongCode true. Other values only hide
     * the spinner, colour the text, beep and count.
     */
    private fun handleScanError(what: Int) {
        setProcessingVisible(false)

        when (what) {
            2 -> {
                findViewById<TextView>(R.id.qrScanVText).text = resources.getText(R.string.qr_msg_scanning_1_error)
                Handler().postDelayed(ResetBusyTask, 1000)
            }
            3 -> {
                busy = true
                findViewById<TextView>(R.id.qrScanVText).text = resources.getText(R.string.qr_msg_scanning_2_error)
                Handler().postDelayed(object : Runnable {
                    override fun run() {
                        val resultIntent = Intent()
                        resultIntent.putExtra("wrongCode", true)
                        setResult(RESULT_CANCELED, resultIntent)
                        finish()
                    }
                }, 1500)
            }
            else -> {
                /*ignore*/
            }
        }

        findViewById<TextView>(R.id.qrScanVText).setTextColor(resources.getColor(R.color.colorRed))
        // beepEnabled is cleared below, so only the first error after each onStart beeps.
        if (beepEnabled) {
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP)
        }

        // The check runs before the increment, so the sixth call (count 5) ends the activity with
        // wrongCode false.
        if (errorCount > 4) {
            val resultIntent = Intent()
            resultIntent.putExtra("wrongCode", false)
            setResult(RESULT_CANCELED, resultIntent)
            finish()
        }
        beepEnabled = false
        ++errorCount
    }

    /**
     * These read the frame view's layout on every call, so they are zero until the view has been
     * laid out.
     */
    private val frameX
        get() = findViewById<ImageView>(R.id.qrScanFrame).x.toInt()

    private val frameY
        get() = findViewById<ImageView>(R.id.qrScanFrame).y.toInt()

    private val frameWidth
        get() = findViewById<ImageView>(R.id.qrScanFrame).width

    private val frameHeight
        get() = findViewById<ImageView>(R.id.qrScanFrame).height

    private fun installScanOverlay() {
        // Drawing waits for onPreDraw so the frame has its laid-out size, and the listener removes
        // itself so the overlay is drawn once per onResume.
        findViewById<ImageView>(R.id.qrScanFrame).viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                findViewById<ImageView>(R.id.qrScanFrame).viewTreeObserver.removeOnPreDrawListener(this)

                val bitmap = Bitmap.createBitmap(previewSize.width, previewSize.height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)

                val paint = Paint()
                val region = Region()
                val previewRect = Rect(0, 0, previewSize.width, previewSize.height)
                val frameRect = Rect(frameX, frameY, (frameX + frameWidth), (frameY + frameHeight))

                paint.color = Color.BLACK
                paint.style = Paint.Style.FILL
                // An alpha of 78 out of 255 is roughly 31% opacity, enough to dim the area around
                // the frame.
                paint.alpha = 78

                region.set(previewRect)
                // XOR of the whole preview with the frame leaves only the area outside the frame,
                // so the fill dims the surround and leaves a clear window.
                region.op(frameRect, Region.Op.XOR)

                canvas.drawPath(region.boundaryPath, paint)

                findViewById<ImageView>(R.id.qrScanFrameBg).setImageBitmap(bitmap)
                return true
            }
        })
    }

    private fun openCamera() {
        val cameraCount = Camera.getNumberOfCameras()
        // Without a camera only a toast is shown; cameraOpened stays false, so surfaceCreated and
        // onStop skip the camera.
        if (cameraCount > 0) {
            camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK)
            cameraOpened = true
        } else {
            Toast.makeText(this, R.string.qr_msg_camera_error, Toast.LENGTH_LONG).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_qr)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Immersive sticky flags hide the status and navigation bars so the preview fills the
        // screen.
        findViewById<FrameLayout>(R.id.fullscreen_camera_layout).systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

        // The camera is configured from the surface callbacks because setPreviewDisplay needs a
        // live surface holder.
        findViewById<SurfaceView>(R.id.cameraSView).holder.addCallback(surfaceCallback)
    }

    override fun onPause() {
        super.onPause()
        decoder = null
    }

    override fun onResume() {
        super.onResume()
        installScanOverlay()
        // Each resume gets a fresh decoder and clears busy, so scanning restarts even if an error
        // had left it blocked.
        decoder = DecodeThread()
        busy = false
    }

    override fun onStart() {
        super.onStart()
        openCamera()
        // Re-enables the error beep for this start.
        beepEnabled = true
    }

    override fun onStop() {
        super.onStop()
        // The camera is opened in onStart, so it is released here; a pause alone keeps it.
        if (cameraOpened) {
            camera.setPreviewCallback(null)
            camera.stopPreview()
            camera.release()
            cameraOpened = false
        }
    }

}
