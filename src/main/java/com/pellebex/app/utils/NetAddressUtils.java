package com.pellebex.app.utils;

import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Addresses of the device's network interfaces.
 */
public class NetAddressUtils {

    /**
     * The hardware address of the named interface (e.g. "wlan0") as AA:BB:CC:DD:EE:FF, or "" when
     * the device has no such interface or doesn't tell its address.
     */
    public static String getMACAddress(String interfaceName) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.getName().equalsIgnoreCase(interfaceName)) {
                    continue;
                }
                byte[] mac = networkInterface.getHardwareAddress();
                if (mac == null) {
                    return "";
                }
                StringBuilder address = new StringBuilder();
                for (byte part : mac) {
                    if (address.length() > 0) {
                        address.append(':');
                    }
                    address.append(String.format("%02X", part));
                }
                return address.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
