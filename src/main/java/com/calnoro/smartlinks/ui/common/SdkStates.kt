/*
 * The loading, message and empty states that the Apps, Blogs and Community screens share. The
 * loading and empty states show the host's SmartLinksCustomization content when it is set.
 */
package com.calnoro.smartlinks.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.calnoro.smartlinks.ui.SmartLinksCustomization

/**
 * The customization is read on every composition, so a host that sets sessionLoadingContent sees
 * it replace the spinner.
 */
@Composable
fun SdkLoadingBox(modifier: Modifier = Modifier) {
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // invoke() returns Unit, which is never null, so the elvis falls back to the spinner only
        // when no custom content is set.
        SmartLinksCustomization.sessionLoadingContent?.invoke() ?: CircularProgressIndicator()
    }
}

/**
 * isError only switches the text colour to the theme's error colour; the layout stays the same.
 */
@Composable
fun SdkCenteredMessage(message: String, modifier: Modifier = Modifier, isError: Boolean = false) {
    Box(modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Text(
            text = message,
            textAlign = TextAlign.Center,
            color = if (isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
        )
    }
}

@Composable
fun SdkCenteredEmptyState(title: String, subtitle: String, modifier: Modifier = Modifier) {
    // The custom empty content is read once and then used in the layout below.
    val custom = SmartLinksCustomization.sessionEmptyContent
    Column(
        modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (custom != null) {
            // Custom content gets the title and subtitle and replaces both default texts, but it
            // still sits inside the centred, padded column.
            custom(title, subtitle)
        } else {
            Text(title, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
            Text(subtitle, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
        }
    }
}
