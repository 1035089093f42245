package com.calnoro.smartlinks

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.calnoro.smartlinks.network.SdkConstants
import com.calnoro.smartlinks.stubs.SmartLinksStubServer
import java.net.ServerSocket
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** What the tests share: the stand-in server, a fresh SDK start, and waiting on the main looper. */
object TestSdk {
    val server: SmartLinksStubServer by lazy { SmartLinksStubServer.start() }

    val context: Context get() = ApplicationProvider.getApplicationContext()

    /** A local address where nothing listens. */
    val closedServer: String by lazy { ServerSocket(0).use { "http://127.0.0.1:${it.localPort}" } }

    /**
     * Forgets the SDK's start, as a new process would: Robolectric keeps objects across the tests
     * of one JVM, while each test gets fresh preferences.
     */
    fun reset() {
        // The emulated device is online, on a validated network.
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        server.pointSdkHere()
        SdkConstants.API_KEY = null
        SdkConstants.APP_SLUG = null
        SdkConstants.APP_USER_ID = null
    }

    /** A fresh start against the stand-in, as a host app calls it; waits for the app slug. */
    @Suppress("DEPRECATION")
    fun start(): Context {
        reset()
        SmartLinks.initialize(context, server.apiKey, debugMode = true)
        await("the app slug") { SdkConstants.APP_SLUG != null }
        return context
    }

    /** Runs the main looper, frame by frame, until [condition] holds (callbacks arrive on Main). */
    fun await(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("Timed out waiting for $what")
    }

    /** Calls [call] with a callback and waits for its value. */
    fun <T> result(what: String, call: ((T) -> Unit) -> Unit): T {
        var box: Array<Any?>? = null
        call { box = arrayOf(it) }
        await(what) { box != null }
        @Suppress("UNCHECKED_CAST")
        return box!![0] as T
    }
}
