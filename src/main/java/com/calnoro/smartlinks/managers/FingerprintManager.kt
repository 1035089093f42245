/*
 * Builds a device fingerprint by joining the public IP, the package name and the literal
 * "android", then hashing the result. generateDeviceFingerprint suspends on getPublicIp, which
 * reads on the IO dispatcher and falls back to a fixed marker. It then hashes the joined string
 * with sha256Hash. No state is kept, so each call repeats the IP lookup.
 */
package com.calnoro.smartlinks.managers

import android.content.Context
import android.content.res.Configuration
import android.webkit.WebSettings
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class FingerprintManager {

    suspend fun generateDeviceFingerprint(context: Context): String {
        val publicIp = getPublicIp()
        val packageName = context.packageName
        val platform = "android"

        // Fields are joined with "|", for example "unknown_ip|com.example.app|android" after a
        // failed lookup, so every failed-lookup device running the same app gets the same
        // fingerprint.
        val fingerprintData = "$publicIp|$packageName|$platform"

        return sha256Hash(fingerprintData)
    }

    /**
     * Any failure, including the 5000 ms connect or read timeout, yields "unknown_ip" instead of
     * throwing. The JVM system property smartlinks.publicIpUrl points the lookup elsewhere.
     */
    suspend fun getPublicIp(): String = withContext(Dispatchers.IO) {
        try {
            val url = URL(System.getProperty("smartlinks.publicIpUrl", "https://api.ipify.org"))
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            // The reader is closed and the connection released even when reading fails.
            try {
                BufferedReader(InputStreamReader(connection.inputStream)).use { reader -> reader.readText().trim() }
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            "unknown_ip"
        }
    }

    private fun getDeviceType(context: Context): String {
        val configuration = context.resources.configuration
        val layout = configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        return when {
            layout == Configuration.SCREENLAYOUT_SIZE_XLARGE -> "tablet"
            layout >= Configuration.SCREENLAYOUT_SIZE_LARGE -> "tablet"
            else -> "phone"
        }
    }

    private fun getBrowserInfo(context: Context): String {
        return try {
            val userAgent = WebSettings.getDefaultUserAgent(context)
            when {
                userAgent.contains("Chrome") -> "chrome"
                userAgent.contains("Firefox") -> "firefox"
                userAgent.contains("Safari") -> "safari"
                userAgent.contains("Edge") -> "edge"
                else -> "webview"
            }
        } catch (e: Exception) {
            "webview"
        }
    }

    private fun sha256Hash(input: String): String {
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            val hash = digest.digest(input.toByteArray())
            // Each byte becomes two hex digits, so the 32-byte digest gives 64 characters, and
            // take(32) keeps the first 16 bytes. For example, a digest starting 0x0a 0xff yields
            // "0aff…".
            hash.joinToString("") { "%02x".format(it) }.take(32)
        } catch (e: Exception) {
            // The fallback is the decimal String.hashCode, at most 11 characters such as
            // "-1234567890". take(32) leaves it unchanged, so its form differs from the hex
            // result.
            input.hashCode().toString().take(32)
        }
    }
}
