/*
 * The feedback form: content, optional name and email, and an optional attachment picked through
 * the system file picker and checked by FeedbackAttachmentUtils. Submit sends it with
 * sendFeedbackAndClose; Cancel and the back icon close the screen.
 */
package com.calnoro.smartlinks.ui.feedback

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.calnoro.smartlinks.network.SmartLinksApiClient
import java.io.File
import kotlinx.coroutines.launch

/**
 * Builds the feedback form and keeps every field in state that lasts across recompositions.
 */
@Composable
fun FeedbackScreen(config: FeedbackConfig, isPremium: Boolean, onClose: () -> Unit) {
    val context = LocalContext.current
    // One API client is kept for as long as the screen stays in the composition.
    val api = remember { SmartLinksApiClient() }
    val scope = rememberCoroutineScope()
    val content = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    val attachmentFile = remember { mutableStateOf<File?>(null) }
    val attachmentLabel = remember { mutableStateOf<String?>(null) }

    // GetContent hands back null when the user leaves the picker without choosing, and nothing
    // changes then.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // The picked content is copied into a cache file, and the Result decides whether the
        // attachment is set or an error is shown.
        FeedbackAttachmentUtils.copyUriToCacheFile(context, uri)
            .onSuccess { file ->
                attachmentFile.value = file
                attachmentLabel.value = file.name
                // Clearing the message removes any earlier error about attaching a file.
                message.value = ""
            }
            .onFailure { message.value = it.message ?: "Could not attach the file" }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(config.pageTitle) },
                navigationIcon = { IconButton(onClick = onClose, content = FeedbackScreenIcons.backIcon) },
            )
        },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Only this field decides whether Submit is enabled; name and email may stay empty.
            OutlinedTextField(content.value, { content.value = it }, Modifier.fillMaxWidth(), label = { Text(config.contentLabel) }, minLines = 4)
            OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth(), label = { Text(config.nameLabel) }, singleLine = true)
            OutlinedTextField(email.value, { email.value = it }, Modifier.fillMaxWidth(), label = { Text(config.emailLabel) }, singleLine = true)
            val label = attachmentLabel.value
            if (label == null) {
                OutlinedButton(onClick = { picker.launch("*/*") }, Modifier.fillMaxWidth()) { Text(config.attachLabel) }
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(label, Modifier.weight(1f))
                    // Removing an attachment clears both the file and its label, which brings back
                    // the attach button.
                    IconButton(
                        onClick = {
                            attachmentFile.value = null
                            attachmentLabel.value = null
                        },
                        content = FeedbackScreenIcons.removeAttachmentIcon,
                    )
                }
            }
            if (message.value.isNotEmpty()) Text(message.value)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = onClose, Modifier.weight(1f)) { Text(config.cancelLabel) }
                // loading is set before the coroutine starts, so the button is disabled at once
                // and a second tap can't send twice.
                Button(
                    onClick = {
                        loading.value = true
                        message.value = ""
                        scope.launch {
                            // The state holders themselves are passed, so whatever
                            // sendFeedbackAndClose writes to loading, message or the attachment
                            // shows on this screen.
                            sendFeedbackAndClose(api, content, name, email, isPremium, loading, message, onClose, attachmentFile, attachmentLabel)
                        }
                    },
                    modifier = Modifier.weight(1f),
                    enabled = content.value.isNotBlank() && !loading.value,
                ) {
                    // While sending, a spinner takes the place of the submit label.
                    if (loading.value) CircularProgressIndicator(Modifier.padding(2.dp)) else Text(config.submitLabel)
                }
            }
        }
    }
}
