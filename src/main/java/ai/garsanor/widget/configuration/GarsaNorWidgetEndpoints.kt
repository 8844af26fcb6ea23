/*
 * Holds the URIs a widget uses. Two of them are required and seven are optional. allUrls lists
 * every non-null URI in a fixed order. javaScriptGlobals maps string keys to URIs and leaves out
 * any optional URI that is unset. The companion object offers four presets, and each sets only the
 * two required URIs.
 */
package ai.garsanor.widget.configuration

import java.net.URI

class GarsaNorWidgetEndpoints(
    val widgetAuthUrl: URI,
    val apiV2Url: URI,
    val widgetPathV2Url: URI? = null,
    val baseUrl: URI? = null,
    val authApiUrl: URI? = null,
    val socketV2Url: URI? = null,
    val socketUrl: URI? = null,
    val channelApiUrl: URI? = null,
    val mfeUrl: URI? = null
) {
    /**
     * The required URIs always come first. For example, the production preset yields just its auth
     * URI and its API URI, because its seven optional URIs are null.
     */
    val allUrls: List<URI>
        get() = listOfNotNull(widgetAuthUrl, apiV2Url, widgetPathV2Url, baseUrl, authApiUrl, socketV2Url, socketUrl, channelApiUrl, mfeUrl)

    // Optional URLs are only exposed as globals when they are set.
    val javaScriptGlobals: Map<String, URI>
        get() = buildMap {
            // widgetAuthUrl gets no key here, so it appears in allUrls but never in this map.
            put("api_url", apiV2Url)

            widgetPathV2Url?.let { put("widget_path_v2", it) }
            baseUrl?.let { put("base_url", it) }
            authApiUrl?.let { put("auth_api", it) }
            socketV2Url?.let { put("socket_path_v2", it) }
            socketUrl?.let { put("socket_path", it) }
            channelApiUrl?.let { put("channel_api", it) }
            mfeUrl?.let { put("mfe_url", it) }
        }

    companion object {
        @JvmField
        val production = GarsaNorWidgetEndpoints(
            widgetAuthUrl = URI.create("https://prod-widgets.widgetco.example"),
            apiV2Url = URI.create("https://api-v2.widgetco.example")
        )

        @JvmField
        val sgtr = GarsaNorWidgetEndpoints(
            widgetAuthUrl = URI.create("https://sgtr-eks-widgets.widgetco-dev.example"),
            apiV2Url = URI.create("https://api-v2.widgetco-dev.example")
        )

        @JvmField
        val staging = GarsaNorWidgetEndpoints(
            widgetAuthUrl = URI.create("https://staging-widgets.widgetco-dev.example"),
            apiV2Url = URI.create("https://staging-api-v2.widgetco-dev.example")
        )

        @JvmField
        val local = GarsaNorWidgetEndpoints(
            widgetAuthUrl = URI.create("http://localhost:1333"),
            apiV2Url = URI.create("http://localhost:1335")
        )
    }
}
