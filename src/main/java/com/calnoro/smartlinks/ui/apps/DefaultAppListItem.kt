/*
 * The default row of the apps list: the app's icon, name and description, and a button that opens
 * its store page.
 */
package com.calnoro.smartlinks.ui.apps

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.calnoro.smartlinks.models.SmartLinksAppItem

/**
 * The caller supplies the button label and what a click does; the row only lays them out.
 */
@Composable
fun DefaultAppListItem(app: SmartLinksAppItem, openStoreLabel: String, onOpenStore: () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Row(
            Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            AsyncImage(model = app.iconUrl, contentDescription = app.name, modifier = Modifier.size(48.dp))
            // The weight lets the text column take all the width the icon and the button leave
            // over, so the button stays at the end of the row.
            Column(Modifier.weight(1f)) {
                Text(app.name, style = MaterialTheme.typography.titleMedium)
                // When description is null, only the name is shown.
                app.description?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            }
            // Clicking the button does nothing but call onOpenStore.
            Button(onClick = onOpenStore) { Text(openStoreLabel) }
        }
    }
}
