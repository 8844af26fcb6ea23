/*
 * Drives one embedded widget's lifecycle: loads a rendered HTML document into a web view driver,
 * waits for a ready or mounted event under a timeout, and answers page bridge requests for access
 * tokens and host callbacks. State moves from Idle to Loading to Ready or Failed, and Invalidated
 * is terminal. Every start and invalidate bumps `generation`, and async work captures the value it
 * began under, so replies meant for a replaced document are dropped. Token fetches are shared: a
 * cached token, or one in-flight Deferred that the load-time prefetch starts and page requests
 * join, with `authenticationStateLock` guarding these fields and `authenticationEpoch`. start and
 * retry serialize document loads through a mutex, and invalidate cancels the coroutine scope,
 * closes the authentication client and disposes the driver.
 */
package ai.garsanor.widget.coordinator

import ai.garsanor.widget.configuration.GarsaNorWidgetTheme
import ai.garsanor.widget.controller.GarsaNorWidgetSessionPhase
import ai.garsanor.widget.authentication.GarsaNorAccessToken
import ai.garsanor.widget.authentication.GarsaNorAccessTokenCache
import ai.garsanor.widget.authentication.GarsaNorAuthenticationClient
import ai.garsanor.widget.authentication.GarsaNorAuthenticationOperation
import ai.garsanor.widget.authentication.GarsaNorClock
import ai.garsanor.widget.authentication.GarsaNorEmbedTokenProvider
import ai.garsanor.widget.bridge.GarsaNorAuthenticateRequest
import ai.garsanor.widget.bridge.GarsaNorBridgeCodec
import ai.garsanor.widget.bridge.GarsaNorBridgeIdentity
import ai.garsanor.widget.bridge.GarsaNorEventBridgeMessage
import ai.garsanor.widget.bridge.GarsaNorHostCallbackBridgeRequest
import ai.garsanor.widget.configuration.GarsaNorWidgetConfiguration
import ai.garsanor.widget.controller.GarsaNorWidgetSessionSnapshot
import ai.garsanor.widget.errors.GarsaNorWidgetError
import ai.garsanor.widget.errors.GarsaNorWidgetErrorCode
import ai.garsanor.widget.errors.validateGarsaNorJsonValue
import ai.garsanor.widget.events.GarsaNorHostCallbackHandler
import ai.garsanor.widget.events.GarsaNorWidgetErrorEvent
import ai.garsanor.widget.events.GarsaNorWidgetEvent
import ai.garsanor.widget.events.GarsaNorWidgetExternalNavigationRequested
import ai.garsanor.widget.events.GarsaNorWidgetLoading
import ai.garsanor.widget.events.GarsaNorWidgetLoggedOut
import ai.garsanor.widget.events.GarsaNorWidgetMounted
import ai.garsanor.widget.events.GarsaNorWidgetReady
import ai.garsanor.widget.events.GarsaNorWidgetSessionExpired
import ai.garsanor.widget.navigation.GarsaNorNavigationAction
import ai.garsanor.widget.navigation.GarsaNorNavigationPolicy
import ai.garsanor.widget.rendering.GarsaNorHtmlRenderer
import ai.garsanor.widget.webview.GarsaNorWebViewDriver
import ai.garsanor.widget.webview.garsaNorDocumentBaseUrl
import java.net.URI
import java.util.Date
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient

/**
 * Maps any theme other than Dark to Light, so the page only ever receives one of two values.
 */
private fun resolvedTheme(
    theme: GarsaNorWidgetTheme,
): GarsaNorWidgetTheme =
    if (theme == GarsaNorWidgetTheme.Dark) GarsaNorWidgetTheme.Dark else GarsaNorWidgetTheme.Light

private fun sessionPhaseFor(
    state: GarsaNorWidgetCoordinatorState,
): GarsaNorWidgetSessionPhase =
    when (state) {
        GarsaNorWidgetCoordinatorState.Idle -> GarsaNorWidgetSessionPhase.Idle
        GarsaNorWidgetCoordinatorState.Loading -> GarsaNorWidgetSessionPhase.Loading
        GarsaNorWidgetCoordinatorState.Ready -> GarsaNorWidgetSessionPhase.Ready
        GarsaNorWidgetCoordinatorState.Failed -> GarsaNorWidgetSessionPhase.Failed
        GarsaNorWidgetCoordinatorState.Invalidated -> GarsaNorWidgetSessionPhase.Invalidated
    }

/**
 * Internal per-embed authority for one native widget view.
 */
internal class GarsaNorWidgetCoordinator(
    configuration: GarsaNorWidgetConfiguration,
    embedTokenProvider: GarsaNorEmbedTokenProvider? = null,
    hostCallbacks: Map<String, GarsaNorHostCallbackHandler> = emptyMap(),
    httpClient: OkHttpClient? = null,
    private val onEvent: ((GarsaNorWidgetEvent) -> Unit)? = null,
    private val onError: ((GarsaNorWidgetError) -> Unit)? = null,
    private val onTerminalError: ((GarsaNorWidgetError) -> Unit)? = null,
    private val onExternalNavigation: ((URI) -> Unit)? = null,
    private val clock: GarsaNorClock = GarsaNorClock { System.currentTimeMillis() },
    timerFactory: GarsaNorTimerFactory? = null,
    private val renderer: GarsaNorHtmlRenderer = GarsaNorHtmlRenderer(),
    identityFactory: (() -> GarsaNorBridgeIdentity)? = null,
    authenticationClient: GarsaNorAuthenticationClient? = null,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val beforeAuthenticationReply: (suspend () -> Unit)? = null,
) {
    // Once Invalidated, start throws, bridge messages are ignored and the public actions fail
    // through requireLive.
    var state: GarsaNorWidgetCoordinatorState = GarsaNorWidgetCoordinatorState.Idle
        private set

    // Validated on construction and on every update, so readyTimeout, callbackTimeout and the
    // fingerprint are always read from a validated copy.
    private var configuration: GarsaNorWidgetConfiguration = configuration.validated()
    private var embedTokenProvider: GarsaNorEmbedTokenProvider? = embedTokenProvider
    // Copied with toMap so later changes to the caller's map do not alter the handlers used by
    // handleCallback.
    private var hostCallbacks: Map<String, GarsaNorHostCallbackHandler> = hostCallbacks.toMap()
    private val timerFactory = timerFactory ?: GarsaNorWidgetCoordinatorTimerFactory
    private val identityFactory = identityFactory ?: { GarsaNorBridgeIdentity.generate() }
    // The current bridge identity, embedded in the HTML and given to the codec.
    private var identity = this.identityFactory()
    private val authenticationClient =
        authenticationClient ?: GarsaNorAuthenticationClient(httpClient, httpClient == null, clock)
    internal val tokenCache = GarsaNorAccessTokenCache(clock)
    // Fixed from the first identity and never reassigned, so token cache entries stay under one
    // key across reloads even though identity changes.
    internal val sessionKey: String = identity.instanceId
    // SupervisorJob keeps one failed child, such as a failed token fetch, from cancelling its
    // siblings; invalidate cancels the whole job.
    private val job = SupervisorJob()
    private val scope = CoroutineScope(job + dispatcher)
    // Guards token cache writes, inFlightAuthentication, activeAuthentication and
    // authenticationEpoch together, and is shared with runAuthentication.
    internal val authenticationStateLock = Any()
    // Serializes start and retry so two document loads cannot interleave their generation bumps
    // and codec setup.
    private val documentLoadMutex = Mutex()
    // Bumped on every cache clear; an authentication reply prepared before the bump is refused
    // instead of handing out a discarded token.
    private var authenticationEpoch = 0

    // Set by startDocument, so start must run before any bridge message is handled.
    private lateinit var codec: GarsaNorBridgeCodec
    private var driver: GarsaNorWebViewDriver? = null
    private var readyTimer: GarsaNorTimerHandle? = null
    // The shared pending token fetch, cleared by runAuthentication when it ends or by
    // clearAccessTokenCache.
    internal var inFlightAuthentication: Deferred<GarsaNorAccessToken>? = null
    // Kept so clearAccessTokenCache can cancel the running operation and runAuthentication can
    // tell whether it was superseded.
    internal var activeAuthentication: GarsaNorAuthenticationOperation? = null
    internal var generation = 0

    // Recomputed on each read, so changes from updateConfiguration or updateHandlers reach the
    // codec and page at the next start.
    private val registeredCallbackNames: Set<String>
        get() = configuration.callbackNames + hostCallbacks.keys

    // Takes the load mutex; retry calls startDocument directly inside the same mutex because a
    // coroutine Mutex is not reentrant.
    suspend fun start(driver: GarsaNorWebViewDriver) = documentLoadMutex.withLock {
        startDocument(driver)
    }

    // The generation bump and new codec come before the timer and prefetch capture
    // startGeneration, and the HTML is loaded last, so the page only talks to a codec that knows
    // the current identity and callback names.
    private suspend fun startDocument(driver: GarsaNorWebViewDriver) {
        if (state == GarsaNorWidgetCoordinatorState.Invalidated) {
            throw GarsaNorWidgetError(
                code = GarsaNorWidgetErrorCode.InvalidControllerState,
                message = "An invalidated widget coordinator cannot be restarted.",
            )
        }

        this.driver = driver
        // Generation is 0 only before the first start, so the constructor's identity is used once;
        // from the second start (generation 1) on, each load gets a fresh one.
        if (generation > 0) {
            identity = identityFactory()
        }
        generation += 1
        state = GarsaNorWidgetCoordinatorState.Loading
        codec = GarsaNorBridgeCodec(identity, registeredCallbackNames)
        emit(GarsaNorWidgetLoading())

        // Cancels a timer left over from a previous load before replacing it.
        readyTimer?.cancel()
        val startGeneration = generation
        readyTimer = timerFactory.start(configuration.readyTimeout) {
            // With the default factory this runs on the Timer thread; the checks make a late
            // firing after a reload, ready event or failure a no-op.
            if (generation == startGeneration && state == GarsaNorWidgetCoordinatorState.Loading) {
                fail(
                    GarsaNorWidgetError(
                        code = GarsaNorWidgetErrorCode.WebViewLoadFailed,
                        message = "The widget did not become ready before the timeout.",
                    ),
                )
            }
        }

        // Fetches a token while the page loads, so the page's first authenticate request can hit
        // the cache or join the same fetch.
        scope.launch {
            prefetchAuthentication(startGeneration)
        }

        // Rendered from the same callback names and identity given to the codec, so the page and
        // the decoder agree.
        val html = renderer.render(
            configuration = configuration,
            resolvedTheme = resolvedTheme(configuration.theme),
            callbackNames = registeredCallbackNames,
            bridgeIdentity = identity,
        )
        driver.loadHtmlString(html, garsaNorDocumentBaseUrl(configuration))
    }

    suspend fun handleBridgeMessage(raw: String) {
        if (state == GarsaNorWidgetCoordinatorState.Invalidated) return
        // Read before any suspension, so replies produced later can be matched to the document
        // that asked.
        val generation = generation

        try {
            // A null decode result drops the message without reporting an error.
            val message = codec.decode(raw) ?: return

            when (message) {
                is GarsaNorAuthenticateRequest -> handleAuthentication(message, generation)
                is GarsaNorHostCallbackBridgeRequest -> handleCallback(message, generation)
                is GarsaNorEventBridgeMessage -> handleEvent(message.event)
            }
        } catch (error: GarsaNorWidgetError) {
            // Errors that reach here, such as decode failures, are reported without changing
            // state.
            emitError(error)
        }
    }

    suspend fun reload() = retry()

    // Does nothing if no driver was ever set; otherwise it stops the ready timer and discards any
    // token, so the reloaded page must authenticate again.
    suspend fun retry() {
        documentLoadMutex.withLock {
            requireLive()
            val driver = driver ?: return
            clearSessionWork()
            startDocument(driver)
        }
    }

    // Pushes the theme into the live page by script instead of re-rendering, and is a no-op
    // without a driver; only the literal dark or light is put into the script.
    suspend fun updateTheme(theme: GarsaNorWidgetTheme) {
        requireLive()
        val resolved = if (resolvedTheme(theme) == GarsaNorWidgetTheme.Dark) "dark" else "light"
        driver?.runJavaScript("window.__garsaNorUpdateTheme(\"$resolved\");")
    }

    // Clears tokens locally first; with a page loaded, it asks the page's logout hook to run, and
    // LoggedOut is then emitted only if the page sends it.
    suspend fun logout() {
        requireLive()
        clearAccessTokenCache()
        val driver = driver
        if (driver == null) {
            emit(GarsaNorWidgetLoggedOut())
            return
        }
        // The && guard keeps a page without the hook from throwing, and void discards the result.
        driver.runJavaScript("void (window.__garsaNorLogout && window.__garsaNorLogout());")
    }

    val isAuthenticated: Boolean
        get() = tokenCache.get(sessionKey) != null

    // The expiry is turned from epoch milliseconds into a Date, and is null when no token is
    // cached.
    val sessionSnapshot: GarsaNorWidgetSessionSnapshot
        get() = GarsaNorWidgetSessionSnapshot(
            phase = sessionPhaseFor(state),
            isAuthenticated = isAuthenticated,
            accessTokenExpiresAt = tokenCache.expiresAtMillis(sessionKey)?.let { Date(it) },
        )

    // A null hostCallbacks keeps the current map, while an explicit null embedTokenProvider clears
    // the provider. New handlers apply to the next callback at once, but new names reach the codec
    // and page only at the next start.
    fun updateHandlers(
        embedTokenProvider: GarsaNorEmbedTokenProvider? = this.embedTokenProvider,
        hostCallbacks: Map<String, GarsaNorHostCallbackHandler>? = null,
    ) {
        this.embedTokenProvider = embedTokenProvider
        if (hostCallbacks != null) {
            this.hostCallbacks = hostCallbacks.toMap()
        }
    }

    // Compares against hostCallbacks.keys only, not configuration.callbackNames; e.g. adding one
    // handler name returns true even if the fingerprint is unchanged.
    fun requiresNewSession(
        configuration: GarsaNorWidgetConfiguration,
        callbackNames: Set<String>,
    ): Boolean {
        val next = configuration.validated()
        return next.sessionFingerprint != this.configuration.sessionFingerprint ||
            callbackNames != hostCallbacks.keys
    }

    // Applies to later callback timeouts, navigation checks and the next start; the loaded page is
    // not re-rendered.
    fun updateConfiguration(configuration: GarsaNorWidgetConfiguration) {
        this.configuration = configuration.validated()
    }

    // Delegated navigations are announced as an event and passed to the host. Rejected ones report
    // an error only for the main frame, so blocked subframe loads stay silent. The action is
    // returned for the web view layer to apply.
    fun handleNavigation(uri: URI, isMainFrame: Boolean): GarsaNorNavigationAction {
        val action = GarsaNorNavigationPolicy(configuration).decide(uri, isMainFrame)
        when (action) {
            GarsaNorNavigationAction.Allow -> Unit
            GarsaNorNavigationAction.Delegate -> {
                emit(GarsaNorWidgetExternalNavigationRequested(uri))
                onExternalNavigation?.invoke(uri)
            }
            GarsaNorNavigationAction.Reject -> if (isMainFrame) {
                emitError(
                    GarsaNorWidgetError(
                        code = GarsaNorWidgetErrorCode.NavigationRejected,
                        message = "Navigation was rejected by the widget policy.",
                    ),
                )
            }
        }
        return action
    }

    // Terminal errors move to Failed and notify onTerminalError; others are only reported.
    fun handleWebViewError(error: GarsaNorWidgetError, terminal: Boolean) {
        if (terminal) fail(error) else emitError(error)
    }

    // Runs once. The generation bump makes pending replies and timer callbacks drop their results,
    // and job.cancel stops the prefetch and token fetches. The driver is disposed on a new scope
    // because this coordinator's scope has just been cancelled.
    fun invalidate(disposeDriver: Boolean = true) {
        if (state == GarsaNorWidgetCoordinatorState.Invalidated) return
        state = GarsaNorWidgetCoordinatorState.Invalidated
        generation += 1
        clearSessionWork()

        val driver = driver
        this.driver = null
        job.cancel()
        authenticationClient.close()

        if (disposeDriver && driver != null) {
            CoroutineScope(dispatcher).launch {
                invalidateDriver(driver)
            }
        }
    }

    // The epoch is captured before awaiting, so a logout or cache clear during the await turns the
    // reply into a Cancelled error. The request id is released whatever the outcome.
    private suspend fun handleAuthentication(message: GarsaNorAuthenticateRequest, generation: Int) {
        val requestId = message.requestId
        val authenticationEpoch = synchronized(authenticationStateLock) { this.authenticationEpoch }
        try {
            val token = authenticate()
            // Runs after the token is obtained and before the staleness checks, so those checks
            // see anything it changes, such as a logout.
            beforeAuthenticationReply?.invoke()
            if (this.generation == generation && state != GarsaNorWidgetCoordinatorState.Invalidated) {
                // Checked and built under the lock, so a concurrent cache clear cannot bump the
                // epoch between the check and building the reply.
                val script = synchronized(authenticationStateLock) {
                    if (this.authenticationEpoch != authenticationEpoch) {
                        throw GarsaNorWidgetError(
                            code = GarsaNorWidgetErrorCode.Cancelled,
                            message = "Authentication was cancelled.",
                        )
                    }
                    codec.successResponseScript(
                        requestId = requestId,
                        value = linkedMapOf(
                            "token" to token.value,
                            "expiresIn" to token.expiresIn,
                        ),
                    )
                }
                this.driver?.runJavaScript(script)
            }
        } catch (error: GarsaNorWidgetError) {
            // For the current document, the page gets an error reply, the host is notified, and a
            // still-Loading session becomes Failed.
            if (this.generation == generation) {
                driver?.runJavaScript(codec.errorResponseScript(requestId, error))
                emitError(error)
                stopWaitingForReady()
            }
        } finally {
            codec.releaseRequestId(requestId)
        }
    }

    // Returns a cached token without suspending. Otherwise it joins the in-flight fetch or starts
    // one, decided under the lock, so concurrent callers share one fetch.
    private suspend fun authenticate(): GarsaNorAccessToken {
        val deferred = synchronized(authenticationStateLock) {
            tokenCache.get(sessionKey)?.let { return it }
            inFlightAuthentication ?: startAuthentication()
        }
        return deferred.await()
    }

    // Created LAZY so its own reference can be captured and stored in inFlightAuthentication
    // before the body runs, letting runAuthentication compare identity in its finally block.
    private fun startAuthentication(): Deferred<GarsaNorAccessToken> = synchronized(authenticationStateLock) {
        val operation = authenticationClient.authenticate(configuration, embedTokenProvider)
        activeAuthentication = operation
        // Captured so a result that arrives after a restart is refused.
        val authenticationGeneration = generation
        lateinit var deferred: Deferred<GarsaNorAccessToken>
        deferred = scope.async(start = CoroutineStart.LAZY) {
            runAuthentication(operation, authenticationGeneration) { deferred }
        }
        inFlightAuthentication = deferred
        deferred.start()
        deferred
    }

    // Failures are not reported here; the page's own authenticate request reports its result.
    private suspend fun prefetchAuthentication(generation: Int) {
        try {
            authenticate()
        } catch (_: GarsaNorWidgetError) {
            if (this.generation != generation || state == GarsaNorWidgetCoordinatorState.Invalidated) return
        } catch (_: CancellationException) {
            return
        }
    }

    // Unknown names, timeouts, handler exceptions and other errors become error replies for the
    // current document, while coroutine cancellation is rethrown so invalidate can stop the call.
    private suspend fun handleCallback(message: GarsaNorHostCallbackBridgeRequest, generation: Int) {
        val requestId = message.requestId
        try {
            val handler = hostCallbacks[message.request.name] ?: throw GarsaNorWidgetError(
                code = GarsaNorWidgetErrorCode.CallbackFailed,
                message = "The widget requested a callback that is not allowlisted.",
            )
            val value = try {
                // Whole milliseconds: 1.5 s becomes 1500 ms, and a sub-millisecond timeout becomes
                // 0, which times out at once.
                withTimeout(configuration.callbackTimeout.inWholeMilliseconds) {
                    handleCallbackValue(handler, message)
                }
            } catch (_: TimeoutCancellationException) {
                throw GarsaNorWidgetError(
                    code = GarsaNorWidgetErrorCode.CallbackTimeout,
                    message = "Host callback timed out.",
                )
            }
            if (this.generation == generation && state != GarsaNorWidgetCoordinatorState.Invalidated) {
                driver?.runJavaScript(
                    codec.successResponseScript(
                        requestId = requestId,
                        value = validateGarsaNorJsonValue(value),
                    ),
                )
            }
        } catch (error: GarsaNorWidgetError) {
            if (this.generation == generation) {
                driver?.runJavaScript(codec.errorResponseScript(requestId, error))
                emitError(error)
            }
        } catch (error: CancellationException) {
            // Rethrown so cancellation from invalidate is not turned into a callback error.
            throw error
        } catch (_: Exception) {
            val error = GarsaNorWidgetError(
                code = GarsaNorWidgetErrorCode.CallbackFailed,
                message = "Host callback failed.",
            )
            if (this.generation == generation) {
                driver?.runJavaScript(codec.errorResponseScript(requestId, error))
                emitError(error)
            }
        } finally {
            codec.releaseRequestId(requestId)
        }
    }

    // Updates state for page lifecycle events and then forwards the event, except for error events
    // and rejected external navigations, which return early.
    private fun handleEvent(event: GarsaNorWidgetEvent) {
        when (event) {
            is GarsaNorWidgetReady,
            is GarsaNorWidgetMounted,
            -> {
                readyTimer?.cancel()
                state = GarsaNorWidgetCoordinatorState.Ready
            }
            is GarsaNorWidgetErrorEvent -> {
                stopWaitingForReady()
                emitError(event.error)
                // emitError already emits the error event, so returning avoids sending it twice.
                return
            }
            is GarsaNorWidgetSessionExpired,
            is GarsaNorWidgetLoggedOut,
            -> clearAccessTokenCache()
            is GarsaNorWidgetExternalNavigationRequested -> {
                // A page-requested external navigation is checked as a main-frame navigation, and
                // an Allow or Delegate result is passed to the host.
                val action = GarsaNorNavigationPolicy(configuration).decide(event.uri, true)
                if (action == GarsaNorNavigationAction.Reject) {
                    emitError(
                        GarsaNorWidgetError(
                            code = GarsaNorWidgetErrorCode.NavigationRejected,
                            message = "External navigation was rejected by the widget policy.",
                        ),
                    )
                    return
                } else {
                    onExternalNavigation?.invoke(event.uri)
                }
            }
            else -> Unit
        }
        emit(event)
    }

    // Only a Loading session becomes Failed, and a Ready one stays Ready; unlike fail, no terminal
    // callback is invoked.
    private fun stopWaitingForReady() {
        readyTimer?.cancel()
        if (state == GarsaNorWidgetCoordinatorState.Loading) {
            state = GarsaNorWidgetCoordinatorState.Failed
        }
    }

    private fun emit(event: GarsaNorWidgetEvent) {
        onEvent?.invoke(event)
    }

    private fun emitError(error: GarsaNorWidgetError) {
        onError?.invoke(error)
        emit(GarsaNorWidgetErrorEvent(error))
    }

    // Ignored after invalidate; otherwise it sets Failed from any state and notifies both the
    // error and terminal callbacks.
    private fun fail(error: GarsaNorWidgetError) {
        if (state == GarsaNorWidgetCoordinatorState.Invalidated) return
        state = GarsaNorWidgetCoordinatorState.Failed
        readyTimer?.cancel()
        emitError(error)
        onTerminalError?.invoke(error)
    }

    private fun requireLive() {
        if (state == GarsaNorWidgetCoordinatorState.Invalidated) {
            throw GarsaNorWidgetError(
                code = GarsaNorWidgetErrorCode.InvalidControllerState,
                message = "The widget session has been invalidated.",
            )
        }
    }

    // Shared by retry and invalidate: stops the ready timeout and discards any token or fetch.
    private fun clearSessionWork() {
        readyTimer?.cancel()
        clearAccessTokenCache()
    }

    // The epoch bump makes handleAuthentication refuse a token it already holds, and clearing
    // activeAuthentication makes runAuthentication refuse to cache its result because the
    // operation no longer matches.
    private fun clearAccessTokenCache() = synchronized(authenticationStateLock) {
        authenticationEpoch += 1
        activeAuthentication?.cancel()
        activeAuthentication = null
        inFlightAuthentication = null
        tokenCache.clear(sessionKey)
    }

}
