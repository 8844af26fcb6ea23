/*
 * Stand-in for the device's system WebView support, on the test class path only. Under Robolectric
 * androidx.webkit finds no WebView provider; this shadow answers for the features that a current
 * system WebView has. Only a test's own call to withdraw takes one away.
 */
package ai.garsanor.widget.stubs

import androidx.webkit.WebViewFeature
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WebViewFeature::class)
class ShadowWebViewFeature {
  companion object {
    private val supported = setOf(
      WebViewFeature.WEB_MESSAGE_LISTENER,
      WebViewFeature.WEB_RESOURCE_ERROR_GET_DESCRIPTION,
    )
    private val withdrawn = mutableSetOf<String>()

    @JvmStatic
    @Implementation
    fun isFeatureSupported(feature: String): Boolean = feature in supported && feature !in withdrawn

    /** Makes the device lack a feature until the test ends. */
    @JvmStatic
    fun withdraw(feature: String) {
      withdrawn += feature
    }

    /** Gives the withdrawn features back; tests call it when they end. */
    @JvmStatic
    fun reset() {
      withdrawn.clear()
    }
  }
}
