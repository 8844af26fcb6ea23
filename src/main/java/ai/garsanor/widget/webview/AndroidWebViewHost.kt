/*
 * Wraps an Android WebView behind the GarsaNorWebViewHost interface: settings are copied from a
 * GarsaNorHardenedWebViewSettings, page messages arrive through the AndroidX WebKit message
 * listener, and each loadDataWithBaseURL call is remembered so that reload can replay it. The
 * navigation and error handlers live in fields that the inner WebViewClientCompat reads on every
 * callback. That client is installed each time either handler is set. Once it is installed, a URL
 * is blocked unless the navigation handler returns Allow. Every load error goes to the error
 * handler with a flag that says whether it is terminal.
 */
package ai.garsanor.widget.webview

import ai.garsanor.widget.errors.GarsaNorWidgetError
import ai.garsanor.widget.errors.GarsaNorWidgetErrorCode
import ai.garsanor.widget.errors.redactGarsaNorSecrets
import ai.garsanor.widget.navigation.GarsaNorNavigationAction
import android.annotation.SuppressLint
import android.view.View
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.webkit.WebResourceErrorCompat
import androidx.webkit.WebViewClientCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.net.URI

/** AndroidX WebKit implementation of the WebView host boundary. */
class AndroidWebViewHost(
    val webView: WebView
) : GarsaNorWebViewHost {
    /**
     * Read by the inner client on each navigation; while this is null, the client rejects every
     * URL.
     */
    private var navigationHandler: ((URI, Boolean) -> GarsaNorNavigationAction)? = null
    private var errorHandler: ((GarsaNorWidgetError, Boolean) -> Unit)? = null
    /**
     * Keeps applyHardenedSettings from replacing the denying chrome client when settings are
     * applied more than once.
     */
    private var chromeClientInstalled = false
    /**
     * These fields hold the arguments of the last loadDataWithBaseURL call, and reload replays
     * them; a null loadedHtml means no data has been loaded through this host.
     */
    private var loadedBaseUrl: String? = null
    private var loadedHtml: String? = null
    private var loadedMimeType: String? = null
    private var loadedEncoding: String? = null
    private var loadedHistoryUrl: String? = null

    /** Applies the host-wide hardened WebView settings. */
    @SuppressLint("SetJavaScriptEnabled")
    override fun applyHardenedSettings(settings: GarsaNorHardenedWebViewSettings) {
        with(webView.settings) {
            javaScriptEnabled = settings.javaScriptEnabled
            allowFileAccess = settings.allowFileAccess
            allowContentAccess = settings.allowContentAccess
            allowFileAccessFromFileURLs = settings.allowFileAccessFromFileURLs
            allowUniversalAccessFromFileURLs = settings.allowUniversalAccessFromFileURLs
            // The mode is only set when requested; false leaves the WebView's current
            // mixed-content mode as it is.
            if (settings.mixedContentNeverAllow) {
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            }
            @Suppress("DEPRECATION")
            setGeolocationEnabled(settings.geolocationEnabled)
            mediaPlaybackRequiresUserGesture = settings.mediaPlaybackRequiresUserGesture
            domStorageEnabled = settings.domStorageEnabled
            setSupportZoom(settings.supportZoom)
            // Zoom controls, script-opened windows and multiple windows are forced off whatever
            // the settings say.
            @Suppress("DEPRECATION")
            setDisplayZoomControls(false)
            @Suppress("DEPRECATION")
            builtInZoomControls = false
            javaScriptCanOpenWindowsAutomatically = false
            setSupportMultipleWindows(false)
        }
        if (settings.overScrollNever) {
            webView.overScrollMode = View.OVER_SCROLL_NEVER
        }
        // Installed only when requested and only once, so a chrome client already installed by
        // this host is kept.
        if (settings.denyUnsolicitedPermissions && !chromeClientInstalled) {
            webView.webChromeClient = DenyingWebChromeClient()
            chromeClientInstalled = true
        }
    }

    override fun applySurfaceColor(color: Int) {
        webView.setBackgroundColor(color)
    }

    override fun addWebMessageListener(
        jsObjectName: String,
        allowedOriginRules: Set<String>,
        listener: GarsaNorWebMessageCallback
    ) {
        // A missing listener feature is an error, not a silent fallback, because the widget has no
        // other message channel here.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            throw GarsaNorWidgetError(
                GarsaNorWidgetErrorCode.UnsupportedPlatform,
                "GarsaNorWidget requires AndroidX WebKit ${WebViewFeature.WEB_MESSAGE_LISTENER}."
            )
        }
        // Messages for which messageData gives null are dropped before the callback; the origin is
        // handed on in its string form.
        WebViewCompat.addWebMessageListener(
            webView,
            jsObjectName,
            allowedOriginRules,
            WebViewCompat.WebMessageListener { _, message, sourceOrigin, isMainFrame, _ ->
                val data = messageData(message) ?: return@WebMessageListener
                listener.onPostMessage(data, sourceOrigin.toString(), isMainFrame)
            }
        )
    }

    /**
     * When the feature is missing, removal does nothing, unlike adding, which throws.
     */
    override fun removeWebMessageListener(jsObjectName: String) {
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.removeWebMessageListener(webView, jsObjectName)
        }
    }

    override fun loadDataWithBaseURL(
        baseUrl: String?,
        html: String,
        mimeType: String,
        encoding: String,
        historyUrl: String?
    ) {
        // The arguments are stored before loading so that reload can repeat exactly this call.
        loadedBaseUrl = baseUrl
        loadedHtml = html
        loadedMimeType = mimeType
        loadedEncoding = encoding
        loadedHistoryUrl = historyUrl
        webView.loadDataWithBaseURL(baseUrl, html, mimeType, encoding, historyUrl)
    }

    override fun reload() {
        val html = loadedHtml
        // With no stored HTML, it falls back to the WebView's own reload; otherwise it reissues
        // the remembered data load.
        if (html == null) {
            webView.reload()
            return
        }
        webView.loadDataWithBaseURL(
            loadedBaseUrl,
            html,
            loadedMimeType,
            loadedEncoding,
            loadedHistoryUrl
        )
    }

    override fun evaluateJavascript(source: String) {
        // The result callback is null, so whatever the script returns is discarded.
        webView.evaluateJavascript(source, null)
    }

    override fun setNavigationHandler(handler: (URI, Boolean) -> GarsaNorNavigationAction) {
        navigationHandler = handler
        // A fresh client replaces the old one; since both handlers are fields, the new client also
        // sees the handler set earlier.
        installWebViewClient()
    }

    override fun setErrorHandler(handler: (GarsaNorWidgetError, Boolean) -> Unit) {
        errorHandler = handler
        installWebViewClient()
    }

    override fun destroy() {
        // Drops the remembered page so that this host no longer holds its content after teardown.
        loadedBaseUrl = null
        loadedHtml = null
        loadedMimeType = null
        loadedEncoding = null
        loadedHistoryUrl = null
        webView.stopLoading()
        // The chrome client is detached before the view is destroyed.
        webView.webChromeClient = null
        webView.destroy()
    }

    private fun installWebViewClient() {
        webView.webViewClient = GarsaNorWidgetWebViewClient()
    }

    @SuppressLint("MissingOnRenderProcessGone")
    private inner class GarsaNorWidgetWebViewClient : WebViewClientCompat() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            // A URL that java.net.URI cannot parse is blocked without consulting the navigation
            // handler.
            val target = try {
                URI(request.url.toString())
            } catch (_: Exception) {
                return true
            }
            val action = navigationHandler?.invoke(target, request.isForMainFrame)
                ?: GarsaNorNavigationAction.Reject
            // Returning true cancels the load: Reject gives true and the WebView stays put, while
            // Allow gives false and the WebView navigates.
            return action != GarsaNorNavigationAction.Allow
        }

        override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest,
            error: WebResourceErrorCompat
        ) {
            // The platform description is used only when the feature is supported; either text
            // passes through redactGarsaNorSecrets before it is reported.
            val description = if (
                WebViewFeature.isFeatureSupported(WebViewFeature.WEB_RESOURCE_ERROR_GET_DESCRIPTION)
            ) {
                error.description.toString()
            } else {
                "The widget WebView failed to load a resource."
            }
            // Whether the error is terminal depends only on whether the failed request was for the
            // main frame.
            errorHandler?.invoke(
                GarsaNorWidgetError(
                    GarsaNorWidgetErrorCode.WebViewLoadFailed,
                    redactGarsaNorSecrets(description)
                ),
                isGarsaNorResourceErrorTerminal(request.isForMainFrame)
            )
        }

        override fun onReceivedHttpError(
            view: WebView,
            request: WebResourceRequest,
            errorResponse: WebResourceResponse
        ) {
            // HTTP errors carry the response status code and fixed text; the terminal flag comes
            // from a call that is given no request details.
            errorHandler?.invoke(
                GarsaNorWidgetError(
                    GarsaNorWidgetErrorCode.WebViewLoadFailed,
                    "The widget WebView returned an HTTP error.",
                    errorResponse.statusCode
                ),
                isGarsaNorHttpErrorTerminal()
            )
        }

        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
            // A lost renderer is always reported as terminal.
            errorHandler?.invoke(
                GarsaNorWidgetError(
                    GarsaNorWidgetErrorCode.WebViewLoadFailed,
                    "The widget WebView renderer stopped."
                ),
                true
            )
            // A gone renderer must never crash the host App process.
            return true
        }
    }
}
