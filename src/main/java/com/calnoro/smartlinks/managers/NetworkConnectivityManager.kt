package com.calnoro.smartlinks.managers

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import androidx.annotation.RequiresApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Network connectivity manager for SmartLinks SDK
 * Monitors network connectivity state
 */
internal class NetworkConnectivityManager(context: Context) {

    private val connectivityManager = context.applicationContext.getSystemService(
        Context.CONNECTIVITY_SERVICE
    ) as ConnectivityManager

    private val applicationContext = context.applicationContext

    /**
     * Relies on connectivityManager being declared above, so it is initialized before this first
     * check runs.
     */
    private val _isConnected = MutableStateFlow(isCurrentlyConnected())
    val isConnected: StateFlow<Boolean> = _isConnected.asStateFlow()

    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    // The validated networks now available; losing one of them leaves the others connected.
    private val availableNetworks = mutableSetOf<Network>()
    private var onConnectivityChanged: ((Boolean) -> Unit)? = null

    /**
     * Start monitoring network changes
     * @param onConnectivityChanged Callback invoked when connectivity state changes
     */
    fun startMonitoring(onConnectivityChanged: (Boolean) -> Unit) {
        // Stored even below API 24, where no callback is registered, so checkConnectivityNow() can
        // still notify it.
        this.onConnectivityChanged = onConnectivityChanged

        // Real-time monitoring only on API 24+; older versions are checked on demand via isCurrentlyConnected()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            startModernNetworkMonitoring()
        }
    }

    /**
     * Stop monitoring network changes and cleanup resources
     */
    fun stopMonitoring() {
        // Clearing the field afterwards makes a second stopMonitoring() call a no-op.
        networkCallback?.let { callback ->
            try {
                connectivityManager.unregisterNetworkCallback(callback)
            } catch (e: Exception) {
                // Ignore if callback was already unregistered
            }
        }
        networkCallback = null
        onConnectivityChanged = null
    }

    /**
     * Check current network connectivity state
     * @return true if device has network connectivity, false otherwise
     */
    fun isCurrentlyConnected(): Boolean {
        // Any failure reports connected, so callers keep trying network work rather than blocking
        // on an unknown state.
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                isConnectedModern()
            } else {
                isConnectedLegacy()
            }
        } catch (e: Exception) {
            // Fail-safe: if we can't check connectivity, assume connected
            true
        }
    }

    /**
     * Modern network monitoring for API 24+
     */
    @RequiresApi(Build.VERSION_CODES.N)
    private fun startModernNetworkMonitoring() {
        val networkRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            .build()

        // Kept in a field so stopMonitoring() can unregister this exact instance.
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                availableNetworks += network
                updateConnectivityState(true)
            }

            override fun onLost(network: Network) {
                super.onLost(network)
                availableNetworks -= network
                updateConnectivityState(availableNetworks.isNotEmpty())
            }

            // A network can stay available but lose validation, for example behind a captive
            // portal, so this can report false without onLost.
            override fun onCapabilitiesChanged(
                network: Network,
                networkCapabilities: NetworkCapabilities
            ) {
                super.onCapabilitiesChanged(network, networkCapabilities)
                val hasInternet = networkCapabilities.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_INTERNET
                ) && networkCapabilities.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_VALIDATED
                )
                updateConnectivityState(hasInternet)
            }
        }

        connectivityManager.registerNetworkCallback(networkRequest, networkCallback!!)
    }

    /**
     * Modern connectivity check for API 23+
     */
    @RequiresApi(Build.VERSION_CODES.M)
    private fun isConnectedModern(): Boolean {
        val activeNetwork = connectivityManager.activeNetwork ?: return false
        val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
            ?: return false

        return networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /**
     * Legacy connectivity check for API < 23
     */
    @Suppress("DEPRECATION")
    private fun isConnectedLegacy(): Boolean {
        val networkInfo = connectivityManager.activeNetworkInfo
        return networkInfo?.isConnected == true
    }

    /**
     * Update the connectivity state and notify listeners
     */
    private fun updateConnectivityState(connected: Boolean) {
        // The state is always written, but the listener only fires on a real change. Two
        // onAvailable calls in a row notify once.
        val wasConnected = _isConnected.value
        _isConnected.value = connected

        // Only notify if state actually changed
        if (wasConnected != connected) {
            onConnectivityChanged?.invoke(connected)
        }
    }

    /**
     * Force a connectivity check and update state
     */
    fun checkConnectivityNow() {
        // This is the only way to refresh the state below API 24, where no callback updates it.
        val connected = isCurrentlyConnected()
        updateConnectivityState(connected)
    }

    /**
     * Get network type for debugging purposes
     */
    fun getNetworkType(): String {
        return try {
            // Below API 23 this always yields "none", even when a legacy network is connected.
            val activeNetwork = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                connectivityManager.activeNetwork
            } else {
                null
            } ?: return "none"
            val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
                ?: return "unknown"
            // Order decides ties: a network with both Wi-Fi and cellular transports reports
            // "wifi".
            when {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                else -> "other"
            }
        } catch (e: Exception) {
            "unknown"
        }
    }
}
