/*
 * Runs the exchange of an embed token for an access token as a coroutine on a private IO scope,
 * and returns an operation that awaits or cancels it. The exchange gets an embed token from the
 * provider and posts it, with the widget id and a nonce, to the auth URL. The JSON reply is then
 * checked and turned into a token. A timeout or cancellation becomes a GarsaNorWidgetError of its
 * own code. close ends all pending work for good, and with ownsClient set it also stops the HTTP
 * client's calls and empties its connection pool.
 */
package ai.garsanor.widget.authentication

import ai.garsanor.widget.configuration.GarsaNorWidgetConfiguration
import ai.garsanor.widget.configuration.uriOrigin
import ai.garsanor.widget.errors.GarsaNorWidgetError
import ai.garsanor.widget.errors.GarsaNorWidgetErrorCode
import ai.garsanor.widget.errors.encodeGarsaNorJson
import ai.garsanor.widget.errors.redactGarsaNorSecrets
import java.io.IOException
import java.security.SecureRandom
import java.util.concurrent.RejectedExecutionException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Exchanges the app's embed token for an access token at the configuration's widgetAuthUrl. The
 * work runs on this client's own scope, off the calling thread.
 */
class GarsaNorAuthenticationClient(
  httpClient: OkHttpClient?,
  private val ownsClient: Boolean,
  clock: GarsaNorClock,
  private val nonceFactory: GarsaNorNonceFactory = GarsaNorNonceFactory(::defaultNonce),
) {
  // Without a caller's client, redirects are off as on the session's own client.
  private val client = httpClient ?: OkHttpClient.Builder()
    .followRedirects(false)
    .followSslRedirects(false)
    .build()
  /**
   * SupervisorJob keeps one failed exchange from cancelling the scope, so later authenticate calls
   * still run until close.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  /** Returns at once; the operation's await ends with the token or a GarsaNorWidgetError. */
  fun authenticate(
    configuration: GarsaNorWidgetConfiguration,
    embedTokenProvider: GarsaNorEmbedTokenProvider?,
  ): GarsaNorAuthenticationOperation {
    val pending = scope.async {
      try {
        // The timeout covers the provider call, the request and the parsing together. Its expiry
        // becomes an AuthenticationTimeout error here, so awaiters see a failure rather than a
        // cancellation.
        withTimeout(configuration.authenticationTimeout) { exchange(configuration, embedTokenProvider) }
      } catch (_: TimeoutCancellationException) {
        throw abortError(timedOut = true, cancelled = false)
      }
    }
    return GarsaNorAuthenticationOperation(
      awaiter = {
        try {
          pending.await()
        } catch (error: CancellationException) {
          // The caller's own cancellation propagates; a cancelled operation ends as Cancelled.
          currentCoroutineContext().ensureActive()
          // Reached when pending itself was cancelled, through cancel or close, while the awaiting
          // coroutine is still active.
          throw abortError(timedOut = false, cancelled = true)
        }
      },
      onCancel = { pending.cancel() },
    )
  }

  /**
   * The scope is never recreated, so after close every new authenticate starts already cancelled
   * and its await ends as Cancelled.
   */
  fun close() {
    scope.cancel()
    if (ownsClient) {
      // Only an owned client has its queued and running calls cancelled and its connections
      // evicted; a caller's client is left alone.
      client.dispatcher.cancelAll()
      scheduleOwnedConnectionPoolEviction(client)
    }
  }

  private suspend fun exchange(
    configuration: GarsaNorWidgetConfiguration,
    embedTokenProvider: GarsaNorEmbedTokenProvider?,
  ): GarsaNorAccessToken {
    val provider = embedTokenProvider ?: throw GarsaNorWidgetError(
      GarsaNorWidgetErrorCode.TokenProviderFailed,
      "No embed token provider is set.",
    )
    val embedToken = try {
      provider()
    } catch (error: CancellationException) {
      throw error
    } catch (error: Exception) {
      throw GarsaNorWidgetError(GarsaNorWidgetErrorCode.TokenProviderFailed, "The embed token provider failed.", cause = error)
    }
    if (embedToken.isBlank()) {
      throw GarsaNorWidgetError(GarsaNorWidgetErrorCode.TokenProviderFailed, "The embed token provider returned a blank token.")
    }
    val body = encodeGarsaNorJson(
      linkedMapOf(
        "widgetId" to configuration.widget.authenticationWidgetId,
        "embedToken" to embedToken,
        "nonce" to nonceFactory.create(),
      ),
    )
    val request = Request.Builder()
      .url(configuration.endpoints.widgetAuthUrl.toString())
      .header("Origin", uriOrigin(configuration.clientOrigin))
      .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
      .build()
    val (status, text) = try {
      // The body is read inside use, so the response is closed before parsing; a missing body
      // counts as empty text.
      client.newCall(request).await().use { response -> response.code to response.body?.string().orEmpty() }
    } catch (error: IOException) {
      throw GarsaNorWidgetError(GarsaNorWidgetErrorCode.AuthenticationFailed, "The authentication request failed.", cause = error)
    }
    // Text that is not a JSON object yields null instead of an error, so a non-2xx reply with any
    // body still reports its status.
    val json = runCatching { Json.parseToJsonElement(text) as? JsonObject }.getOrNull()
    // The hint is the reply's message field only when that field is a non-blank JSON string, and
    // it is redacted first; otherwise the hint is null.
    if (status !in 200..299) {
      throw GarsaNorWidgetError(
        GarsaNorWidgetErrorCode.AuthenticationFailed,
        "Authentication failed with status $status.",
        statusCode = status,
        hint = safeString((json?.get("message") as? JsonPrimitive)?.takeIf { it.isString }?.content),
      )
    }
    val accessToken = (json?.get("accessToken") as? JsonPrimitive)?.takeIf { it.isString }?.content
    // expiresIn must be an unquoted integer: "60" as a string, 1.5 or true all give null and fail
    // the check below.
    val expiresIn = (json?.get("expiresIn") as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull
    if (accessToken.isNullOrBlank() || expiresIn == null || expiresIn <= 0) {
      throw GarsaNorWidgetError(
        GarsaNorWidgetErrorCode.MalformedAuthenticationResponse,
        "The authentication response was malformed.",
      )
    }
    return GarsaNorAccessToken(accessToken, expiresIn)
  }
}

/** Enqueues the call and cancels it when the awaiting coroutine is cancelled. */
private suspend fun Call.await(): Response = suspendCancellableCoroutine { continuation ->
  continuation.invokeOnCancellation { cancel() }
  // A cancellable continuation ignores a resume that arrives after cancellation, so a late
  // callback from the cancelled call does not throw here.
  enqueue(
    object : Callback {
      override fun onResponse(call: Call, response: Response) {
        continuation.resume(response)
      }

      override fun onFailure(call: Call, e: IOException) {
        continuation.resumeWithException(e)
      }
    },
  )
}

/**
 * Eviction runs on the dispatcher's executor instead of the caller's thread, and runtime failures
 * during it are swallowed.
 */
fun scheduleOwnedConnectionPoolEviction(client: OkHttpClient) {
  val pool = client.connectionPool
  try {
    client.dispatcher.executorService.execute {
      try {
        pool.evictAll()
      } catch (_: RuntimeException) {
      }
    }
  } catch (_: RejectedExecutionException) {
    // The dispatcher no longer accepts work; eviction is skipped.
  }
}

private fun abortError(timedOut: Boolean, cancelled: Boolean): GarsaNorWidgetError {
  if (timedOut) {
    return GarsaNorWidgetError(GarsaNorWidgetErrorCode.AuthenticationTimeout, "Authentication timed out.")
  }
  // A call with both flags false throws IllegalStateException.
  check(cancelled) { "An authentication abort must be a timeout or cancellation." }
  return GarsaNorWidgetError(GarsaNorWidgetErrorCode.Cancelled, "Authentication was cancelled.")
}

/**
 * Non-strings and blank or whitespace-only strings give null; other strings pass through
 * redactGarsaNorSecrets.
 */
private fun safeString(value: Any?): String? =
  if (value is String && value.trim().isNotEmpty()) redactGarsaNorSecrets(value) else null

// Random version 4 UUID in its canonical hyphenated text form.
fun defaultNonce(): String {
  val bytes = ByteArray(16)
  SecureRandom().nextBytes(bytes)
  // Keeps the low nibble of byte 6 and sets its high nibble to 4, the version; the next line keeps
  // the low six bits of byte 8 and sets the top two to 10, the variant.
  bytes[6] = (bytes[6].toInt() and 0x0f or 0x40).toByte()
  bytes[8] = (bytes[8].toInt() and 0x3f or 0x80).toByte()
  // Each byte becomes two lowercase hex digits, 32 in all; padStart keeps 0x0a as 0a rather than
  // a.
  val hex = bytes.joinToString("") { (it.toInt() and 0xff).toString(16).padStart(2, '0') }
  // Splits the 32 digits into groups of 8, 4, 4, 4 and 12.
  return "${hex.substring(0, 8)}-${hex.substring(8, 12)}-${hex.substring(12, 16)}-${hex.substring(16, 20)}-${hex.substring(20)}"
}
