/*
 * Builds a widget configuration around a custom script bundle, taking the auth endpoint from the
 * launching intent, and wraps it in a GarsaNorWidgetView that has a fixed embed token provider,
 * one host callback and listeners that print. That view becomes the screen's content. The
 * controller and the widget stay public so a driver such as ExampleRun can reach the WebView and
 * the session once setup has finished.
 */
package ai.garsanor.widget.example

import ai.garsanor.widget.authentication.GarsaNorEmbedTokenProvider
import ai.garsanor.widget.configuration.GarsaNorWidgetConfiguration
import ai.garsanor.widget.configuration.GarsaNorWidgetDisplayOptions
import ai.garsanor.widget.configuration.GarsaNorWidgetEndpoints
import ai.garsanor.widget.controller.GarsaNorWidgetController
import ai.garsanor.widget.events.GarsaNorHostCallbackHandler
import ai.garsanor.widget.events.GarsaNorHostCallbackRequest
import ai.garsanor.widget.widget.GarsaNorWidgetView
import android.app.Activity
import android.os.Bundle
import java.net.URI

/**
 * An app screen that embeds the widget. The auth service's address comes in the intent, so a run on
 * this machine points it at the local stand-in.
 */
class ExampleActivity : Activity() {
  /**
   * Created together with the activity, so it exists before onCreate hands it to the view;
   * ExampleRun reads sessionSnapshot from it.
   */
  val controller = GarsaNorWidgetController()
  lateinit var widget: GarsaNorWidgetView
    private set

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // getStringExtra returns null when EXTRA_AUTH_URL is missing, and URI(null) then throws
    // NullPointerException, so the activity must be started with that extra.
    val configuration = GarsaNorWidgetConfiguration.customBundle(
      widgetId = "example-widget",
      bundleUrl = URI("https://widgets.example.test/app/widget.js"),
      clientOrigin = URI("https://app.example.test"),
      endpoints = GarsaNorWidgetEndpoints(
        widgetAuthUrl = URI(intent.getStringExtra(EXTRA_AUTH_URL)),
        apiV2Url = URI("https://api.example.test"),
      ),
      display = GarsaNorWidgetDisplayOptions(autoHeight = true, initialHeight = 200.0),
      // Allows the stand-in's plain http address on 127.0.0.1.
      debug = true,
    )
    // Answers storePurchaseSuccess: a payload map with sku gold-pack yields granted true and item
    // gold-pack, while a payload that is not a map yields item null.
    val purchase = object : GarsaNorHostCallbackHandler {
      override suspend fun handle(request: GarsaNorHostCallbackRequest): Any? =
        mapOf("granted" to true, "item" to (request.payload as? Map<*, *>)?.get("sku"))
    }
    widget = GarsaNorWidgetView(
      this,
      configuration,
      embedTokenProvider = GarsaNorEmbedTokenProvider { "example-embed-token" },
      controller = controller,
      hostCallbacks = mapOf("storePurchaseSuccess" to purchase),
      onEvent = { println("event: ${it::class.simpleName}") },
      onError = { println("error: $it") },
      onExternalNavigation = { println("open outside the app: $it") },
    )
    setContentView(widget)
  }

  companion object {
    /**
     * Intent extra key that onCreate reads; ExampleRun puts the auth service URL under it.
     */
    const val EXTRA_AUTH_URL = "authUrl"
  }
}
