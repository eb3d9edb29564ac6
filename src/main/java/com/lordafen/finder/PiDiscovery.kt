/*
 * Finds an IRL StreamPilot device on the local network by two routes that run side by side: mDNS
 * discovery of "_http._tcp." services with a matching name, and a sweep of the phone's own /24
 * subnet on ports 80 and 8080. Both routes query GET /api/access on a candidate host and collect
 * the "address" values from its "interfaces" array. Each hit is passed to onEndpoint on the Main
 * dispatcher. start() takes a Wi-Fi multicast lock and sets up discovery; stop() sets the stopped
 * flag, ends discovery and releases the lock.
 */
package com.lordafen.finder

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.json.JSONObject

/**
 * onEndpoint is called once per hit and per route, so a host found by both mDNS and the scan is
 * reported twice.
 */
internal class PiDiscovery(
    private val context: Context,
    private val scope: CoroutineScope,
    private val onEndpoint: (PiEndpoint) -> Unit,
    private val onStatus: (String) -> Unit
) {
    private val nsd = context.getSystemService(NsdManager::class.java)
    private var multicastLock: WifiManager.MulticastLock? = null
    private var listener: NsdManager.DiscoveryListener? = null
    /**
     * Checked just before results are handed out, so work still in flight after stop() is dropped
     * rather than reported.
     */
    private var stopped = false

    // A new listener per resolve: NsdManager refuses one that is still in use by a pending resolve.
    private val resolveListener get() = object : NsdManager.ResolveListener {
        override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) = Unit

        override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
            val host = serviceInfo.host?.hostAddress ?: return
            // A resolved port of 0 or below falls back to 80.
            val port = if (serviceInfo.port > 0) serviceInfo.port else 80
            scope.launch(Dispatchers.IO) {
                // If /api/access gives nothing, the resolved host itself becomes the only address,
                // so an mDNS hit is always reported even when the API call fails.
                val streams = fetchAddresses(host, port).ifEmpty { listOf(host) }
                scope.launch(Dispatchers.Main) {
                    // Checked again on Main, so a stop() that lands between the fetch and this
                    // dispatch still discards the result.
                    if (!stopped) {
                        onEndpoint(PiEndpoint("IRL StreamPilot", host, port, "mDNS", streams))
                    }
                }
            }
        }
    }

    fun start() {
        stopped = false
        acquireMulticastLock()
        val discoveryListener = object : NsdManager.DiscoveryListener {
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
            override fun onDiscoveryStarted(serviceType: String) = Unit
            override fun onDiscoveryStopped(serviceType: String) = Unit
            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                // Only service names containing either spelling, matched case-insensitively, are
                // resolved; other HTTP services are ignored.
                if (isStreamPilotService(serviceInfo)) {
                    try {
                        // A failing resolve is swallowed and that service is skipped.
                        nsd.resolveService(serviceInfo, resolveListener)
                    } catch (_: Exception) {
                    }
                }
            }

            override fun onServiceLost(serviceInfo: NsdServiceInfo) = Unit
        }
        listener = discoveryListener

        try {
            nsd.discoverServices("_http._tcp.", NsdManager.PROTOCOL_DNS_SD, discoveryListener)
        } catch (_: Exception) {
            // A failed mDNS start only changes the status text; the subnet scan below still runs.
            onStatus("mDNS-Suche nicht verfügbar – lokaler Netzwerkscan läuft …")
        }
        // The scan starts after 500 ms whether or not mDNS started.
        scope.launch {
            delay(500)
            scanLocalNetwork()
        }
    }

    fun stop() {
        stopped = true
        listener?.let { active ->
            runCatching { nsd.stopServiceDiscovery(active) }
        }
        listener = null
        // The lock is not reference-counted, so this single release frees it.
        multicastLock?.takeIf { it.isHeld }?.release()
        multicastLock = null
    }

    private fun isStreamPilotService(info: NsdServiceInfo): Boolean =
        info.serviceName.contains("IRL StreamPilot", true) ||
            info.serviceName.contains("irl-streampilot", true)

    private suspend fun scanLocalNetwork() {
        if (stopped) return
        onStatus("mDNS-Suche läuft – lokale IP-Adressen werden zusätzlich geprüft …")
        val localAddress = localIpv4() ?: return
        val prefix = localAddress.substringBeforeLast('.', missingDelimiterValue = "")
        if (prefix.isEmpty()) return

        // At most 24 probes run at once. Each probe can spend up to 280 ms per port on connecting
        // before the HTTP timeouts apply.
        val semaphore = Semaphore(24)
        val checks = (1..254)
            .map { "$prefix.$it" }
            .filter { it != localAddress }
            .map { candidate ->
                scope.async(Dispatchers.IO) {
                    semaphore.withPermit { probe(candidate) }
                }
            }
        // Waits for all 253 probes, so scan hits are reported together only after the whole sweep
        // ends.
        val found = checks.awaitAll().filterNotNull()
        found.forEach { endpoint ->
            if (!stopped) {
                scope.launch(Dispatchers.Main) { onEndpoint(endpoint) }
            }
        }
        // This message depends only on the scan, not on anything mDNS reported.
        if (!stopped && found.isEmpty()) {
            onStatus("Kein Pi gefunden. Prüfe WLAN oder gib die IP manuell ein.")
        }
    }

    private fun probe(host: String): PiEndpoint? {
        // Port 80 is tried first. The first port that accepts a connection and returns at least
        // one address wins.
        for (port in listOf(80, 8080)) {
            val reachable = try {
                // use closes the socket right away; the connect only tests reachability.
                Socket().use { it.connect(InetSocketAddress(host, port), 280); true }
            } catch (_: Exception) {
                false
            }
            if (!reachable) continue
            val addresses = try {
                fetchAddresses(host, port)
            } catch (_: Exception) {
                emptyList()
            }
            if (addresses.isNotEmpty()) {
                return PiEndpoint("IRL StreamPilot", host, port, "lokaler Netzwerkscan", addresses)
            }
        }
        return null
    }

    private fun fetchAddresses(host: String, port: Int): List<String> {
        val connection = try {
            (URL("http://$host:$port/api/access").openConnection() as HttpURLConnection).apply {
                connectTimeout = 700
                readTimeout = 1_200
                requestMethod = "GET"
                useCaches = false
            }
        } catch (_: Exception) {
            return emptyList()
        }
        return try {
            // A non-2xx status returns empty, and the finally block still disconnects.
            if (connection.responseCode !in 200..299) return emptyList()
            val body = BufferedReader(InputStreamReader(connection.inputStream)).use { it.readText() }
            val json = JSONObject(body)
            buildList {
                val interfaces = json.optJSONArray("interfaces")
                if (interfaces != null) {
                    for (index in 0 until interfaces.length()) {
                        // A missing or non-object entry becomes an empty string and is skipped.
                        // Duplicates are skipped too, and order is kept.
                        val address = interfaces.optJSONObject(index)?.optString("address").orEmpty()
                        if (address.isNotBlank() && address !in this) add(address)
                    }
                }
            }
        } catch (_: Exception) {
            // Malformed JSON or an I/O error yields an empty list.
            emptyList()
        } finally {
            connection.disconnect()
        }
    }

    private fun localIpv4(): String? = try {
        NetworkInterface.getNetworkInterfaces().toList()
            .flatMap { it.inetAddresses.toList() }
            .filterIsInstance<Inet4Address>()
            .firstOrNull { !it.isLoopbackAddress && it.isSiteLocalAddress }
            ?.hostAddress
    } catch (_: Exception) {
        null
    }

    private fun acquireMulticastLock() {
        // Without a WifiManager no lock is taken, and discovery still proceeds.
        val wifi = context.applicationContext.getSystemService(WifiManager::class.java) ?: return
        multicastLock = wifi.createMulticastLock("irl-streampilot-finder").apply {
            setReferenceCounted(false)
            acquire()
        }
    }
}
