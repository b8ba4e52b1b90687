package com.zenvalin.aprsclient.car

import android.content.Intent
import android.os.Handler
import android.os.Looper

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.ActionStrip
import androidx.car.app.model.Pane
import androidx.car.app.model.PaneTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template

import com.zenvalin.aprsclient.AprsApp
import com.zenvalin.aprsclient.MainViewModel
import com.zenvalin.aprsclient.data.ConnectionState
import com.zenvalin.aprsclient.data.MessageStatus
import com.zenvalin.aprsclient.service.AprsIsService

/**
 * Android Auto main screen.
 * Shows connection state and station count, with navigation to Stations and Messages.
 */
class AprsMainScreen(
    carContext: CarContext,
    private val vm: MainViewModel?
) : Screen(carContext) {

    /**
     * While the view model is missing, the screen is rebuilt every 2 seconds so that it picks the
     * model up once the phone app creates it.
     */
    private val refreshHandler = Handler(Looper.getMainLooper())
    private val refreshRunnable = object : Runnable {
        override fun run() {
            // Once the model is ready, the runnable redraws the screen a last time and stops
            // rescheduling itself, which ends the poll.
            invalidate()
            if (safeVm == null) refreshHandler.postDelayed(this, 2000)
        }
    }

    /**
     * Polling starts only if the model is not ready when the screen is built.
     */
    init {
        if (safeVm == null) refreshHandler.postDelayed(refreshRunnable, 2000)
    }

    /**
     * Returns the MainViewModel if it has already been created,
     * or null if the app hasn't been opened on the phone yet.
     */
    private val safeVm: MainViewModel?
        get() = try { (carContext.applicationContext as AprsApp).getViewModelIfReady() } catch (_: Exception) { null }

    override fun onGetTemplate(): Template {
        val readyVm = safeVm
        // A ready model makes the pending poll unneeded. Later redraws come only from explicit
        // invalidate calls.
        if (readyVm != null) refreshHandler.removeCallbacks(refreshRunnable)

        val state    = readyVm?.connectionState?.value
        // Both Connected and LoggedIn count as online, for the title and for the
        // Connect/Disconnect choice.
        val isOnline = state is ConnectionState.Connected || state is ConnectionState.LoggedIn
        val stations = readyVm?.stationMap?.value?.size ?: 0
        val msgs     = readyVm?.messages?.value ?: emptyList()
        // Unread means a message from another station, addressed to this one and still in RECEIVED
        // status.
        val unread   = msgs.count { !it.isOwn && it.forMe && it.status == MessageStatus.RECEIVED }

        val paneBuilder = Pane.Builder()

        paneBuilder.addRow(
            Row.Builder()
                .setTitle(
                    if (readyVm == null) "Open N0CALL APRS on phone first"
                    else if (isOnline) "Connected to APRS-IS"
                    else "Disconnected"
                )
                .addText("$stations stations heard")
                .build()
        )

        if (unread > 0) {
            paneBuilder.addRow(
                Row.Builder()
                    .setTitle("$unread unread message${if (unread != 1) "s" else ""}")
                    .addText("Tap Messages to read")
                    .build()
            )
        }

        // The connect toggle is offered only when a model exists to report the connection state.
        if (readyVm != null) {
            paneBuilder.addAction(
                Action.Builder()
                    .setTitle(if (isOnline) "Disconnect" else "Connect")
                    .setOnClickListener {
                        // A failure to start the service is ignored, and the screen is still
                        // rebuilt.
                        try {
                            // The action follows isOnline as it was when this template was built,
                            // so it matches the button title shown. The view model sends the
                            // saved settings with a connect.
                            if (isOnline) readyVm.disconnect() else readyVm.connect()
                        } catch (_: Exception) {}
                        invalidate()
                        // Drawn again once the service has had time to change state.
                        refreshHandler.postDelayed({ invalidate() }, 2000)
                    }
                    .build()
            )
        }

        // Child screens get safeVm as read at tap time rather than the constructor value, so a
        // model created later is passed on.
        paneBuilder.addAction(
            Action.Builder()
                .setTitle("Stations")
                .setOnClickListener { openMapScreen(this) }
                .build()
        )

        return PaneTemplate.Builder(paneBuilder.build())
            .setHeaderAction(Action.APP_ICON)
            .setTitle("N0CALL APRS")
            .setActionStrip(
                ActionStrip.Builder()
                    .addAction(
                        Action.Builder()
                            .setTitle("Messages")
                            .setOnClickListener { openMessagesScreen(this) }
                            .build()
                    )
                    .addAction(
                        Action.Builder()
                            .setTitle("List")
                            .setOnClickListener { screenManager.push(AprsStationsScreen(carContext, safeVm)) }
                            .build()
                    )
                    .build()
            )
            .build()
    }

    companion object {
        @JvmStatic
        fun openMapScreen(screen: AprsMainScreen) {
            screen.screenManager.push(AprsMapScreen(screen.carContext, screen.safeVm))
        }

        @JvmStatic
        fun openMessagesScreen(screen: AprsMainScreen) {
            screen.screenManager.push(AprsMessagesScreen(screen.carContext, screen.safeVm))
        }
    }
}
