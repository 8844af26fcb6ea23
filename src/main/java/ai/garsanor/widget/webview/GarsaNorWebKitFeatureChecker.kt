/*
 * Single-method interface reporting whether the web message listener can be used.
 */
package ai.garsanor.widget.webview

fun interface GarsaNorWebKitFeatureChecker {
    fun isWebMessageListenerAvailable(): Boolean
}
