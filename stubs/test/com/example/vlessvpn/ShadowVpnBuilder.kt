package com.example.vlessvpn

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * Stand-in for the device's VPN interface (Robolectric shadow of VpnService.Builder, registered in
 * robolectric.properties): the address calls are taken as they are, establish() hands back a real
 * descriptor (of /dev/null) in place of a tun device.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder

    @Implementation
    fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.open(File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE)
}
