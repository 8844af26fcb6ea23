/*
 * Carries an access token and its lifetime in seconds, which the cache counts from storage.
 */
package ai.garsanor.widget.authentication

class GarsaNorAccessToken(val value: String, val expiresIn: Int)
