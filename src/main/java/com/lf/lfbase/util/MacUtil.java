/*
 * Scans the network interfaces in the order the platform reports them. It formats the hardware
 * address of the first one that is up, not loopback and has an address, as dash-separated
 * uppercase hex pairs.
 */
package com.lf.lfbase.util;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * 取本机网卡的物理地址
 */
public final class MacUtil {

    /**
     * 返回第一块启用的非回环网卡的MAC地址，格式如00-1A-2B-3C-4D-5E；取不到时返回空字符串
     */
    public static String getMacAddress() {
        try {
            // getNetworkInterfaces may return null when no interface is found, hence the null
            // check.
            for (Enumeration<NetworkInterface> nics = NetworkInterface.getNetworkInterfaces(); nics != null && nics.hasMoreElements();) {
                NetworkInterface nic = nics.nextElement();
                byte[] mac = nic.getHardwareAddress();
                if (nic.isLoopback() || !nic.isUp() || mac == null || mac.length == 0) {
                    continue;
                }
                StringBuffer address = new StringBuffer();
                for (int i = 0; i < mac.length; i++) {
                    if (i > 0) {
                        address.append("-");
                    }
                    // Masking with 0xff keeps bytes above 0x7F positive, so (byte) -1 prints as
                    // FF.
                    address.append(String.format("%02X", mac[i] & 0xff));
                }
                return address.toString();
            }
        } catch (SocketException e) {
            return "";
        }
        return "";
    }
}
