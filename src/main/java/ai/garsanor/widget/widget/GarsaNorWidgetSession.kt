/*
 * Keeps one web view driver and one coordinator alive for an embedded widget and exposes loading,
 * error and height state to the host through onStateChanged. Configuration, HTTP client and
 * callback changes either rebuild the session through createSession or are pushed into the live
 * coordinator, depending on what changed. createSession invalidates the previous coordinator,
 * reuses or creates the driver, points the driver's callbacks at a new coordinator and starts it
 * on the session scope. Coordinator callbacks are relaunched on that scope, so state changes run
 * on the injected dispatcher. dispose tears everything down once, and later rebuilds, retries and
 * terminal errors are ignored.
 */
package ai.garsanor.widget.widget

import ai.garsanor.widget.authentication.GarsaNorEmbedTokenProvider
import ai.garsanor.widget.authentication.scheduleOwnedConnectionPoolEviction
import ai.garsanor.widget.configuration.GarsaNorWidgetConfiguration
import ai.garsanor.widget.configuration.GarsaNorWidgetTheme
import ai.garsanor.widget.controller.GarsaNorWidgetController
import ai.garsanor.widget.controller.GarsaNorWidgetControllerTarget
import ai.garsanor.widget.controller.GarsaNorWidgetSessionSnapshot
import ai.garsanor.widget.coordinator.GarsaNorTimerFactory
import ai.garsanor.widget.coordinator.GarsaNorWidgetCoordinator
import ai.garsanor.widget.errors.GarsaNorWidgetError
import ai.garsanor.widget.errors.GarsaNorWidgetErrorCode
import ai.garsanor.widget.events.GarsaNorHostCallbackHandler
import ai.garsanor.widget.events.GarsaNorWidgetErrorEvent
import ai.garsanor.widget.events.GarsaNorWidgetEvent
import ai.garsanor.widget.events.GarsaNorWidgetHeightChanged
import ai.garsanor.widget.events.GarsaNorWidgetMounted
import ai.garsanor.widget.events.GarsaNorWidgetReady
import ai.garsanor.widget.navigation.GarsaNorNavigationAction
import ai.garsanor.widget.rendering.resolveGarsaNorWidgetTheme
import ai.garsanor.widget.rendering.garsaNorShellBackgroundColor
import ai.garsanor.widget.webview.GarsaNorRetargetableWebViewDriver
import ai.garsanor.widget.webview.GarsaNorWebKitFeatureChecker
import ai.garsanor.widget.webview.GarsaNorWebViewDriverFactory

import java.net.URI

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient

public class GarsaNorWidgetSession internal constructor(
    configuration: GarsaNorWidgetConfiguration,
    embedTokenProvider: GarsaNorEmbedTokenProvider? = null,
    controller: GarsaNorWidgetController? = null,
    httpClient: OkHttpClient? = null,
    hostCallbacks: Map<String, GarsaNorHostCallbackHandler> = emptyMap(),
    onEvent: ((GarsaNorWidgetEvent) -> Unit)? = null,
    onError: ((GarsaNorWidgetError) -> Unit)? = null,
    onExternalNavigation: ((URI) -> Unit)? = null,
    private val driverFactory: GarsaNorWebViewDriverFactory,
    private val webKitFeatureChecker: GarsaNorWebKitFeatureChecker,
    private val brightnessProvider: GarsaNorPlatformBrightnessProvider,
    private val dispatcher: CoroutineDispatcher,
    private val timerFactory: GarsaNorTimerFactory? = null,
    private val onDriverChanged: ((GarsaNorRetargetableWebViewDriver?) -> Unit)? = null,
    private val onStateChanged: () -> Unit = {},
) : GarsaNorWidgetControllerTarget {
    // Each assignment revalidates through applyWidgetUpdates; an invalid value is reported and
    // shown as a terminal error while the running coordinator is left untouched.
    public var configuration: GarsaNorWidgetConfiguration = configuration
        set(value) {
            field = value
            applyWidgetUpdates()
        }

    // A new provider is handed to the live coordinator together with the current callbacks,
    // without rebuilding the session.
    public var embedTokenProvider: GarsaNorEmbedTokenProvider? = embedTokenProvider
        set(value) {
            field = value
            coordinator?.updateHandlers(value, hostCallbacks)
        }

    // The identity check stops a repeated assignment from detaching and reattaching the same
    // controller; after dispose, attachController does nothing, so attachedToController stays
    // false.
    public var controller: GarsaNorWidgetController? = controller
        set(value) {
            if (field === value) return
            field?.detach(this)
            attachedToController = false
            field = value
            attachController()
        }

    // Any change of identity, including to or from null, rebuilds the session so the new
    // coordinator gets the client chosen by resolveAuthHttpClient.
    public var httpClient: OkHttpClient? = httpClient
        set(value) {
            val previous = field
            field = value
            if (previous !== value) {
                createSession()
            }
        }

    // The map is copied on assignment. Only a change in key set forces a rebuild, because callback
    // names are recorded per session: {"a"} to {"a"} with a new handler swaps handlers in place,
    // while {"a"} to {"a","b"} calls createSession.
    public var hostCallbacks: Map<String, GarsaNorHostCallbackHandler> =
        hostCallbacks.toMap()
        set(value) {
            val previous = field
            field = value.toMap()
            if (previous.keys != field.keys) {
                createSession()
            } else {
                coordinator?.updateHandlers(embedTokenProvider, field)
            }
        }

    public var onEvent: ((GarsaNorWidgetEvent) -> Unit)? = onEvent

    public var onError: ((GarsaNorWidgetError) -> Unit)? = onError

    public var onExternalNavigation: ((URI) -> Unit)? = onExternalNavigation

    // Set only by showTerminalError and cleared by retry or by a successful createSession.
    public var error: GarsaNorWidgetError? = null
        private set

    // Starts true and is cleared by Ready, Mounted or error events, or by a terminal error.
    public var isLoading: Boolean = true
        private set

    // Reset to display.initialHeight on each rebuild and changed by events only when autoHeight is
    // on.
    public var height: Double? = null
        private set

    // Becomes false only in dispose.
    public var isActive: Boolean = true
        private set

    public val controllerAttached: Boolean
        get() = attachedToController

    public var attachedToController: Boolean = false
        private set

    // A SupervisorJob keeps one failing launched child from cancelling the scope or its siblings;
    // dispose cancels the whole scope.
    private val job = SupervisorJob()
    private val scope = CoroutineScope(job + dispatcher)
    private var coordinator: GarsaNorWidgetCoordinator? = null
    private var driver: GarsaNorRetargetableWebViewDriver? = null
    // Together with callbackNames, this records what the current session was built with, so
    // applyWidgetUpdates can tell whether a rebuild is needed.
    private var fingerprint: String? = null
    private var callbackNames: Set<String> = emptySet()
    private var disposed = false
    // Built lazily only when no host client is set, reused across rebuilds, and released in
    // dispose.
    private var sessionOwnedHttpClient: OkHttpClient? = null

    // This runs after the job and scope initializers above because Kotlin initializes in textual
    // order, and createSession needs the scope to launch into.
    init {
        attachController()
        createSession()
    }

    public fun retryFromUi() {
        scope.launch { retry() }
    }

    // Only the System theme depends on platform brightness, so explicit themes ignore this signal.
    public fun onPlatformBrightnessChanged() {
        if (!disposed && configuration.theme == GarsaNorWidgetTheme.System) {
            scope.launch { updateTheme(GarsaNorWidgetTheme.System) }
        }
    }

    // The order matters: references are cleared and onDriverChanged(null) is sent before the
    // driver is disposed, and the scope is cancelled only after the disposal has been launched
    // elsewhere.
    public fun dispose() {
        if (disposed) return
        disposed = true
        isActive = false
        val currentDriver = driver
        // The coordinator is invalidated without disposing the driver, which is disposed below.
        coordinator?.invalidate(disposeDriver = false)
        coordinator = null
        driver = null
        onDriverChanged?.invoke(null)
        detachController()
        closeSessionOwnedHttpClient()
        if (currentDriver != null) {
            // A fresh scope is used because the session scope is cancelled on the next line and
            // would drop this job.
            CoroutineScope(dispatcher).launch { currentDriver.dispose() }
        }
        scope.cancel()
        onStateChanged()
    }

    override suspend fun reload() {
        coordinator?.reload()
    }

    // Loading state is published before the rebuild, so the host can clear its error view first.
    override suspend fun retry() {
        if (disposed) return
        error = null
        isLoading = true
        onStateChanged()
        createSession()
    }

    override suspend fun updateTheme(theme: GarsaNorWidgetTheme) {
        // A System theme is resolved against the current brightness; the driver surface color is
        // then updated ahead of the coordinator.
        val resolved = resolveGarsaNorWidgetTheme(theme, brightnessProvider.current())
        driver?.applySurfaceColor(shellColor(resolved))
        coordinator?.updateTheme(resolved)
    }

    override suspend fun logout() {
        coordinator?.logout()
    }

    override val isAuthenticated: Boolean
        get() = coordinator?.isAuthenticated ?: false

    override val sessionSnapshot: GarsaNorWidgetSessionSnapshot
        get() = coordinator?.sessionSnapshot ?: GarsaNorWidgetSessionSnapshot.Detached

    override suspend fun invalidate() {
        coordinator?.invalidate(disposeDriver = false)
    }

    public fun attachController() {
        if (disposed) return
        controller?.let {
            it.attach(this)
            attachedToController = true
        }
    }

    public fun detachController() {
        controller?.detach(this)
        attachedToController = false
    }

    internal fun currentDriver(): GarsaNorRetargetableWebViewDriver? = driver

    private fun applyWidgetUpdates() {
        val previousFingerprint = fingerprint
        val previousCallbackNames = callbackNames
        // Validation failure returns early, so the fingerprint and callback names stay at their
        // previous values.
        val nextConfig = try {
            configuration.validated()
        } catch (error: GarsaNorWidgetError) {
            onError?.invoke(error)
            showTerminalError(error)
            return
        }
        val nextCallbackNames = hostCallbacks.keys.toSet()
        // A new session is built when the session fingerprint or the callback names change, or a
        // terminal error is shown; otherwise the live coordinator is updated in place and the
        // theme is reapplied.
        val requiresNewSession =
            previousFingerprint != nextConfig.sessionFingerprint ||
                previousCallbackNames != nextCallbackNames ||
                error != null
        if (requiresNewSession) {
            createSession()
        } else {
            coordinator?.updateConfiguration(nextConfig)
            coordinator?.updateHandlers(embedTokenProvider, hostCallbacks)
            // The theme is reapplied because the shell color also depends on
            // display.backgroundColor, which can change without changing the fingerprint.
            scope.launch { updateTheme(nextConfig.theme) }
        }
    }

    private fun createSession() {
        if (disposed) return
        val previousCoordinator = coordinator
        val existingDriver = driver
        // The old coordinator disposes its driver only when no driver exists yet; when the existing
        // driver is reused below, the old coordinator is dropped without disposing it.
        previousCoordinator?.invalidate(disposeDriver = existingDriver == null)
        try {
            // The platform check runs before validation, so an unsupported platform is reported
            // even if the configuration is also invalid.
            if (!webKitFeatureChecker.isWebMessageListenerAvailable()) {
                throw GarsaNorWidgetError(
                    GarsaNorWidgetErrorCode.UnsupportedPlatform,
                    "GarsaNorWidget requires AndroidX WebKit WEB_MESSAGE_LISTENER.",
                )
            }
            val validated = configuration.validated()
            // The resolved theme is stored in the session copy, while the fingerprint comes from
            // the unresolved validated configuration.
            val sessionConfiguration = validated.copyWith(
                theme = resolveGarsaNorWidgetTheme(validated.theme, brightnessProvider.current()),
            )
            val nextCallbackNames = hostCallbacks.keys.toSet()
            fingerprint = validated.sessionFingerprint
            callbackNames = nextCallbackNames
            height = sessionConfiguration.display.initialHeight
            error = null
            isLoading = true
            // The driver callbacks are wired before the coordinator they forward to is created.
            lateinit var nextCoordinator: GarsaNorWidgetCoordinator
            val bridge: (String) -> Unit = { message ->
                scope.launch { nextCoordinator.handleBridgeMessage(message) }
            }
            val navigation: (URI, Boolean) -> GarsaNorNavigationAction = { uri, isMainFrame ->
                nextCoordinator.handleNavigation(uri, isMainFrame)
            }
            val errorSink: (GarsaNorWidgetError, Boolean) -> Unit = { widgetError, terminal ->
                nextCoordinator.handleWebViewError(widgetError, terminal)
            }
            val nextDriver = existingDriver ?: driverFactory.create(
                sessionConfiguration,
                bridge,
                navigation,
                errorSink,
            )
            // A reused driver keeps the configuration it was created with; only its callbacks move
            // to the new coordinator, and its color is set below.
            existingDriver?.retarget(bridge, navigation, errorSink)
            nextCoordinator = GarsaNorWidgetCoordinator(
                configuration = sessionConfiguration,
                embedTokenProvider = embedTokenProvider,
                hostCallbacks = hostCallbacks,
                httpClient = resolveAuthHttpClient(),
                onEvent = { event -> scope.launch { handleEvent(event) } },
                onError = { widgetError -> scope.launch { onError?.invoke(widgetError) } },
                onTerminalError = { widgetError -> scope.launch { showTerminalError(widgetError) } },
                onExternalNavigation = { uri -> scope.launch { onExternalNavigation?.invoke(uri) } },
                timerFactory = timerFactory,
                dispatcher = dispatcher,
            )
            coordinator = nextCoordinator
            driver = nextDriver
            nextDriver.applySurfaceColor(shellColor(sessionConfiguration.theme))
            onDriverChanged?.invoke(nextDriver)
            // Start is launched after coordinator and driver are stored, so host queries made
            // meanwhile already see the new session.
            scope.launch { nextCoordinator.start(nextDriver) }
            onStateChanged()
        } catch (widgetError: GarsaNorWidgetError) {
            onError?.invoke(widgetError)
            showTerminalError(widgetError)
        } catch (error: Exception) {
            val widgetError = GarsaNorWidgetError(
                GarsaNorWidgetErrorCode.InvalidConfiguration,
                "Unable to create GarsaNor widget: $error",
            )
            onError?.invoke(widgetError)
            showTerminalError(widgetError)
        }
    }

    private fun handleEvent(event: GarsaNorWidgetEvent) {
        when (event) {
            is GarsaNorWidgetReady, is GarsaNorWidgetMounted -> {
                isLoading = false
                onStateChanged()
            }
            is GarsaNorWidgetErrorEvent -> {
                isLoading = false
                onStateChanged()
            }
            is GarsaNorWidgetHeightChanged -> {
                if (configuration.display.autoHeight) {
                    val display = configuration.display
                    // coerceIn clamps, for example 800 with a minimum of 100 and a maximum of 600
                    // becomes 600, and it throws IllegalArgumentException if minHeight exceeds
                    // maxHeight.
                    height = event.height.coerceIn(
                        display.minHeight,
                        display.maxHeight,
                    )
                    onStateChanged()
                }
            }
            else -> Unit
        }
        // The host's onEvent sees every event, after the session state for it has been updated.
        onEvent?.invoke(event)
    }

    private fun showTerminalError(widgetError: GarsaNorWidgetError) {
        // Ignored after dispose, so a coordinator error arriving late cannot change the state of a
        // torn-down session.
        if (disposed) return
        error = widgetError
        isLoading = false
        onStateChanged()
    }

    private fun shellColor(resolvedTheme: GarsaNorWidgetTheme): Int =
        garsaNorShellBackgroundColor(
            resolvedTheme = resolvedTheme,
            displayBackgroundColor = configuration.display.backgroundColor,
        )

    private fun resolveAuthHttpClient(): OkHttpClient {
        // A host-supplied client always wins; otherwise one owned client with HTTP and HTTPS
        // redirects disabled is built once and reused.
        httpClient?.let { return it }
        sessionOwnedHttpClient?.let { return it }
        return OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
            .also { sessionOwnedHttpClient = it }
    }

    private fun closeSessionOwnedHttpClient() {
        val client = sessionOwnedHttpClient ?: return
        sessionOwnedHttpClient = null
        // Queued and running calls are cancelled before the connection pool eviction is scheduled
        // for the client.
        client.dispatcher.cancelAll()
        scheduleOwnedConnectionPoolEviction(client)
    }

    internal fun sessionOwnedHttpClientForTests(): OkHttpClient? = sessionOwnedHttpClient
}
