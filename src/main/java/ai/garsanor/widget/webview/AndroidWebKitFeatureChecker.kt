/*
 * Reports whether the installed WebView supports WebMessageListener by asking the androidx.webkit
 * feature check.
 */
package ai.garsanor.widget.webview

import androidx.webkit.WebViewFeature

public object AndroidWebKitFeatureChecker : GarsaNorWebKitFeatureChecker {
    override fun isWebMessageListenerAvailable(): Boolean =
        WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
}
