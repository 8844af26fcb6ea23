/*
 * Receives posted message data with its source origin and main-frame flag.
 */
package ai.garsanor.widget.webview

fun interface GarsaNorWebMessageCallback {
    fun onPostMessage(data: String, sourceOrigin: String, isMainFrame: Boolean)
}
