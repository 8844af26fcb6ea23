package ai.garsanor.widget.bridge

import ai.garsanor.widget.authentication.defaultNonce

/**
 * Identifies one loaded document. The page sends both values back in every envelope, and the codec
 * drops envelopes that carry another identity.
 */
class GarsaNorBridgeIdentity(val instanceId: String, val bridgeToken: String) {
  companion object {
    /** Fresh random values (SecureRandom version 4 UUIDs), one identity per document load. */
    fun generate(): GarsaNorBridgeIdentity = GarsaNorBridgeIdentity(defaultNonce(), defaultNonce())
  }
}
