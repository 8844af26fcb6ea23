/*
 * Checks the rendering helpers without any view. Theme resolution combines a requested theme with
 * the platform brightness. The shell background color falls back to a per-theme constant in the
 * cases shown. The HTML renderer escapes attribute text and emits either bundle-url or widget-url,
 * depending on the content kind of the configuration.
 */
package ai.garsanor.widget.rendering

import ai.garsanor.widget.bridge.GarsaNorBridgeIdentity
import ai.garsanor.widget.configuration.GarsaNorWidgetContent
import ai.garsanor.widget.configuration.GarsaNorWidgetTheme
import ai.garsanor.widget.testConfiguration
import java.net.URI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class GarsaNorRenderingTest {
  @Test
  fun themeResolutionAndShellBackground() {
    // System takes the platform brightness, while an explicit theme such as Light wins even when
    // the platform reports Dark.
    assertEquals(GarsaNorWidgetTheme.Dark, resolveGarsaNorWidgetTheme(GarsaNorWidgetTheme.System, GarsaNorPlatformBrightness.Dark))
    assertEquals(GarsaNorWidgetTheme.Light, resolveGarsaNorWidgetTheme(GarsaNorWidgetTheme.System, GarsaNorPlatformBrightness.Light))
    assertEquals(GarsaNorWidgetTheme.Light, resolveGarsaNorWidgetTheme(GarsaNorWidgetTheme.Light, GarsaNorPlatformBrightness.Dark))
    // The asserted cases show that a color whose alpha byte is zero falls back to the theme's
    // shell constant: 0x00FF0000 and 0 both do. 0x01FF0000, whose alpha is 1, comes back
    // unchanged.
    assertEquals(RETURNING_AI_DARK_SHELL_COLOR, garsaNorShellBackgroundColor(GarsaNorWidgetTheme.Dark, 0x00FF0000))
    assertEquals(RETURNING_AI_LIGHT_SHELL_COLOR, garsaNorShellBackgroundColor(GarsaNorWidgetTheme.Light, 0))
    assertEquals(0x01FF0000, garsaNorShellBackgroundColor(GarsaNorWidgetTheme.Dark, 0x01FF0000))
  }

  @Test
  fun pageEscapesAttributesAndPicksTheUrlAttributeByContentKind() {
    val identity = GarsaNorBridgeIdentity("instance-1", "token-1")
    // One font string holds a double quote, angle brackets, an ampersand and a single quote, so
    // that the next assertion checks every escape at once.
    val configuration = testConfiguration().copyWith(firstPaintFont = "\"Sans\" <b> & 'x'")
    val bundle = GarsaNorHtmlRenderer().render(configuration, GarsaNorWidgetTheme.Dark, setOf("cb"), identity)
    // Each special character becomes an entity, for example " becomes &quot;, & becomes &amp; and
    // ' becomes &#39;.
    assertTrue(bundle.contains("font=\"&quot;Sans&quot; &lt;b&gt; &amp; &#39;x&#39;\""))
    assertTrue(bundle.contains("<html lang=\"en\" data-theme=\"dark\">"))
    assertTrue(bundle.contains("bundle-url=\"https://widgets.example.test/app/widget.js\""))
    // GarsaNorWidgetPageStub reads the instance id back with a regex on exactly this `const name =
    // "...";` form.
    assertTrue(bundle.contains("const instanceId = \"instance-1\";"))

    // Switching the content to a page URL changes the attribute: widget-url is written and
    // bundle-url disappears entirely.
    val page = configuration.copyWith(content = GarsaNorWidgetContent.page(URI("https://widgets.example.test/embed")))
    val html = GarsaNorHtmlRenderer().render(page, GarsaNorWidgetTheme.Light, emptySet(), identity)
    assertTrue(html.contains("widget-url=\"https://widgets.example.test/embed\""))
    assertFalse(html.contains("bundle-url="))
  }
}
