/*
 * Answers from the ConnectivityManager system service. When that service is missing, isConnected
 * is false and connectionType returns none.
 */
package util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/** Reads the device's active network. */
object NetworkChecker {
    private fun manager(context: Context) =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?

    private fun capabilities(context: Context): NetworkCapabilities? =
        manager(context)?.let { it.getNetworkCapabilities(it.activeNetwork) }

    /**
     * The == true comparison turns a missing manager or missing network info into false.
     */
    @Suppress("DEPRECATION")
    fun isConnected(context: Context): Boolean = manager(context)?.activeNetworkInfo?.isConnected == true

    /**
     * Transports are checked in the order wifi, cellular, ethernet, so a network with both wifi
     * and cellular reports wifi. A network with none of these reports other, and missing
     * capabilities report none.
     */
    fun connectionType(context: Context): String {
        val capabilities = capabilities(context) ?: return "none"
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
    }
}
