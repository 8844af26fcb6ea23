/*
 * Suspending source of the embed token that the authentication client exchanges.
 */
package ai.garsanor.widget.authentication

fun interface GarsaNorEmbedTokenProvider {
  suspend operator fun invoke(): String
}
