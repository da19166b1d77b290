/*
 * The ordinals run 0 to 3 in the listed order. Each SdkStateHolder starts at not_started_yet.
 */
package orchestrator.state

/**
 * The SDK's initialization state. MinoLinSdk branches on the ordinals, so the order is fixed.
 */
@Suppress("EnumEntryName")
enum class InitState {
    not_started_yet,
    initializing,
    initialized,
    initialization_failed
}

class SdkStateHolder {
    var state: InitState = InitState.not_started_yet
}
