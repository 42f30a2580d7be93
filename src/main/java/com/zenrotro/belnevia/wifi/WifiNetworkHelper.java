/*
 * Wi-Fi helpers that report this device's IP and MAC address and send Wake-on-LAN packets.
 * Access-point state is read through a hidden WifiManager method by reflection. isApEnabled then
 * decides whether addresses come from the connection and DHCP info of a joined network or from the
 * first suitable local network interface. sendWakeOnLan builds the magic packet from parsed MAC
 * strings and sends it as one UDP datagram to a broadcast address. That address is computed from
 * the current network when connected or hosting, and otherwise resolved from the caller's string.
 */
package com.zenrotro.belnevia.wifi;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

public class WifiNetworkHelper {
    private final WifiManager wifiManager;

    public WifiNetworkHelper(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Picks the first IPv4 (4-byte) address of the first interface that is up, is not loopback,
     * virtual or point-to-point, and has a hardware address; returns null when none qualifies.
     */
    private InetAddress findLocalIpv4Address() throws SocketException {
        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
            NetworkInterface networkInterface = en.nextElement();
            if (networkInterface.isLoopback() || networkInterface.isVirtual() ||
                    !networkInterface.isUp() || networkInterface.isPointToPoint() ||
                    networkInterface.getHardwareAddress() == null) {
                continue;
            }
            Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
            while (inetAddresses.hasMoreElements()) {
                InetAddress inetAddress = inetAddresses.nextElement();
                if (inetAddress.getAddress().length == 4) {
                    return inetAddress;
                }
            }
        }
        return null;
    }

    private InetAddress findBroadcastAddress() throws SocketException, UnknownHostException {
        InetAddress broadcastAddress = null;

        if (!isApEnabled()) {
            DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
            if (dhcpInfo == null) {
                return null;
            }
            int broadcast = (dhcpInfo.ipAddress & dhcpInfo.netmask) | ~dhcpInfo.netmask;
            byte[] quads = new byte[4];
            for (int k = 0; k < 4; k++) {
                quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
            }
            broadcastAddress = InetAddress.getByAddress(quads);
        } else {
            InetAddress apInetAddress = findLocalIpv4Address();
            if (apInetAddress == null) {
                return null;
            }
            // When several addresses carry a broadcast, the last one listed wins.
            for (InterfaceAddress address : NetworkInterface.getByInetAddress(apInetAddress).getInterfaceAddresses()) {
                // IPv6 addresses have no broadcast address
                if (address.getBroadcast() != null) {
                    broadcastAddress = address.getBroadcast();
                }
            }
        }
        return broadcastAddress;
    }

    /**
     * Accepts six hex groups separated by colons or hyphens, such as 00:11:22:33:44:55 or
     * 00-11-22-33-44-55; any other group count or a non-hex group throws IllegalArgumentException.
     */
    private static byte[] parseMacAddress(String macStr) {
        byte[] macAddress = new byte[6];
        String[] hex = macStr.split("([:-])");
        if (hex.length != 6) {
            throw new IllegalArgumentException("Invalid MAC address.");
        }
        try {
            for (int index = 0; index < 6; index++) {
                int val = Integer.parseInt(hex[index], 16);
                macAddress[index] = (byte) val;
            }
        } catch (NumberFormatException nfe) {
            throw new IllegalArgumentException("Invalid hex digit in MAC address.");
        }
        return macAddress;
    }

    /**
     * The constant order matters: getApState indexes these by the numeric state, so 0 to 4 map to
     * disabling through failed.
     */
    public enum WifiApState {
        WIFI_AP_STATE_DISABLING,
        WIFI_AP_STATE_DISABLED,
        WIFI_AP_STATE_ENABLING,
        WIFI_AP_STATE_ENABLED,
        WIFI_AP_STATE_FAILED
    }

    private boolean isWifiConnected() {
        // A network id of -1 means no network is joined even though Wi-Fi is on.
        return wifiManager.isWifiEnabled() && wifiManager.getConnectionInfo().getNetworkId() != -1;
    }

    public String getIpAddress() {
        WifiInfo info = wifiManager.getConnectionInfo();
        // On a joined network the address comes from WifiInfo, and while hosting it is the first
        // local IPv4 address; missing info or a socket error yields 0.0.0.0.
        if (!isApEnabled()) {
            if (info != null) {
                return WifiService.formatIpAddress(info.getIpAddress());
            } else {
                return "0.0.0.0";
            }
        } else {
            try {
                InetAddress apInetAddress = findLocalIpv4Address();
                if (apInetAddress == null) {
                    return "0.0.0.0";
                }
                return apInetAddress.getHostAddress();
            } catch (SocketException ignored) {
            }
        }
        return "0.0.0.0";
    }

    public WifiApState getApState() {
        try {
            // Hidden API, looked up by reflection
            Method method = wifiManager.getClass().getMethod("getWifiApState");
            int state = (Integer) method.invoke(wifiManager);
            // States of 10 and above are shifted down by 10, so 13 becomes 3, ENABLED. Any value
            // still outside 0 to 4, including negatives, fails the array index, and that or any
            // reflection failure reports FAILED.
            if (state >= 10) {
                state = state - 10;
            }
            return WifiApState.class.getEnumConstants()[state];
        } catch (Exception e) {
            return WifiApState.WIFI_AP_STATE_FAILED;
        }
    }

    public String getMacAddress() {
        try {
            // Uses the same interface filter as findLocalIpv4Address, so the MAC reported belongs
            // to the interface whose address that method would pick.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface networkInterface = en.nextElement();
                if (networkInterface.isLoopback() || networkInterface.isVirtual() ||
                        !networkInterface.isUp() || networkInterface.isPointToPoint() ||
                        networkInterface.getHardwareAddress() == null) {
                    continue;
                }
                Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    InetAddress inetAddress = inetAddresses.nextElement();
                    if (inetAddress.getAddress().length == 4) {
                        byte[] mac = networkInterface.getHardwareAddress();
                        StringBuilder buf = new StringBuilder();
                        for (byte aMac : mac) {
                            // %02X on a byte prints its unsigned value, so -1 becomes FF; the
                            // trailing colon is removed afterwards, giving for example
                            // 0A:1B:2C:3D:4E:5F.
                            buf.append(String.format("%02X:", aMac));
                        }
                        if (buf.length() > 0) {
                            buf.deleteCharAt(buf.length() - 1);
                        }
                        return buf.toString();
                    }
                }
            }
        } catch (IOException ignored) {
        }
        // Null when no interface qualifies or enumeration fails.
        return null;
    }

    public boolean isApEnabled() {
        return getApState() == WifiApState.WIFI_AP_STATE_ENABLED;
    }

    /**
     * Returns false only when no broadcast address can be found; malformed MAC strings throw
     * IllegalArgumentException, and send errors propagate as IOException.
     */
    public boolean sendWakeOnLan(String broadcast, String target, int port, String secureOn) throws IOException {
        byte[] macBytes = parseMacAddress(target);
        // The magic packet is six 0xFF bytes followed by the target MAC sixteen times, 6 + 16 × 6
        // = 102 bytes; a SecureOn password adds six more, for 108.
        byte[] bytes = new byte[6 + 16 * macBytes.length];
        byte[] macBytesSecure = null;
        // An empty value or the all-z placeholder means no password is added.
        if (!TextUtils.isEmpty(secureOn) && !secureOn.equals("zz:zz:zz:zz:zz:zz")) {
            macBytesSecure = parseMacAddress(secureOn);
            bytes = new byte[6 + 16 * macBytes.length + macBytesSecure.length];
        }

        for (int i = 0; i < 6; i++) {
            bytes[i] = (byte) 0xff;
        }

        // i advances by the MAC length, so the copies start at offsets 6, 12, and so on up to 96.
        for (int i = 6; i < 6 + 16 * macBytes.length; i += macBytes.length) {
            System.arraycopy(macBytes, 0, bytes, i, macBytes.length);
        }

        if (macBytesSecure != null) {
            // The password fills the last six bytes, right after the sixteenth MAC copy.
            System.arraycopy(macBytesSecure, 0, bytes, bytes.length - macBytesSecure.length, macBytesSecure.length);
        }

        InetAddress address;
        // While joined or hosting, the computed broadcast is used and the broadcast argument is
        // ignored; otherwise the argument is resolved by name.
        if (isWifiConnected() || isApEnabled()) {
            address = findBroadcastAddress();
        } else {
            address = InetAddress.getByName(broadcast);
        }
        if (address == null) {
            return false;
        }
        DatagramPacket packet = new DatagramPacket(bytes, bytes.length, address, port);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(packet);
        }
        return true;
    }
}
