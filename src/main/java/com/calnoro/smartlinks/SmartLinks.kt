/*
 * Gives the host app one entry object for starting the SDK, opening its screens and handling deep
 * links. initialize must run first: it passes the application context and key to SmartLinksSdk,
 * then starts SmartLinksAds. Every open method and handleDeepLink calls requireInitialized before
 * handing off to SmartLinksUi or SmartLinksAnalytics. The module properties are getters that
 * return singleton objects, so the facade keeps no state of its own.
 */
package com.calnoro.smartlinks

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.calnoro.smartlinks.managers.SDKInitializer
import com.calnoro.smartlinks.ui.SmartLinksAds
import com.calnoro.smartlinks.ui.SmartLinksUi
import com.calnoro.smartlinks.ui.apps.AppsListConfig
import com.calnoro.smartlinks.ui.blogs.BlogsConfig
import com.calnoro.smartlinks.ui.community.CommunityConfig
import com.calnoro.smartlinks.ui.feedback.FeedbackConfig

/**
 * Facade para consumo pelo app host.
 *
 * - [initialize] obrigatório: configura o SDK com a API key e inicializa [SmartLinksAds].
 * - Módulos: [analytics], [ads], [community], [blogs], [ai].
 * - UI: [openFeedback], [openApps], [openCommunity], [openBlogs], [handleDeepLink].
 *
 * Ex.: `SmartLinks.openFeedback(activity)`.
 */
object SmartLinks {
    /**
     * Módulos do SDK: [analytics], [ads], [community], [blogs], [ai].
     */
    val analytics: SmartLinksAnalytics get() = SmartLinksAnalytics
    val ads: SmartLinksAds get() = SmartLinksAds
    val community: SmartLinksCommunity get() = SmartLinksCommunity
    val blogs: SmartLinksBlogs get() = SmartLinksBlogs
    val ai: SmartLinksAi get() = SmartLinksAi

    /**
     * Reads SDKInitializer on every access, so the value is always current rather than cached
     * here.
     */
    val isInitialized: Boolean get() = SDKInitializer.isInitialized()

    /**
     * Inicializa: API Key e [SmartLinksAds.initialize], ambos com o contexto da aplicação.
     */
    fun initialize(
        context: Context,
        apiKey: String,
        debugMode: Boolean = false
    ) {
        // Both calls receive applicationContext instead of the context passed in, so an Activity
        // given here never reaches these singletons.
        SmartLinksSdk.initialize(
            apiKey = apiKey,
            context = context.applicationContext,
            debugMode = debugMode
        )
        // Ads start only after SmartLinksSdk.initialize returns, in this fixed order.
        SmartLinksAds.initialize(context.applicationContext)
    }

    /**
     * Abre a tela de feedback.
     */
    fun openFeedback(
        activity: Activity,
        config: FeedbackConfig = FeedbackConfig(),
        isPremium: Boolean = false
    ) {
        // This SDKInitializer check comes before every public screen and deep-link call.
        requireInitialized()
        SmartLinksUi.openFeedback(activity, config, isPremium)
    }

    /**
     * Abre a lista de apps.
     */
    fun openApps(
        activity: Activity,
        config: AppsListConfig = AppsListConfig()
    ) {
        requireInitialized()
        SmartLinksUi.openApps(activity, config)
    }

    /**
     * Abre a tela de comunidade.
     */
    fun openCommunity(
        activity: Activity,
        config: CommunityConfig = CommunityConfig()
    ) {
        requireInitialized()
        SmartLinksUi.openCommunity(activity, config)
    }

    /**
     * Abre a tela de blogs.
     */
    fun openBlogs(
        activity: Activity,
        config: BlogsConfig = BlogsConfig()
    ) {
        requireInitialized()
        SmartLinksUi.openBlogs(activity, config)
    }

    /**
     * Repassa o deep link do intent para [SmartLinksAnalytics].
     */
    fun handleDeepLink(activity: Activity, intent: Intent?) {
        // A null intent is passed on unchanged.
        requireInitialized()
        SmartLinksAnalytics.handleDeepLink(activity, intent)
    }

    /**
     * Keeps the initialization guard in one place for all the public entry points.
     */
    private fun requireInitialized() {
        SDKInitializer.checkInitialized()
    }
}
