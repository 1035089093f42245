/*
 * Models an app entry parsed from a loosely typed map, choosing its Android store URL from Google
 * Play or the share link.
 */
package com.calnoro.smartlinks.models

data class SmartLinksAppItem(
    val id: Int,
    val name: String,
    val slug: String,
    val googlePlayUrl: String?,
    val appStoreUrl: String?,
    val iconUrl: String?,
    val description: String?,
    val shareLink: String?
) {
    /** Android store URL: prefer Google Play, else fall back to share_link. */
    fun androidStoreUrl(): String? = googlePlayUrl ?: shareLink

    companion object {
        /**
         * Missing or mistyped fields default to id 0, name "App" and an empty slug, while the URL
         * fields become null.
         */
        fun fromMap(map: Map<String, Any?>): SmartLinksAppItem {
            val scrapes = map["scrapes"] as? List<*>
            // Icon and description come only from the first scrape, and blank values or a non-map
            // entry yield null.
            val firstScrape = scrapes?.firstOrNull() as? Map<*, *>
            return SmartLinksAppItem(
                id = (map["id"] as? Number)?.toInt() ?: 0,
                name = map["name"]?.toString() ?: "App",
                slug = map["slug"]?.toString() ?: "",
                googlePlayUrl = map["google_play_url"]?.toString(),
                appStoreUrl = map["appstore_url"]?.toString(),
                shareLink = map["share_link"]?.toString(),
                iconUrl = firstScrape?.get("scraped_icon_url")?.toString()?.takeIf { it.isNotBlank() },
                description = firstScrape?.get("scraped_description")?.toString()?.takeIf { it.isNotBlank() },
            )
        }
    }
}
