/*
 * Refuses every web permission request and geolocation prompt; a null request or callback is
 * ignored.
 */
package ai.garsanor.widget.webview

import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient

internal class DenyingWebChromeClient : WebChromeClient() {
    override fun onPermissionRequest(request: PermissionRequest?) {
        request?.deny()
    }

    @Suppress("DEPRECATION")
    override fun onGeolocationPermissionsShowPrompt(
        origin: String?,
        callback: GeolocationPermissions.Callback?
    ) {
        // The final false asks the WebView not to retain this refusal.
        callback?.invoke(origin, false, false)
    }
}
