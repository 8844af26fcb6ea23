/*
 * The three outcomes GarsaNorNavigationPolicy.decide returns: load in the WebView, hand to the
 * host, or block.
 */
package ai.garsanor.widget.navigation

enum class GarsaNorNavigationAction {
    Allow,
    Delegate,
    Reject,
}
