/*
 * Pairs an await for one authentication's token with a way to cancel it.
 */
package ai.garsanor.widget.authentication

class GarsaNorAuthenticationOperation
internal constructor(
  private val awaiter: suspend () -> GarsaNorAccessToken,
  private val onCancel: () -> Unit,
) {
  suspend fun await(): GarsaNorAccessToken = awaiter()

  fun cancel() {
    onCancel()
  }
}
