/*
 * Names the transports a network has, in the fixed order wifi, mobile, ethernet, vpn.
 */
package network

import android.net.NetworkCapabilities

object NetworkUtils {
    /**
     * linkedMapOf keeps this order, so Wi-Fi plus VPN gives [wifi, vpn], and null capabilities
     * give [none].
     */
    private val names = linkedMapOf(
        NetworkCapabilities.TRANSPORT_WIFI to "wifi",
        NetworkCapabilities.TRANSPORT_CELLULAR to "mobile",
        NetworkCapabilities.TRANSPORT_ETHERNET to "ethernet",
        NetworkCapabilities.TRANSPORT_VPN to "vpn",
    )

    /** The transports present, or "none" when there are none. */
    fun statusOf(capabilities: NetworkCapabilities?): List<String> =
        names.filterKeys { capabilities?.hasTransport(it) == true }.values.toList().ifEmpty { listOf("none") }
}
