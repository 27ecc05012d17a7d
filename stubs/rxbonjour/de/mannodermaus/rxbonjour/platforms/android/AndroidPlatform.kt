// Stand-in for RxBonjour's Android platform (no registry here serves RxBonjour): browses from the
// Wi-Fi address and holds a multicast lock while it does.
package de.mannodermaus.rxbonjour.platforms.android

import android.content.Context
import android.net.wifi.WifiManager
import de.mannodermaus.rxbonjour.Platform
import java.io.IOException
import java.net.InetAddress

class AndroidPlatform private constructor(context: Context) : Platform {
    private val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private var lock: WifiManager.MulticastLock? = null

    override fun start() {
        lock = wifiManager.createMulticastLock("RxBonjour").apply {
            setReferenceCounted(false)
            acquire()
        }
    }

    /** The Wi-Fi address, whose int keeps its first byte lowest. */
    override fun hostAddress(): InetAddress {
        val ip = wifiManager.connectionInfo.ipAddress
        if (ip == 0) throw IOException("No Wi-Fi connection")
        return InetAddress.getByAddress(ByteArray(4) { (ip shr (8 * it)).toByte() })
    }

    override fun stop() {
        lock?.release()
        lock = null
    }

    companion object {
        fun create(context: Context) = AndroidPlatform(context)
    }
}
