/*
 * Checks the latest release tags of two native cores through a releases API, downloads new builds
 * into a private binaries folder and records the installed version of each core in shared
 * preferences. checkForUpdates compares each stripped tag with the stored version. The update
 * methods look the tag up again, download the file, mark it executable and save the version only
 * once the file is in place. loadUpdatedLibraries and getUpdatedHysteriaPath then read back from
 * that same folder, so the file names written and read must match. The suspend functions do their
 * network and file work on the IO dispatcher.
 */
package com.example.vlessvpn.utils

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * CoreUpdater — обновление ядер Hysteria2 и Mieru через GitHub Releases API.
 *
 * Бинарники скачиваются в filesDir/binaries и запускаются оттуда.
 */
object CoreUpdater {

    private const val TAG = "CoreUpdater"
    // Settings: the GitHub API and release download addresses (system properties github.api and github.download).
    var githubApi = System.getProperty("github.api") ?: "https://api.github.com/repos"
    var githubDownload = System.getProperty("github.download") ?: "https://github.com"
    private const val USER_AGENT = "AnariseVPN/1.3.0"
    private const val PREFS_NAME = "core_versions"

    /**
     * currentVersion holds "bundled" when no version is stored. hasUpdate is true when the
     * stripped latest tag differs from the stored string.
     */
    data class CoreInfo(
        val name: String,
        val repo: String,
        val currentVersion: String,
        val latestVersion: String,
        val hasUpdate: Boolean
    )

    // ─── Версии ───

    private fun getBinariesDir(context: Context): File {
        val dir = File(context.filesDir, "binaries")
        /**
         * The folder is created on demand, so every caller receives a directory path. mkdirs also
         * creates any missing parent folders.
         */
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    private fun getVersionPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    fun getInstalledVersion(context: Context, core: String): String {
        // Returns an empty string when nothing is recorded. A non-empty latest version never
        // equals it, so the first successful check always reports an update.
        return getVersionPrefs(context).getString(core, "") ?: ""
    }

    private fun setInstalledVersion(context: Context, core: String, version: String) {
        // apply writes to disk asynchronously, but the new value can be read at once through
        // getInstalledVersion.
        getVersionPrefs(context).edit().putString(core, version).apply()
    }

    // ─── GitHub Releases API ───

    /**
     * Получает последнюю версию из GitHub Releases.
     * Возвращает tag_name или пустую строку при ошибке.
     */
    private fun getLatestGitHubTag(repo: String): String {
        // Every failure collapses to an empty string, and callers treat that as an unknown
        // version. This includes a malformed URL, a network error, invalid JSON and any non-200
        // status such as 404.
        return try {
            val url = URL("$githubApi/$repo/releases/latest")
            val conn = url.openConnection() as HttpURLConnection
            conn.setRequestProperty("User-Agent", USER_AGENT)
            conn.connectTimeout = 10_000
            conn.readTimeout = 10_000

            if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                val json = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { it.readText() }
                // optString yields an empty string when the response has no tag_name field.
                JSONObject(json).optString("tag_name", "")
            } else {
                ""
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get latest tag for $repo: ${e.message}")
            ""
        }
    }

    /**
     * Скачивает файл по URL.
     */
    private fun downloadFile(url: String, dest: File) {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.setRequestProperty("User-Agent", USER_AGENT)
        // These timeouts are longer than in the tag lookup. readTimeout limits each blocking read,
        // not the whole transfer.
        conn.connectTimeout = 30_000
        conn.readTimeout = 60_000
        conn.connect()

        if (conn.responseCode != HttpURLConnection.HTTP_OK) {
            // Throwing here sends control to the caller's catch block, so the new version is never
            // saved.
            throw Exception("HTTP ${conn.responseCode} for $url")
        }

        // Streams straight into dest and replaces any previous file of that name.
        conn.inputStream.use { input ->
            FileOutputStream(dest).use { output ->
                input.copyTo(output)
            }
        }
    }

    /**
     * Извлекает файл из ZIP архива.
     */
    private fun extractZipEntry(zipFile: File, entryName: String, destFile: File) {
        ZipInputStream(FileInputStream(zipFile)).use { zis ->
            var entry = zis.nextEntry
            while (entry != null) {
                if (entry.name.endsWith(entryName) || entry.name == entryName) {
                    FileOutputStream(destFile).use { output ->
                        zis.copyTo(output)
                    }
                    return
                }
                entry = zis.nextEntry
            }
            throw Exception("Entry $entryName not found in zip")
        }
    }

    // ─── Публичный API ───

    /**
     * Проверяет обновления всех ядер.
     * Возвращает список [CoreInfo] с информацией о текущих и последних версиях.
     */
    suspend fun checkForUpdates(context: Context): List<CoreInfo> = withContext(Dispatchers.IO) {
        val results = mutableListOf<CoreInfo>()

        // Hysteria2
        val hysteriaRepo = "apernet/hysteria"
        val hysteriaTag = getLatestGitHubTag(hysteriaRepo)
        // Strips prefixes in order. For example, "app/v2.5.0" becomes "2.5.0", and "v2.5.0" also
        // becomes "2.5.0".
        val hysteriaLatest = hysteriaTag.removePrefix("app/").removePrefix("v")
        val hysteriaInstalled = getInstalledVersion(context, "hysteria")
        // This core is always listed. When its tag lookup fails, the entry has an empty latest
        // version and hasUpdate is false.
        results.add(
            CoreInfo(
                name = "Hysteria2",
                repo = hysteriaRepo,
                currentVersion = hysteriaInstalled.ifEmpty { "bundled" },
                latestVersion = hysteriaLatest,
                hasUpdate = hysteriaTag.isNotEmpty() && hysteriaLatest != hysteriaInstalled
            )
        )

        // Mieru
        val mieruRepo = "enfein/mieru"
        val mieruTag = getLatestGitHubTag(mieruRepo)
        val mieruLatest = mieruTag.removePrefix("v")
        val mieruInstalled = getInstalledVersion(context, "mieru")
        // Unlike the first core, this entry is left out entirely when no tag comes back.
        if (mieruTag.isNotEmpty()) {
            results.add(
                CoreInfo(
                    name = "Mieru",
                    repo = mieruRepo,
                    currentVersion = mieruInstalled.ifEmpty { "bundled" },
                    latestVersion = mieruLatest,
                    hasUpdate = mieruLatest != mieruInstalled
                )
            )
        }

        results
    }

    /**
     * Обновляет Hysteria2 до последней версии.
     */
    suspend fun updateHysteria(context: Context, onProgress: ((String) -> Unit)? = null): Boolean = withContext(Dispatchers.IO) {
        try {
            // The tag is fetched again rather than taken from checkForUpdates. The version
            // installed is whatever is latest at this moment.
            val tag = getLatestGitHubTag("apernet/hysteria")
            if (tag.isEmpty()) {
                onProgress?.invoke("Не удалось получить версию Hysteria2")
                return@withContext false
            }
            val version = tag.removePrefix("app/").removePrefix("v")
            onProgress?.invoke("Скачивание Hysteria2 $version...")

            // Скачиваем Android arm64 бинарник
            val downloadUrl = "$githubDownload/apernet/hysteria/releases/download/$tag/hysteria-android-arm64"
            val destDir = getBinariesDir(context)
            // The name matches the one getUpdatedHysteriaPath looks up.
            val destFile = File(destDir, "libhysteria2.so")

            downloadFile(downloadUrl, destFile)
            // Passing false as the second argument grants execute permission to all users, not
            // only the owner.
            destFile.setExecutable(true, false)

            // Reached only after the download succeeded, because any exception skips straight to
            // the catch block.
            setInstalledVersion(context, "hysteria", version)
            onProgress?.invoke("Hysteria2 обновлён до $version")
            Log.i(TAG, "Hysteria2 updated to $version")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to update Hysteria2: ${e.message}")
            onProgress?.invoke("Ошибка обновления Hysteria2: ${e.message}")
            false
        }
    }

    /**
     * Обновляет Mieru до последней версии.
     */
    suspend fun updateMieru(context: Context, onProgress: ((String) -> Unit)? = null): Boolean = withContext(Dispatchers.IO) {
        try {
            val tag = getLatestGitHubTag("enfein/mieru")
            if (tag.isEmpty()) {
                onProgress?.invoke("Не удалось получить версию Mieru")
                // Returns from the whole withContext block, so the catch block does not run and no
                // error message is sent.
                return@withContext false
            }
            val version = tag.removePrefix("v")
            onProgress?.invoke("Скачивание Mieru $version...")

            // Скачиваем архив Android arm64
            val downloadUrl = "$githubDownload/enfein/mieru/releases/download/$tag/mieru_${version}_android_arm64.tar.gz"
            val destDir = getBinariesDir(context)
            val tarFile = File(destDir, "mieru.tar.gz")

            // The finally block deletes the archive whether or not extraction succeeds. Exceptions
            // still propagate to the outer catch, which returns false.
            try {
                downloadFile(downloadUrl, tarFile)
                onProgress?.invoke("Распаковка Mieru...")

                // Распаковываем tar.gz системной утилитой tar
                val process = Runtime.getRuntime().exec(arrayOf("tar", "xzf", tarFile.absolutePath, "-C", destDir.absolutePath))
                // Blocks the IO thread until tar exits, so the executable check below sees the
                // extracted files.
                process.waitFor()

                val extractedBin = File(destDir, "mieru")
                // Acts only when the archive places a file named mieru at the top level of the
                // folder.
                if (extractedBin.exists()) {
                    extractedBin.setExecutable(true, false)
                }

                setInstalledVersion(context, "mieru", version)
                onProgress?.invoke("Mieru обновлён до $version")
                Log.i(TAG, "Mieru updated to $version")
            } finally {
                tarFile.delete()
            }
            // Reached after the finally block has removed the archive.
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to update Mieru: ${e.message}")
            onProgress?.invoke("Ошибка обновления Mieru: ${e.message}")
            false
        }
    }

    /**
     * Загружает обновленные .so библиотеки из binaries/, если они есть.
     */
    fun loadUpdatedLibraries(context: Context) {
        // Each library is loaded independently, in the order vyom, hev, xray. Only
        // UnsatisfiedLinkError is caught, so one failed load is logged and the next library is
        // still tried.
        val binDir = getBinariesDir(context)
        val xrayUpdated = File(binDir, "libxray.so")
        val vyomUpdated = File(binDir, "libvyom-v2ray.so")
        val hevUpdated = File(binDir, "libhev-socks5-tunnel.so")

        // Обновленные .so загружаются по полному пути; при ошибке остаётся встроенная версия.
        if (vyomUpdated.exists()) {
            try {
                // Runtime.load takes an absolute file path, unlike loadLibrary, which resolves a
                // bare name.
                Runtime.getRuntime().load(vyomUpdated.absolutePath)
                Log.i(TAG, "Loaded updated libvyom-v2ray.so")
            } catch (e: UnsatisfiedLinkError) {
                Log.w(TAG, "Failed to load updated libvyom-v2ray.so, using bundled: ${e.message}")
            }
        }
        if (hevUpdated.exists()) {
            try {
                Runtime.getRuntime().load(hevUpdated.absolutePath)
                Log.i(TAG, "Loaded updated libhev-socks5-tunnel.so")
            } catch (e: UnsatisfiedLinkError) {
                Log.w(TAG, "Failed to load updated libhev-socks5-tunnel.so, using bundled: ${e.message}")
            }
        }
        if (xrayUpdated.exists()) {
            try {
                Runtime.getRuntime().load(xrayUpdated.absolutePath)
                Log.i(TAG, "Loaded updated libxray.so")
            } catch (e: UnsatisfiedLinkError) {
                Log.w(TAG, "Failed to load updated libxray.so, using bundled: ${e.message}")
            }
        }
    }

    /**
     * Возвращает путь к обновленному Hysteria2 бинарнику или null.
     */
    fun getUpdatedHysteriaPath(context: Context): String? {
        val file = File(getBinariesDir(context), "libhysteria2.so")
        // Returns null until a download has created the file.
        return if (file.exists()) file.absolutePath else null
    }
}
