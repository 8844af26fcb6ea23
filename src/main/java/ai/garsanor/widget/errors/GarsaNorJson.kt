/*
 * Checks values against a JSON-compatible model, encodes them as JSON text in three forms, and
 * hides credentials inside strings. The allowed values are null, booleans, integral numbers,
 * finite doubles and floats, strings, lists, and maps with string keys. Validation runs on its
 * own, and its checks for depth, finiteness and key type are not repeated by the encoders. The
 * plain encoder keeps map order, the stable encoder sorts keys, and the script encoder escapes the
 * plain output. Redaction first rewrites quoted JSON credential fields, then applies each of
 * CREDENTIAL_PATTERNS in list order.
 */
package ai.garsanor.widget.errors

import kotlin.math.abs

/**
 * The top value is at depth 0, so 64 nested lists around a scalar pass (scalar at depth 64), and
 * 65 fail (scalar at depth 65).
 */
private const val MAX_JSON_DEPTH = 64

/**
 * Returns a rebuilt copy of the input, not the input itself.
 */
public fun validateGarsaNorJsonValue(value: Any?): Any? = validateJson(value, 0)

public fun redactGarsaNorSecrets(value: String): String = redact(value)

public fun jsonStableString(value: Any?): String = when (value) {
    // Keys are sorted so that equal maps always produce the same string.
    is Map<*, *> -> {
        // Keys are turned into strings before sorting, and values are looked up by that string,
        // which matches the all-string-key maps that validation produces.
        val entries = value.keys
            .map { it.toString() }
            .sorted()
            .joinToString(",") { key ->
                encodeGarsaNorJson(key) + ":" + jsonStableString(value[key])
            }
        "{$entries}"
    }

    is List<*> -> value.joinToString(
        prefix = "[",
        postfix = "]",
        separator = ",",
        transform = ::jsonStableString,
    )

    else -> encodeGarsaNorJson(value)
}

/**
 * Float text comes from widening to Double, so 0.1f prints as 0.10000000149011612.
 */
public fun encodeGarsaNorJson(value: Any?): String = when (value) {
    null -> "null"
    is Boolean -> if (value) "true" else "false"
    is Int, is Long, is Short, is Byte -> value.toString()
    is Double -> value.toString()
    is Float -> value.toDouble().toString()
    is String -> encodeJsonString(value)
    is List<*> -> value.joinToString(prefix = "[", postfix = "]", separator = ",") {
        // The recursion has no depth limit of its own.
        encodeGarsaNorJson(it)
    }

    is Map<*, *> -> value.entries.joinToString(prefix = "{", postfix = "}", separator = ",") {
        // Non-string keys throw ClassCastException here, not GarsaNorWidgetError;
        // validateGarsaNorJsonValue rejects them beforehand.
        encodeJsonString(it.key as String) + ":" + encodeGarsaNorJson(it.value)
    }

    else -> throw GarsaNorWidgetError(
        code = GarsaNorWidgetErrorCode.BridgeProtocolFailed,
        message = "Value is not JSON-compatible.",
    )
}

public fun encodeGarsaNorJsonForScript(value: Any?): String = encodeGarsaNorJson(value)
    .replace("<", "\\u003C")
    .replace(">", "\\u003E")
    .replace("&", "\\u0026")
    .replace("\u2028", "\\u2028")
    .replace("\u2029", "\\u2029")

private fun validateJson(value: Any?, depth: Int): Any? {
    if (depth > MAX_JSON_DEPTH) {
        throw GarsaNorWidgetError(
            code = GarsaNorWidgetErrorCode.BridgeProtocolFailed,
            message = "JSON-compatible values cannot exceed the maximum nesting depth.",
        )
    }

    return when (value) {
        null, is Boolean, is String, is Int, is Long, is Short, is Byte -> value
        // NaN fails the comparison as well as the infinities.
        is Double -> {
            // Taking the absolute value lets -1e308 pass while the infinities of either sign fail.
            if (!(abs(value) <= Double.MAX_VALUE)) {
                throw GarsaNorWidgetError(
                    code = GarsaNorWidgetErrorCode.BridgeProtocolFailed,
                    message = "JSON-compatible numbers must be finite.",
                )
            }
            value
        }
        is Float -> {
            if (!(abs(value) <= Float.MAX_VALUE)) {
                throw GarsaNorWidgetError(
                    code = GarsaNorWidgetErrorCode.BridgeProtocolFailed,
                    message = "JSON-compatible numbers must be finite.",
                )
            }
            value
        }
        is List<*> -> value.map { validateJson(it, depth + 1) }.let {
            // The mapped elements are copied into a fresh list behind a read-only wrapper, so
            // later changes to the caller's list do not show through.
            java.util.Collections.unmodifiableList(ArrayList(it))
        }
        is Map<*, *> -> {
            // The linked map keeps the input's key order, which encodeGarsaNorJson then preserves.
            val result = linkedMapOf<String, Any?>()
            for ((key, nestedValue) in value) {
                // The first non-string key aborts the whole validation, and no partial result is
                // returned.
                if (key !is String) {
                    throw GarsaNorWidgetError(
                        code = GarsaNorWidgetErrorCode.BridgeProtocolFailed,
                        message = "JSON-compatible maps must use string keys.",
                    )
                }
                result[key] = validateJson(nestedValue, depth + 1)
            }
            java.util.Collections.unmodifiableMap(result)
        }

        else -> throw GarsaNorWidgetError(
            code = GarsaNorWidgetErrorCode.BridgeProtocolFailed,
            message = "Value is not JSON-compatible.",
        )
    }
}

private fun encodeJsonString(value: String): String {
    // Two extra characters are reserved for the quotes, and escapes can still grow the builder.
    val builder = StringBuilder(value.length + 2).append('"')
    for (character in value) {
        when (character) {
            '"' -> builder.append("\\\"")
            '\\' -> builder.append("\\\\")
            '\b' -> builder.append("\\b")
            '\u000C' -> builder.append("\\f")
            '\n' -> builder.append("\\n")
            '\r' -> builder.append("\\r")
            '\t' -> builder.append("\\t")
            else -> if (character < ' ') {
                builder.append("\\u")
                builder.append(character.code.toString(16).padStart(4, '0'))
            } else {
                builder.append(character)
            }
        }
    }
    return builder.append('"').toString()
}

private fun redact(value: String): String =
    QUOTED_CREDENTIAL.replace(value) { match ->
        "\"${match.groupValues[1]}\":\"[REDACTED]\""
    }.let { redacted ->
        CREDENTIAL_PATTERNS.fold(redacted) { current, pattern ->
            pattern.replace(current) { match ->
                val marker = match.groups[1]?.value
                // Lowercasing makes the prefix checks match the case-insensitive regexes.
                val lowercaseMatch = match.value.lowercase()
                // Authorization is tested first because the first pattern's group holds the token,
                // not a key name. The request-body pattern's group holds the body itself, or is
                // null when it has no value; either way the whole match is hidden.
                when {
                    // For example, "Authorization: Bearer abc" becomes "Authorization=[REDACTED]",
                    // and that result is left unchanged by the later patterns.
                    lowercaseMatch.startsWith("authorization") -> "Authorization=[REDACTED]"
                    marker == null || lowercaseMatch.startsWith("request body") -> "[REDACTED]"
                    lowercaseMatch.startsWith("bearer") -> "Bearer [REDACTED]"
                    else -> "$marker=[REDACTED]"
                }
            }
        }
    }

/**
 * The key keeps its original case and the spacing around the colon is dropped, so "AccessToken" :
 * "x" becomes "AccessToken":"[REDACTED]".
 */
private val QUOTED_CREDENTIAL = Regex(
    pattern = """"(embedToken|accessToken|authorization|token|refreshToken)"\s*:\s*"[^"]*"""",
    option = RegexOption.IGNORE_CASE,
)

/**
 * The authorization-bearer pattern comes first; otherwise the key pattern would take "bearer" as
 * the value and leave the token visible.
 */
private val CREDENTIAL_PATTERNS = listOf(
    Regex(
        pattern = """\bauthorization\b\s*[:=]\s*bearer\s+([^\s,;)}]+)""",
        option = RegexOption.IGNORE_CASE,
    ),
    Regex(
        pattern = """\b(embedToken|accessToken|authorization|token|refreshToken)\b\s*[:=]\s*("[^"]*"|[^\s,;)}]+)""",
        option = RegexOption.IGNORE_CASE,
    ),
    Regex(pattern = """\bbearer\s+([^\s,;)}]+)""", option = RegexOption.IGNORE_CASE),
    Regex(
        pattern = """\brequest body\b\s*[:=]?\s*("[^"]*"|[^\s,;)}]+)?""",
        option = RegexOption.IGNORE_CASE,
    ),
)
