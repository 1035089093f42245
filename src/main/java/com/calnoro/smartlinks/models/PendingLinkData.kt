/*
 * Carries a possibly null link plus optional slug, path and parameters.
 */
package com.calnoro.smartlinks.models

import android.net.Uri

data class PendingLinkData(
    val link: Uri?,
    val appSlug: String? = null,
    val path: String? = null,
    val parameters: Map<String, String> = emptyMap()
)
