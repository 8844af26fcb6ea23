package ai.garsanor.widget.configuration

import ai.garsanor.widget.errors.GarsaNorWidgetError
import ai.garsanor.widget.errors.GarsaNorWidgetErrorCode
import java.net.URI
import kotlin.time.Duration

/**
 * Https needs a non-empty host; plain http passes only in debug mode and only for a loopback host.
 */
fun isSecureUrl(url: URI, debug: Boolean): Boolean {
  val scheme = url.scheme?.lowercase()
  val host = url.host.orEmpty()
  return scheme == "https" && host.isNotEmpty() ||
    (debug && scheme == "http" && isLocalhost(host))
}

fun isLocalhost(host: String): Boolean {
  // Case-insensitive; the IPv6 loopback is accepted bare or bracketed.
  val normalized = normalizeHost(host)
  return normalized == "localhost" ||
    normalized == "127.0.0.1" ||
    normalized == "::1" ||
    normalized == "[::1]"
}

/**
 * Falls back to the whole URI string when the scheme or authority is missing.
 */
fun uriOrigin(url: URI): String {
  val scheme = url.scheme
  val authority = url.authority
  return if (scheme.isNullOrEmpty() || authority.isNullOrEmpty()) url.toString()
  else "$scheme://$authority"
}

/**
 * Going through UInt keeps an ARGB value with high alpha unsigned, e.g. -1 gives "ffffffff"; no
 * zero padding.
 */
fun Int.argbToRadixString(): String = toUInt().toString(16)

internal val WIDGET_ID_PATTERN = Regex("^[A-Za-z0-9_\\-=]+$")
internal val CALLBACK_NAME_PATTERN = Regex("^[A-Za-z0-9_.:-]+$")
internal val USER_IDENTIFIER_PATTERN = Regex("^data-[A-Za-z0-9_.:-]+$")
internal val STORAGE_PREFIX_PATTERN = Regex("^[A-Za-z0-9_.:-]+$")

internal fun validateTimeout(label: String, value: Duration, min: Int, max: Int) {
  // Dividing as a double keeps fractions, so 1.5 s is compared as 1.5; both bounds are inclusive.
  val seconds = value.inWholeMilliseconds / 1000.0
  if (seconds < min || seconds > max) {
    throw GarsaNorWidgetError(
      GarsaNorWidgetErrorCode.InvalidConfiguration,
      "$label must be between $min and $max seconds.",
    )
  }
}

internal fun validateDelay(label: String, value: Duration, min: Int, max: Int) {
  val milliseconds = value.inWholeMilliseconds
  if (milliseconds < min || milliseconds > max) {
    throw GarsaNorWidgetError(
      GarsaNorWidgetErrorCode.InvalidConfiguration,
      "$label must be between $min and $max milliseconds.",
    )
  }
}

/**
 * Only the IPv6 loopback may contain ':'; any other host is limited to letters, digits, dots and
 * hyphens.
 */
internal fun isValidHost(host: String): Boolean =
  if (host.isEmpty() || host.contains('/') || host.contains(':')) host == "::1" || host == "[::1]"
  else host.matches(Regex("^[A-Za-z0-9.-]+$"))

internal fun normalizeHost(host: String): String = host.lowercase()

/**
 * Sorting makes the result independent of map iteration order.
 */
internal fun Map<String, String>.sortedMap(): List<String> =
  entries.map { "${it.key}=${it.value}" }.sorted()

/**
 * Keys that differ only in case collapse into one, and the later entry wins.
 */
internal fun Map<String, String>.normalizeUserIdentifiers(): Map<String, String> =
  mapKeys { it.key.lowercase() }

internal fun GarsaNorWidgetDomainKey.endpointsForDomain(): GarsaNorWidgetEndpoints =
  when (this) {
    GarsaNorWidgetDomainKey.SGTR -> GarsaNorWidgetEndpoints.sgtr
    GarsaNorWidgetDomainKey.STG -> GarsaNorWidgetEndpoints.staging
    GarsaNorWidgetDomainKey.PROD -> GarsaNorWidgetEndpoints.production
    GarsaNorWidgetDomainKey.LOCAL -> GarsaNorWidgetEndpoints.local
  }

internal fun GarsaNorWidgetContentKind.widgetContentKindName(): String =
  when (this) {
    GarsaNorWidgetContentKind.Bundle -> "bundle"
    GarsaNorWidgetContentKind.Page -> "page"
  }
