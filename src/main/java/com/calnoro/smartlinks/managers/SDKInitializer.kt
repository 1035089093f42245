package com.calnoro.smartlinks.managers

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.calnoro.smartlinks.SmartLinksSdk
import com.calnoro.smartlinks.network.SdkConstants

/**
 * Handles SDK configuration, persistence, and first-launch detection.
 */
internal object SDKInitializer {
    /**
     * Set only by initialize(). markFirstLaunchComplete() and setAppSlug() throw if called before
     * it.
     */
    private lateinit var prefs: SharedPreferences

    @SuppressLint("CommitPrefEdits")
    fun initialize(
        apiKey: String,
        context: Context,
        onFirstLaunch: (() -> Unit)? = null,
        getAppSlug: () -> Unit
    ): Boolean {
        // Check for reinitialization
        if (SdkConstants.API_KEY != null) {
            // A repeat call returns false without reading prefs or running callbacks. A blank key
            // throws before API_KEY is set, so a later call can still initialize.
            SmartLinksSdk.log("Warning: SdkInitializer was called more than once. Ignoring second call.", true)
            return false
        }

        // Validate the API key
        require(apiKey.isNotBlank()) {
            "API Key cannot be blank. Please provide your unique app key during initialization."
        }

        // Store the API key
        SdkConstants.API_KEY = apiKey

        // Initialize SharedPreferences
        prefs = context.getSharedPreferences(SdkConstants.PREFS_NAME, Context.MODE_PRIVATE)

        // Read persisted state
        val isFirstLaunch = prefs.getBoolean(SdkConstants.KEY_FIRST_LAUNCH, true)

        // Load cached app slug from a previous session (avoids fetching it again)
        val cachedAppSlug = prefs.getString(SdkConstants.KEY_APP_SLUG, null)

        val cachedAppUserId = prefs.getString(SdkConstants.KEY_APP_USER_ID, null)
        if (cachedAppUserId != null) {
            // With no cached id, any APP_USER_ID already set in memory is kept.
            SdkConstants.APP_USER_ID = cachedAppUserId
        }

        SmartLinksSdk.log("SDK config loaded (firstLaunch=${isFirstLaunch}, cachedAppSlug=${cachedAppSlug ?: "none"}, hasCachedAppUserId=${cachedAppUserId != null})")

        // Perform first-launch-only work
        if (isFirstLaunch) {
            // Runs on every initialize() until markFirstLaunchComplete() persists false. This
            // method never clears the flag.
            onFirstLaunch?.invoke()
        }

        // Resolve appSlug — if cached, use it immediately; otherwise fetch from API
        if (cachedAppSlug == null) {
            SmartLinksSdk.log("No cached app slug — will fetch from API")
            // APP_SLUG stays unset here. Only setAppSlug() both sets and caches it, so later
            // launches skip this fetch.
            getAppSlug()
        } else {
            SdkConstants.APP_SLUG = cachedAppSlug
            SmartLinksSdk.log("Using cached app slug: $cachedAppSlug")
        }

        // Returns false both for later launches and for a repeated call, so callers cannot tell
        // the two apart.
        return isFirstLaunch
    }

    /**
     * Marks the first-launch flow as complete so it won't run again.
     */
    @SuppressLint("CommitPrefEdits")
    fun markFirstLaunchComplete() {
        prefs.edit { putBoolean(SdkConstants.KEY_FIRST_LAUNCH, false) }
    }

    /**
     * Sets and persists the app slug for future launches.
     */
    @SuppressLint("CommitPrefEdits")
    fun setAppSlug(appSlug: String) {
        SdkConstants.APP_SLUG = appSlug
        // edit {} applies asynchronously by default. The in-memory slug is updated first and is
        // visible immediately.
        prefs.edit { putString(SdkConstants.KEY_APP_SLUG, appSlug) }
    }

    /**
     * Throws if the SDK has not been initialized
     */
    fun checkInitialized() {
        if (SdkConstants.API_KEY == null) {
            throw IllegalStateException(
                "SmartLinks SDK not initialized. Please call SmartLinks.initialize(context, apiKey) in your Application class's onCreate()."
            )
        }
    }

    /**
     * Checks if the SDK is initialized
     */
    fun isInitialized(): Boolean {
        return SdkConstants.API_KEY != null
    }
}
