/*
 * Hosts the widget's web content in a FrameLayout with two overlay containers, one for loading and
 * one for errors, and hands all widget state and work to a GarsaNorWidgetSession built in init.
 * The session reports driver swaps through attachDriver, which puts the driver's view at index 0
 * under the overlays. It reports state changes through a callback that posts updateOverlays, which
 * then sets overlay visibility and the auto height. The public properties read and write the
 * session directly, and window attach, detach and configuration changes pass controller attachment
 * and brightness to it.
 */
package ai.garsanor.widget.widget

import ai.garsanor.widget.authentication.GarsaNorEmbedTokenProvider
import ai.garsanor.widget.configuration.GarsaNorWidgetConfiguration
import ai.garsanor.widget.configuration.GarsaNorWidgetTheme
import ai.garsanor.widget.controller.GarsaNorWidgetController
import ai.garsanor.widget.errors.GarsaNorWidgetError
import ai.garsanor.widget.events.GarsaNorHostCallbackHandler
import ai.garsanor.widget.events.GarsaNorWidgetEvent
import ai.garsanor.widget.rendering.GarsaNorPlatformBrightness
import ai.garsanor.widget.webview.AndroidWebKitFeatureChecker
import ai.garsanor.widget.webview.AndroidWebViewDriver
import ai.garsanor.widget.webview.AndroidWebViewDriverFactory
import ai.garsanor.widget.webview.GarsaNorRetargetableWebViewDriver

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import java.net.URI

import kotlinx.coroutines.Dispatchers

import okhttp3.OkHttpClient

/**
 * Render owner for the widget web content.
 */
@SuppressLint("ViewConstructor")
public class GarsaNorWidgetView @JvmOverloads public constructor(
    context: Context,
    configuration: GarsaNorWidgetConfiguration,
    embedTokenProvider: GarsaNorEmbedTokenProvider? = null,
    controller: GarsaNorWidgetController? = null,
    httpClient: OkHttpClient? = null,
    hostCallbacks: Map<String, GarsaNorHostCallbackHandler> = emptyMap(),
    onEvent: ((GarsaNorWidgetEvent) -> Unit)? = null,
    onError: ((GarsaNorWidgetError) -> Unit)? = null,
    onExternalNavigation: ((URI) -> Unit)? = null,
    private val loadingViewFactory: GarsaNorWidgetLoadingViewFactory? = null,
    private val errorViewFactory: GarsaNorWidgetErrorViewFactory? = null,
) : FrameLayout(context) {
    /**
     * Starts hidden. updateOverlays shows it only while loading, and only if a loading view
     * factory is set or no driver exists yet.
     */
    private val loadingContainer: FrameLayout = FrameLayout(context).apply {
        visibility = GONE
    }
    private val errorContainer: FrameLayout = FrameLayout(context).apply {
        visibility = GONE
    }
    /**
     * The view taken from the current AndroidWebViewDriver, kept so it can be removed when the
     * driver changes or on dispose.
     */
    private var webView: View? = null
    private var session: GarsaNorWidgetSession? = null

    /**
     * Both overlays are added here, and the web view later goes in at index 0, so the overlays
     * draw above it.
     */
    init {
        addView(loadingContainer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(errorContainer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // The session field is still null while this constructor runs, so updateOverlays and
        // applyAutoHeight return early if reached. The explicit updateOverlays call after the
        // assignment does the first real pass. State changes are posted, so they run on a later
        // main-loop pass, not inside the session's call.
        session = GarsaNorWidgetSession(
            configuration = configuration,
            embedTokenProvider = embedTokenProvider,
            controller = controller,
            httpClient = httpClient,
            hostCallbacks = hostCallbacks,
            onEvent = onEvent,
            onError = onError,
            onExternalNavigation = onExternalNavigation,
            driverFactory = AndroidWebViewDriverFactory(context),
            webKitFeatureChecker = AndroidWebKitFeatureChecker,
            brightnessProvider = { garsaNorPlatformBrightness(resources.configuration) },
            dispatcher = Dispatchers.Main.immediate,
            onDriverChanged = ::attachDriver,
            onStateChanged = { post { updateOverlays() } },
        )
        updateOverlays()
    }

    /**
     * Throws IllegalStateException only if used before session is assigned, such as from a
     * callback fired inside the session constructor.
     */
    private val currentSession: GarsaNorWidgetSession
        get() = checkNotNull(session) { "GarsaNorWidgetView session is not ready" }

    /**
     * This property and the ones after it keep no copy in the view. Each get and set goes straight
     * to the session's field.
     */
    public var configuration: GarsaNorWidgetConfiguration
        get() = currentSession.configuration
        set(value) {
            currentSession.configuration = value
        }

    public var embedTokenProvider: GarsaNorEmbedTokenProvider?
        get() = currentSession.embedTokenProvider
        set(value) {
            currentSession.embedTokenProvider = value
        }

    public var controller: GarsaNorWidgetController?
        get() = currentSession.controller
        set(value) {
            currentSession.controller = value
        }

    public var httpClient: OkHttpClient?
        get() = currentSession.httpClient
        set(value) {
            currentSession.httpClient = value
        }

    public var hostCallbacks: Map<String, GarsaNorHostCallbackHandler>
        get() = currentSession.hostCallbacks
        set(value) {
            currentSession.hostCallbacks = value
        }

    public var onEvent: ((GarsaNorWidgetEvent) -> Unit)?
        get() = currentSession.onEvent
        set(value) {
            currentSession.onEvent = value
        }

    public var onError: ((GarsaNorWidgetError) -> Unit)?
        get() = currentSession.onError
        set(value) {
            currentSession.onError = value
        }

    public var onExternalNavigation: ((URI) -> Unit)?
        get() = currentSession.onExternalNavigation
        set(value) {
            currentSession.onExternalNavigation = value
        }

    /**
     * Brightness is read again on attach, so a uiMode change made while the view was off the
     * window still reaches the session.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        currentSession.attachController()
        currentSession.onPlatformBrightnessChanged()
    }

    override fun onDetachedFromWindow() {
        // The controller is detached from the session before the superclass handles the detach.
        currentSession.detachController()
        super.onDetachedFromWindow()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        currentSession.onPlatformBrightnessChanged()
    }

    /**
     * Removes the web view from this layout before disposing the session, then refreshes the
     * overlays. The session object itself is kept, so the properties still work afterwards.
     */
    public fun dispose() {
        webView?.let { view ->
            removeView(view)
            webView = null
        }
        currentSession.dispose()
        updateOverlays()
    }

    public suspend fun reload() {
        currentSession.reload()
    }

    public suspend fun retry() {
        currentSession.retry()
    }

    public suspend fun updateTheme(theme: GarsaNorWidgetTheme) {
        currentSession.updateTheme(theme)
    }

    /**
     * Only an AndroidWebViewDriver gives a view; any other driver, or null, just removes the
     * previous view. If the same view comes back, it is kept and not added again because its
     * parent is already set. A view parented elsewhere is never added, and webView is left null.
     */
    private fun attachDriver(driver: GarsaNorRetargetableWebViewDriver?) {
        val view = (driver as? AndroidWebViewDriver)?.attachedView
        val previous = webView
        if (previous != null && previous !== view) {
            removeView(previous)
            webView = null
        }
        if (view != null && view.parent == null) {
            addView(view, 0, LayoutParams(LayoutParams.MATCH_PARENT, webViewHeightPx()))
            webView = view
        }
        updateOverlays()
    }

    /**
     * An error always wins: the error overlay is rebuilt and shown, and loading is hidden. Without
     * an error, loading shows only while isLoading is true and either a factory exists or there is
     * no driver. For example, isLoading true with a driver and no factory hides the overlay and
     * leaves the web view visible.
     */
    private fun updateOverlays() {
        val session = session ?: return
        applyAutoHeight()
        val error = session.error
        val driver = session.currentDriver()
        if (error != null) {
            renderError(error)
            errorContainer.visibility = VISIBLE
            loadingContainer.visibility = GONE
            return
        }
        errorContainer.visibility = GONE
        errorContainer.removeAllViews()
        if (session.isLoading && (loadingViewFactory != null || driver == null)) {
            renderLoading()
            loadingContainer.visibility = VISIBLE
        } else {
            loadingContainer.visibility = GONE
            loadingContainer.removeAllViews()
        }
    }

    private fun renderLoading() {
        loadingContainer.removeAllViews()
        val view = loadingViewFactory?.create(context)
        if (view != null) {
            loadingContainer.addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
    }

    private fun renderError(error: GarsaNorWidgetError) {
        errorContainer.removeAllViews()
        // The default view is used when no factory is set or the factory returns null. Both views
        // retry through the session's retryFromUi.
        val view = errorViewFactory?.create(context, error) { currentSession.retryFromUi() }
            ?: DefaultErrorView(context, error) { currentSession.retryFromUi() }
        errorContainer.addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    private fun applyAutoHeight() {
        val session = session ?: return
        // With autoHeight off, the web view is set to fill this layout.
        if (!session.configuration.display.autoHeight) {
            webView?.let { view ->
                view.layoutParams = (view.layoutParams ?: LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)).apply {
                    height = LayoutParams.MATCH_PARENT
                }
            }
            return
        }

        // The layout's minimum height and the web view's height get the same pixel value.
        val heightPx = webViewHeightPx()
        minimumHeight = heightPx
        webView?.let { view ->
            view.layoutParams = (view.layoutParams ?: LayoutParams(LayoutParams.MATCH_PARENT, heightPx)).apply {
                height = heightPx
            }
        }
    }

    /**
     * Returns MATCH_PARENT when there is no session or autoHeight is off. Otherwise it takes the
     * session's reported height in dp, or display.initialHeight if none, multiplies by the screen
     * density, truncates, and floors the result at 1. For example, 150 dp at density 2.75 gives
     * 412 px, and 0 dp gives 1.
     */
    private fun webViewHeightPx(): Int {
        val display = session?.configuration?.display ?: return LayoutParams.MATCH_PARENT
        if (!display.autoHeight) return LayoutParams.MATCH_PARENT
        val heightDp = currentSession.height ?: display.initialHeight
        return (heightDp * resources.displayMetrics.density).toInt().coerceAtLeast(1)
    }
}

/**
 * Only the night bits of uiMode equal to UI_MODE_NIGHT_YES give Dark. Both NO and UNDEFINED map to
 * Light.
 */
internal fun garsaNorPlatformBrightness(configuration: Configuration): GarsaNorPlatformBrightness =
    if ((configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
        GarsaNorPlatformBrightness.Dark
    } else {
        GarsaNorPlatformBrightness.Light
    }
