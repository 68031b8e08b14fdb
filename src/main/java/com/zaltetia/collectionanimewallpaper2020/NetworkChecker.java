/*
 * Answers whether any network interface other than loopback is up by walking java.net's interface
 * list, so it needs no Android Context.
 */
package com.zaltetia.collectionanimewallpaper2020;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network connection up, without needing a Context.
 */
public final class NetworkChecker {
    private NetworkChecker()
    {
    }

    /**
     * True when any network interface other than loopback is up.
     */
    public static boolean isAvailable()
    {
        try
        {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces returns null when there are no interfaces, and that counts as
            // no network.
            while ((interfaces != null) && interfaces.hasMoreElements())
            {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback())
                {
                    return true;
                }
            }
        }
        catch (SocketException e)
        {
        }
        // Reached when no interface qualified or when a SocketException from listing or from isUp
        // ended the walk; any interfaces not yet visited are then left unchecked.
        return false;
    }
}
