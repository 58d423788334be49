/*
 * Watches connectivity broadcasts and sends each registered listener a snapshot of the current
 * network state. On a connectivity change, onReceive calls calculateConnectivityInfo and gives the
 * same ConnectivityInfo object to every listener, in the order they were added.
 * calculateConnectivityInfo makes two passes over ConnectivityManager.allNetworks. The first pass
 * collects a NetworkInfo for each network. The second sets flags for connected Wi-Fi or Ethernet
 * and for connected mobile networks. It then reads the SSID and BSSID from WifiManager and the VPN
 * state from Utils.
 */
package calritec.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager

import calritec.MyLog

import java.util.LinkedList

/**
 * Handles when the network connectivity status changes
 */
class NetworkChangeReceiver : BroadcastReceiver() {

    interface Listener {
        fun onConnectivityUpdated(info: ConnectivityInfo)
    }

    /**
     * Iterated with a fail-fast iterator in onReceive, so a listener must not add or remove
     * listeners from inside onConnectivityUpdated.
     */
    private val mListeners: LinkedList<Listener> = LinkedList()

    fun addListener(l: Listener) {
        // Duplicates are ignored, so a listener added twice still gets only one call per
        // broadcast.
        if (!mListeners.contains(l)) {
            mListeners.add(l)
        }
    }
    fun removeListener(l: Listener) {
        mListeners.remove(l)
    }

    /**
     * data class for key connection information
     */
    data class ConnectivityInfo(
        var haveWifiOrEthernet: Boolean = false,
        var haveMobile: Boolean = false,
        var SSID: String = "",
        var BSSID: String = "",
        var isVPNActive: Boolean = false) {
        /**
         * True if any one flag is set. For example, a VPN with no Wi-Fi or mobile network gives
         * true.
         */
        val haveConnectivity get() = haveMobile || haveWifiOrEthernet || isVPNActive
    }

    /**
     * Handles the broadcast when it is received.
     */
    override fun onReceive(context: Context, intent: Intent?) {
        // Ignore broadcasts with an action other than a connectivity change
        @Suppress("DEPRECATION")
        if (intent!=null && intent.action!=null && intent.action!=ConnectivityManager.CONNECTIVITY_ACTION) {
            // A null intent or a null action is not rejected here and is handled as a connectivity
            // change.
            return
        }
        MyLog.i("Connectivity changed")
        // All listeners share one mutable instance, so a change one listener makes to its fields
        // is seen by the listeners after it.
        val info = calculateConnectivityInfo(context)
        for (l in mListeners) {
            l.onConnectivityUpdated(info!!)
        }

    }

    /**
     * calculate and return the relevant information about the current network connection
     */
    fun calculateConnectivityInfo(context: Context): ConnectivityInfo? {
        @Suppress("DEPRECATION") val connManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        MyLog.d("calculateConnectivityInfo()")
        if (connManager == null) {
            MyLog.d("calculateConnectivityInfo(): null connManager")
            return null
        }
        @Suppress("DEPRECATION") val networks = connManager.allNetworks
        // Parallel to networks by index. Slots stay null for null networks or missing infos, and
        // the second pass skips those slots.
        @Suppress("DEPRECATION") val networkInfos = arrayOfNulls<NetworkInfo>(networks.size)

        // Compose list of all relevant network info entries.

        for ((i, network) in networks.withIndex()) {
            networkInfos[i] = null
            if (network == null) {
                MyLog.w("Have null network - ignoring")
            } else {
                MyLog.d("Have network: $network")
                @Suppress("DEPRECATION") val netInfo = connManager.getNetworkInfo(network)
                if (netInfo == null) {
                    MyLog.w("Network $network has null network info - ignoring.")
                } else {
                    networkInfos[i] = netInfo
                    MyLog.d("Have network info type=${netInfo.type} (${netInfo.typeName}) for network $network")
                }
            }
        }

        val result = ConnectivityInfo()

        for (netInfo in networkInfos) {

            if (netInfo == null) {
                MyLog.w("Have null networkInfo - ignoring")
                continue
            }


            MyLog.d("Have network info type=${netInfo.type} (${netInfo.typeName}), "+
                "subtype=${netInfo.subtype} (${netInfo.subtypeName}), "+
                "state=${netInfo.state}, "+
                "detailed state=${netInfo.detailedState}, "+
                "reason=${netInfo.reason}, "+
                "extra info=${netInfo.extraInfo}")

            @Suppress("DEPRECATION")
            when (netInfo.type) {
                // Wi-Fi and Ethernet share a single flag, and only networks that report
                // isConnected set it.
                ConnectivityManager.TYPE_WIFI,
                ConnectivityManager.TYPE_ETHERNET -> {
                    if (netInfo.isConnected) {
                        MyLog.d("  Have wifi or ethernet connected.")
                        result.haveWifiOrEthernet = true
                    } else {
                        MyLog.d("  Have wifi or ethernet that is NOT connected, ignoring.")
                    }
                }
                ConnectivityManager.TYPE_MOBILE -> {
                    if (netInfo.isConnected) {
                        MyLog.d("  Have mobile connected.")
                        result.haveMobile = true
                    } else {
                        MyLog.d("  Have mobile that is NOT connected, ignoring.")
                    }
                }
                else -> MyLog.d("  Have unhandled network type ${netInfo.typeName}, connected=${netInfo.isConnected}")
            }
        }

        if (result.haveWifiOrEthernet) {
            // Read whenever the Wi-Fi-or-Ethernet flag is set, including when only Ethernet is
            // connected. A null WifiManager or connection info leaves SSID and BSSID empty.
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            wifiManager?.connectionInfo?.also {
                result.SSID = it.ssid
                // bssid can be null, so an empty string keeps the field non-null.
                result.BSSID = it.bssid ?: ""
            }
        }


        result.isVPNActive = isVPNActive(context)
        MyLog.d("calculateConnectivityInfo() result: haveConnectivity=${result.haveConnectivity}, haveWifiOrEthernet=${result.haveWifiOrEthernet}, haveMobile=${result.haveMobile}, ssid=${result.SSID}, bssid=${result.BSSID}, isVPNActive=${result.isVPNActive}")
        return result
    }

    companion object {
        private fun isVPNActive(context:Context) : Boolean{
            return Utils.isVPNActive(context)
        }
    }

}
