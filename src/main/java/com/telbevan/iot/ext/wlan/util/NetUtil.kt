/*
 * Each address reader returns null when Wi-Fi has no DHCP info.
 */
package com.telbevan.iot.ext.wlan.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import java.net.InetAddress

/**
 * The phone's current WLAN, from its Wi-Fi state (WifiManager / DhcpInfo). DhcpInfo holds IPv4
 * addresses as ints with the first octet in the low byte, e.g. 127.0.0.1 is 0x0100007F.
 */
object NetUtil {

    private fun wifiManager(context: Context): WifiManager {
        return context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    }

    fun isWlanConnected(context: Context): Boolean {
        val manager = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = manager.activeNetworkInfo
        // Requires an active network that is both Wi-Fi and connected.
        return info != null && info.type == ConnectivityManager.TYPE_WIFI && info.isConnected
    }

    fun getWifiGateIp(context: Context): String? {
        val dhcpInfo = wifiManager(context).dhcpInfo ?: return null
        // Returns null only when DhcpInfo is missing; a zero gateway still becomes 0.0.0.0.
        return toInetAddress(dhcpInfo.gateway).hostAddress
    }

    fun getWlanBroadcastAddress(context: Context): InetAddress? {
        val dhcpInfo = wifiManager(context).dhcpInfo ?: return null
        return toInetAddress((dhcpInfo.ipAddress and dhcpInfo.netmask) or dhcpInfo.netmask.inv())
    }

    fun getWlanAddress(context: Context): InetAddress? {
        val dhcpInfo = wifiManager(context).dhcpInfo ?: return null
        return toInetAddress(dhcpInfo.ipAddress)
    }

    private fun toInetAddress(address: Int): InetAddress {
        // Byte number it comes from bits it*8 upward, so 0x0101A8C0 gives C0 A8 01 01, which is
        // 192.168.1.1.
        val bytes = ByteArray(4) { (address shr (it * 8)).toByte() }
        return InetAddress.getByAddress(bytes)
    }
}
