/*
 * One found service as a row shows it: name, host:port, source and addresses.
 */
package com.lordafen.finder

internal data class PiEndpoint(
    val name: String,
    val host: String,
    val port: Int,
    val source: String,
    val addresses: List<String>
)
