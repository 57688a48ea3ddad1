package com.example.vlessvpn

import java.net.HttpURLConnection
import java.net.URL

internal suspend fun MainViewModel.fetchSubscriptionContent(url: String): String {
    val connection = URL(url).openConnection() as HttpURLConnection
    connection.connectTimeout = 15000
    connection.readTimeout = 15000
    connection.setRequestProperty("User-Agent", "AnariseVPN/1.3.0")
    
    // Reads the whole body as UTF-8; an HTTP error status makes inputStream throw. The connection
    // is released either way.
    return try {
        connection.inputStream.reader(Charsets.UTF_8).buffered().use { it.readText() }
    } finally {
        connection.errorStream?.close()
        connection.disconnect()
    }
}
