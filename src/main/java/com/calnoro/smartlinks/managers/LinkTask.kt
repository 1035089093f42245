/*
 * Holds at most one success listener and one failure listener, which the SDK fires through the
 * internal trigger methods. Adding a listener replaces the earlier one and returns the task for
 * chaining. A trigger that fires before a listener is attached is dropped rather than kept for
 * later.
 */
package com.calnoro.smartlinks.managers

import com.calnoro.smartlinks.interfaces.OnFailureListener
import com.calnoro.smartlinks.interfaces.OnSuccessListener
import com.calnoro.smartlinks.models.PendingLinkData

class LinkTask {
    private var successListener: OnSuccessListener<PendingLinkData>? = null
    private var failureListener: OnFailureListener? = null

    fun addOnSuccessListener(listener: OnSuccessListener<PendingLinkData>): LinkTask {
        this.successListener = listener
        return this
    }

    fun addOnFailureListener(listener: OnFailureListener): LinkTask {
        this.failureListener = listener
        return this
    }

    internal fun triggerSuccess(data: PendingLinkData?) {
        successListener?.onSuccess(data)
    }

    internal fun triggerFailure(exception: Exception) {
        failureListener?.onFailure(exception)
    }
}
