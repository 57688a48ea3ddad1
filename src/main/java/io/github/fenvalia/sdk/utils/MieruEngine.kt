package io.github.fenvalia.sdk.utils

import android.content.Context
import android.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import org.json.JSONException
import org.json.JSONObject

/**
 * Manager for the Mieru client.
 *
 * Usage:
 * ```
 * MieruEngine.start(context, mieruConfigJson) { line -> Log.d(TAG, line) }
 * // ...
 * MieruEngine.stop()
 * ```
 *
 * The binary is looked up at `filesDir/binaries/mieru` first, then as `mieru`
 * in the app's native library directory.
 */
object MieruEngine {
    private const val TAG = "MieruEngine"
    private const val BINARY_NAME = "mieru"

    private var process: Process? = null

    @Volatile private var isRunning = false

    /**
     * Write the provided JSON config to a file, apply it, then start the Mieru client.
     */
    @Throws(IOException::class, InterruptedException::class, JSONException::class)
    fun start(context: Context, configJson: String, logCallback: ((String) -> Unit)? = null) {
        // Any earlier client is stopped first, so calling start twice never leaves two processes
        // running.
        stop()

        val dir = File(context.filesDir, "binaries")
        if (!dir.exists()) dir.mkdirs()

        val binary = getBinaryPath(context)
        if (!binary.exists()) {
            throw IllegalStateException("Mieru binary not found at ${binary.absolutePath}")
        }
        // Execute permission is granted to all users, not only the owner.
        binary.setExecutable(true, false)

        // Write config JSON file
        // Apply the configuration
        try {
            // Invalid JSON throws here, before any file is written. The config is written back
            // with two-space indentation.
            val json = JSONObject(configJson)
            val configFile = File(context.filesDir, "mieru_config.json")
            configFile.writeText(json.toString(2))
            val applyProcess =
                ProcessBuilder(binary.absolutePath, "apply", "config", configFile.absolutePath)
                    .directory(context.filesDir)
                    .redirectErrorStream(true)
                    .start()
            // The apply step's output is read while it runs; the client starts only after the
            // step has ended with status 0.
            // Log output from apply command if any
            val reader = BufferedReader(InputStreamReader(applyProcess.inputStream, Charsets.UTF_8))
            val output = reader.use { it.readText() }
            if (output.isNotEmpty()) {
                Log.d(TAG, "Apply config output: $output")
                logCallback?.invoke("[Mieru] $output")
            }
            val status = applyProcess.waitFor()
            if (status != 0) throw IOException("Mieru apply config failed with status $status")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to apply Mieru config", e)
            // The error is rethrown, so the client is not started.
            throw e
        }

        Log.i(TAG, "Starting Mieru client...")
        val pb =
            ProcessBuilder(binary.absolutePath, "start")
                .directory(context.filesDir)
                .redirectErrorStream(true)

        process = pb.start()
        // This is set only after the process has started.
        isRunning = true

        // Background log reader
        Thread({ readLog(logCallback) }, "MieruLogReader").start()

        Log.i(TAG, "Mieru process started")
    }

    private fun readLog(logCallback: ((String) -> Unit)?) {
        try {
            // If stop() has already cleared the process, this returns without reading. The loop
            // ends when the process output closes.
            val reader = BufferedReader(InputStreamReader(process?.inputStream ?: return, Charsets.UTF_8))
            reader.use {
                it.forEachLine { line ->
                    Log.d(TAG, line)
                    logCallback?.invoke("[Mieru] $line")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Log reader error", e)
        }
    }

    fun stop() {
        try {
            // SIGINT is sent first so the client can shut down on its own; if that fails,
            // destroy() still ends it.
            process?.let { proc ->
                try {
                    // Process.pid() is not available on every platform level, so it is looked up reflectively
                    Runtime.getRuntime().exec(
                        arrayOf("kill", "-SIGINT", proc.javaClass.getMethod("pid").invoke(proc).toString())
                    )
                } catch (e: Exception) {
                }

                try {
                    proc.destroy()
                    proc.waitFor()
                } catch (_: InterruptedException) {}
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping Mieru", e)
        } finally {
            // State is always cleared here, even when stopping throws.
            process = null
            isRunning = false
            Log.i(TAG, "Mieru stopped")
        }
    }

    fun isRunning(): Boolean = isRunning && process != null

    private fun getBinaryPath(context: Context): File {
        // Prefer runtime-updated binary if present
        val updatedBin = File(context.filesDir, "binaries/$BINARY_NAME")
        // A copy under filesDir takes priority over the binary in the native library directory.
        if (updatedBin.exists()) {
            Log.i(TAG, "Using updated Mieru binary: ${updatedBin.absolutePath}")
            return updatedBin
        }

        val nativeLibraryDir = context.applicationInfo.nativeLibraryDir
        return File(nativeLibraryDir, BINARY_NAME)
    }
}
