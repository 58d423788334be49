/*
 * Collects the DNS server addresses of the device's networks and hands them to native code as one
 * byte array. getDnsServerList lists the active network first (on Android 6.0 and later), then
 * every other network. It gathers each network's DNS servers in that order and drops duplicates,
 * so the first entries come from the default network.
 */
package com.zenrevo.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Build;
import android.util.Log;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class NetworkInfo {

    /**
     * Returns null when there is no context or no ConnectivityManager. Otherwise it returns the
     * converted list, which is empty when no network reports DNS servers.
     */
    static public byte[] getDnsServerList(Context context)
    {
        if (context == null)
        {
            Log.e("fah", "Sys_GetDNSServerList() called before context was initialized");
            return null;
        }

        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
        {
            Log.e("fah", "null ConnectivityManager");
            return null;
        }

        final ArrayList<Network> networksToCheck = new ArrayList<>();
        final Network[] allNetworks = cm.getAllNetworks();
        Network defaultNetwork = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            defaultNetwork = cm.getActiveNetwork(); // since Android23
        }


        if (defaultNetwork != null)
        {
            networksToCheck.add(defaultNetwork);
            for (Network n : allNetworks)
            {
                // The default network is skipped here so that it is not added a second time; the
                // check compares references, not equals.
                if (n == defaultNetwork)
                    continue;
                networksToCheck.add(n);
            }
        }
        else
        {
            Collections.addAll(networksToCheck, allNetworks);
        }

        final HashSet<String> processedAddresses = new HashSet<>(networksToCheck.size() * 4);
        final ArrayList<String> dnsServers = new ArrayList<>(networksToCheck.size() * 4);

        for (Network network : networksToCheck)
        {
            LinkProperties props = cm.getLinkProperties(network);
            if (props == null)
                continue;

            List<InetAddress> rls = props.getDnsServers();
            for (InetAddress addr : rls)
            {
                if (!processedAddresses.contains(addr.getHostAddress()))
                {
                    processedAddresses.add(addr.getHostAddress());
                    dnsServers.add(addr.getHostAddress());
                }

            }
        }

        return Utils.stringArrayToByteArray(dnsServers.toArray(new String[dnsServers.size()]));
    }
}
