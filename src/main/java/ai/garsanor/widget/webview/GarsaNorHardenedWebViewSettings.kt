/*
 * Flags that applyHardenedSettings copies onto a WebView; by default JavaScript and DOM storage
 * stay on, while file, content and cross-file access, geolocation and zoom stay off.
 */
package ai.garsanor.widget.webview

data class GarsaNorHardenedWebViewSettings(
    val javaScriptEnabled: Boolean = true,
    val allowFileAccess: Boolean = false,
    val allowContentAccess: Boolean = false,
    val allowFileAccessFromFileURLs: Boolean = false,
    val allowUniversalAccessFromFileURLs: Boolean = false,
    val mixedContentNeverAllow: Boolean = true,
    val geolocationEnabled: Boolean = false,
    val mediaPlaybackRequiresUserGesture: Boolean = false,
    val overScrollNever: Boolean = true,
    val domStorageEnabled: Boolean = true,
    val supportZoom: Boolean = false,
    val denyUnsolicitedPermissions: Boolean = true
)
