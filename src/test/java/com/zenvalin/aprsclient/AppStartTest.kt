/*
 * Starts the app with connectOnStart saved and follows it under Robolectric. The app logs in to
 * the local APRS-IS server, the status bar reports the connection, and a position packet sent by a
 * peer shows up in the station log.
 */
package com.zenvalin.aprsclient

import com.zenvalin.aprsclient.data.HeardLog
import com.zenvalin.aprsclient.testing.AppHost
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun startsConnectedToTheServerAndShowsAPacketFromTheNetwork() = AppHost().use { host ->
        host.saveSettings(host.settings.copy(connectOnStart = true))
        val activity = host.startActivity()
        host.waitFor("login") { host.server.logins().isNotEmpty() }
        // The first login line must name N0CALL and carry a passcode after "pass "; the passcode
        // itself is not checked.
        assertTrue(host.server.logins()[0].startsWith("user N0CALL pass "))
        host.waitFor("status bar logged in") { activity.statusTv.text == "IS Connected" }
        host.peer("W1AW").use { peer ->
            peer.send("W1AW>APRS,TCPIP*:!4140.00N/07240.00W-Test from the network")
            host.waitFor("packet in station log") { HeardLog.getAll().any { it.callsign == "W1AW" } }
        }
    }
}
