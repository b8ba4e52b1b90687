/*
 * Robolectric tests in which the test plays the car host. It binds AprsCarAppService, reads the
 * top screen's template from the ScreenManager, and calls the template actions' click listeners.
 * The phone-side MainViewModel is started first or injected with packets, so the car screens have
 * stations and messages to show. Started-service intents are checked with peekNextStartedService,
 * and the main looper's clock is advanced to let the screens' periodic redraws run.
 */
package com.zenvalin.aprsclient.car

import android.content.Intent
import android.os.Looper
import android.text.Spanned
import androidx.car.app.ScreenManager
import androidx.car.app.model.Action
import androidx.car.app.model.Distance
import androidx.car.app.model.DistanceSpan
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.OnClickListener
import androidx.car.app.model.PaneTemplate
import androidx.car.app.model.PlaceListMapTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.SearchTemplate
import com.zenvalin.aprsclient.MainViewModel
import com.zenvalin.aprsclient.data.AprsPacket
import com.zenvalin.aprsclient.data.ConnectionState
import com.zenvalin.aprsclient.data.PacketType
import com.zenvalin.aprsclient.data.Position
import com.zenvalin.aprsclient.data.WeatherData
import com.zenvalin.aprsclient.service.AprsIsService
import com.zenvalin.aprsclient.testing.AppHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.time.Instant

/** Each test plays the car host: it binds the car service, reads the top screen's template and taps its actions. */
@RunWith(RobolectricTestRunner::class)
class CarScreensTest {
    private lateinit var host: AppHost
    private lateinit var screens: ScreenManager
    /**
     * Stations are placed by offsets from this point, so their distances and bearings from the QTH
     * are known.
     */
    private val lat0 = 53.149509  // the filter centre of the saved settings
    private val lon0 = -0.993953

    @Before fun setUp() { host = AppHost() }

    @After fun tearDown() = host.close()

    @Test
    fun mainScreenShowsStatusAndConnectBeaconDisconnectReachTheService() {
        startCar()
        // Before the phone app has run, no shared view model exists and the first row says so.
        assertEquals("Open N0CALL APRS on phone first", shown<PaneTemplate>().pane.rows[0].title)
        host.startActivity()  // the phone app, opened once, registers the shared view model
        val vm = host.app.getViewModelIfReady()!!
        host.waitFor("saved settings") { vm.settings.value.port == host.settings.port }
        idle(2)  // the screen looks for the view model every 2 s
        assertEquals("Disconnected", shown<PaneTemplate>().pane.rows[0].title)

        tap(shown<PaneTemplate>().pane.actions.titled("Connect"))
        // Connect reaches the service as an ACTION_CONNECT intent carrying the saved port.
        assertEquals(AprsIsService.ACTION_CONNECT to host.settings.port,
            shadowOf(host.app).peekNextStartedService().let { it.action to it.getIntExtra("port", 0) })
        host.waitFor("login") { vm.connectionState.value is ConnectionState.LoggedIn }
        idle(2)  // redrawn once the service has had time to connect
        assertEquals("Connected to APRS-IS", shown<PaneTemplate>().pane.rows[0].title)

        host.peer().use { peer ->
            tap(shown<PaneTemplate>().pane.actions.titled("Stations"))
            tap(shown<PlaceListMapTemplate>().actionStrip.actions.titled("Beacon"))
            assertEquals(AprsIsService.ACTION_BEACON, shadowOf(host.app).peekNextStartedService().action)
            host.waitFor("beacon at the server") { peer.poll { it.startsWith("N0CALL>") } != null }
        }
        // Popping the screen plays the host's Back button, returning to the main screen.
        screens.pop()  // the map's Back
        tap(shown<PaneTemplate>().pane.actions.titled("Disconnect"))
        assertEquals(AprsIsService.ACTION_DISCONNECT, shadowOf(host.app).peekNextStartedService().action)
        host.waitFor("logout") { vm.connectionState.value is ConnectionState.Disconnected }
    }

    @Test
    fun mapListsTheNearestStationsWithDistanceAndBearing() {
        val vm = startPhone()
        vm.injectPacket(station("G4FAR", lat0, lon0 + 0.2, "Mast"))
        // 0.1° of latitude is about 11.1 km, and 0.03° of longitude at 53.15°N is about 2.0 km.
        // That gives about 11.3 km, slightly west of north. G4FAR's 0.2° east is about 13.4 km, so
        // it is listed second.
        vm.injectPacket(station("G4NEAR", lat0 + 0.1, lon0 - 0.03, "Hilltop"))  // bearing about 350°
        startCar()
        tap(shown<PaneTemplate>().pane.actions.titled("Stations"))

        val map = shown<PlaceListMapTemplate>()
        assertEquals("APRS Stations (2)", map.title)
        val rows = map.itemList.items.map { it as Row }
        assertEquals(listOf("G4NEAR", "G4FAR"), rows.map { it.title.toString() })
        val distance = (rows[0].texts[0] as Spanned).getSpans(0, 1, DistanceSpan::class.java).single().distance
        assertEquals(11.3, distance.displayDistance, 0.1)
        assertEquals(Distance.UNIT_KILOMETERS, distance.displayUnit)
        // The compass letter comes from the bearing: about 350° gives N, and G4FAR, due east,
        // gives E.
        assertEquals(listOf("N  Hilltop", "E  Mast"), rows.map { it.texts[1].toString() })
        assertEquals("G4N", rows[0].metadata.place.marker.label)
        assertEquals("QTH", map.anchor.marker.label)
    }

    @Test
    fun stationDetailShowsTheStationAndSendsItAMessage() {
        val vm = startPhone()
        vm.injectPacket(station("G4WX", 53.2, -1.0, "Weather station")
            .copy(weather = WeatherData(180, 12, null, 54, null, null, null)))
        startCar()
        tap(shown<PaneTemplate>().pane.actions.titled("Stations"))
        tap(shown<PlaceListMapTemplate>().itemList.items.map { it as Row }.single().onClickListener)

        val detail = shown<PaneTemplate>()
        assertEquals("G4WX", detail.title)
        assertEquals(listOf("G4WX", "Position", "Weather"), detail.pane.rows.map { it.title.toString() })
        assertEquals(listOf("Weather station", "53.2000, -1.0000", "54.0°F · 12mph"),
            detail.pane.rows.map { it.texts.single().toString() })
        tap(detail.pane.actions.titled("Send Message"))
        // The trailing space is trimmed before sending, as the final assertion shows.
        submit("Hello from the car ")

        assertEquals("Message sent to G4WX", shown<MessageTemplate>().message)
        val sent = vm.messages.value.single { it.isOwn }
        assertEquals("G4WX" to "Hello from the car", sent.toCall to sent.text)
    }

    @Test
    fun conversationsListOpensAThreadAndReplies() {
        val vm = startPhone()
        vm.injectPacket(message("G4OLD", "Old news", "1", minutesAgo = 10))
        vm.injectPacket(message("G4PAL", "On the road?", "2", minutesAgo = 5))
        // Two incoming messages and one outgoing reply; the main screen counts the two incoming
        // ones as unread.
        vm.sendMessage("G4PAL", "Yes, heading north")
        startCar()
        val main = shown<PaneTemplate>()
        assertEquals("2 unread messages", main.pane.rows[1].title)
        tap(main.actionStrip.actions.titled("Messages"))

        val conversations = shown<ListTemplate>().singleList.items.map { it as Row }
        // The conversation with the newest traffic, G4PAL's, is listed first.
        assertEquals(listOf("G4PAL (1)", "G4OLD (1)"), conversations.map { it.title.toString() })
        assertEquals("You: Yes, heading north", conversations[0].texts[0].toString())
        tap(conversations[0].onClickListener)

        val thread = shown<ListTemplate>()
        assertEquals("G4PAL", thread.title)
        val rows = thread.singleList.items.map { it as Row }
        // The thread lists its newest message first, with arrows marking the direction.
        assertEquals(listOf("Yes, heading north", "On the road?"), rows.map { it.texts.single().toString() })
        assertTrue(rows[0].title.startsWith("→ You") && rows[1].title.startsWith("← G4PAL"))
        tap(thread.actionStrip.actions.titled("Reply"))
        submit("See you there")

        assertEquals("See you there", vm.messages.value.last { it.isOwn && it.toCall == "G4PAL" }.text)
    }

    @Test
    fun composeKeepsTypedTextPopsOnBlankAndReturnsToTheMainScreen() {
        val vm = startPhone()
        vm.injectPacket(station("G4ABC", 53.2, -1.0))
        startCar()
        tap(shown<PaneTemplate>().pane.actions.titled("Stations"))
        tap(shown<PlaceListMapTemplate>().itemList.items.map { it as Row }.single().onClickListener)
        tap(shown<PaneTemplate>().pane.actions.titled("Send Message"))

        shown<SearchTemplate>().searchCallback.onSearchTextChanged("Half typ")
        // Invalidating rebuilds the template, so the check shows the screen kept the typed text
        // rather than the template merely echoing it.
        screens.top.invalidate()
        assertEquals("Half typ", shown<SearchTemplate>().searchText)
        // A whitespace-only submit pops back to the detail screen without sending anything.
        submit("   ")
        assertEquals("G4ABC", shown<PaneTemplate>().title)  // back on the station's detail
        assertTrue(vm.messages.value.none { it.isOwn })

        tap(shown<PaneTemplate>().pane.actions.titled("Send Message"))
        submit("Done typing")
        tap(shown<MessageTemplate>().actions.titled("Done"))
        // Done pops all the way to the root, leaving only the main screen on the stack.
        assertEquals(1, screens.stackSize)
        assertEquals("N0CALL APRS", shown<PaneTemplate>().title)
    }

    @Test
    fun stationsListShowsDistanceBearingAndOpensTheDetail() {
        val vm = startPhone()
        vm.injectPacket(station("G4NEAR", lat0 + 0.1, lon0 - 0.03, "Hilltop"))
        startCar()
        tap(shown<PaneTemplate>().actionStrip.actions.titled("List"))

        val list = shown<ListTemplate>()
        assertEquals("Stations (1)", list.title)
        val row = list.singleList.items.single() as Row
        assertEquals("11.3km N  ·  Hilltop", row.texts.single().toString())
        tap(row.onClickListener)
        assertEquals("G4NEAR", shown<PaneTemplate>().title)
    }

    @Test
    fun mapIsRedrawnByItsRefreshEvery30Seconds() {
        val vm = startPhone()
        startCar()
        tap(shown<PaneTemplate>().pane.actions.titled("Stations"))
        assertEquals("No positioned stations heard yet", shown<PlaceListMapTemplate>().itemList.noItemsMessage)

        vm.injectPacket(station("G4NEW", 53.2, -1.0))
        idle()
        // A zero-length idle runs no refresh, so the new station is not shown until the 30 s
        // redraw.
        assertEquals("APRS Stations (0)", shown<PlaceListMapTemplate>().title)
        idle(30)
        assertEquals("APRS Stations (1)", shown<PlaceListMapTemplate>().title)
    }

    /** Binds the car service as the host does; the session's first screen is then on top. */
    private fun startCar() {
        val car = Robolectric.setupService(AprsCarAppService::class.java)
        // Binding with the car app action creates the session whose carContext supplies the
        // ScreenManager.
        car.onBind(Intent("androidx.car.app.CarAppService"))
        screens = car.currentSession.carContext.getCarService(ScreenManager::class.java)
    }

    /** The phone app's shared view model, bound to the running AprsIsService. */
    private fun startPhone(): MainViewModel = host.app.getViewModel().also { it.bindService(); idle() }

    /**
     * T is reified, so the cast is checked, and a template of another type fails with
     * ClassCastException.
     */
    private inline fun <reified T> shown(): T = screens.topTemplate as T

    private fun tap(listener: OnClickListener) {
        listener.onClick()
        idle()
    }

    private fun tap(action: Action) = tap(action.onClickListener)

    private fun submit(text: String) {
        shown<SearchTemplate>().searchCallback.onSearchSubmitted(text)
        idle()
    }

    private fun List<Action>.titled(title: String) = single { it.title == title }

    /** Runs the main looper's clock on; unlike host.idle, leaves the started service intents to be read. */
    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * A minimal position packet carrying only the fields the car screens read.
     */
    private fun station(call: String, lat: Double, lon: Double, comment: String = "") = AprsPacket(
        raw = "$call>APRS:!", type = PacketType.POSITION, fromCall = call, position = Position(lat, lon), comment = comment)

    /**
     * The timestamp is set minutesAgo back, so the two conversations have distinct ages.
     */
    private fun message(from: String, text: String, id: String, minutesAgo: Long) = AprsPacket(
        raw = "$from>APRS::N0CALL   :$text{$id", timestamp = Instant.now().minusSeconds(minutesAgo * 60),
        type = PacketType.MESSAGE, fromCall = from, msgAddressees = "N0CALL", msgText = text, msgId = id)
}
