package com.example.vlessvpn

import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.util.Base64
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.vlessvpn.utils.CoreUpdater
import com.sun.net.httpserver.HttpServer
import io.github.fenvalia.sdk.utils.MieruEngine
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import androidx.lifecycle.ViewModelProvider

@RunWith(RobolectricTestRunner::class)
class AppTest {
    init {
        CoreUpdater.githubApi = "http://127.0.0.1:9/repos" // no update server: the start-up check fails quietly
        AppLog.lines.value = emptyList()
        VlessVpnService.running.value = false
        // its cached factory would hand a new activity's view model the previous test's Application
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val listener = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val closedPort = ServerSocket(0).use { it.localPort }
    private val servers = mutableListOf<HttpServer>()
    private val up = "vless://id@127.0.0.1:${listener.localPort}?security=none#Up"
    private val down = "hy2://pw@127.0.0.1:$closedPort#Down"

    @After
    fun close() {
        listener.close()
        servers.forEach { it.stop(0) }
    }

    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(10_000) { rule.waitForIdle(); condition() }
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitText(text: String) = waitFor { shown(text) }
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun clickIcon(description: String) = rule.onNodeWithContentDescription(description).performClick()

    private fun serve(vararg pages: Pair<String, String>): String {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        for ((path, body) in pages) server.createContext(path) { exchange ->
            exchange.sendResponseHeaders(200, body.toByteArray().size.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
        servers += server
        return "http://127.0.0.1:${server.address.port}"
    }

    private fun paste(text: String) {
        app.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("", text))
        clickIcon("Вставить из буфера")
    }

    @Test
    fun startShowsDashboard() {
        listOf("Серверы", "Внешние", "Логи", "Список серверов пуст", "Подключить", "Вставить", "QR-код").forEach { waitText(it) }
        assertFalse(shown("Доступно обновление"))
    }

    @Test
    fun pasteAddsEveryLinkOnceSelectsFirstAndStores() {
        paste("just text")
        waitFor { AppLog.lines.value.contains("Ссылки не найдены") }
        paste("$up\njunk line\n$down")
        paste(up)
        waitText("Down")
        assertEquals(1, rule.onAllNodesWithText("Up").fetchSemanticsNodes().size)
        val stored = MainViewModel(app)
        assertEquals(listOf(up, down), stored.savedConfigs.value)
        assertEquals(up, stored.vlessLink.value)
    }

    @Test
    fun qrScanResultAddsLink() {
        clickIcon("Сканировать QR-код")
        val scan = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.intent.component?.className)
        shadowOf(rule.activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", up))
        waitText("Up")
    }

    private fun import(url: String) {
        clickIcon("Импорт подписки")
        if (url.isNotEmpty()) rule.onNodeWithText("URL подписки").performTextInput(url)
        click("Импорт")
    }

    @Test
    fun importSubscriptionPlainAndBase64() {
        val base = serve("/plain" to "$up\r\n\r\nnot a link\n", "/b64" to Base64.encodeToString(down.toByteArray(), Base64.NO_PADDING))
        import("")
        rule.onNodeWithText("URL подписки").assertExists()
        click("Отмена")
        import("$base/missing")
        waitFor { AppLog.lines.value.any { it.startsWith("Не удалось импортировать") } }
        assertTrue(shown("Список серверов пуст"))
        import("$base/plain")
        waitText("Up")
        import("$base/b64")
        waitText("Down")
    }

    @Test
    fun deleteRemovesServerFromListAndStorage() {
        paste(up)
        waitText("Up")
        clickIcon("Удалить")
        waitText("Список серверов пуст")
        assertEquals(emptyList<String>(), MainViewModel(app).savedConfigs.value)
    }

    @Test
    fun pingOneServer() {
        paste("$up\n$down")
        rule.onAllNodesWithContentDescription("Проверить пинг").onFirst().performClick()
        waitText("мс")
        assertFalse(shown("Нет ответа"))
    }

    @Test
    fun pingAllServers() {
        paste("$up\n$down")
        clickIcon("Проверить все пинги")
        waitText("мс")
        waitText("Нет ответа")
    }

    @Test
    fun connectWithNothingSelectedLogsWhy() {
        click("Подключить")
        assertTrue(AppLog.lines.value.contains("Сервер не выбран"))
        assertEquals(null, shadowOf(rule.activity).nextStartedActivityForResult)
    }

    private val service by lazy { Robolectric.buildService(VlessVpnService::class.java).create() }
    private fun runService() = service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 1)

    private fun connect(link: String, binary: String, core: String = File("stubs/core").readText(), connected: String = "Отключить") {
        File(app.filesDir, "binaries").mkdirs()
        File(app.filesDir, "binaries/$binary").apply { writeText(core) }.setExecutable(true)
        paste(link)
        click(link.substringAfter('#'))
        val consent = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        runService()
        waitText(connected)
    }

    private fun coreRunning() = ProcessHandle.current().descendants().anyMatch { "binaries/" in it.info().commandLine().orElse("") }

    @Test
    fun connectStartsMieruCoreWithLinkConfig() {
        connect("mierus://alice:secret@127.0.0.1?port=2027&protocol=TCP#Mieru", "mieru")
        assertTrue(MieruEngine.isRunning() && coreRunning())
        listOf("\"name\": \"alice\"", "\"port\": 2027", "\"ipAddress\": \"127.0.0.1\"", "[hev-socks5-tunnel]").forEach { line ->
            waitFor { AppLog.lines.value.any { line in it } }
        }
        click("Логи")
        waitText("[Mieru]")
        click("Отключить")
        runService()
    }

    @Test
    fun mieruIsNotStartedWhenApplyingItsConfigFails() {
        connect("mieru://a:b@127.0.0.1:2027#M", "mieru", "#!/bin/sh\n[ \"\$1\" = apply ] && { echo bad config; exit 1; }\nexec sleep 30\n", "Подключить")
        waitFor { AppLog.lines.value.any { it.startsWith("Ошибка подключения: Mieru apply config failed") } }
        assertFalse(MieruEngine.isRunning() || coreRunning())
    }

    @Test
    fun disconnectStopsCore() {
        connect("hy2://pw@127.0.0.1:443#Hy", "libhysteria2.so")
        assertTrue(coreRunning())
        val logFailures = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> logFailures += e }
        click("Отключить")
        runService()
        waitText("Подключить")
        assertFalse(coreRunning())
        // The core's log reader ends without an uncaught exception, which would end the app.
        Thread.getAllStackTraces().keys.filter { it.name == "CoreLog" }.forEach { it.join(5000) }
        Thread.setDefaultUncaughtExceptionHandler(handler)
        assertEquals(listOf<Throwable>(), logFailures)
    }

    @Test
    fun externalListsKeepAnsweringLinksOnceSortedByPing() {
        val base = serve("/a" to Base64.encodeToString("$up\n$down".toByteArray(), Base64.DEFAULT), "/b" to "$up\n")
        clickIcon("Настройки")
        rule.onNodeWithText("Внешние источники (по одному в строке)").performTextInput("$base/a\n$base/missing\n$base/b")
        click("Сохранить")
        click("Внешние")
        clickIcon("Обновить списки")
        waitText("Доступно серверов: 1 из 2")
        assertEquals(1, rule.onAllNodesWithText("Up").fetchSemanticsNodes().size)
        assertFalse(shown("Down"))
    }

    @Test
    fun logsTabShowsCopiesAndSharesLines() {
        click("Логи")
        waitText("Логи отсутствуют")
        click("Подключить")
        waitText("Сервер не выбран")
        click("Скопировать")
        assertEquals("Сервер не выбран", app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        click("Поделиться")
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Сервер не выбран", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun linksBecomeCoreConfigs() {
        val mieru = JSONObject(CoreConfigs.build("mieru://bob:pw@example.org:6000#x", 1080))
        val profile = mieru.getJSONArray("profiles").getJSONObject(0)
        assertEquals("bob", profile.getJSONObject("user").getString("name"))
        assertEquals("example.org", profile.getJSONArray("servers").getJSONObject(0).getString("domainName"))
        assertEquals(1080, mieru.getInt("socks5Port"))

        val hy = JSONObject(CoreConfigs.build("hysteria2://pass@h.example:443/?sni=s.example&insecure=1&obfs=salamander&obfs-password=o#n", 1080))
        assertEquals("h.example:443", hy.getString("server"))
        assertEquals("pass", hy.getString("auth"))
        assertEquals("s.example", hy.getJSONObject("tls").getString("sni"))
        assertTrue(hy.getJSONObject("tls").getBoolean("insecure"))
        assertEquals("o", hy.getJSONObject("obfs").getJSONObject("salamander").getString("password"))
        assertEquals("127.0.0.1:1080", hy.getJSONObject("socks5").getString("listen"))

        val vless = JSONObject(CoreConfigs.build("vless://uuid@v.example:8443?type=ws&path=%2Fws&security=reality&pbk=key&sid=ab&sni=r.example#n", 1080))
        val out = vless.getJSONArray("outbounds").getJSONObject(0)
        val server = out.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
        assertEquals(8443, server.getInt("port"))
        assertEquals("uuid", server.getJSONArray("users").getJSONObject(0).getString("id"))
        val stream = out.getJSONObject("streamSettings")
        assertEquals("key", stream.getJSONObject("realitySettings").getString("publicKey"))
        assertEquals("/ws", stream.getJSONObject("wsSettings").getString("path"))
        assertEquals(1080, vless.getJSONArray("inbounds").getJSONObject(0).getInt("port"))

        val naive = JSONObject(CoreConfigs.build("naive+https://u:p@n.example:443#name", 1080))
        assertEquals("https://u:p@n.example:443", naive.getString("proxy"))
        assertEquals("socks://127.0.0.1:1080", naive.getString("listen"))
    }

    @Test
    fun hostAndPortOfLinks() {
        val vm = MainViewModel(app)
        assertEquals("h.example" to 443, vm.parseHostPort("vless://id@h.example:443?x=1#n"))
        assertEquals("1.2.3.4" to 6666, vm.parseHostPort("mierus://u:p@1.2.3.4?port=6666-6670&protocol=TCP"))
        assertEquals(null, vm.parseHostPort("hy2://pw@host-without-port"))
    }
}
