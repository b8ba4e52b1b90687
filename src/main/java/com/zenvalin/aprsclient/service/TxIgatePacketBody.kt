/*
 * Sends one gated packet out over every connected TNC link, so several links may each transmit it.
 */
package com.zenvalin.aprsclient.service

import com.zenvalin.aprsclient.data.AgwInterface
import com.zenvalin.aprsclient.data.BleTnc
import com.zenvalin.aprsclient.data.BluetoothTnc
import com.zenvalin.aprsclient.data.KissTnc
import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.txIgatePacketBody(info: String, igateCall: String, fromCall: String, gatedRaw: String) {
    // KISS and AGW frame info from fromCall with a TCPIP,qAO path; the Bluetooth links get the
    // whole gatedRaw line with CRLF.
    if (KissTnc.connected.value) KissTnc.sendFrame(info, from = fromCall, path = "TCPIP,qAO,${igateCall}")
    if (BluetoothTnc.connected.value) BluetoothTnc.sendRaw("${gatedRaw}\r\n")
    if (BleTnc.connected.value) BleTnc.send("${gatedRaw}\r\n")
    if (AgwInterface.connected.value) AgwInterface.sendAprs(info, callFrom = fromCall, path = "TCPIP,qAO,${igateCall}")
}
