/*
 * Holds the text labels for a feedback form, each with an English default so a caller overrides
 * only the ones it needs; it implements java.io.Serializable so an instance can be stored whole.
 */
package com.calnoro.smartlinks.ui.feedback

import java.io.Serializable

data class FeedbackConfig(
    val pageTitle: String = "Feedback",
    val contentLabel: String = "Your feedback",
    val nameLabel: String = "Name (optional)",
    val emailLabel: String = "Email (optional)",
    val attachLabel: String = "Attach file (JPG, PNG, PDF, TXT — max 10 MB)",
    val submitLabel: String = "Submit",
    val cancelLabel: String = "Cancel"
) : Serializable {
    companion object {
        /**
         * Key under which a FeedbackConfig is stored; the writer and the reader must use this same
         * string.
         */
        const val EXTRA_CONFIG = "smartlinks_feedback_config"
    }
}
