// Stand-in for the Pi's web service, which is not here: a small HTTP server on the given port (0 picks
// a free one) that answers GET /api/access with {"interfaces":[{"name":…,"address":…}, …]}, built from
// this machine's own non-loopback IPv4 addresses.
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import org.json.JSONObject

class PiAccessServer(port: Int) : AutoCloseable {
    val interfaces = NetworkInterface.getNetworkInterfaces().toList().flatMap { nic ->
        nic.inetAddresses.toList().filter { it is Inet4Address && !it.isLoopbackAddress }
            .map { mapOf("name" to nic.name, "address" to it.hostAddress) }
    }
    val addresses = interfaces.map { it.getValue("address") }

    private val server = HttpServer.create(InetSocketAddress(port), 0).apply {
        createContext("/api/access") { exchange ->
            val body = JSONObject(mapOf("interfaces" to interfaces)).toString().toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    val port = server.address.port

    override fun close() = server.stop(0)
}
