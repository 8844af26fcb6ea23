/*
 * Defines an error that carries a code, an optional status and an optional hint. Its toString
 * redacts secrets from the message and hint.
 */
package ai.garsanor.widget.errors

public class GarsaNorWidgetError(
    public val code: GarsaNorWidgetErrorCode,
    message: String,
    public val statusCode: Int? = null,
    public val hint: String? = null,
    cause: Any? = null,
) : RuntimeException(message, cause as? Throwable) {
    public override fun toString(): String {
        val status = statusCode?.let { " statusCode=$it" } ?: ""
        val safeHint = hint?.let { " hint=${redactGarsaNorSecrets(it)}" } ?: ""
        // For example, BridgeProtocolFailed prints as bridgeProtocolFailed.
        val token = code.name.replaceFirstChar { it.lowercase() }
        return "GarsaNorWidgetError($token: ${redactGarsaNorSecrets(message ?: "")}$status$safeHint)"
    }
}
