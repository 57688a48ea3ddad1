package com.example.vlessvpn.utils

import java.net.URLDecoder

object FormatterUtils {
    /** A link's name: its #fragment, else its scheme and server. */
    fun getDisplayLabel(link: String): String {
        val name = runCatching { URLDecoder.decode(link.substringAfter('#', ""), "UTF-8") }.getOrDefault("")
        if (name.isNotBlank()) return name.trim()
        val server = link.substringAfter("://").substringBefore('#').substringBefore('?').substringBefore('/').substringAfterLast('@')
        return "${link.substringBefore("://").uppercase()} $server"
    }
}
