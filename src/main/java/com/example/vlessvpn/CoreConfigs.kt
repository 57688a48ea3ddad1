package com.example.vlessvpn

import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject

/** The config that each core gets for a link: it connects to the link's server and opens a SOCKS5 port on 127.0.0.1. */
object CoreConfigs {
    fun build(link: String, socksPort: Int): String {
        val uri = Uri.parse(link.trim())
        val host = uri.host.orEmpty()
        val user = uri.userInfo.orEmpty()
        // A missing parameter falls back to default, so q("sni", host) gives the host when the
        // link has no sni. A parameter that is present but empty stays empty.
        fun q(key: String, default: String = "") = uri.getQueryParameter(key) ?: default
        return when (uri.scheme) {
            "mieru", "mierus" -> {
                val profile = q("profile", "default")
                // A host made only of digits, dots and colons goes under ipAddress, and anything
                // else goes under domainName. An empty host also passes that check. The port comes
                // from the authority, or else from the port parameter cut before '-', so
                // port=2000-2010 gives 2000; a missing or non-numeric value throws
                // NumberFormatException.
                val server = JSONObject()
                    .put(if (host.all { it.isDigit() || it == '.' || it == ':' }) "ipAddress" else "domainName", host)
                    .put("portBindings", JSONArray().put(JSONObject().put("port", uri.port.takeIf { it > 0 } ?: q("port").substringBefore('-').toInt()).put("protocol", q("protocol", "TCP"))))
                // User info splits at the first colon: "alice:pw" gives the name alice and the
                // password pw, and user info without a colon gives an empty password.
                JSONObject()
                    .put("profiles", JSONArray().put(JSONObject()
                        .put("profileName", profile)
                        .put("user", JSONObject().put("name", user.substringBefore(':')).put("password", user.substringAfter(':', "")))
                        .put("servers", JSONArray().put(server))))
                    .put("activeProfile", profile)
                    .put("socks5Port", socksPort)
                    .put("loggingLevel", "INFO")
            }
            "hysteria2", "hy2" -> JSONObject()
                .put("server", uri.encodedAuthority.orEmpty().substringAfterLast('@'))
                .put("auth", user)
                .put("tls", JSONObject().put("sni", q("sni", host)).put("insecure", q("insecure") == "1"))
                .put("socks5", JSONObject().put("listen", "127.0.0.1:$socksPort"))
                .apply { if (q("obfs").isNotEmpty()) put("obfs", JSONObject().put("type", q("obfs")).put(q("obfs"), JSONObject().put("password", q("obfs-password")))) }
            "vless" -> {
                val security = q("security", "none")
                val network = q("type", "tcp")
                val stream = JSONObject().put("network", network).put("security", security)
                // With no security parameter, no TLS block is written. Any other value names the
                // block, so security=tls writes tlsSettings, and security=reality also adds the
                // pbk, sid and spx values.
                if (security != "none") stream.put("${security}Settings", JSONObject()
                    .put("serverName", q("sni", host)).put("fingerprint", q("fp", "chrome"))
                    .apply { if (security == "reality") put("publicKey", q("pbk")).put("shortId", q("sid")).put("spiderX", q("spx")) })
                // Only ws and grpc get transport settings; tcp and any other type keep just the
                // network name.
                if (network == "ws") stream.put("wsSettings", JSONObject().put("path", q("path", "/")).put("headers", JSONObject().put("Host", q("host", host))))
                if (network == "grpc") stream.put("grpcSettings", JSONObject().put("serviceName", q("serviceName")))
                val vnext = JSONObject().put("address", host).put("port", uri.port)
                    .put("users", JSONArray().put(JSONObject().put("id", user).put("encryption", q("encryption", "none")).put("flow", q("flow"))))
                JSONObject()
                    .put("inbounds", JSONArray().put(JSONObject().put("listen", "127.0.0.1").put("port", socksPort).put("protocol", "socks").put("settings", JSONObject().put("udp", true))))
                    .put("outbounds", JSONArray().put(JSONObject().put("protocol", "vless")
                        .put("settings", JSONObject().put("vnext", JSONArray().put(vnext))).put("streamSettings", stream)))
            }
            "naive+https" -> JSONObject()
                .put("listen", "socks://127.0.0.1:$socksPort")
                .put("proxy", link.trim().removePrefix("naive+").substringBefore('#'))
            else -> throw IllegalArgumentException("Неизвестная схема: ${uri.scheme}")
        }.toString(2)
    }
}
