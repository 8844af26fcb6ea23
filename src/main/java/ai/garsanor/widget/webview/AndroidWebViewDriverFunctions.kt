/*
 * Holds the bridge object name and a reader for WebMessageCompat data, and JvmName sets the name
 * of the Java facade class.
 */
@file:JvmName("AndroidWebViewDriverKt")

package ai.garsanor.widget.webview

import androidx.webkit.WebMessageCompat

public const val RETURNING_AI_ANDROID_BRIDGE_NAME: String = "GarsaNorAndroidBridge"

internal fun messageData(message: WebMessageCompat): String? = message.data
