/*
 * A single-method success callback whose result may be null.
 */
package com.calnoro.smartlinks.interfaces

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T?)
}
