/*
 * Gathers the device's identity and network details and uses them to join the device to a
 * companion server over HTTP. discoverServer probes candidate base URLs through alive until one
 * reports healthy. enroll exchanges a stored enrollment key for a token, server and user, and
 * register posts device details under a user and token. baseHttp normalizes the base before each
 * request, and network or parsing failures come back as null or false rather than being thrown.
 */
package com.obredor.companion

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.URL
import java.util.Collections
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object CompanionRegistrar {

    data class Enrollment(val token: String, val server: String, val user: String)


    /**
     * Shared by enroll and register, so each call waits at most four seconds to connect and four
     * to read; alive uses HttpURLConnection with its own shorter timeouts.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(4, TimeUnit.SECONDS)
        .build()

    /**
     * Falls back to "unknown" when the secure setting returns null.
     */
    fun deviceId(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"

    fun model(): String = "${Build.MANUFACTURER} ${Build.MODEL}".trim()

    /**
     * Takes the first IPv4 address, in enumeration order, on an up, non-loopback interface whose
     * name lacks "tailscale"; returns an empty string when none qualifies.
     */
    fun localIpv4(): String {
        val ifaces = Collections.list(NetworkInterface.getNetworkInterfaces())
        for (iface in ifaces) {
            if (!iface.isUp || iface.isLoopback) continue
            val n = iface.name.lowercase()
            if ("tailscale" in n) continue
            for (addr in Collections.list(iface.inetAddresses)) {
                if (addr is Inet4Address && !addr.isLoopbackAddress) return addr.hostAddress ?: ""
            }
        }
        return ""
    }

    fun tailscaleIpv4(): String {
        val ifaces = Collections.list(NetworkInterface.getNetworkInterfaces())
        for (iface in ifaces) {
            if (!iface.isUp) continue
            val n = iface.name.lowercase()
            for (addr in Collections.list(iface.inetAddresses)) {
                if (addr is Inet4Address && !addr.isLoopbackAddress) {
                    val ip = addr.hostAddress ?: ""
                    if ("tailscale" in n || ip.startsWith("100.")) return ip
                }
            }
        }
        return ""
    }

    /**
     * Interfaces without a hardware address are skipped; bytes 0x0A and 0xF3 format as "0a:f3".
     */
    fun macAddress(): String {
        val ifaces = Collections.list(NetworkInterface.getNetworkInterfaces())
        for (iface in ifaces) {
            if (!iface.isUp || iface.isLoopback) continue
            val n = iface.name.lowercase()
            if (n.startsWith("wlan") || n.startsWith("eth")) {
                val hw = iface.hardwareAddress ?: continue
                return hw.joinToString(":") { String.format("%02x", it) }
            }
        }
        return ""
    }

    fun baseHttp(base: String): String =
        base.trim().replace("wss://", "https://").replace("ws://", "http://").substringBefore("?").trimEnd('/')

    fun enroll(context: Context, base: String, profile: String): Enrollment? {
        val http = baseHttp(base)
        // Any profile other than "guest" returns null before a request is built.
        if (profile != "guest") return null
        // A missing key reads as empty and then stops at the blank check below.
        val enrollKey = context.getSharedPreferences("aris", Context.MODE_PRIVATE)
            .getString("enroll_key", "").orEmpty()
        if (http.isBlank() || enrollKey.isBlank()) return null
        val body = JSONObject()
            .put("device_id", deviceId(context))
            .put("profile", profile)
            .put("name", model())
            .put("local_ip", localIpv4())
            .put("tailscale_ip", tailscaleIpv4())
            .put("mac", macAddress())
            .put("model", model())
            .put("android", Build.VERSION.RELEASE)
            .put("app_version", "1.4")
        val req = Request.Builder()
            .url("$http/api/companion/enroll")
            .header("X-Aris-Enroll-Key", enrollKey)
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        // Any exception from the call or from JSON parsing becomes null through getOrNull.
        return runCatching {
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@runCatching null
                // A missing body parses as an empty object, which leaves the token blank and
                // yields null.
                val o = JSONObject(resp.body?.string() ?: "{}")
                val tok = o.optString("token")
                if (tok.isBlank()) return@runCatching null
                val srv = o.optString("server").ifBlank { http.replace("https://", "").replace("http://", "") }
                Enrollment(tok, srv, o.optString("user").ifBlank { profile })
            }
        }.getOrNull()
    }

    /**
     * Returns true only for a 2xx reply; the user goes in both the X-User-Id header and the body,
     * and exceptions yield false.
     */
    fun register(context: Context, base: String, user: String, token: String): Boolean {
        val http = baseHttp(base)
        if (http.isBlank()) return false
        val body = JSONObject()
            .put("device_id", deviceId(context))
            .put("name", model())
            .put("user", user)
            .put("local_ip", localIpv4())
            .put("tailscale_ip", tailscaleIpv4())
            .put("mac", macAddress())
            .put("model", model())
            .put("android", Build.VERSION.RELEASE)
            .put("app_version", "1.4")
        val req = Request.Builder()
            .url("$http/api/companion/register_device")
            .header("X-User-Id", user)
            .header("X-Aris-Token", token)
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        return runCatching {
            client.newCall(req).execute().use { it.isSuccessful }
        }.getOrDefault(false)
    }

    /**
     * Healthy only for a 2xx status whose body contains the exact text "ok":true, so a body of
     * {"ok": true} with a space counts as down.
     */
    private fun alive(http: String, timeoutMs: Int = 350): Boolean {
        return runCatching {
            val url = URL("$http/health")
            val c = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                instanceFollowRedirects = true
                requestMethod = "GET"
            }
            try {
                val code = c.responseCode
                val body = if (code in 200..299) c.inputStream.bufferedReader().readText() else ""
                code in 200..299 && body.contains("\"ok\":true")
            } finally {
                // Runs even when reading the body throws, so the connection is released before
                // runCatching maps the failure to false.
                c.disconnect()
            }
        }.getOrDefault(false)
    }

    /**
     * Returns the first base URL whose /health endpoint answers, trying the configured URL,
     * then loopback, then common hosts on the local subnet. Returns null if nothing answers.
     */
    fun discoverServer(): String? {
        // Insertion order fixes the probe order, and duplicates are probed once.
        val candidates = LinkedHashSet<String>()
        val pref = "https://companion-server.example".trim().trimEnd('/')
        if (pref.isNotBlank()) candidates.add(pref)
        candidates.add("http://127.0.0.1:8000")
        val lan = localIpv4()
        if (lan.isNotBlank()) {
            val base = lan.substringBeforeLast('.')
            listOf(".33", ".1", ".21", ".30", ".31", ".100", ".101").forEach { suf ->
                candidates.add("http://$base$suf:8000")
            }
        }
        for (h in candidates) {
            // Probes run one after another, so unreachable candidates add their timeouts to the
            // total wait.
            val to = if (h.startsWith("https://")) 1800 else 350
            if (alive(h, to)) return h
        }
        return null
    }
}
