/*
 * Stand-in for the device's system WebView message channel, on the test class path only: keeps each
 * WebView's web message listeners with their allowed origin rules, and delivers a message posted
 * from an origin only where a rule admits it, as the device does.
 */
package ai.garsanor.widget.stubs

import android.net.Uri
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import java.util.WeakHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WebViewCompat::class)
class ShadowWebViewCompat {
  private class Registration(val allowedOriginRules: Set<String>, val listener: WebViewCompat.WebMessageListener)

  /** The library answers the page through evaluateJavascript, never through a reply proxy. */
  private object NoReplies : JavaScriptReplyProxy() {
    override fun postMessage(message: String) = throw UnsupportedOperationException("Replies go through evaluateJavascript.")

    override fun postMessage(message: ByteArray) = throw UnsupportedOperationException("Replies go through evaluateJavascript.")
  }

  companion object {
    private val listeners = WeakHashMap<WebView, MutableMap<String, Registration>>()

    @JvmStatic
    @Implementation
    fun addWebMessageListener(
      webView: WebView,
      jsObjectName: String,
      allowedOriginRules: Set<String>,
      listener: WebViewCompat.WebMessageListener,
    ) {
      val registrations = listeners.getOrPut(webView) { linkedMapOf() }
      require(jsObjectName !in registrations) { "$jsObjectName is already registered." }
      registrations[jsObjectName] = Registration(allowedOriginRules.toSet(), listener)
    }

    @JvmStatic
    @Implementation
    fun removeWebMessageListener(webView: WebView, jsObjectName: String) {
      listeners[webView]?.remove(jsObjectName)
    }

    @JvmStatic
    fun hasListener(webView: WebView, jsObjectName: String): Boolean = listeners[webView]?.containsKey(jsObjectName) == true

    /**
     * Posts data to the object named jsObjectName from a frame of sourceOrigin. Returns false when
     * no listener admits that origin, as the page then sees no such object.
     */
    @JvmStatic
    fun postMessage(webView: WebView, jsObjectName: String, data: String, sourceOrigin: String, isMainFrame: Boolean): Boolean {
      val registration = listeners[webView]?.get(jsObjectName) ?: return false
      if (registration.allowedOriginRules.none { it == "*" || it.trimEnd('/') == sourceOrigin.trimEnd('/') }) return false
      registration.listener.onPostMessage(webView, WebMessageCompat(data), Uri.parse(sourceOrigin), isMainFrame, NoReplies)
      return true
    }
  }
}
