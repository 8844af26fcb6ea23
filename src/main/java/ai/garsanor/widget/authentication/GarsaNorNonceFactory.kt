/*
 * Produces the nonce string sent with each authentication request.
 */
package ai.garsanor.widget.authentication

fun interface GarsaNorNonceFactory {
  fun create(): String
}
