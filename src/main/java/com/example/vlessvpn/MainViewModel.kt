/*
 * Holds the dashboard's state as StateFlows and carries out its actions. Saved links, the selected
 * link and the external source URLs are stored in the "settings" SharedPreferences as
 * newline-joined strings and reloaded on construction. Ping results, loading flags, checked
 * external servers and pending core updates live only in memory. AppLog gathers lines from the
 * whole app into one list, and isConnected mirrors VlessVpnService.running. Connecting goes
 * through VpnService.prepare and, when consent is needed, back through
 * MainActivity.onActivityResult before startVpn hands the selected link to the service.
 */
package com.example.vlessvpn

import android.app.Activity
import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.vlessvpn.utils.CoreUpdater
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext

/** The app's log: the view model, the VPN service and the cores write here, the Логи tab shows it. */
object AppLog {
    /**
     * add only appends, and nothing here trims the list, so it grows for the life of the process.
     */
    val lines = MutableStateFlow(listOf<String>())

    fun add(line: String) {
        Log.i("VlessVpn", line)
        // update retries its lambda if another thread changed the value meanwhile, so lines added
        // at the same moment from the service and the core reader threads are not lost.
        lines.update { it + line }
    }
}

class MainViewModel(app: Application) : AndroidViewModel(app) {
    private val prefs = app.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * One link per line; an empty preference leaves an empty list once blank lines are dropped.
     */
    private val _savedConfigs = MutableStateFlow(prefs.getString("configs", "")!!.lines().filter { it.isNotBlank() })
    val savedConfigs: StateFlow<List<String>> = _savedConfigs.asStateFlow()
    private val _vlessLink = MutableStateFlow(prefs.getString("selected", "")!!)
    val vlessLink: StateFlow<String> = _vlessLink.asStateFlow()
    private val _pingResults = MutableStateFlow(mapOf<String, Long>())
    val pingResults: StateFlow<Map<String, Long>> = _pingResults.asStateFlow()
    private val _pingLoading = MutableStateFlow(mapOf<String, Boolean>())
    val pingLoading: StateFlow<Map<String, Boolean>> = _pingLoading.asStateFlow()
    private val _externalConfigs = MutableStateFlow(listOf<Pair<String, Long>>())
    val externalConfigs: StateFlow<List<Pair<String, Long>>> = _externalConfigs.asStateFlow()
    internal val _externalStatusText = MutableStateFlow("")
    val externalStatusText: StateFlow<String> = _externalStatusText.asStateFlow()
    private val _coreUpdates = MutableStateFlow(listOf<CoreUpdater.CoreInfo>())
    val coreUpdates: StateFlow<List<CoreUpdater.CoreInfo>> = _coreUpdates.asStateFlow()
    val logs: StateFlow<List<String>> = AppLog.lines
    val isConnected: StateFlow<Boolean> = VlessVpnService.running

    /**
     * Read from preferences on every access, not cached. Lines are trimmed and empty ones dropped,
     * and the setter writes asynchronously with apply.
     */
    var externalSourceUrls: List<String>
        get() = prefs.getString("external_sources", "")!!.lines().map { it.trim() }.filter { it.isNotEmpty() }
        set(value) = prefs.edit().putString("external_sources", value.joinToString("\n")).apply()

    init {
        CoreUpdater.loadUpdatedLibraries(app)
        checkCoreUpdates()
    }

    private fun log(line: String) = AppLog.add(line)

    /**
     * The flow changes first so the UI updates at once; apply then persists in the background.
     */
    private fun saveConfigs(configs: List<String>) {
        _savedConfigs.value = configs
        prefs.edit().putString("configs", configs.joinToString("\n")).apply()
    }

    /** Adds every line of [text] that is a link (clipboard, QR code, subscription) and selects the first. */
    fun addLinks(text: String?) {
        val links = text.orEmpty().lines().map { it.trim() }.filter { line -> validLinkPrefixes.any { line.startsWith(it) } }
        // log returns Unit, so this logs and leaves when no line matched a prefix.
        if (links.isEmpty()) return log("Ссылки не найдены")
        // distinct keeps the first occurrence, so saved links keep their order and new ones are
        // appended. The first found link is selected even when it was already saved.
        saveConfigs((savedConfigs.value + links).distinct())
        selectConfig(links.first())
        log("Добавлено ссылок: ${links.size}")
    }

    fun pasteFromClipboard() {
        val clip = getApplication<Application>().getSystemService(ClipboardManager::class.java)?.primaryClip
        // Only the first clip item is read. A missing or empty clip passes null, which addLinks
        // treats as text with no links.
        addLinks(clip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(getApplication())?.toString())
    }

    fun importSubscription(url: String) {
        viewModelScope.launch {
            // The fetch runs on the IO dispatcher, and the result is handled back on the view
            // model's main scope.
            val links = withContext(Dispatchers.IO) { fetchAndParseLinks(url.trim()) }
            if (links.isEmpty()) log("Не удалось импортировать $url") else addLinks(links.joinToString("\n"))
        }
    }

    fun selectConfig(config: String) {
        _vlessLink.value = config
        prefs.edit().putString("selected", config).apply()
    }

    fun deleteConfigFromHistory(config: String) = saveConfigs(savedConfigs.value - config)

    /** Host and port of a link: from its authority, or (mierus://) from its port parameter. */
    fun parseHostPort(link: String): Pair<String, Int>? {
        val uri = Uri.parse(link.trim())
        val port = uri.port.takeIf { it > 0 } ?: uri.getQueryParameter("port")?.substringBefore('-')?.toIntOrNull()
        val host = uri.host
        return if (host.isNullOrEmpty() || port == null) null else host to port
    }

    /** Milliseconds that a TCP connect to host:port takes, -1 when it fails. */
    suspend fun runFullPing(link: String, host: String, port: Int): Long = withContext(Dispatchers.IO) {
        try {
            Socket().use { socket ->
                val start = System.nanoTime()
                // The timer starts before InetSocketAddress resolves the host, so the result
                // includes name lookup. Any failure, including the 5000 ms connect timeout, turns
                // into -1.
                socket.connect(InetSocketAddress(host, port), 5000)
                (System.nanoTime() - start) / 1_000_000
            }
        } catch (e: Exception) {
            -1L
        }
    }

    fun checkServerPing(config: String) {
        viewModelScope.launch {
            // The loading flag is set before the check and removed after it. A link with no usable
            // host or port is recorded as -1 without any connection attempt.
            _pingLoading.update { it + (config to true) }
            val ping = parseHostPort(config)?.let { (host, port) -> runFullPing(config, host, port) } ?: -1L
            _pingResults.update { it + (config to ping) }
            _pingLoading.update { it - config }
        }
    }

    /**
     * Each saved link gets its own coroutine, so the checks run concurrently and finish in any
     * order.
     */
    fun checkAllPings() = savedConfigs.value.forEach { checkServerPing(it) }

    fun refreshExternalLists() {
        viewModelScope.launch {
            _externalStatusText.value = "Загрузка списков..."
            val allLinks = mutableListOf<String>()
            fetchAllExternalLinks(this, allLinks)
            val uniqueLinks = allLinks.distinct()
            val checked = mutableListOf<Pair<String, Long>>()
            checkAllLinks(this, uniqueLinks, Dispatchers.IO, Semaphore(10), AtomicInteger(), checked)
            // Ascending by the measured ping.
            _externalConfigs.value = checked.sortedBy { it.second }
            // Counts checked entries against distinct links, e.g. 12 of 40 fetched.
            _externalStatusText.value = "Доступно серверов: ${checked.size} из ${uniqueLinks.size}"
        }
    }

    fun connect(activity: Activity) {
        if (vlessLink.value.isBlank()) return log("Сервер не выбран")
        val consent = VpnService.prepare(activity)
        // prepare returns null when consent was already granted, so the service starts at once.
        // Otherwise startVpn runs later from MainActivity.onActivityResult.
        if (consent != null) activity.startActivityForResult(consent, VPN_REQUEST) else startVpn()
    }

    /** Starts the VPN service with the selected link (after the user's consent). */
    fun startVpn() {
        val app = getApplication<Application>()
        // The link is read when the intent is built, so changing the selection afterwards does not
        // affect this start.
        app.startService(Intent(app, VlessVpnService::class.java).putExtra(VlessVpnService.EXTRA_LINK, vlessLink.value))
    }

    fun disconnect() {
        val app = getApplication<Application>()
        // An intent without EXTRA_LINK is what the service treats as a stop request.
        app.startService(Intent(app, VlessVpnService::class.java))
    }

    fun checkCoreUpdates() {
        // Only cores with an update are kept, and a non-empty list makes the dashboard show the
        // update dialog.
        viewModelScope.launch { _coreUpdates.value = CoreUpdater.checkForUpdates(getApplication()).filter { it.hasUpdate } }
    }

    fun downloadUpdates() {
        val updates = coreUpdates.value
        // Cleared before downloading so the dialog closes at once; the loop uses the captured
        // list.
        _coreUpdates.value = emptyList()
        viewModelScope.launch {
            for (core in updates) {
                // Any entry not named Mieru is treated as Hysteria.
                if (core.name == "Mieru") CoreUpdater.updateMieru(getApplication(), ::log)
                else CoreUpdater.updateHysteria(getApplication(), ::log)
            }
        }
    }

    fun dismissUpdates() {
        _coreUpdates.value = emptyList()
    }

    companion object {
        const val VPN_REQUEST = 1
    }
}
