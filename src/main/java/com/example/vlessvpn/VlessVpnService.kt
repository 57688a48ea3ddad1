/*
 * Runs the VPN as a started service. An intent carrying EXTRA_LINK starts a connection on a
 * background thread, and any other intent or a revoke stops it. start tears down the previous
 * session and builds the core's config. It then establishes a TUN interface that routes all IPv4
 * traffic and launches the core: mieru runs in-process through MieruEngine, and the others run as
 * child processes whose output goes to AppLog. Last, it starts Socks5Tunnel on the interface's
 * descriptor, pointed at the core's SOCKS port. start and stopCore are both synchronized on the
 * service and share the tunnel, core and running state, so a stop cannot run in the middle of a
 * start.
 */
package com.example.vlessvpn

import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.example.vlessvpn.utils.CoreUpdater
import io.github.fenvalia.sdk.utils.MieruEngine
import java.io.File
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.MutableStateFlow

/** The VPN: the interface, the core that serves the link's scheme, and hev-socks5-tunnel between them. */
class VlessVpnService : VpnService() {
    private var tunnel: ParcelFileDescriptor? = null
    private var core: Process? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val link = intent?.getStringExtra(EXTRA_LINK)
        // Starting runs off the main thread because it waits for the old core to exit and launches
        // processes.
        if (link == null) stopVpn() else thread(name = "VpnStart") { start(link) }
        return START_NOT_STICKY
    }

    @Synchronized
    private fun start(link: String) {
        try {
            // Clears any earlier session first, so switching links reuses the same port and file
            // names.
            stopCore()
            val scheme = link.substringBefore("://")
            val config = CoreConfigs.build(link, SOCKS_PORT)
            tunnel = Builder().setSession("VlessVPN").setMtu(MTU)
                .addAddress("10.8.0.2", 32).addRoute("0.0.0.0", 0).addDnsServer("1.1.1.1").establish()
                ?: throw IllegalStateException("VPN не разрешён")
            if (scheme.startsWith("mieru")) {
                MieruEngine.start(this, config, AppLog::add)
            } else {
                val configFile = File(filesDir, "$scheme.json").apply { writeText(config) }
                // CoreConfigs.build has already thrown for any unknown scheme, so this else covers
                // only hysteria2 and hy2. It prefers a binary installed by CoreUpdater over the
                // bundled library.
                val command = when (scheme) {
                    "vless" -> listOf(binary("xray"), "run", "-c")
                    "naive+https" -> listOf(binary("naive"))
                    else -> listOf(CoreUpdater.getUpdatedHysteriaPath(this)
                        ?: File(applicationInfo.nativeLibraryDir, "libhysteria2.so").path, "client", "-c")
                }
                // The config path is the last argument. Merging stderr into stdout lets one reader
                // thread capture both.
                val process = ProcessBuilder(command + configFile.path).directory(filesDir).redirectErrorStream(true).start()
                core = process
                // Ends quietly when stop closes the output, as MieruEngine's reader does.
                thread(name = "CoreLog") { runCatching { process.inputStream.bufferedReader().forEachLine { AppLog.add("[$scheme] $it") } } }
            }
            val tunnelConfig = File(filesDir, "hev-socks5-tunnel.yml")
            // The tunnel targets the same SOCKS_PORT the core listens on and uses the interface's
            // MTU.
            tunnelConfig.writeText("tunnel:\n  mtu: $MTU\nsocks5:\n  address: 127.0.0.1\n  port: $SOCKS_PORT\n  udp: udp\n")
            Socks5Tunnel.start(tunnelConfig.path, tunnel!!.fd)
            running.value = true
            AppLog.add("Подключено: ${link.substringBefore('#')}")
        } catch (e: Exception) {
            AppLog.add("Ошибка подключения: ${e.message}")
            // Any failure undoes what was already set up and stops the service.
            stopVpn()
        }
    }

    /** Like MieruEngine: filesDir/binaries first, then the native library directory. */
    private fun binary(name: String): String =
        File(filesDir, "binaries/$name").takeIf { it.exists() }?.path ?: File(applicationInfo.nativeLibraryDir, name).path

    @Synchronized
    private fun stopCore() {
        if (MieruEngine.isRunning()) MieruEngine.stop()
        // waitFor blocks until the process has exited, so the old core is gone before a new one
        // starts.
        core?.apply { destroy(); waitFor() }
        core = null
        if (tunnel != null) Socks5Tunnel.stop()
        tunnel?.close()
        tunnel = null
        // Logged only when a session was marked running, so cleanup after a failed start stays
        // quiet.
        if (running.value) AppLog.add("Отключено")
        running.value = false
    }

    private fun stopVpn() {
        stopCore()
        stopSelf()
    }

    override fun onRevoke() = stopVpn()

    override fun onDestroy() {
        stopCore()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_LINK = "link"
        const val SOCKS_PORT = 10808
        const val MTU = 1500
        /**
         * Shared for the whole process; MainViewModel exposes it as isConnected.
         */
        val running = MutableStateFlow(false)
    }
}
