/*
 * Builds a scrolling screen of a logo, a status line and a list of found hosts, and connects a
 * PiDiscovery to it. Discovery hands each result to show and each status message to the lambda
 * that sets the status text. Discovery is started in onStart and stopped in onStop, so it runs
 * only while the screen is visible. The coroutine scope is cancelled only in onDestroy, so it
 * outlives stop and start cycles.
 */
package com.lordafen.finder

import android.app.Activity
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

class MainActivity : Activity() {
    private val scope = MainScope()
    /**
     * Rows are keyed by host, so a repeated host updates its row instead of adding another.
     */
    private val rows = HashMap<String, TextView>()
    private lateinit var status: TextView
    private lateinit var list: LinearLayout
    private lateinit var discovery: PiDiscovery

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        status = TextView(this)
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(ImageView(context).apply { setImageResource(R.drawable.irl_streampilot_logo) })
            addView(status)
            addView(list)
        }
        setContentView(ScrollView(this).apply { addView(content) })
        discovery = PiDiscovery(this, scope, ::show) { status.text = it }
    }

    override fun onStart() {
        super.onStart()
        discovery.start()
    }

    override fun onStop() {
        discovery.stop()
        super.onStop()
    }

    override fun onDestroy() {
        // Cancelling here ends any coroutine still running in the scope after the screen is gone.
        scope.cancel()
        super.onDestroy()
    }

    /** One row per host: a later result for the same host replaces its row. */
    private fun show(endpoint: PiEndpoint) {
        // Only the first result for a host adds a view. A later result rewrites the text as the
        // name, then host:port with the source in brackets, then one line per address.
        val row = rows.getOrPut(endpoint.host) { TextView(this).also(list::addView) }
        row.text = (listOf(endpoint.name, "${endpoint.host}:${endpoint.port} (${endpoint.source})") +
            endpoint.addresses).joinToString("\n")
    }
}
