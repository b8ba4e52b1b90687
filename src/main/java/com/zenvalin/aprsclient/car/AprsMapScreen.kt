/*
 * Builds the Android Auto map screen, which lists the positioned stations nearest to the filter
 * centre and is redrawn every 30 seconds. onGetTemplate reads the settings and station map from
 * the view model. It measures each station's distance with haversineKm, keeps the 20 closest and
 * builds one row per station with a marker, a distance span and a compass label from bearingLabel.
 * Tapping a row pushes a station detail screen, and the Beacon action sends a beacon intent to
 * AprsIsService. With a null view model the list is empty and tells the user to open the phone
 * app.
 */
package com.zenvalin.aprsclient.car

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.Spanned

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.ActionStrip
import androidx.car.app.model.CarColor
import androidx.car.app.model.CarLocation
import androidx.car.app.model.Distance
import androidx.car.app.model.DistanceSpan
import androidx.car.app.model.ItemList
import androidx.car.app.model.Metadata
import androidx.car.app.model.Place
import androidx.car.app.model.PlaceListMapTemplate
import androidx.car.app.model.PlaceMarker
import androidx.car.app.model.Row
import androidx.car.app.model.Template

import com.zenvalin.aprsclient.MainViewModel
import com.zenvalin.aprsclient.data.AprsPacket
import com.zenvalin.aprsclient.data.DistanceUnit
import com.zenvalin.aprsclient.service.AprsIsService

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Android Auto map screen.
 * Shows the nearest 20 heard stations as map markers with callsign and distance.
 * Provides a Beacon button to manually send a position report.
 */
class AprsMapScreen(
    carContext: CarContext,
    private val vm: MainViewModel?
) : Screen(carContext) {

    /**
     * Bound to the main looper so that invalidate is always called on the main thread.
     */
    private val refreshHandler = Handler(Looper.getMainLooper())
    private val refreshRunnable = object : Runnable {
        override fun run() {
            invalidate()
            // Each run posts itself again, so the redraw repeats for as long as the runnable stays
            // queued.
            refreshHandler.postDelayed(this, 30_000)
        }
    }

    /** The map is drawn afresh every 30 seconds while the screen exists. */
    init {
        refreshHandler.postDelayed(refreshRunnable, 30_000)
    }

    override fun onGetTemplate(): Template {
        val settings  = vm?.settings?.value
        // Missing settings fall back to 0.0, and a centre of exactly 0,0 is later taken to mean no
        // home position.
        val homeLat   = settings?.filter?.centerLat ?: 0.0
        val homeLon   = settings?.filter?.centerLon ?: 0.0
        // With no settings loaded this is false, so distances default to kilometres.
        val useMiles  = settings?.distanceUnit == DistanceUnit.MILES

        // Packets with no position are dropped, and the distance is kept in the triple so it can
        // serve both the sort and the display.
        val stations = (vm?.stationMap?.value?.values ?: emptyList())
            .mapNotNull { pkt ->
                val pos = pkt.position ?: return@mapNotNull null
                // The distance is measured from the filter centre in settings, not from the car's
                // location.
                val distKm = haversineKm(homeLat, homeLon, pos.lat, pos.lon)
                Triple(pkt, pos, distKm)
            }
            .sortedBy { it.third }
            .take(20)

        val rowBuilder = ItemList.Builder()

        stations.forEach { (pkt, pos, distKm) ->
            val bearing  = bearingLabel(homeLat, homeLon, pos.lat, pos.lon)
            // The marker label is at most the first three characters of the callsign.
            val locPlace = Place.Builder(CarLocation.create(pos.lat, pos.lon))
                .setMarker(
                    PlaceMarker.Builder()
                        .setLabel(pkt.fromCall.take(3))
                        .build()
                )
                .build()

            // Kilometres are converted by a fixed factor, so for example 10 km shows as about 6.21
            // miles.
            val distDisplay = if (useMiles)
                Distance.create(distKm * 0.621371, Distance.UNIT_MILES)
            else
                Distance.create(distKm, Distance.UNIT_KILOMETERS)

            // The distance is shown through a span over a single placeholder character
            val distText = SpannableString(" ")
            distText.setSpan(DistanceSpan.create(distDisplay), 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE)

            // The second line shows up to 50 characters of the comment, or the packet type name
            // when that text is blank.
            val detail = pkt.comment.take(50).takeIf { it.isNotBlank() } ?: pkt.type.name

            rowBuilder.addItem(
                Row.Builder()
                    .setTitle(pkt.fromCall)
                    .addText(distText)
                    .addText("$bearing  $detail")
                    .setMetadata(
                        Metadata.Builder()
                            .setPlace(locPlace)
                            .build()
                    )
                    .setOnClickListener { onPacketSelected(this, pkt) }
                    .build()
            )
        }

        if (stations.isEmpty()) {
            // The message is set only when no rows exist, and which text appears depends only on
            // whether vm is null.
            rowBuilder.setNoItemsMessage(
                if (vm == null) "Open N0CALL APRS on phone first" else "No positioned stations heard yet"
            )
        }

        // The home marker is skipped only when both coordinates are exactly zero, so latitude 0
        // with longitude 10 still gets a QTH marker.
        val homeMarker = if (homeLat != 0.0 || homeLon != 0.0) {
            Place.Builder(CarLocation.create(homeLat, homeLon))
                .setMarker(
                    PlaceMarker.Builder()
                        .setLabel("QTH")
                        .setColor(CarColor.BLUE)
                        .build()
                )
                .build()
        } else null

        val mapBuilder = PlaceListMapTemplate.Builder()
            .setHeaderAction(Action.BACK)
            .setTitle("APRS Stations (${stations.size})")
            .setItemList(rowBuilder.build())
            .setActionStrip(
                ActionStrip.Builder()
                    .addAction(
                        Action.Builder()
                            .setTitle("Beacon")
                            .setOnClickListener { onBeaconClicked(this) }
                            .build()
                    )
                    .build()
            )

        // The home marker becomes the map anchor only when one was built.
        if (homeMarker != null) mapBuilder.setAnchor(homeMarker)

        return mapBuilder.build()
    }

    /**
     * Great-circle distance on a sphere of radius 6371 km: a is the squared half-chord and the
     * atan2 term is the central angle. One degree of latitude along a meridian gives about 111.19
     * km.
     */
    private fun haversineKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val r = 6371.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2).pow(2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
                sin(dLon / 2).pow(2)
        return r * 2 * atan2(sqrt(a), sqrt(1 - a))
    }

    private fun bearingLabel(lat1: Double, lon1: Double, lat2: Double, lon2: Double): String {
        val dLon = Math.toRadians(lon2 - lon1)
        val y = sin(dLon) * cos(Math.toRadians(lat2))
        val x = cos(Math.toRadians(lat1)) * sin(Math.toRadians(lat2)) -
                sin(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * cos(dLon)
        // atan2 returns -180 to 180 degrees, and adding 360 before the modulo maps this into 0 to
        // 360. Due east along the equator gives y > 0 and x = 0, so 90 degrees.
        val bearing = ((Math.toDegrees(atan2(y, x)) + 360) % 360)
        // Each label covers the 45 degrees centred on its direction: 270 gives W, 20 gives N and 30
        // gives NE.
        return listOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")[(((bearing + 22.5) / 45).toInt()) % 8]
    }

    companion object {
        @JvmStatic
        fun onPacketSelected(screen: AprsMapScreen, pkt: AprsPacket) {
            // Rows exist only when the view model is non-null, so the assertion holds here.
            screen.screenManager.push(AprsStationDetailScreen(screen.carContext, screen.vm!!, pkt.fromCall))
        }

        @JvmStatic
        fun onBeaconClicked(screen: AprsMapScreen) {
            // startService also delivers the intent to a service that is already running, and how
            // it handles ACTION_BEACON decides what is sent.
            val ctx = screen.carContext
            ctx.startService(
                Intent(ctx, AprsIsService::class.java).apply {
                    action = AprsIsService.ACTION_BEACON
                }
            )
        }
    }
}
