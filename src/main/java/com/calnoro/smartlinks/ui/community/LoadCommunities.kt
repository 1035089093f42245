package com.calnoro.smartlinks.ui.community

import com.calnoro.smartlinks.network.SmartLinksApiClient

/** Fetch communities list from API. */
suspend fun loadCommunities(api: SmartLinksApiClient) =
    api.getCommunities()
