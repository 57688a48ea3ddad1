package com.example.vlessvpn

import java.io.File

/**
 * Stand-in for hev-socks5-tunnel's Java binding (libhev-socks5-tunnel.so and its JNI class can't
 * be had here). It takes the service's two calls, reads the config it is given and logs; it moves
 * no packets between the interface and the SOCKS5 port.
 */
object Socks5Tunnel {
    fun start(configPath: String, tunFd: Int) =
        AppLog.add("[hev-socks5-tunnel] fd $tunFd, " + File(configPath).readLines().joinToString(" ") { it.trim() })

    fun stop() = AppLog.add("[hev-socks5-tunnel] stopped")
}
