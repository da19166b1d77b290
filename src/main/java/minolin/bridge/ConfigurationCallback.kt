/*
 * Function object that hands a received configuration string to MinoLinSdk.onConfigurationReceived
 * unchanged.
 */
package minolin.bridge

object ConfigurationCallback : (String) -> Unit {
    override operator fun invoke(configuration: String) {
        MinoLinSdk.onConfigurationReceived(configuration)
    }
}
