/*
 * Same forwarding as ConfigurationCallback, so initial and updated configurations take one path.
 */
package minolin.bridge

object ConfigurationUpdateCallback : (String) -> Unit {
    override operator fun invoke(configuration: String) {
        MinoLinSdk.onConfigurationReceived(configuration)
    }
}
