/*
 * Tests configuration validation, endpoint choice by domain key, navigation host derivation, the
 * session fingerprint, and the copyWith and customBundle builders. Each refused case changes a
 * value of a configuration that passes validation, so that change alone must cause the
 * InvalidConfiguration error.
 */
package ai.garsanor.widget.configuration

import ai.garsanor.widget.errors.GarsaNorWidgetError
import ai.garsanor.widget.errors.GarsaNorWidgetErrorCode
import ai.garsanor.widget.testConfiguration
import java.net.URI
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

class GarsaNorWidgetConfigurationTest {
  private val base = testConfiguration()

  private fun assertRefused(configuration: GarsaNorWidgetConfiguration) {
    // validated must throw, and the error code must be InvalidConfiguration.
    val error = assertThrows(GarsaNorWidgetError::class.java) { configuration.validated() }
    assertEquals(GarsaNorWidgetErrorCode.InvalidConfiguration, error.code)
  }

  @Test
  fun validatedRefusesEachBadValue() {
    // All https, so it stays valid with debug off.
    val https = GarsaNorWidgetEndpoints(URI("https://auth.example.test"), URI("https://api.example.test"))
    // Among the numeric cases are 11 retries, a 30,001 ms retry delay, a negative debounce, a zero
    // authentication timeout, 121 s callback and 301 s ready timeouts, and min above max height.
    // debug false is refused because base's auth URL is http.
    listOf(
      base.copyWith(clientOrigin = URI("https://app.example.test/path")),
      base.copyWith(clientOrigin = URI("http://app.example.test")),
      GarsaNorWidgetConfiguration.customBundle("short", URI("https://widgets.example.test/w.js"), URI("https://app.example.test")),
      base.copyWith(debug = false),
      base.copyWith(endpoints = GarsaNorWidgetEndpoints(URI("http://auth.example.test"), URI("https://api.example.test"))),
      base.copyWith(locale = " "),
      base.copyWith(callbackNames = setOf("bad name")),
      base.copyWith(userIdentifiers = mapOf("user-id" to "u1")),
      base.copyWith(storagePrefix = "bad prefix"),
      base.copyWith(maxRetries = 11),
      base.copyWith(retryDelay = 30_001.milliseconds),
      base.copyWith(heightDebounce = (-1).milliseconds),
      base.copyWith(authenticationTimeout = 0.seconds),
      base.copyWith(callbackTimeout = 121.seconds),
      base.copyWith(readyTimeout = 301.seconds),
      base.copyWith(allowedNavigationHosts = setOf("host/path")),
      base.copyWith(display = GarsaNorWidgetDisplayOptions(minHeight = 500.0, maxHeight = 400.0)),
      base.copyWith(display = GarsaNorWidgetDisplayOptions(initialHeight = Double.NaN)),
    ).forEach(::assertRefused)

    // The loopback http address passes with debug; https endpoints pass without it.
    assertSame(base, base.validated())
    // Both values change in one copyWith, and validated must not throw.
    base.copyWith(endpoints = https, debug = false).validated()
  }

  @Test
  fun endpointsFollowTheDomainKeyAndNavigationHostsCoverEveryUrl() {
    // Each domain key must map to the very same shared endpoints object, which assertSame checks.
    val expected = mapOf(
      GarsaNorWidgetDomainKey.SGTR to GarsaNorWidgetEndpoints.sgtr,
      GarsaNorWidgetDomainKey.STG to GarsaNorWidgetEndpoints.staging,
      GarsaNorWidgetDomainKey.PROD to GarsaNorWidgetEndpoints.production,
      GarsaNorWidgetDomainKey.LOCAL to GarsaNorWidgetEndpoints.local,
    )
    // Endpoints are not passed here, so the configuration takes them from the domain key.
    expected.forEach { (key, endpoints) ->
      assertSame(endpoints, GarsaNorWidgetConfiguration(base.widget, base.content, base.clientOrigin, domainKey = key).endpoints)
    }
    // The allowed host comes back lowercased, joined by the hosts of the client origin, bundle,
    // auth and API URLs.
    assertEquals(
      setOf("help.example.test", "app.example.test", "unpkg.com", "widgets.example.test", "127.0.0.1", "api.example.test"),
      base.copyWith(allowedNavigationHosts = setOf("Help.Example.Test")).requiredNavigationHosts,
    )
  }

  @Test
  fun fingerprintCopyWithAndCustomBundle() {
    // Equal inputs give equal fingerprints; changing a user identifier or a display option changes
    // the fingerprint.
    assertEquals(base.sessionFingerprint, testConfiguration().sessionFingerprint)
    assertNotEquals(base.sessionFingerprint, base.copyWith(userIdentifiers = mapOf("data-user-id" to "user-2")).sessionFingerprint)
    assertNotEquals(base.sessionFingerprint, base.copyWith(display = base.display.copyWith(maxHeight = 900.0)).sessionFingerprint)

    val full = base.copyWith(locale = "de", customData = mapOf("tier" to "gold"), firstPaintColors = GarsaNorFirstPaintColors("#fff"), firstPaintFont = "Inter")
    // copyWith keeps every field it is not given, and optional fields are set to null only through
    // the clear flags.
    assertEquals("de", full.copyWith(theme = GarsaNorWidgetTheme.Dark).locale)
    val cleared = full.copyWith(clearLocale = true, clearCustomData = true, clearFirstPaintColors = true, clearFirstPaintFont = true)
    assertEquals(listOf(null, null, null, null), listOf(cleared.locale, cleared.customData, cleared.firstPaintColors, cleared.firstPaintFont))

    // customBundle sets widget type custom, tag rai-custom-widget, a widget-id attribute, and
    // Bundle content at the given URL, with no locale.
    assertEquals("custom" to "rai-custom-widget", base.widget.widgetType to base.widget.elementTag)
    assertEquals(mapOf("widget-id" to "widget-12345"), base.widget.attributes)
    assertEquals(GarsaNorWidgetContentKind.Bundle, base.content.kind)
    assertEquals(URI("https://widgets.example.test/app/widget.js"), base.content.url)
    assertNull(base.locale)
  }
}
