/*
 * Embeds the identifier, passed through escapeJs, in single quotes; without a controller nothing
 * runs.
 */
package minolin.bridge

/**
 * Tells the page the new user identifier.
 */
class SetUserIdentifierAction(val userIdentifier: String) : () -> Unit {
    override operator fun invoke() {
        MinoLinSdk.controller?.evaluateJavascript("setUserIdentifier('${MinoLinSdk.escapeJs(userIdentifier)}')")
    }
}
