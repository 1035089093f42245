/*
 * A single-method failure callback, so a Kotlin lambda can be passed directly.
 */
package com.calnoro.smartlinks.interfaces

fun interface OnFailureListener {
    fun onFailure(exception: Exception)
}
