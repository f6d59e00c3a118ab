/*
 * Feeds frames through a looper thread that wraps each one in a new DecodeTask and submits it to
 * DecoderPool.helper, where ZbarManager decodes the crop region into a shared volatile result that
 * callers read without waiting.
 */
package io.gapps.engine.utils.qr.decoder

import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import io.gapps.engine.utils.qr.frame.Frame

class DecodeThread : HandlerThread(TAG) {

    /**
     * Set by pool threads and read by callers; keeps its previous value when a decode throws.
     */
    @Volatile
    private var result: String? = null
    private val handler: Handler

    init {
        val manager = ZbarManager()
        // Started before the handler is built, because the looper only exists once the thread is
        // running.
        start()
        handler = Handler(looper, Handler.Callback { msg ->
            val task = DecodeTask(manager)
            val runnable = task.prepare(msg.obj as Frame)
            // Only what 2, the code that decode posts, is submitted; other messages are dropped.
            if (msg.what == 2) {
                DecoderPool.helper.execute(runnable)
            }
            true
        })
    }

    // Decoding runs asynchronously; this returns the most recently completed result.
    fun decode(imgData: Frame): String? {
        handler.obtainMessage(2, imgData).sendToTarget()
        return result
    }

    private inner class DecodeTask(private val manager: ZbarManager) : Runnable {
        private var pixels = ByteArray(0)
        private var width = 0
        private var height = 0
        private var cropLeft = 0
        private var cropTop = 0
        private var cropWidth = 0
        private var cropHeight = 0

        fun prepare(data: Frame): Runnable {
            pixels = data.imgData
            width = data.size.width
            height = data.size.height
            cropLeft = data.frameCropRect.cropX
            cropTop = data.frameCropRect.cropY
            cropWidth = data.frameCropRect.cropWidth
            cropHeight = data.frameCropRect.cropHeight
            return this
        }

        override fun run() {
            try {
                DecoderPool.helper.purgeQueue()
                result = manager.decode(pixels, width, height, true, cropLeft, cropTop, cropWidth, cropHeight)
            } catch (e: Exception) {
                Log.i(TAG, "Got an exception! = " + e + " in " + Thread.currentThread().name)
            }
        }
    }

    companion object {
        private val TAG = DecodeThread::class.java.simpleName
    }
}
