/*
 * Shows a detail pane for one callsign, looked up in the view model's stationMap whenever a
 * template is requested. A found station gets a comment row, optional position and weather rows,
 * and a Send Message action that pushes a compose screen through the static onSendMessageClicked.
 * A missing station gets one placeholder row and no action.
 */
package com.zenvalin.aprsclient.car

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.Pane
import androidx.car.app.model.PaneTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import com.zenvalin.aprsclient.MainViewModel

/**
 * Android Auto drill-down: details for [callsign].
 *
 * Shows the station's comment, position and weather, plus a "Send Message" action
 * that opens [AprsComposeScreen].
 */
class AprsStationDetailScreen(
    carContext       : CarContext,
    private val vm   : MainViewModel,
    private val callsign: String,
) : Screen(carContext) {

    override fun onGetTemplate(): Template {
        val station = vm.stationMap.value[callsign]

        val rows = mutableListOf<Row>()
        val actions = mutableListOf<Action>()
        if (station == null) {
            rows += Row.Builder().setTitle("No data for $callsign").build()
        } else {
            val pos = station.position
            rows += Row.Builder()
                .setTitle(callsign)
                .addText(station.comment.ifBlank { "No comment" })
                .build()

            if (pos != null) {
                // Coordinates are rounded to four decimals, so 12.345678 shows as 12.3457.
                rows += Row.Builder()
                    .setTitle("Position")
                    .addText("${"%.4f".format(pos.lat)}, ${"%.4f".format(pos.lon)}")
                    .build()
            }

            station.weather?.let { w ->
                rows += Row.Builder()
                    .setTitle("Weather")
                    .addText(buildString {
                        // Each part is added only when present. A temperature of 72 and a wind of
                        // 5 give 72.0°F · 5mph, while a missing temperature leaves the text
                        // starting with the separator.
                        w.tempF?.let { append("%.1f°F".format(it.toDouble())) }
                        w.windSpeedMph?.let { append(" · %.0fmph".format(it.toDouble())) }
                    })
                    .build()
            }

            actions += Action.Builder()
                .setTitle("Send Message")
                .setOnClickListener { onSendMessageClicked(this) }
                .build()
        }

        // Rows and actions are gathered first so the pane is built in one pass. With no station,
        // the actions list stays empty.
        val pane = Pane.Builder()
        rows.forEach { pane.addRow(it) }
        actions.forEach { pane.addAction(it) }

        return PaneTemplate.Builder(pane.build())
            .setTitle(callsign)
            .setHeaderAction(Action.BACK)
            .build()
    }

    private fun openComposeScreen() {
        // The same callsign is handed on, so the compose screen addresses the station shown here.
        screenManager.push(AprsComposeScreen(carContext, vm, callsign))
    }

    companion object {
        @JvmStatic
        fun onSendMessageClicked(screen: AprsStationDetailScreen) {
            screen.openComposeScreen()
        }
    }
}
