/*
 * Holds two prebuilt composable icon lambdas with accessibility descriptions: a mirrored back
 * arrow for the top bar and a close icon for removing an attachment. Each is one stable instance
 * reused on every recomposition.
 */
package com.calnoro.smartlinks.ui.feedback

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object FeedbackScreenIcons {
  // Navigation icon for the feedback screen's top bar
  internal val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
  }

  // Icon for the button that removes the selected attachment
  internal val removeAttachmentIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Close, contentDescription = "Remove attachment")
  }
}
