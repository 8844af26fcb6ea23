/*
 * Resource errors are terminal only for the main frame, and HTTP errors never are.
 */
package ai.garsanor.widget.webview

internal fun isGarsaNorResourceErrorTerminal(isForMainFrame: Boolean): Boolean = isForMainFrame

internal fun isGarsaNorHttpErrorTerminal(): Boolean = false
