/*
 * Builds a snapshot of the device, OS, app and locale, and turns it into a string map with
 * snake_case keys. fromContext reads package info, display metrics and network type from the
 * Context, and copies in the SDK and API version strings the caller passes. toMap then flattens
 * every field for sending.
 */
package com.calnoro.smartlinks.models

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.calnoro.smartlinks.managers.NetworkConnectivityManager
import java.util.Locale
import java.util.TimeZone

/**
 * Device information model
 */
data class DeviceInfo(
    val platform: String,
    val osVersion: String,
    val deviceModel: String,
    val manufacturer: String,
    val brand: String,
    val appVersion: String,
    val appBundleId: String,
    val language: String,
    val timezone: String,
    val screenResolution: String,
    val networkType: String,
    val sdkVersion: String,
    val apiVersion: String
) {
    companion object {
        fun fromContext(context: Context, sdkVersion: String, apiVersion: String): DeviceInfo {
            // Any exception from the package lookup becomes null, so appVersion falls back to
            // "unknown" instead of the whole snapshot failing.
            val packageInfo = try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // On API 33 (TIRAMISU) and above, the flags-object overload is used; older
                    // releases use the deprecated int-flags overload.
                    context.packageManager.getPackageInfo(
                        context.packageName,
                        PackageManager.PackageInfoFlags.of(0)
                    )
                } else {
                    @Suppress("DEPRECATION")
                    context.packageManager.getPackageInfo(context.packageName, 0)
                }
            } catch (e: Exception) {
                null
            }

            // The width and height are joined as "WxH", so 1080 by 2400 pixels gives "1080x2400".
            val displayMetrics = context.resources.displayMetrics
            // A new manager is built on each call just to read the current network type.
            val networkConnectivityManager = NetworkConnectivityManager(context)

            return DeviceInfo(
                platform = "android",
                osVersion = Build.VERSION.RELEASE,
                deviceModel = Build.MODEL,
                manufacturer = Build.MANUFACTURER,
                brand = Build.BRAND,
                appVersion = packageInfo?.versionName ?: "unknown",
                appBundleId = context.packageName,
                language = Locale.getDefault().language,
                timezone = TimeZone.getDefault().id,
                screenResolution = "${displayMetrics.widthPixels}x${displayMetrics.heightPixels}",
                networkType = networkConnectivityManager.getNetworkType(),
                sdkVersion = sdkVersion,
                apiVersion = apiVersion
            )
        }
    }

    /**
     * Produces 13 entries, one per field, under snake_case keys.
     */
    fun toMap(): Map<String, String> = mapOf(
        "platform" to platform,
        "os_version" to osVersion,
        "device_model" to deviceModel,
        "manufacturer" to manufacturer,
        "brand" to brand,
        "app_version" to appVersion,
        "app_bundle_id" to appBundleId,
        "language" to language,
        "timezone" to timezone,
        "screen_resolution" to screenResolution,
        "network_type" to networkType,
        "sdk_version" to sdkVersion,
        "api_version" to apiVersion
    )
}
