/*
 * Helpers for monitoring records. One finds and caches the host's address, preferring a private
 * LAN range. One sorts millisecond costs into fixed labelled buckets. One pulls a port number from
 * the path in the resin.home system property.
 */
package com.tencent.bugly.monitor.mm.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Enumeration;

/**
 * Monitor utils
 */
public class MmUtils {

    /**
     * Caches the first lookup, including the "UNKNOWN" fallback, so a failed lookup is not
     * retried.
     */
    private static String LOCAL_IP;

    public static String getLocalIp() {
        if (null != LOCAL_IP) {
            return LOCAL_IP;
        }
        try {
            // findLanAddress throws when no private address exists; this catch handles that and
            // any interface error by falling back to getLocalHost.
            LOCAL_IP = findLanAddress().getHostAddress();
        } catch (Exception e) {
            try {
                LOCAL_IP = InetAddress.getLocalHost().getHostAddress();
            } catch (UnknownHostException e1) {
                LOCAL_IP = "UNKNOWN";
            }
        }

        return LOCAL_IP;
    }

    private static InetAddress findLanAddress() throws Exception {
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        while (interfaces.hasMoreElements()) {
            NetworkInterface in = interfaces.nextElement();
            Enumeration<InetAddress> addresses = in.getInetAddresses();
            while (addresses.hasMoreElements()) {
                InetAddress address = addresses.nextElement();
                byte[] addrBytes = address.getAddress();
                // The mask turns signed bytes into 0..255; without it, an address starting with
                // 192 would read as -64.
                int first = addrBytes[0] & 0x000000FF;
                int second = addrBytes[1] & 0x000000FF;
                if (first == 10) {
                    return address;
                } else if (first == 172 && second >= 16 && second <= 31) {
                    return address;
                } else if (first == 192 && second == 168) {
                    return address;
                }
            }
        }

        throw new RuntimeException("LEN address not found");
    }

    public static String toReadableTimeSlot(long timeCost) {
        // Each lower bound is inclusive and each upper bound exclusive: 9 gives "0-10" and 10
        // gives "10-20". Negative costs also land in "0-10", and 10000 or more gives "10000~".
        if (timeCost < 10) {
            return "0-10";
        }
        if (timeCost < 20) {
            return "10-20";
        }
        if (timeCost < 50) {
            return "20-50";
        }
        if (timeCost < 100) {
            return "50-100";
        }
        if (timeCost < 200) {
            return "100-200";
        }
        if (timeCost < 500) {
            return "200-500";
        }
        if (timeCost < 1000) {
            return "500-1000";
        }
        if (timeCost < 2000) {
            return "1000-2000";
        }
        if (timeCost < 5000) {
            return "2000-5000";
        }
        if (timeCost < 10000) {
            return "5000-10000";
        }

        return "10000~";
    }

    public static String getServerPort() {
        // Returns null when the property is unset.
        String port = System.getProperty("resin.home");
        if (null != port) {
            // The leading "/" produces an empty first element. For "/opt/app/web_8080/conf",
            // segments[3] is "web_8080" and the method returns "8080".
            String[] segments = port.split("/");
            // A path with fewer than four segments is returned whole, unchanged.
            if (segments.length > 3) {
                port = segments[3];
                int underscore = port.lastIndexOf("_");
                // A segment with no underscore, or one only at index 0, is returned whole.
                if (underscore > 0) {
                    port = port.substring(underscore + 1);
                }
            }
        }
        return port;
    }
}
