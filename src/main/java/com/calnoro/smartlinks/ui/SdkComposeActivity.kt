/*
 * Gives the SDK's Compose screens a shared base activity that enables edge-to-edge drawing right
 * after the superclass onCreate.
 */
package com.calnoro.smartlinks.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge

/**
 * Activity base para telas Compose do SDK.
 * - [enableEdgeToEdge] no [onCreate].
 */
abstract class SdkComposeActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
    }
}
