/*
 * Tells native code whether the device has a connected, internet-capable Wi-Fi/Ethernet network or
 * mobile network, and works this out again from scratch on every network event. The constructor
 * keeps the ConnectivityManager that all queries go through. onAvailable, onLost and onUnavailable
 * ignore which network changed and call updateConnectivity, which scans all networks and passes
 * two flags to PlatformUtils.updateConnectivityStatus. describeNet is a separate diagnostic helper
 * that builds a text summary of one network.
 */
package com.zenrevo.utils;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {

    ConnectivityManager mConnManager;

    public NetworkChangeCallback(ConnectivityManager connectivityManager)
    {
        mConnManager = connectivityManager;
    }

    /**
     * Each section (link properties, capabilities, network info) is added only when the manager
     * returns non-null for it, so a network that has just gone away yields only the "Network ...:"
     * prefix.
     */
    public String describeNet(Network net)
    {
        if (net == null)
            return "Network is null!";
        if (mConnManager == null)
            return "ConnectionManager is null!!!";

        String rv = "Network " + net + ":";

        if (mConnManager.getLinkProperties(net) != null)
            rv += " Link: " + mConnManager.getLinkProperties(net).toString();

        if (mConnManager.getNetworkCapabilities(net) != null)
            rv += " Caps: " + mConnManager.getNetworkCapabilities(net).toString();

        if (mConnManager.getNetworkInfo(net) != null)
            rv += " NI: " + mConnManager.getNetworkInfo(net).toString();

        return rv;
    }

    /**
     * Both flags are rebuilt from every network, not from the one in the event, so losing one
     * Wi-Fi network still leaves wifi true if another Wi-Fi network is connected. A network counts
     * only if it is connected and has the INTERNET capability; for example, a connected mobile
     * network without INTERNET is skipped and cellular stays false.
     */
    public void updateConnectivity()
    {
        boolean wifi = false;
        boolean cellular = false;

        Network[] nets = mConnManager.getAllNetworks();
        for (Network n : nets)
        {
            android.net.NetworkInfo ni = mConnManager.getNetworkInfo(n);
            if (ni == null || !ni.isConnected())
                continue;

            NetworkCapabilities nc = mConnManager.getNetworkCapabilities(n);
            if (nc == null || !nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
                continue;

            // Any other network type sets neither flag.
            switch (ni.getType())
            {
                case ConnectivityManager.TYPE_ETHERNET:
                case ConnectivityManager.TYPE_WIFI:
                    // Ethernet is reported as wifi, and a Wi-Fi or Ethernet network sets wifi
                    // whether or not it is validated.
                    if (!nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
                    {
                        // not validated
                        wifi = true;
                        break;
                    }

                    wifi = true;
                    break;

                case ConnectivityManager.TYPE_MOBILE:
                    cellular = true;
                    break;
            }
        }

        PlatformUtils.updateConnectivityStatus(wifi, cellular);
    }

    /**
     * The network argument is not used; each event triggers a full rescan.
     */
    @Override
    public void onAvailable(Network network) {
        updateConnectivity();
    }

    @Override
    public void onLost(Network network) {
        updateConnectivity();
    }

    @Override
    public void onUnavailable() {
        updateConnectivity();
    }
}
