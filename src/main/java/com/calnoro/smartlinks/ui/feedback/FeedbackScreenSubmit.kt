/*
 * Submits the feedback text, optional name, email and attachment, then updates shared Compose
 * state. The loading flag is cleared and a result message is set whatever the outcome. The
 * attachment is cleared and the screen closed only on success.
 */
package com.calnoro.smartlinks.ui.feedback

import androidx.compose.runtime.MutableState
import com.calnoro.smartlinks.network.SdkConstants
import com.calnoro.smartlinks.network.SmartLinksApiClient
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Sends the feedback on the IO dispatcher, then reports the result and closes on success.
internal suspend fun sendFeedbackAndClose(
    api: SmartLinksApiClient,
    content: MutableState<String>,
    name: MutableState<String>,
    email: MutableState<String>,
    isPremium: Boolean,
    loading: MutableState<Boolean>,
    message: MutableState<String>,
    onClose: () -> Unit,
    attachmentFileState: MutableState<File?>,
    attachmentLabelState: MutableState<String?>
) {
    // The network call runs on the IO dispatcher; the state writes below run back on the caller's
    // context.
    val ok = withContext(Dispatchers.IO) {
        api.submitFeedback(
            content.value,
            "android",
            SdkConstants.SDK_VERSION,
            name.value.ifBlank { null },
            email.value.ifBlank { null },
            isPremium,
            attachmentFileState.value
        )
    }
    loading.value = false
    message.value = if (ok) "Thank you!" else "Failed to send"
    // On failure the attachment is kept, so a retry needs no re-selection.
    if (ok) {
        clearAttachment(attachmentFileState, attachmentLabelState)
        onClose()
    }
}

/**
 * Resets file and label together, so no label is left showing for a removed file.
 */
private fun clearAttachment(
    attachmentFileState: MutableState<File?>,
    attachmentLabelState: MutableState<String?>
) {
    attachmentFileState.value = null
    attachmentLabelState.value = null
}
