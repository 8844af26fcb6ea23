/*
 * Builds the full HTML page that hosts the widget's custom element in a WebView. render validates
 * the configuration, then fills one template with the element's attribute text, resource hints,
 * script globals and a colour string for each theme. The inline head script sets up a
 * request/response bridge. Outgoing messages are posted as JSON envelopes that carry the instance
 * id and bridge token, and replies come back through a global resolver that matches them by
 * request id. That bridge serves fetches of NATIVE_AUTH_URL and the widget's registered callbacks,
 * and window functions let the host change theme or log out later.
 */
package ai.garsanor.widget.rendering

import ai.garsanor.widget.bridge.GarsaNorBridgeIdentity
import ai.garsanor.widget.configuration.GarsaNorWidgetConfiguration
import ai.garsanor.widget.configuration.GarsaNorWidgetContentKind
import ai.garsanor.widget.configuration.GarsaNorWidgetTheme
import ai.garsanor.widget.errors.encodeGarsaNorJson
import ai.garsanor.widget.errors.encodeGarsaNorJsonForScript
import ai.garsanor.widget.configuration.argbToRadixString
import java.net.URI
import java.util.Locale

class GarsaNorHtmlRenderer {
    /**
     * The bridge script sits before the runtime script tag, so fetch, window.open and the event
     * listeners are in place before the runtime runs. The callback script comes after the element
     * and waits for its custom-element definition before calling registerCallback.
     */
    fun render(
        configuration: GarsaNorWidgetConfiguration,
        resolvedTheme: GarsaNorWidgetTheme,
        callbackNames: Set<String>,
        bridgeIdentity: GarsaNorBridgeIdentity
    ): String {
        // Every later value is read from the result of validated(), not from the raw
        // configuration.
        val validated = configuration.validated()
        val theme = if (resolvedTheme == GarsaNorWidgetTheme.Dark) "dark" else "light"
        val globals = renderGlobals(validated)
        val widget = renderElement(validated, theme)
        // Sorting gives the same script text for the same set of names, whatever order the set
        // iterates in.
        val callbacks = encodeGarsaNorJsonForScript(callbackNames.sorted())
        val instanceId = encodeGarsaNorJsonForScript(bridgeIdentity.instanceId)
        // Both values are embedded in every envelope that post() sends to the native bridge
        // object.
        val bridgeToken = encodeGarsaNorJsonForScript(bridgeIdentity.bridgeToken)
        // Both backgrounds are computed so __garsaNorUpdateTheme can switch themes in the page
        // without re-rendering.
        val lightShellBackground = shellBackgroundCss(validated, GarsaNorWidgetTheme.Light)
        val darkShellBackground = shellBackgroundCss(validated, GarsaNorWidgetTheme.Dark)
        val shellBackground = if (resolvedTheme == GarsaNorWidgetTheme.Dark) {
            darkShellBackground
        } else {
            lightShellBackground
        }
        // A null locale falls back to "en". The value is escaped because it lands inside a quoted
        // attribute.
        val htmlLanguage = escapeAttribute(validated.locale ?: "en")
        val runtimeURL = escapeAttribute(validated.runtimeUrl.toString())
        val nativeAuthJS = encodeGarsaNorJsonForScript(NATIVE_AUTH_URL)
        val encodedElementTag = encodeGarsaNorJsonForScript(validated.widget.elementTag)
        val encodedLightBackground = encodeGarsaNorJson(lightShellBackground)
        val encodedDarkBackground = encodeGarsaNorJson(darkShellBackground)
        // The page-side timer uses the longer of the two timeouts plus one second. For example, a
        // 10 s authentication timeout and a 30 s callback timeout give 31000 ms.
        val requestTimeoutMilliseconds = maxOf(
            validated.authenticationTimeout.inWholeMilliseconds,
            validated.callbackTimeout.inWholeMilliseconds
        ) + 1000

        // Inside the template, request() rejects once 64 requests are pending, and each request
        // sets a timer that removes its entry. Resolver input is base64 that is decoded as UTF-8
        // and then parsed as JSON, and unknown request ids are ignored. post() does nothing when
        // the page is framed. Pagehide rejects and clears every pending request.
        return """
<!doctype html>
<html lang="$htmlLanguage" data-theme="$theme">
<head>
  <meta charset="utf-8">
  <meta name="viewport" content="width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no, viewport-fit=cover">
  ${renderResourceHints(validated)}
  <style>
    html, body { margin: 0; padding: 0; width: 100%; height: 100%; overflow: hidden; background: $shellBackground; }
    body { font-family: -apple-system, BlinkMacSystemFont, "Segoe UI", sans-serif; }
    #returning-ai-widget-root { display: block; width: 100%; height: 100%; }
  </style>
  <script>
    (() => {
      "use strict";
      const version = 1;
      const instanceId = $instanceId;
      const bridgeToken = $bridgeToken;
      const nativeAuthURL = $nativeAuthJS;
      const pending = new Map();
      const requestTimeoutMilliseconds = $requestTimeoutMilliseconds;
      const originalFetch = window.fetch.bind(window);

      function randomId() {
        if (window.crypto && typeof window.crypto.randomUUID === "function") return window.crypto.randomUUID();
        const bytes = new Uint8Array(16);
        if (window.crypto && typeof window.crypto.getRandomValues === "function") window.crypto.getRandomValues(bytes);
        return Array.from(bytes, (b) => b.toString(16).padStart(2, "0")).join("");
      }

      function post(body, requestId) {
        if (window.top !== window) return;
        window.GarsaNorAndroidBridge.postMessage(JSON.stringify({ version, instanceId, bridgeToken, requestId, body }));
      }

      window.__garsaNorResolveBridge = (encoded) => {
        const response = JSON.parse(new TextDecoder().decode(Uint8Array.from(atob(encoded), (c) => c.charCodeAt(0))));
        const entry = pending.get(response.requestId);
        if (!entry) return;
        clearTimeout(entry.timer);
        pending.delete(response.requestId);
        if (response.ok) entry.resolve(response.value === undefined ? null : response.value);
        else entry.reject(new Error(response.error || "Bridge request failed."));
      };

      function request(body) {
        if (pending.size >= 64) return Promise.reject(new Error("Too many pending bridge requests."));
        const requestId = randomId();
        if (pending.has(requestId)) return Promise.reject(new Error("Bridge request identifier was duplicated."));
        return new Promise((resolve, reject) => {
          const timer = setTimeout(() => {
            pending.delete(requestId);
            reject(new Error("Bridge request timed out."));
          }, requestTimeoutMilliseconds);
          pending.set(requestId, { resolve, reject, timer });
          try {
            post(body, requestId);
          } catch (_) {
            clearTimeout(timer);
            pending.delete(requestId);
            reject(new Error("Bridge request could not be sent."));
          }
        });
      }
      window.addEventListener("pagehide", () => {
        pending.forEach((entry) => {
          clearTimeout(entry.timer);
          entry.reject(new Error("Bridge document was closed."));
        });
        pending.clear();
      });
      window.__garsaNorBridgeRequest = request;

      window.fetch = async (input, init) => {
        const requestURL = typeof input === "string" ? input : input && input.url;
        if (requestURL !== nativeAuthURL) return originalFetch(input, init);
        try {
          const value = await request({ type: "authenticate" });
          return new Response(JSON.stringify(value), { status: 200, headers: { "Content-Type": "application/json" } });
        } catch (error) {
          return new Response(JSON.stringify({ error: String(error && error.message ? error.message : error) }), { status: 502, headers: { "Content-Type": "application/json" } });
        }
      };

      function forwardEvent(event) {
        post({ name: event.type, detail: event.detail === undefined ? null : event.detail });
      }

      ["rai-mounted", "rai-ready", "rai-height-change", "rai-error", "rai-logout", "rai-session-expired"].forEach((name) => {
        document.addEventListener(name, forwardEvent, true);
      });

      window.addEventListener("error", (event) => {
        post({ name: "javascript-error", detail: { message: event.message || "Unknown JavaScript error" } });
      });

      window.addEventListener("unhandledrejection", (event) => {
        post({ name: "javascript-error", detail: { message: String(event.reason || "Unhandled promise rejection") } });
      });

      const originalOpen = window.open;
      window.open = (url) => {
        post({ name: "rai-external-navigation", detail: { url: String(url || "") } });
        return null;
      };

      document.addEventListener("click", (event) => {
        const anchor = event.target && event.target.closest ? event.target.closest("a[target='_blank']") : null;
        if (!anchor || !anchor.href) return;
        event.preventDefault();
        post({ name: "rai-external-navigation", detail: { url: anchor.href } });
      }, true);

      $globals
      window.__GARSANOR_MOBILE_SDK__ = true;
      window.__garsaNorUpdateTheme = (nextTheme) => {
        document.documentElement.dataset.theme = nextTheme;
        const backgrounds = { light: $encodedLightBackground, dark: $encodedDarkBackground };
        const background = backgrounds[nextTheme];
        if (background) {
          document.documentElement.style.background = background;
          document.body.style.background = background;
        }
        const widget = document.getElementById("returning-ai-widget-root");
        if (widget) widget.setAttribute("theme", nextTheme);
      };
      window.__garsaNorLogout = async () => {
        const widget = document.getElementById("returning-ai-widget-root");
        if (widget && typeof widget.logoutPublic === "function") {
          await widget.logoutPublic();
          return;
        }
        if (window.GarsaNorWidget && typeof window.GarsaNorWidget.logout === "function") {
          await window.GarsaNorWidget.logout();
          return;
        }
        document.dispatchEvent(new CustomEvent("rai-logout", { detail: null }));
      };
    })();
  </script>
  <script src="$runtimeURL"></script>
</head>
<body>
  $widget
  <script>
    (() => {
      "use strict";
      const widget = document.getElementById("returning-ai-widget-root");
      const callbackNames = $callbacks;
      customElements.whenDefined($encodedElementTag).then(() => {
        if (!widget || typeof widget.registerCallback !== "function") return;
        callbackNames.forEach((callbackName) => {
          widget.registerCallback(callbackName, async (payload) => {
            return window.__garsaNorBridgeRequest({ callbackName, payload: payload === undefined ? null : payload });
          });
        });
        if (typeof widget.lockCallbacks === "function") widget.lockCallbacks();
      });
    })();
  </script>
</body>
</html>
            """.trimIndent() + "\n"
    }

    /**
     * Later writes replace earlier ones. The configured widget attributes go in first, then user
     * identifiers, then the fixed keys. So a user identifier named "theme" is overwritten by the
     * theme argument. Insertion order only settles these clashes, because the output is sorted.
     */
    private fun renderElement(configuration: GarsaNorWidgetConfiguration, theme: String): String {
        val attributes = linkedMapOf<String, String>()
        attributes.putAll(configuration.widget.attributes)
        attributes.putAll(configuration.userIdentifiers)
        attributes["api-url"] = configuration.endpoints.widgetAuthUrl.toString()
        attributes["auth-url"] = NATIVE_AUTH_URL
        attributes["auto-refresh"] = if (configuration.display.autoRefresh) "true" else "false"
        attributes["domain-key"] = configuration.domainKey.attributeValue
        attributes["debug"] = if (configuration.debug) "true" else "false"
        // An empty value renders as eager="" and marks the attribute as present.
        attributes["eager"] = ""
        attributes["height"] = "100%"
        attributes["height-debounce"] = configuration.heightDebounce.inWholeMilliseconds.toString()
        attributes["id"] = "returning-ai-widget-root"
        // If the loading text is empty, the attribute is left out entirely rather than written as
        // an empty string.
        if (configuration.display.loadingText.isNotEmpty()) {
            attributes["loading-text"] = configuration.display.loadingText
        }
        attributes["max-retries"] = configuration.maxRetries.toString()
        attributes["retry-delay"] = configuration.retryDelay.inWholeMilliseconds.toString()
        attributes["storage-prefix"] = configuration.storagePrefix
        attributes["theme"] = theme
        attributes["v2-api-url"] = configuration.endpoints.apiV2Url.toString()
        attributes["width"] = "100%"
        // Exactly one of bundle-url and widget-url is written, depending on the content kind.
        if (configuration.content.kind == GarsaNorWidgetContentKind.Bundle) {
            attributes["bundle-url"] = configuration.content.url.toString()
        } else {
            attributes["widget-url"] = configuration.content.url.toString()
        }

        // Optional settings become attributes only when they are non-null. Custom data is
        // serialized to JSON and then escaped like any other value.
        configuration.customData?.let {
            attributes["custom-data"] = encodeGarsaNorJson(it)
        }
        configuration.firstPaintColors?.background?.let {
            attributes["bg"] = it
        }
        configuration.firstPaintColors?.text?.let {
            attributes["text"] = it
        }
        configuration.firstPaintColors?.accent?.let {
            attributes["accent"] = it
        }
        configuration.firstPaintFont?.let {
            attributes["font"] = it
        }
        // The locale is written under two attribute names with the same value.
        configuration.locale?.let {
            attributes["locale"] = it
            attributes["language"] = it
        }

        // Keys are sorted alphabetically and each value is escaped. Entries go one per line,
        // indented to match the template.
        val attributeText = attributes
            .toSortedMap()
            .entries
            .joinToString("\n    ") { (key, value) ->
                "$key=\"${escapeAttribute(value)}\""
            }
        return "<${configuration.widget.elementTag}\n    $attributeText>\n  </${configuration.widget.elementTag}>"
    }

    /**
     * Each distinct origin of the runtime and content URLs gets one preconnect link. The sorted
     * set removes the second link when both URLs share an origin and fixes their order. Preloads
     * for the runtime, and for a bundle if present, follow the preconnects.
     */
    private fun renderResourceHints(configuration: GarsaNorWidgetConfiguration): String {
        val origins = sortedSetOf<String>()
        originOf(configuration.runtimeUrl)?.let(origins::add)
        originOf(configuration.content.url)?.let(origins::add)

        val hints = mutableListOf<String>()
        origins.forEach { origin ->
            hints += "<link rel=\"preconnect\" href=\"${escapeAttribute(origin)}\">"
        }

        hints += "<link rel=\"preload\" as=\"script\" href=\"${escapeAttribute(configuration.runtimeUrl.toString())}\">"

        if (configuration.content.kind == GarsaNorWidgetContentKind.Bundle) {
            val bundleURL = configuration.content.url
            hints += "<link rel=\"preload\" as=\"script\" href=\"${escapeAttribute(bundleURL.toString())}\">"

            // Last non-empty path segment of the bundle URL
            val fileName = bundleURL.path.split('/').lastOrNull { it.isNotEmpty() }.orEmpty()
            // Only a bundle whose last path segment is exactly widget.js gets the extra hints. For
            // example, the path /w/v1/widget.js yields /w/v1/app.js as a module preload and
            // /w/v1/style.css as a style preload.
            if (fileName == "widget.js") {
                hints +=
                    "<link rel=\"modulepreload\" href=\"${escapeAttribute(siblingResource(bundleURL, "app.js"))}\" crossorigin>"
                hints +=
                    "<link rel=\"preload\" as=\"style\" href=\"${escapeAttribute(siblingResource(bundleURL, "style.css"))}\">"
            }
        }

        // The separator matches the indentation of the head section in the template.
        return hints.joinToString("\n  ")
    }

    /**
     * Each endpoint global becomes a window[name] = url assignment in the head script. Name and
     * URL are both script-encoded, so neither can end the string or the script. Entries are sorted
     * by name, so the output is stable.
     */
    private fun renderGlobals(configuration: GarsaNorWidgetConfiguration): String {
        return configuration.endpoints.javaScriptGlobals.entries
            .sortedBy { it.key }
            .joinToString("\n      ") { (name, url) ->
                val encodedName = encodeGarsaNorJsonForScript(name)
                val encodedURL = encodeGarsaNorJsonForScript(url.toString())
                "window[$encodedName] = $encodedURL;"
            }
    }

    companion object {
        /**
         * The fetch override matches this exact string. The same string goes into the element's
         * auth-url attribute, so the widget's authentication fetch is answered over the bridge,
         * not the network.
         */
        const val NATIVE_AUTH_URL: String = "rai-native-auth://token"
    }
}

/**
 * Replaces the last non-empty path segment and keeps scheme, authority, query and fragment. A
 * trailing slash is dropped: the path /a/b/ with app.js gives /a/app.js. An empty or "/" path
 * returns the bundle URI unchanged.
 */
internal fun siblingResource(bundle: URI, fileName: String): String {
    val segments = bundle.path.split('/').filter { it.isNotEmpty() }.toMutableList()
    if (segments.isEmpty()) {
        return bundle.toString()
    }
    segments[segments.lastIndex] = fileName
    val resourcePath = "/${segments.joinToString("/")}"
    return URI(bundle.scheme, bundle.authority, resourcePath, bundle.query, bundle.fragment).toString()
}

/**
 * Returns null when the scheme or host is missing, as for a relative URI or an opaque one such as
 * mailto. Otherwise it uses the authority rather than the host, so any port and user info are
 * kept.
 */
internal fun originOf(url: URI): String? {
    val scheme = url.scheme.orEmpty()
    val host = url.host.orEmpty()
    if (scheme.isEmpty() || host.isEmpty()) {
        return null
    }
    return "$scheme://${url.authority}"
}

/**
 * The ARGB value that garsaNorShellBackgroundColor picks for the theme and the configured
 * background is turned into a CSS rgba() string.
 */
internal fun shellBackgroundCss(
    configuration: GarsaNorWidgetConfiguration,
    theme: GarsaNorWidgetTheme,
): String = cssColor(garsaNorShellBackgroundColor(theme, configuration.display.backgroundColor))

/**
 * The ampersand is replaced first, so the entities produced by the later replacements are not
 * escaped a second time. For example, a"b<c becomes a&quot;b&lt;c.
 */
internal fun escapeAttribute(value: String): String = value
    .replace("&", "&amp;")
    .replace("\"", "&quot;")
    .replace("'", "&#39;")
    .replace("<", "&lt;")
    .replace(">", "&gt;")

/**
 * Left-padding to eight hex digits keeps alpha, red, green and blue at fixed offsets when the
 * leading digits would otherwise be missing. Alpha is scaled from 0–255 to 0–1 and formatted with
 * Locale.US so the decimal separator is always a dot. For example, hex 80ff0000 gives rgba(255, 0,
 * 0, 0.502).
 */
private fun cssColor(argb: Int): String {
    val hex = argb.argbToRadixString().padStart(8, '0')
    val alpha = hex.substring(0, 2).toInt(16) / 255.0
    val red = hex.substring(2, 4).toInt(16)
    val green = hex.substring(4, 6).toInt(16)
    val blue = hex.substring(6, 8).toInt(16)
    return "rgba($red, $green, $blue, ${String.format(Locale.US, "%.3f", alpha)})"
}
