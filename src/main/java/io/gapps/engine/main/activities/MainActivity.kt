/*
 * Drives the main screen: the scan button opens QrActivity, and a licence returned from it is
 * checked against network time before its APK is downloaded and handed to the system installer.
 * Permission state flows through App.appState. onCreate reads the stored pair and asks again only
 * when the second value says to, and onRequestPermissionsResult stores PermissionHelper's new
 * pair. Every outcome, from denied permissions to download errors, ends up as text in one status
 * view, so a later message replaces an earlier one. The long steps run on CommonPool and resume on
 * the UI context.
 */
package io.gapps.engine.main.activities

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.FileProvider
import android.support.v7.app.AppCompatActivity
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.google.gson.Gson
import io.gapps.engine.App
import io.gapps.engine.R
import io.gapps.engine.main.license.License
import io.gapps.engine.main.permission.PermissionHelper
import io.gapps.engine.utils.download.ApkDownloader
import io.gapps.engine.utils.download.ProgressListener
import io.gapps.engine.utils.qr.activity.QrActivity
import io.gapps.engine.utils.sntp.SntpClient
import kotlin.coroutines.experimental.CoroutineContext
import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.Job
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.launch

class MainActivity : AppCompatActivity() {

    private val uiContext: CoroutineContext = UI
    private val backgroundContext: CoroutineContext = CommonPool
    private val permissionHelper = PermissionHelper()

    companion object {
        // Request code for the scan; onActivityResult ignores results that carry any other code.
        private const val QR_REQUEST = 1
        // Passed to SntpClient.requestTime as its timeout; a false result from that call shows the
        // no-network-time message.
        private const val NTP_TIMEOUT = 5000
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        findViewById<Button>(R.id.mainScanButton).setOnClickListener {
            startActivityForResult(Intent(this, QrActivity::class.java), QR_REQUEST)
        }

        val permissions = App.appState.permissions
        // first holds the denied permission labels (null when none) and second says whether to
        // keep asking. The request is made only when both call for it, so once the helper has
        // stopped asking, a new start makes no request.
        if (permissions.second && permissions.first != null) {
            permissionHelper.requestPermissions(this)
        }
        // Runs either way, so a null set clears the status text.
        showDeniedPermissions(permissions.first)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val result = permissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
        // Stored before it is shown, so the next onCreate reads this answer rather than the one
        // from app start.
        App.appState.setPermissions(result)
        showDeniedPermissions(result.first)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Back leaves QrActivity with no data, and nothing changes.
        if (requestCode != QR_REQUEST || data == null) return
        if (resultCode == RESULT_OK) {
            // The licence arrives as JSON in the license extra and Gson parses it back into
            // License.
            installLicensed(Gson().fromJson(data.getStringExtra("license"), License::class.java))
        } else if (data.getBooleanExtra("wrongCode", false)) {
            showStatus(getString(R.string.main_msg_code_refused))
        } else {
            showStatus(getString(R.string.main_msg_scan_failed))
        }
    }

    private fun installLicensed(license: License): Job {
        // Runs on the UI context, so the view calls between the awaits happen on the main thread,
        // while each await suspends without blocking it.
        return launch(uiContext) {
            val sntpClient = SntpClient()
            val host = resources.getString(R.string.service_ntp_host)
            // The time request runs on CommonPool and returns whether a time was obtained;
            // sntpClient is read again below for the expiry check.
            val synced = async(backgroundContext) { sntpClient.requestTime(host, NTP_TIMEOUT) }.await()
            // The licence counts only while it expires after the network time.
            if (!synced) {
                showStatus(getString(R.string.main_msg_no_network_time))
            } else if (license.expired <= sntpClient.offset) {
                showStatus(getString(R.string.main_msg_license_expired))
            } else {
                val progressBar = findViewById<ProgressBar>(R.id.mainDownloadProgress)
                // The listener is called from the download, which runs on CommonPool, so each
                // progress value is posted to the main thread before it touches the bar.
                val downloader = ApkDownloader(ProgressListener { progress -> runOnUiThread { progressBar.progress = progress } })
                // The file goes into cacheDir. A null result means no file, as ApkDownloaderTest
                // shows for a name that would leave the folder.
                val apk = async(backgroundContext) { downloader.download(cacheDir, license.url) }.await()
                if (apk == null) {
                    showStatus(getString(R.string.main_msg_download_error))
                } else {
                    // The authority must match the FileProvider declared for this package, or
                    // getUriForFile throws. The content URI lets the installer reach a file in the
                    // app's private cache.
                    val uri = FileProvider.getUriForFile(this@MainActivity, "$packageName.fileprovider", apk)
                    val installIntent = Intent(Intent.ACTION_VIEW)
                    installIntent.setDataAndType(uri, "application/vnd.android.package-archive")
                    // Without this grant the installer could not open the content URI.
                    installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    startActivity(installIntent)
                }
            }
        }
    }

    private fun showDeniedPermissions(denied: Set<String>?) {
        // Labels carry a trailing space, so each is trimmed before joining: {"Camera ", "Request
        // Install Packages "} becomes "Camera, Request Install Packages" in the message.
        showStatus(if (denied == null) "" else getString(R.string.permissions_msg_denied, denied.joinToString(", ") { it.trim() }))
    }

    private fun showStatus(text: String) {
        // One status line is shared by every message, and each call replaces the previous text.
        findViewById<TextView>(R.id.mainStatusText).text = text
    }
}
