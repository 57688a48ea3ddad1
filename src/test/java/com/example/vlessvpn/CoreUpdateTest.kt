package com.example.vlessvpn

import android.app.Application
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.example.vlessvpn.utils.CoreUpdater
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

/** Core updates from the GitHub releases stand-in (stubs/GitHubReleases.java) on this machine. */
@RunWith(RobolectricTestRunner::class)
class CoreUpdateTest {
    private val releases = Files.createTempDirectory("releases").toFile()
    private val port = ServerSocket(0).use { it.localPort }
    private val server: Process

    init {
        File(releases, "apernet/hysteria/app/v2.6.1").mkdirs()
        File(releases, "apernet/hysteria/app/v2.6.1/hysteria-android-arm64").writeText("#!/bin/sh\n")
        val mieru = File(releases, "enfein/mieru/v3.9.0").apply { mkdirs() }
        File(mieru, "mieru").writeText("#!/bin/sh\n")
        ProcessBuilder("tar", "czf", "mieru_3.9.0_android_arm64.tar.gz", "mieru").directory(mieru).start().waitFor()
        File(mieru, "mieru").delete()
        val java = ProcessHandle.current().info().command().get()
        server = ProcessBuilder(java, "stubs/GitHubReleases.java", releases.path, "$port").inheritIO().start()
        val deadline = System.currentTimeMillis() + 30_000
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure && System.currentTimeMillis() < deadline) Thread.sleep(100)
        CoreUpdater.githubApi = "http://127.0.0.1:$port/repos"
        CoreUpdater.githubDownload = "http://127.0.0.1:$port"
        AppLog.lines.value = emptyList()
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun stop() {
        server.destroy()
        releases.deleteRecursively()
    }

    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(20_000) { rule.waitForIdle(); condition() }
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun startCheckShowsUpdateDialog() {
        waitFor { shown("Доступно обновление") }
        assertTrue(shown("Hysteria2: bundled → 2.6.1") && shown("Mieru: bundled → 3.9.0"))
        rule.onNodeWithText("Позже").performClick()
        waitFor { !shown("Доступно обновление") }
    }

    @Test
    fun downloadInstallsBothCores() {
        waitFor { shown("Доступно обновление") }
        rule.onNodeWithText("Скачать").performClick()
        waitFor { AppLog.lines.value.containsAll(listOf("Hysteria2 обновлён до 2.6.1", "Mieru обновлён до 3.9.0")) }
        val app = ApplicationProvider.getApplicationContext<Application>()
        assertTrue(File(app.filesDir, "binaries/libhysteria2.so").canExecute() && File(app.filesDir, "binaries/mieru").canExecute())
        rule.onNodeWithContentDescription("Настройки").performClick()
        waitFor { shown("Hysteria2: 2.6.1") && shown("Mieru: 3.9.0") }
        assertEquals(emptyList<Any>(), runBlocking { CoreUpdater.checkForUpdates(app) }.filter { it.hasUpdate })
    }
}
