package ai.garsanor.widget.bridge

import java.security.SecureRandom

/**
 * Identifies one loaded document. The page sends both values back in every envelope, and the codec
 * drops envelopes that carry another identity.
 */
class GarsaNorBridgeIdentity(val instanceId: String, val bridgeToken: String) {
  companion object {
    private val random = SecureRandom()

    /** Fresh random values, one identity per document load. */
    fun generate(): GarsaNorBridgeIdentity = GarsaNorBridgeIdentity(randomHex(16), randomHex(32))

    private fun randomHex(byteCount: Int): String {
      val bytes = ByteArray(byteCount)
      random.nextBytes(bytes)
      return bytes.joinToString("") { (it.toInt() and 0xff).toString(16).padStart(2, '0') }
    }
  }
}
