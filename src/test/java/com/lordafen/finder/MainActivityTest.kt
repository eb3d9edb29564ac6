/*
 * Robolectric tests that play the network's part. They call the listeners the activity registers
 * on the shadow NsdManager and run a local HTTP server that answers the access API. They then pump
 * the main looper until rows or a status message appear. Views are read by position, as onCreate
 * adds them: child 0 is the logo, 1 the status line and 2 the row list. Each test gets a new
 * activity and a new server, and the server is closed after every test.
 */
package com.lordafen.finder

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.PiAccessServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup() runs create, start and resume, so discovery is already running when a test body
     * begins.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val nsd = shadowOf(activity.getSystemService(NsdManager::class.java))
    private val wifi = shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager::class.java))
    /**
     * Port 0 lets the system pick a free port, which the tests read back from pi.port.
     */
    private val pi = PiAccessServer(0)

    /**
     * Child 0 of android.R.id.content is the ScrollView, and its only child is the vertical
     * LinearLayout built in onCreate.
     */
    private val content get() =
        (activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as LinearLayout
    private val status get() = (content.getChildAt(1) as TextView).text.toString()
    private val rows get() = (content.getChildAt(2) as LinearLayout).let { list ->
        (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
    }

    @After
    fun closePi() = pi.close()

    /**
     * The listeners are looked up by service type. The single() call in find fails unless exactly
     * one listener is registered.
     */
    private val listeners get() = nsd.getDiscoveryListeners("_http._tcp.").orEmpty()

    private fun resolvers(info: NsdServiceInfo) = nsd.getResolveListeners(info).orEmpty()

    /** Plays the network's part: mDNS reports a service of this name. */
    private fun find(name: String) = NsdServiceInfo().apply { serviceName = name; serviceType = "_http._tcp." }
        .also { listeners.single().onServiceFound(it) }

    /**
     * Fills in the resolved host and port, then calls the one resolve listener. It fails unless
     * exactly one resolve was requested for that info.
     */
    private fun resolve(info: NsdServiceInfo, host: String, port: Int) = resolvers(info).single()
        .onServiceResolved(info.apply { this.host = InetAddress.getByName(host); this.port = port })

    /**
     * Idles the main looper on each pass so that results posted to it reach the views. It polls
     * every 20 ms and returns false on timeout.
     */
    private fun waitFor(millis: Long = 15_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    @Test
    fun `the start shows the app name and logo and runs discovery`() {
        assertEquals(activity.getString(R.string.app_name), activity.title.toString())
        val logo = content.getChildAt(0) as ImageView
        assertEquals(R.drawable.irl_streampilot_logo, shadowOf(logo.drawable).createdFromResId)
        assertEquals(1, listeners.size)
        assertEquals(1, wifi.activeLockCount)
    }

    @Test
    fun `mDNS lists a matching service with the addresses of its access endpoint`() {
        // A name that does not match gets no resolve request.
        assertTrue(resolvers(find("Drucker")).isEmpty())
        resolve(find("IRL StreamPilot Wohnzimmer"), "127.0.0.1", pi.port)
        // The socket is closed at once, so nothing listens on this port. The row for that host
        // then lists only the resolved address itself.
        val silentPort = ServerSocket(0).use { it.localPort }
        resolve(find("irl-streampilot-2"), "127.0.0.2", silentPort)

        assertTrue(waitFor { rows.size == 2 })
        val expected = listOf("IRL StreamPilot", "127.0.0.1:${pi.port} (mDNS)") + pi.addresses
        assertEquals(expected.joinToString("\n"), rows.single { "127.0.0.1" in it })
        assertEquals("IRL StreamPilot\n127.0.0.2:$silentPort (mDNS)\n127.0.0.2", rows.single { "127.0.0.2" in it })
    }

    @Test
    fun `leaving the screen drops late results and releases the multicast lock`() {
        val info = find("IRL StreamPilot")
        // Stopping before the resolve arrives checks that a late result is dropped.
        controller.stop()
        resolve(info, "127.0.0.1", pi.port)

        // A short wait is enough, since no row may appear at all.
        assertFalse(waitFor(2_000) { rows.isNotEmpty() })
        assertEquals(0, wifi.activeLockCount)
        assertTrue(listeners.isEmpty())
    }

    /** Moves the main looper past the head start that PiDiscovery gives mDNS before the scan. */
    private fun startScan() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    @Test
    fun `the local network scan lists the stand-in on port 8080 with its addresses`() {
        // The scan checks port 8080, so the server must be bound there.
        PiAccessServer(8080).use { lanPi ->
            startScan()
            assertTrue(waitFor { rows.isNotEmpty() })
            val (name, where) = rows.single().lines()
            assertEquals("IRL StreamPilot", name)
            // The host found by the scan is one of this machine's own non-loopback IPv4 addresses.
            assertTrue(where.substringBefore(':') in lanPi.addresses)
            assertTrue(where.endsWith(":8080 (lokaler Netzwerkscan)"))
            assertEquals(lanPi.addresses, rows.single().lines().drop(2))
        }
    }

    @Test
    fun `a scan that finds nothing says so`() {
        startScan()
        // Only the prefix of the status message is checked.
        assertTrue(waitFor { status.startsWith("Kein Pi gefunden. ") })
        assertTrue(rows.isEmpty())
    }
}
