/*
 * Lists up to 20 stations that have a position, nearest first, measured from the filter centre in
 * the settings. Distance comes from a haversine great-circle formula. Direction comes from an
 * initial-bearing formula reduced to eight compass labels, and the unit follows the distance-unit
 * setting. A row click goes through the static onStationSelected to push a detail screen for the
 * packet's fromCall.
 */
package com.zenvalin.aprsclient.car

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import com.zenvalin.aprsclient.MainViewModel
import com.zenvalin.aprsclient.data.AprsPacket
import com.zenvalin.aprsclient.data.DistanceUnit
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Android Auto screen: "Stations".
 *
 * A scrollable list of the nearest 20 positioned APRS stations, sorted by distance from
 * the filter centre. Each row shows callsign, distance, bearing, and a short comment snippet.
 *
 * Tapping a row opens [AprsStationDetailScreen].
 */
class AprsStationsScreen(
    carContext       : CarContext,
    private val vm   : MainViewModel?,
) : Screen(carContext) {

    override fun onGetTemplate(): Template {
        val settings = vm?.settings?.value
        // Without settings the centre falls back to 0,0 and distances are shown in kilometres.
        val homeLat  = settings?.filter?.centerLat ?: 0.0
        val homeLon  = settings?.filter?.centerLon ?: 0.0
        val useMiles = settings?.distanceUnit == DistanceUnit.MILES

        // Packets with no position are dropped before sorting, so they never appear or count.
        val stations = (vm?.stationMap?.value?.values ?: emptyList<AprsPacket>())
            .mapNotNull { pkt ->
                val pos  = pkt.position ?: return@mapNotNull null
                val dist = haversineKm(homeLat, homeLon, pos.lat, pos.lon)
                Triple(pkt, pos, dist)
            }
            .sortedBy { it.third }
            .take(20)

        val list = ItemList.Builder().apply {
            if (stations.isEmpty()) {
                setNoItemsMessage(if (vm == null) "Open N0CALL APRS on phone first" else "No positioned stations heard yet")
            } else {
                // Kilometres are converted to miles by multiplying by 0.621371, so 10 km shows as
                // 6.2mi.
                stations.forEach { (pkt, pos, km) ->
                    val dist = if (useMiles) "%.1fmi".format(km * 0.621371) else "%.1fkm".format(km)
                    val bear = bearingLabel(homeLat, homeLon, pos.lat, pos.lon)
                    // The comment, empty when the packet has none, is capped at 40
                    // characters.
                    val snippet = pkt.comment.take(40)
                    addItem(
                        Row.Builder()
                            .setTitle(pkt.fromCall)
                            .addText("$dist $bear  ·  $snippet")
                            .setOnClickListener { onStationSelected(this@AprsStationsScreen, pkt) }
                            .build()
                    )
                }
            }
        }.build()

        // The title count is the number of rows shown, at most 20.
        return ListTemplate.Builder()
            .setSingleList(list)
            .setTitle("Stations (${stations.size})")
            .setHeaderAction(Action.BACK)
            .build()
    }

    private fun openStationDetail(pkt: AprsPacket) {
        // vm!! holds because rows exist only with a non-null vm. The detail screen reads
        // stationMap again under this callsign.
        screenManager.push(AprsStationDetailScreen(carContext, vm!!, pkt.fromCall))
    }

    private fun haversineKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        // 6371 km is the mean Earth radius. One degree of latitude along a meridian comes out near
        // 111.2 km.
        val R = 6371.0
        val phi1 = Math.toRadians(lat1)
        val phi2 = Math.toRadians(lat2)
        val dPhi = Math.toRadians(lat2 - lat1)
        val dLam = Math.toRadians(lon2 - lon1)
        // a is the squared half-chord between the points, and atan2 turns it into the central
        // angle.
        val a = sin(dPhi / 2).pow(2) + cos(phi1) * cos(phi2) * sin(dLam / 2).pow(2)
        return 2 * R * Math.atan2(sqrt(a), sqrt(1 - a))
    }

    private fun bearingLabel(lat1: Double, lon1: Double, lat2: Double, lon2: Double): String {
        val dLon = Math.toRadians(lon2 - lon1)
        val lat1r = Math.toRadians(lat1)
        val lat2r = Math.toRadians(lat2)
        val y = sin(dLon) * cos(lat2r)
        val x = cos(lat1r) * sin(lat2r) - sin(lat1r) * cos(lat2r) * cos(dLon)
        // atan2 yields -180 to 180, so adding 360 and taking the remainder by 360 maps, for
        // example, -90 to 270, which is labelled W.
        val deg = (Math.toDegrees(Math.atan2(y, x)) + 360) % 360
        // Sectors are 45° wide and centred on each direction, so N covers 337.5–22.5°. For example,
        // 44° gives NE and 350° gives N.
        return listOf("N","NE","E","SE","S","SW","W","NW")[(((deg + 22.5) / 45).toInt()) % 8]
    }

    companion object {
        @JvmStatic
        fun onStationSelected(screen: AprsStationsScreen, pkt: AprsPacket) {
            screen.openStationDetail(pkt)
        }
    }
}
