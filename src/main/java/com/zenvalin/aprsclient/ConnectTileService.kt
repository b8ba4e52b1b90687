/*
 * Toggles the AprsIsService connection from Quick Settings. The "was_connected" flag in the
 * "aprs_state" preferences picks the action and sets the state the tile shows.
 */
package com.zenvalin.aprsclient

import android.content.Intent
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import com.zenvalin.aprsclient.service.AprsIsService

/** Quick Settings tile: a tap connects AprsIsService, or disconnects it when "was_connected" is set. */
class ConnectTileService : TileService() {

    /**
     * A missing key reads as false, so the first tap connects.
     */
    private fun wasConnected() = getSharedPreferences("aprs_state", MODE_PRIVATE).getBoolean("was_connected", false)

    override fun onStartListening() {
        super.onStartListening()
        showState(wasConnected())
    }

    override fun onClick() {
        super.onClick()
        val connected = wasConnected()
        startForegroundService(Intent(this, AprsIsService::class.java)
            .setAction(if (connected) AprsIsService.ACTION_DISCONNECT else AprsIsService.ACTION_CONNECT))
        // The tile flips at once, without waiting for the service to change the flag. The next
        // onStartListening reads the flag again.
        showState(!connected)
    }

    private fun showState(connected: Boolean) {
        val tile = qsTile ?: return
        tile.label = "APRS Connect"
        tile.state = if (connected) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        tile.updateTile()
    }
}
