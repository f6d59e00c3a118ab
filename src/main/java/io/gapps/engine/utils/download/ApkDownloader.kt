/*
 * Downloads a file from a URL into a given folder over HTTP and reports percent progress to the
 * supplied listener. download first asks createTargetFile for an empty file named after the URL's
 * last path segment, and names that resolve outside the folder are refused. It then streams the
 * response body into that file in 8 KB chunks. Failures during file creation or transfer are
 * logged and give a null result, and the connection is always disconnected.
 */
package io.gapps.engine.utils.download

import android.net.Uri
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class ApkDownloader(private val downloaderProgress: ProgressListener) {

    /**
     * Returns null instead of throwing when the name escapes the folder or the file cannot be
     * created; any existing file of that name is replaced.
     */
    private fun createTargetFile(file: File, urlSt: String): File? {
        try {
            val fileName = Uri.parse(urlSt).lastPathSegment
            val targetFile = File(file, fileName)
            if (!isInsideFolder(file, targetFile)) {
                throw IOException("Invalid APK file name: $fileName")
            }
            if (targetFile.exists()) {
                targetFile.delete()
            }
            targetFile.createNewFile()
            return targetFile
        } catch (e: IOException) {
            Log.i(TAG, "myApp temp APK file creation error: $e")
        }
        return null
    }

    /**
     * Canonical paths resolve ".." and links, and the added trailing separator stops a sibling
     * such as "/data/apps/a.apk" passing for base "/data/app".
     */
    private fun isInsideFolder(base: File, target: File): Boolean {
        val basePath = base.canonicalPath
        val targetPath = target.canonicalPath
        val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
        return targetPath.startsWith(prefix)
    }

    fun download(path: File, urlSt: String): File? {
        // An exception from parsing the URL or opening the file stream is not caught here and
        // reaches the caller.
        val targetFile = createTargetFile(path, urlSt) ?: return null
        val inputUrl = URL(urlSt)
        val targetFileOutputStream = FileOutputStream(targetFile)

        targetFileOutputStream.use {
            with(inputUrl.openConnection() as HttpURLConnection) {
                try {
                    connectTimeout = 5000
                    readTimeout = 5000
                    allowUserInteraction = false
                    useCaches = false
                    doInput = true

                    val fileSize = contentLength
                    inputStream.use {
                        val buffer = ByteArray(8192)
                        var bytesRead: Int
                        var downloadedBytes = 0
                        while (true) {
                            // A length of -1 is unknown; then the stream's end stops the loop.
                            if (fileSize >= 0 && downloadedBytes >= fileSize) break
                            bytesRead = it.read(buffer)
                            if (bytesRead == -1) break
                            // The sum is widened to Long before multiplying so large sizes do not
                            // overflow; for example, 4096 of 8192 bytes gives 50.
                            downloaderProgress.onProgressChanged(((downloadedBytes + bytesRead).toLong() * 100 / fileSize).toInt())
                            if (bytesRead > 0) {
                                targetFileOutputStream.write(buffer, 0, bytesRead)
                            }
                            downloadedBytes += bytesRead
                        }
                    }
                    // Returning from inside use and the try still runs disconnect and closes the
                    // output stream.
                    return targetFile
                } catch (e: Exception) {
                    Log.i(TAG, "myApp APK download error: $e")
                } finally {
                    disconnect()
                }
            }
        }

        return null
    }

    companion object {
        private val TAG = ApkDownloader::class.java.simpleName
    }
}
