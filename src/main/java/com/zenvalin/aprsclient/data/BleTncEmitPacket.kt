package com.zenvalin.aprsclient.data

// Emits a decoded APRS packet to the BleTnc packet stream.
internal suspend fun emitPacket(aprs: String) = BleTnc._packets.emit(aprs)
