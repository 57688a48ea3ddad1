/*
 * Downloads a subscription, decodes it from base64 when possible, and keeps the last 50 lines that
 * start with a supported prefix; any failure gives an empty list.
 */
package com.example.vlessvpn

import android.util.Base64
import android.util.Log

internal val validLinkPrefixes = listOf("vless://", "naive+https://", "hysteria2://", "hy2://", "mieru://", "mierus://")

internal suspend fun MainViewModel.fetchAndParseLinks(url: String): List<String> {
    try {
        // Subscriptions may be base64-encoded; fall back to the raw text if decoding fails.
        val text = fetchSubscriptionContent(url).let { content ->
            try {
                val base64 = content.trim()
                // Restores stripped padding: length 10 (remainder 2) gets "==", 11 gets "=", and
                // other lengths stay as they are.
                val padded = when (base64.length % 4) {
                    2 -> "$base64=="
                    3 -> "$base64="
                    else -> base64
                }
                String(Base64.decode(padded, Base64.DEFAULT))
            } catch (e: Exception) {
                content
            }
        }
        // Splitting on runs of CR/LF drops blank lines, and takeLast keeps the final 50 matches.
        return text
            .split(Regex("[\r\n]+"))
            .map { it.trim() }
            .filter { line -> validLinkPrefixes.any { line.startsWith(it) } }
            .takeLast(50)
    } catch (e: Exception) {
        Log.e("ExternalConfigs", "Ошибка загрузки $url: ${e.message}")
        return emptyList()
    }
}
