/*
 * Fetches a license record with an HTTPS GET. A 200 response body is read as UTF-8 JSON through
 * Gson into a License, which is then tagged with the caller's id. Any other status is logged and
 * an empty License is returned, while any exception is reported and gives null, so callers can
 * tell a failed request from a rejected code.
 */
package io.gapps.engine.main

import com.google.firebase.crash.FirebaseCrash
import com.google.gson.Gson
import io.gapps.engine.main.license.License
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection

class LicenseChecker {

    companion object {
        private val tag = LicenseChecker::class.java.simpleName
    }

    @Throws(IOException::class)
    fun fetchLicense(url: URL, id: String): License? {
        val connection = url.openConnection() as HttpsURLConnection
        // Stays the default-constructed License unless the status is 200, so non-200 answers
        // return this empty object rather than null.
        var license = License()
        try {
            connection.connectTimeout = 5000
            connection.allowUserInteraction = false
            connection.useCaches = false
            connection.requestMethod = "GET"
            connection.setRequestProperty("content-type", "application/json;charset:UTF-8")
            // Reading responseCode sends the request; a timeout or connection error here is caught
            // below and turns into a null result.
            val httpStatusCode : Int = connection.responseCode
            when (httpStatusCode) {
                HttpURLConnection.HTTP_OK -> {
                    val stream = InputStreamReader(connection.inputStream, "UTF-8")
                    license = Gson().fromJson(stream, License::class.java)
                    // The id comes from the argument and replaces whatever id the JSON held.
                    license.id = id
                    stream.close()
                }
                HttpURLConnection.HTTP_BAD_GATEWAY -> {
                    FirebaseCrash.log("$tag: License Code with wrong format was used")
                }
                HttpURLConnection.HTTP_NOT_FOUND -> {
                    FirebaseCrash.log("$tag: License code was not found")
                }
                else -> {
                    FirebaseCrash.log("$tag: Got $httpStatusCode while license code checking")
                }
            }
            connection.disconnect()
        } catch (e: Exception) {
            FirebaseCrash.report(e)
            return null
        }
        return license
    }

}
