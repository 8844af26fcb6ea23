/*
 * Describes one widget integration and checks it before use: the constructor fills defaults,
 * lowercases user identifier keys and navigation hosts and stores unmodifiable copies, but the
 * URL, identifier, range and height rules run only when validated() is called. copyWith rebuilds
 * through the same constructor, treating null as keep and using the clear flags to null out
 * optional values. Because copyWith passes the current endpoints through, changing only domainKey
 * keeps the old endpoints. sessionFingerprint joins every value in a fixed order with a unit
 * separator, sorting maps and sets first so their iteration order does not change it.
 */
package ai.garsanor.widget.configuration

import ai.garsanor.widget.errors.GarsaNorWidgetError
import ai.garsanor.widget.errors.GarsaNorWidgetErrorCode
import java.net.URI
import kotlin.time.Duration
import ai.garsanor.widget.errors.jsonStableString
import ai.garsanor.widget.errors.validateGarsaNorJsonValue
import java.util.Collections
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

fun isSecureUrl(url: URI, debug: Boolean): Boolean {
  val scheme = url.scheme?.lowercase()
  // URI.host is null when there is no parsable server host, as with opaque URIs, and it becomes
  // empty here so the HTTPS branch rejects it.
  val host = url.host.orEmpty()
  return scheme == "https" && host.isNotEmpty() ||
    (debug && scheme == "http" && isLocalhost(host))
}

/**
 * Only these exact names match after lowercasing, so other 127.x addresses and names like
 * localhost.example do not count. The bracketed form is listed because URI.host returns IPv6
 * literals in brackets.
 */
fun isLocalhost(host: String): Boolean {
  val normalized = normalizeHost(host)
  return normalized == "localhost" ||
    normalized == "127.0.0.1" ||
    normalized == "::1" ||
    normalized == "[::1]"
}

fun uriOrigin(url: URI): String {
  val scheme = url.scheme
  val authority = url.authority
  return if (scheme.isNullOrEmpty() || authority.isNullOrEmpty()) url.toString()
  else "$scheme://$authority"
}

/**
 * Going through UInt makes colors with a high alpha byte print as unsigned hex, so 0xFF000000
 * gives ff000000 rather than a negative number. There is no zero padding: 0 gives 0 and 0x0000FF
 * gives ff.
 */
fun Int.argbToRadixString(): String = toUInt().toString(16)

/**
 * These whole-string patterns are used by validated(). Widget ids also allow =, the other three
 * allow dots and colons instead, and user identifier keys must start with data- followed by at
 * least one more character.
 */
internal val WIDGET_ID_PATTERN = Regex("^[A-Za-z0-9_\\-=]+$")
internal val CALLBACK_NAME_PATTERN = Regex("^[A-Za-z0-9_.:-]+$")
internal val USER_IDENTIFIER_PATTERN = Regex("^data-[A-Za-z0-9_.:-]+$")
internal val STORAGE_PREFIX_PATTERN = Regex("^[A-Za-z0-9_.:-]+$")

/**
 * Converts to fractional seconds and checks inclusive bounds, so sub-second parts count: with min
 * 1, 500 ms becomes 0.5 and throws, and with max 120, 120500 ms becomes 120.5 and throws. A
 * negative duration always fails a positive min.
 */
internal fun validateTimeout(label: String, value: Duration, min: Int, max: Int) {
  val seconds = value.inWholeMilliseconds / 1000.0
  if (seconds < min || seconds > max) {
    throw GarsaNorWidgetError(
      GarsaNorWidgetErrorCode.InvalidConfiguration,
      "$label must be between $min and $max seconds.",
    )
  }
}

/**
 * Compares whole milliseconds against inclusive bounds, so a fraction below one millisecond
 * truncates to 0 and passes a min of 0.
 */
internal fun validateDelay(label: String, value: Duration, min: Int, max: Int) {
  val milliseconds = value.inWholeMilliseconds
  if (milliseconds < min || milliseconds > max) {
    throw GarsaNorWidgetError(
      GarsaNorWidgetErrorCode.InvalidConfiguration,
      "$label must be between $min and $max milliseconds.",
    )
  }
}

internal fun isValidHost(host: String): Boolean =
  if (host.isEmpty() || host.contains('/') || host.contains(':')) host == "::1" || host == "[::1]"
  else host.matches(Regex("^[A-Za-z0-9.-]+$"))

/**
 * Kotlin's lowercase() uses the invariant root locale, so the result does not depend on the device
 * language.
 */
internal fun normalizeHost(host: String): String = host.lowercase()

/**
 * Sorting the key=value strings makes the output independent of map iteration order, so {b=2, a=1}
 * gives [a=1, b=2].
 */
internal fun Map<String, String>.sortedKeyValueStrings(): List<String> =
  entries.map { "${it.key}=${it.value}" }.sorted()

/**
 * Keys that differ only in case collapse into one, and the value of the later entry in iteration
 * order wins. Values are left untouched.
 */
internal fun Map<String, String>.normalizeUserIdentifiers(): Map<String, String> =
  mapKeys { it.key.lowercase() }

/**
 * The when is exhaustive over the enum, so a new domain key will not compile until it gets a
 * branch here.
 */
internal fun GarsaNorWidgetDomainKey.endpointsForDomain(): GarsaNorWidgetEndpoints =
  when (this) {
    GarsaNorWidgetDomainKey.SGTR -> GarsaNorWidgetEndpoints.sgtr
    GarsaNorWidgetDomainKey.STG -> GarsaNorWidgetEndpoints.staging
    GarsaNorWidgetDomainKey.PROD -> GarsaNorWidgetEndpoints.production
    GarsaNorWidgetDomainKey.LOCAL -> GarsaNorWidgetEndpoints.local
  }

/**
 * These fixed lowercase names feed sessionFingerprint, so renaming an enum constant does not
 * change fingerprints.
 */
internal fun GarsaNorWidgetContentKind.widgetContentKindName(): String =
  when (this) {
    GarsaNorWidgetContentKind.Bundle -> "bundle"
    GarsaNorWidgetContentKind.Page -> "page"
  }

/** Immutable description of one widget host integration. */
class GarsaNorWidgetConfiguration(
    val widget: GarsaNorWidgetDescriptor,
    val content: GarsaNorWidgetContent,
    val clientOrigin: URI,
    endpoints: GarsaNorWidgetEndpoints? = null,
    val domainKey: GarsaNorWidgetDomainKey = GarsaNorWidgetDomainKey.PROD,
    val theme: GarsaNorWidgetTheme = GarsaNorWidgetTheme.System,
    val locale: String? = null,
    val display: GarsaNorWidgetDisplayOptions = GarsaNorWidgetDisplayOptions(),
    userIdentifiers: Map<String, String> = emptyMap(),
    customData: Any? = null,
    storagePrefix: String? = null,
    val maxRetries: Int = 3,
    val retryDelay: Duration = 500.milliseconds,
    val heightDebounce: Duration = 100.milliseconds,
    val firstPaintColors: GarsaNorFirstPaintColors? = null,
    val firstPaintFont: String? = null,
    runtimeUrl: URI? = null,
    callbackNames: Set<String> = defaultCallbackNames,
    allowedNavigationHosts: Set<String> = emptySet(),
    val authenticationTimeout: Duration = 15.seconds,
    val callbackTimeout: Duration = 15.seconds,
    val readyTimeout: Duration = 30.seconds,
    val debug: Boolean = false,
) {
    /** Authentication and API endpoints; derived from the domain key when not given. */
    val endpoints: GarsaNorWidgetEndpoints = endpoints ?: domainKey.endpointsForDomain()

    /** Normalized user identifier attributes keyed by data-* names. */
    val userIdentifiers: Map<String, String> = Collections.unmodifiableMap(
        LinkedHashMap(userIdentifiers.normalizeUserIdentifiers()),
    )

    /** Validated JSON-compatible custom data. */
    val customData: Any? = customData?.let(::validateGarsaNorJsonValue)

    /** Storage namespace prefix. */
    val storagePrefix: String = storagePrefix ?: "returning-ai-widget"

    /** Runtime bundle URL. */
    val runtimeUrl: URI = runtimeUrl ?: defaultRuntimeUrl

    /** Callback names available to widget code. */
    val callbackNames: Set<String> = Collections.unmodifiableSet(LinkedHashSet(callbackNames))

    /** Additional normalized hosts allowed for navigation. */
    val allowedNavigationHosts: Set<String> = Collections.unmodifiableSet(
        LinkedHashSet(allowedNavigationHosts.map(::normalizeHost)),
    )

    /** Creates a new configuration with selected immutable values replaced. */
    fun copyWith(
        widget: GarsaNorWidgetDescriptor? = null,
        content: GarsaNorWidgetContent? = null,
        clientOrigin: URI? = null,
        endpoints: GarsaNorWidgetEndpoints? = null,
        domainKey: GarsaNorWidgetDomainKey? = null,
        theme: GarsaNorWidgetTheme? = null,
        locale: String? = null,
        clearLocale: Boolean = false,
        display: GarsaNorWidgetDisplayOptions? = null,
        userIdentifiers: Map<String, String>? = null,
        customData: Any? = null,
        clearCustomData: Boolean = false,
        storagePrefix: String? = null,
        maxRetries: Int? = null,
        retryDelay: Duration? = null,
        heightDebounce: Duration? = null,
        firstPaintColors: GarsaNorFirstPaintColors? = null,
        clearFirstPaintColors: Boolean = false,
        firstPaintFont: String? = null,
        clearFirstPaintFont: Boolean = false,
        runtimeUrl: URI? = null,
        callbackNames: Set<String>? = null,
        allowedNavigationHosts: Set<String>? = null,
        authenticationTimeout: Duration? = null,
        callbackTimeout: Duration? = null,
        readyTimeout: Duration? = null,
        debug: Boolean? = null,
    ): GarsaNorWidgetConfiguration = GarsaNorWidgetConfiguration(
        widget = widget ?: this.widget,
        content = content ?: this.content,
        clientOrigin = clientOrigin ?: this.clientOrigin,
        endpoints = endpoints ?: this.endpoints,
        domainKey = domainKey ?: this.domainKey,
        theme = theme ?: this.theme,
        locale = if (clearLocale) null else locale ?: this.locale,
        display = display ?: this.display,
        userIdentifiers = userIdentifiers ?: this.userIdentifiers,
        customData = if (clearCustomData) null else customData ?: this.customData,
        storagePrefix = storagePrefix ?: this.storagePrefix,
        maxRetries = maxRetries ?: this.maxRetries,
        retryDelay = retryDelay ?: this.retryDelay,
        heightDebounce = heightDebounce ?: this.heightDebounce,
        firstPaintColors =
            if (clearFirstPaintColors) null else firstPaintColors ?: this.firstPaintColors,
        firstPaintFont = if (clearFirstPaintFont) null else firstPaintFont ?: this.firstPaintFont,
        runtimeUrl = runtimeUrl ?: this.runtimeUrl,
        callbackNames = callbackNames ?: this.callbackNames,
        allowedNavigationHosts = allowedNavigationHosts ?: this.allowedNavigationHosts,
        authenticationTimeout = authenticationTimeout ?: this.authenticationTimeout,
        callbackTimeout = callbackTimeout ?: this.callbackTimeout,
        readyTimeout = readyTimeout ?: this.readyTimeout,
        debug = debug ?: this.debug,
    )

    /** Validates the configuration, throwing on the first invalid value. */
    fun validated(): GarsaNorWidgetConfiguration {
        // The checks run in this order and the first failure throws, so a later problem is
        // reported only after the earlier ones are corrected. The constructor runs none of these
        // checks.
        validateClientOrigin()
        // Only the trimmed value is checked: ab_cd-12, with eight characters, passes, while '
        // abc123 ' trims to six characters and throws.
        widget.identifiers.forEach { identifier ->
            val trimmed = identifier.trim()
            if (trimmed.length < 8 || !WIDGET_ID_PATTERN.matches(trimmed)) {
                throw GarsaNorWidgetError(
                    GarsaNorWidgetErrorCode.InvalidConfiguration,
                    "Widget identifiers must contain at least eight URL-safe characters.",
                )
            }
        }
        // clientOrigin is left out of this list because validateClientOrigin already holds it to
        // stricter rules, with no debug exception.
        listOf(runtimeUrl, content.url).plus(endpoints.allUrls).forEach { url ->
            if (!isSecureUrl(url, debug)) {
                throw GarsaNorWidgetError(
                    GarsaNorWidgetErrorCode.InvalidConfiguration,
                    "Widget, runtime, and endpoint URLs must use HTTPS.",
                )
            }
        }
        // A null locale means none is set and passes. Only blank strings throw, and the text is
        // not otherwise checked.
        if (locale != null && locale.trim().isEmpty()) {
            throw GarsaNorWidgetError(
                GarsaNorWidgetErrorCode.InvalidConfiguration,
                "Locale cannot be empty.",
            )
        }
        // An empty set passes. Each name must use only the allowed characters, so
        // store.purchase:v2 passes and store purchase throws.
        callbackNames.forEach { name ->
            if (name.isEmpty() || !CALLBACK_NAME_PATTERN.matches(name)) {
                throw GarsaNorWidgetError(
                    GarsaNorWidgetErrorCode.InvalidConfiguration,
                    "Callback names may contain letters, numbers, dots, colons, underscores, and hyphens.",
                )
            }
        }
        // Keys were lowercased at construction, so a caller's DATA-User arrives here as data-user
        // and passes. Each value needs at least one non-whitespace character.
        userIdentifiers.forEach { (key, value) ->
            if (!USER_IDENTIFIER_PATTERN.matches(key) || value.trim().isEmpty()) {
                throw GarsaNorWidgetError(
                    GarsaNorWidgetErrorCode.InvalidConfiguration,
                    "User identifier keys must be data-* attributes with nonempty values.",
                )
            }
        }
        // The default returning-ai-widget passes. Spaces, slashes and any other characters outside
        // the pattern throw.
        if (storagePrefix.trim().isEmpty() || !STORAGE_PREFIX_PATTERN.matches(storagePrefix)) {
            throw GarsaNorWidgetError(
                GarsaNorWidgetErrorCode.InvalidConfiguration,
                "Storage prefix must be a nonempty safe identifier.",
            )
        }
        // Both ends are inclusive: 0 and 10 pass, while -1 and 11 throw.
        if (maxRetries !in 0..10) {
            throw GarsaNorWidgetError(
                GarsaNorWidgetErrorCode.InvalidConfiguration,
                "Maximum retries must be between 0 and 10.",
            )
        }
        // These bounds are in milliseconds: the retry delay may be up to 30 seconds and the height
        // debounce up to 5 seconds, and both may be zero.
        validateDelay("Retry delay", retryDelay, 0, 30_000)
        validateDelay("Height debounce", heightDebounce, 0, 5_000)
        // Hosts were lowercased at construction, so Example.COM is checked as example.com and
        // passes, while example.com:443 or a full URL throws.
        allowedNavigationHosts.forEach { host ->
            if (!isValidHost(host)) {
                throw GarsaNorWidgetError(
                    GarsaNorWidgetErrorCode.InvalidConfiguration,
                    "Trusted navigation hosts must be hostnames.",
                )
            }
        }
        // These bounds are in seconds and inclusive. The ready timeout allows up to 300 seconds
        // and the other two up to 120, so the defaults of 15, 15 and 30 seconds all pass.
        validateTimeout("Authentication timeout", authenticationTimeout, 1, 120)
        validateTimeout("Callback timeout", callbackTimeout, 1, 120)
        validateTimeout("Ready timeout", readyTimeout, 1, 300)
        validateDisplay()
        // Returns the same instance rather than a copy, so the call can be chained after
        // construction or copyWith.
        return this
    }

    /** Allowed navigation hosts plus the normalized hosts of all configured URLs. */
    val requiredNavigationHosts: Set<String>
        get() = Collections.unmodifiableSet(
            LinkedHashSet(
                allowedNavigationHosts +
                    listOf(clientOrigin, runtimeUrl, content.url)
                        .plus(endpoints.allUrls)
                        .mapNotNull { url -> url.host?.takeIf(String::isNotEmpty)?.let(::normalizeHost) },
            ),
        )

    /** Canonical string describing every value of this configuration. */
    val sessionFingerprint: String
        get() = listOf(
            widget.widgetType,
            widget.authenticationWidgetId,
        ).plus(widget.attributes.sortedKeyValueStrings())
            .plus(
                listOf(content.kind.widgetContentKindName(), content.url.toString()),
            )
            .plus(clientOrigin.toString())
            .plus(domainKey.attributeValue)
            .plus(runtimeUrl.toString())
            .plus(sortedEndpoints())
            .plus(listOf(locale.orEmpty(), display.backgroundColor.argbToRadixString(), display.loadingText))
            .plus(
                listOf(
                    display.autoRefresh.toString(),
                    display.autoHeight.toString(),
                    display.initialHeight.toString(),
                    display.minHeight.toString(),
                    display.maxHeight.toString(),
                ),
            )
            .plus(userIdentifiers.sortedKeyValueStrings())
            .plus(jsonStableString(customData))
            .plus(listOf(storagePrefix, maxRetries.toString()))
            .plus(
                listOf(
                    retryDelay.inWholeMilliseconds.toString(),
                    heightDebounce.inWholeMilliseconds.toString(),
                    firstPaintColors?.fingerprint.orEmpty(),
                    firstPaintFont.orEmpty(),
                ),
            )
            .plus(callbackNames.sorted())
            .plus(requiredNavigationHosts.sorted())
            .plus(authenticationTimeout.inWholeMilliseconds.toString())
            .plus(callbackTimeout.inWholeMilliseconds.toString())
            .plus(readyTimeout.inWholeMilliseconds.toString())
            .plus(debug.toString())
            .joinToString("\u001F")

    private fun validateClientOrigin() {
        val scheme = clientOrigin.scheme?.lowercase()
        // URI.host is null when the authority is not a valid server host, for example a name with
        // an underscore, and the resulting empty string fails the check.
        val host = clientOrigin.host.orEmpty()
        val path = clientOrigin.path.orEmpty()
        if (
            scheme != "https" ||
            host.isEmpty() ||
            clientOrigin.query != null ||
            clientOrigin.fragment != null ||
            clientOrigin.userInfo?.isNotEmpty() == true ||
            path.isNotEmpty() && path != "/"
        ) {
            throw GarsaNorWidgetError(
                GarsaNorWidgetErrorCode.InvalidConfiguration,
                "Client origin must be an HTTPS origin without a path, query, or fragment.",
            )
        }
    }

    /**
     * Each height must be finite and above zero, which also rejects NaN. The minimum must not
     * exceed the maximum, and the initial height must lie in min..max inclusive. The defaults 1,
     * 320 and 10000 pass, but a minimum of 400 with an initial height of 320 throws.
     */
    private fun validateDisplay() {
        if (
            listOf(display.initialHeight, display.minHeight, display.maxHeight).any { value ->
                !value.isFinite() || value <= 0
            } ||
            display.minHeight > display.maxHeight ||
            display.initialHeight !in display.minHeight..display.maxHeight
        ) {
            throw GarsaNorWidgetError(
                GarsaNorWidgetErrorCode.InvalidConfiguration,
                "Automatic height bounds must be valid.",
            )
        }
    }

    /**
     * The two required endpoints are always listed and the optional ones only when non-null. Each
     * entry keeps its field name, so moving a URL to another field changes the result, and sorting
     * fixes the order for sessionFingerprint.
     */
    private fun sortedEndpoints(): List<String> = buildList {
        add("widgetAuthUrl=${endpoints.widgetAuthUrl}")
        add("apiV2Url=${endpoints.apiV2Url}")
        // A null optional endpoint adds no entry at all, not an empty one.
        endpoints.widgetPathV2Url?.let { add("widgetPathV2Url=$it") }
        endpoints.baseUrl?.let { add("baseUrl=$it") }
        endpoints.authApiUrl?.let { add("authApiUrl=$it") }
        endpoints.socketV2Url?.let { add("socketV2Url=$it") }
        endpoints.socketUrl?.let { add("socketUrl=$it") }
        endpoints.channelApiUrl?.let { add("channelApiUrl=$it") }
        endpoints.mfeUrl?.let { add("mfeUrl=$it") }
    }.sorted()

    /**
     * Holds the defaults that the constructor parameters and customBundle share, along with that
     * factory.
     */
    companion object {
        /** Runtime bundle used when no runtime URL is given. */
        @JvmField
        val defaultRuntimeUrl: URI = URI.create(
            "https://unpkg.com/@garsanor/widget-sdk/dist/rai-widget.iife.js",
        )

        /** Callback names enabled by default. */
        @JvmField
        val defaultCallbackNames: Set<String> = setOf(
            "callbackFieldOptions",
            "storePurchaseSuccess",
            "milestoneCtaClick",
        )

        /** Creates a configuration for a custom widget loaded from a bundle URL. */
        @JvmStatic
        fun customBundle(
            widgetId: String,
            bundleUrl: URI,
            clientOrigin: URI,
            domainKey: GarsaNorWidgetDomainKey = GarsaNorWidgetDomainKey.PROD,
            endpoints: GarsaNorWidgetEndpoints? = null,
            theme: GarsaNorWidgetTheme = GarsaNorWidgetTheme.System,
            locale: String? = null,
            display: GarsaNorWidgetDisplayOptions = GarsaNorWidgetDisplayOptions(),
            userIdentifiers: Map<String, String> = emptyMap(),
            customData: Any? = null,
            storagePrefix: String? = null,
            maxRetries: Int = 3,
            retryDelay: Duration = 500.milliseconds,
            heightDebounce: Duration = 100.milliseconds,
            firstPaintColors: GarsaNorFirstPaintColors? = null,
            firstPaintFont: String? = null,
            runtimeUrl: URI? = null,
            callbackNames: Set<String> = defaultCallbackNames,
            allowedNavigationHosts: Set<String> = emptySet(),
            authenticationTimeout: Duration = 15.seconds,
            callbackTimeout: Duration = 15.seconds,
            readyTimeout: Duration = 30.seconds,
            debug: Boolean = false,
        ): GarsaNorWidgetConfiguration = GarsaNorWidgetConfiguration(
            widget = GarsaNorWidgetDescriptor.custom(widgetId),
            content = GarsaNorWidgetContent.bundle(bundleUrl),
            clientOrigin = clientOrigin,
            endpoints = endpoints,
            domainKey = domainKey,
            theme = theme,
            locale = locale,
            display = display,
            userIdentifiers = userIdentifiers,
            customData = customData,
            storagePrefix = storagePrefix,
            maxRetries = maxRetries,
            retryDelay = retryDelay,
            heightDebounce = heightDebounce,
            firstPaintColors = firstPaintColors,
            firstPaintFont = firstPaintFont,
            runtimeUrl = runtimeUrl,
            callbackNames = callbackNames,
            allowedNavigationHosts = allowedNavigationHosts,
            authenticationTimeout = authenticationTimeout,
            callbackTimeout = callbackTimeout,
            readyTimeout = readyTimeout,
            debug = debug,
        )
    }
}
