/*
 * Models a connection as a closed set of states: disconnected, connecting to a host and port,
 * connected with an optional server banner, logged in, or failed with a message.
 */
package com.zenvalin.aprsclient.data

// ---------------------------------------------------------------------------
// Connection State
// ---------------------------------------------------------------------------
sealed class ConnectionState {
    object Disconnected : ConnectionState()
    data class Connecting(val host: String, val port: Int) : ConnectionState()
    data class Connected(
        val host: String,
        val port: Int,
        val serverBanner: String = ""
    ) : ConnectionState()
    object LoggedIn : ConnectionState()
    data class Error(val message: String) : ConnectionState()
}
