/*
 * Tracks which permissions the app's manifest requests and whether each is granted, asks for the
 * missing runtime ones with request code 777, and turns denied names into readable labels.
 * getPermissionStates builds the name-to-granted map that requestPermissions,
 * onRequestPermissionsResult and getDeniedPermissionLabels all start from. QUICKBOOT_POWERON is
 * left out, and REQUEST_INSTALL_PACKAGES is judged by the unknown-sources setting rather than by
 * checkPermission. Answering a request can show a rationale dialog whose OK button calls
 * requestPermissions again.
 */
package io.gapps.engine.main.permission

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES.JELLY_BEAN_MR1
import android.os.Build.VERSION_CODES.O
import android.provider.Settings
import android.provider.Settings.Global
import android.provider.Settings.Secure.getInt
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AlertDialog
import android.widget.Toast
import com.google.firebase.crash.FirebaseCrash
import io.gapps.engine.R
import java.util.HashMap

class PermissionHelper {

    /**
     * One listener serves both buttons, so it has to switch on the button id it receives.
     */
    private fun showDialog(activity: Activity, message: String, listener: DialogInterface.OnClickListener) {
        AlertDialog.Builder(activity).setMessage(message)
                .setPositiveButton(R.string.text_ok_button, listener)
                .setNegativeButton(R.string.text_cancel_button, listener)
                .create()
                .show()
    }

    /**
     * If lookup fails part way, the exception is reported and the entries gathered so far are
     * returned, possibly none.
     */
    private fun getPermissionStates(activity: Activity): HashMap<String, Boolean?> {
        val states: HashMap<String, Boolean?> = HashMap()
        try {
            val packageManager: PackageManager = activity.applicationContext.packageManager
            val info = packageManager.getPackageInfo(activity.applicationContext.packageName, PackageManager.GET_PERMISSIONS)
            val array = info.requestedPermissions as Array<String>
            for (permission in array) {
                // QUICKBOOT_POWERON gets no entry at all, so it is never requested or listed as
                // denied.
                if (permission != "android.permission.QUICKBOOT_POWERON" &&
                        permission != "android.permission.REQUEST_INSTALL_PACKAGES") {
                    states[permission] = packageManager.checkPermission(permission, activity.packageName) == PackageManager.PERMISSION_GRANTED
                } else {
                    if (permission == "android.permission.REQUEST_INSTALL_PACKAGES") {
                        states[permission] = canInstallUnknownApps(activity.applicationContext)
                    }
                }
            }
        } catch (e: Exception) { FirebaseCrash.report(e) }
        return states
    }

    /**
     * Same as the Activity overload but works from any Context; getDeniedPermissionLabels relies
     * on this one.
     */
    private fun getPermissionStates(context: Context): HashMap<String, Boolean?> {
        val states: HashMap<String, Boolean?> = HashMap()
        try {
            val packageManager: PackageManager = context.packageManager
            val info = packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
            val array = info.requestedPermissions as Array<String>
            for (permission in array) {
                if (permission != "android.permission.QUICKBOOT_POWERON" &&
                        permission != "android.permission.REQUEST_INSTALL_PACKAGES") {
                    states[permission] = (packageManager.checkPermission(permission,
                            context.packageName) == PackageManager.PERMISSION_GRANTED)
                } else {
                    if (permission == "android.permission.REQUEST_INSTALL_PACKAGES") {
                        states[permission] = canInstallUnknownApps(context)
                    }
                }
            }
        } catch (e: Exception) {
            FirebaseCrash.report(e)
        }
        return states
    }

    /**
     * OK re-requests the missing permissions; Cancel shows the rationale text again as a long
     * toast.
     */
    private fun showRationale(activity: Activity) {
        val msg = activity.resources.getString(R.string.permissions_msg_on_rationale)
        showDialog(activity, msg, DialogInterface.OnClickListener { _, which ->
            when(which) {
                DialogInterface.BUTTON_POSITIVE -> requestPermissions(activity)
                DialogInterface.BUTTON_NEGATIVE ->
                    Toast.makeText(activity, R.string.permissions_msg_on_rationale, Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * From O on, PackageManager answers directly. Below O, 3 serves as a "setting absent" default:
     * if Secure.INSTALL_NON_MARKET_APPS exists, only the value 1 allows installs (0 gives false).
     * Otherwise, on JELLY_BEAN_MR1 and later, the Global setting is checked the same way. If
     * neither setting exists, the result is false.
     */
    @Throws(Settings.SettingNotFoundException::class)
    private fun canInstallUnknownApps(context: Context): Boolean {
        var result = true
        when {
            SDK_INT >= O -> result = context.packageManager.canRequestPackageInstalls()
            getInt(context.contentResolver, Settings.Secure.INSTALL_NON_MARKET_APPS, 3) != 3 ->
                if (getInt(context.contentResolver, Settings.Secure.INSTALL_NON_MARKET_APPS) != 1) result = false
            SDK_INT >= JELLY_BEAN_MR1 && Global.getInt(context.contentResolver, Global.INSTALL_NON_MARKET_APPS, 3) !=
                3 -> if (Global.getInt(context.contentResolver, Global.INSTALL_NON_MARKET_APPS) != 1) result = false
            else -> result = false
        }
        return result
    }

    /**
     * Returns the denied labels (null when none) and a flag. The flag is false when this result
     * for code 777 denied nothing, or when it denied something and no rationale is due. It is true
     * when a rationale dialog was shown, when grantResults is empty, or when the code is not 777.
     */
    fun onRequestPermissionsResult(activity: Activity, requestCode: Int,
                                   permissions: Array<out String>, grantResults: IntArray)
            : Pair<Set<String>?, Boolean> {
        val states = getPermissionStates(activity)
        when(requestCode) {
            // 777 is the request code passed in requestPermissions
            777 -> if (grantResults.any()) {
                val satisfaction: HashMap<String, Int> = HashMap()
                // Android delivers grantResults in the same order and length as permissions.
                for (i in permissions.indices) {
                    satisfaction[permissions[i]] = grantResults[i]
                }
                // Permissions that were not part of this request look up as null, never as DENIED,
                // so they don't count as denied here.
                if (states.keys.none { satisfaction[it] == PackageManager.PERMISSION_DENIED }) {
                    val denied = getDeniedPermissionLabels(activity)
                    return Pair(denied, false)
                }
                // Checks every tracked permission, granted ones included; true means the user
                // declined without choosing "don't ask again".
                if (states.keys.any { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }) {
                    showRationale(activity)
                } else {
                    val denied = getDeniedPermissionLabels(activity)
                    return Pair(denied, false)
                }
            }
        }
        val denied = getDeniedPermissionLabels(activity)
        return Pair(denied, true)
    }

    /**
     * For example, android.permission.READ_EXTERNAL_STORAGE splits into READ, EXTERNAL and STORAGE
     * and becomes "Read External Storage ", with a trailing space. An empty result is returned as
     * null, not as an empty set.
     */
    fun getDeniedPermissionLabels(context: Context): Set<String>? {
        val states = getPermissionStates(context)
        // The `!!` holds because every value getPermissionStates stores is a non-null Boolean.
        val denied: Map<String, Boolean?> = states.filter { !it.value!! }
        if (denied.isNotEmpty()) {
            var result = setOf<String>()
            for (permission in denied) {
                var perm: List<String> = permission.key.replace("android.permission.", "")
                        .split("_")
                var str = ""
                perm.forEach {
                    str += it.substring(0, 1) + it.substring(1).toLowerCase() + " "
                }
                // Duplicate labels collapse, since the result is a set.
                result = result.plus(str)
            }
            return result
        }
        return null
    }

    fun requestPermissions(activity: Activity) {
        var states = getPermissionStates(activity)
        var denied = states.filter { !it.value!! }
        val installPermission = denied.filter { it.key == "android.permission.REQUEST_INSTALL_PACKAGES" }
        // REQUEST_INSTALL_PACKAGES is no runtime permission and a request for it always comes back
        // denied, so it is left out. It stays in the denied labels until unknown sources are allowed.
        denied = denied - installPermission.keys
        if (denied.isNotEmpty()) {
            val perms = denied.keys.toTypedArray()
            // 777 must match the code checked in onRequestPermissionsResult. Nothing is requested
            // when every runtime permission is granted.
            ActivityCompat.requestPermissions(activity, perms, 777)
        }
    }

}
