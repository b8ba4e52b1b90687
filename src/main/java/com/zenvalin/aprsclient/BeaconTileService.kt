/*
 * Sends a beacon from a Quick Settings tap by starting AprsIsService with ACTION_BEACON. The tap
 * then posts BeaconServiceRunnable with kind 0 on the main-thread handler. showSentThenReset
 * labels the tile "Beacon sent" and posts kind 1 three seconds later, while resetTileReady
 * restores the "APRS Beacon" active state.
 */
package com.zenvalin.aprsclient

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import com.zenvalin.aprsclient.service.AprsIsService

/** Quick Settings tile: a tap sends a position beacon through AprsIsService. */
class BeaconTileService : TileService() {

    /**
     * The handler uses the main looper, so posted runnables run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onStartListening() {
        super.onStartListening()
        resetTileReady(this)
    }

    override fun onClick() {
        super.onClick()
        startForegroundService(Intent(this, AprsIsService::class.java).setAction(AprsIsService.ACTION_BEACON))
        handler.post(BeaconServiceRunnable(this, 0))
    }

    companion object {
        @JvmStatic
        fun resetTileReady(svc: BeaconTileService) {
            // qsTile can be null, and then nothing is changed.
            val tile = svc.qsTile ?: return
            tile.label = "APRS Beacon"
            tile.state = Tile.STATE_ACTIVE
            tile.updateTile()
        }

        /** Shows "Beacon sent" for three seconds, then the ready label again. */
        @JvmStatic
        fun showSentThenReset(svc: BeaconTileService) {
            svc.qsTile?.let {
                it.label = "Beacon sent"
                it.state = Tile.STATE_INACTIVE
                it.updateTile()
            }
            // The same handler is used for this delayed post, so the reset also runs on the main
            // thread.
            svc.handler.postDelayed(BeaconServiceRunnable(svc, 1), 3_000)
        }
    }
}
