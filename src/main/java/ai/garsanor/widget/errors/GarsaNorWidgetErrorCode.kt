package ai.garsanor.widget.errors

/**
 * Renaming a constant changes the lowercased token printed by GarsaNorWidgetError.toString.
 */
public enum class GarsaNorWidgetErrorCode {
    InvalidConfiguration,
    UnsupportedPlatform,
    TokenProviderFailed,
    AuthenticationFailed,
    AuthenticationTimeout,
    MalformedAuthenticationResponse,
    WebViewLoadFailed,
    JavaScriptRuntimeFailed,
    BridgeProtocolFailed,
    CallbackFailed,
    CallbackTimeout,
    NavigationRejected,
    InvalidControllerState,
    Cancelled,
}
