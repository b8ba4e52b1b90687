package com.zenvalin.aprsclient.testing

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.core.content.FileProvider
import com.zenvalin.aprsclient.AprsApp
import com.zenvalin.aprsclient.MainActivity
import com.zenvalin.aprsclient.MainViewModel
import com.zenvalin.aprsclient.data.ConnectionState
import com.zenvalin.aprsclient.data.AppSettings
import com.zenvalin.aprsclient.data.SettingsRepository
import com.zenvalin.aprsclient.data.aprsPasscode
import com.zenvalin.aprsclient.service.AprsIsService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import stubs.AprsIsServer
import stubs.UrlRedirect
import java.io.BufferedReader
import java.io.Closeable
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.Socket
import java.net.SocketTimeoutException
import java.time.Duration

/**
 * Plays Android's part for the whole app under Robolectric: the APRS-IS stand-in on 127.0.0.1 with
 * the saved settings pointing at it, AprsIsService created and bound when the app asks for it, each
 * start command handed to the service, and MainActivity started through create, start and resume.
 * Outside hosts are refused (UrlRedirect) unless a test routes them to a local stand-in.
 * With virtualClock, the service's coroutines run on [clock], moved by [advance], so its long waits
 * (keepalive, message retries) take no real time; its socket I/O still runs on real threads.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class AppHost(callsign: String = "N0CALL", virtualClock: Boolean = false) : Closeable {
    val app: AprsApp = RuntimeEnvironment.getApplication() as AprsApp
    val server = AprsIsServer(0)
    private var serviceController: ServiceController<AprsIsService>? = null
    val service: AprsIsService get() = serviceController!!.get()
    var activityController: ActivityController<MainActivity>? = null
    val activity: MainActivity get() = activityController!!.get()
    private var startId = 0
    val clock = TestCoroutineScheduler()

    /** The settings every host starts with: this callsign, its passcode, the stand-in as server. */
    val settings = AppSettings(myCallsign = callsign, passcode = aprsPasscode(callsign).toString(),
        server = "127.0.0.1", port = server.port())

    init {
        UrlRedirect.install()
        // Each test is a new process with new data folders: FileProvider must not keep the last one's paths.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.set(null, HashMap<String, Any>())
        // As granted by the user at first start: notifications need it from API 33
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        saveSettings(settings)
        serviceController = Robolectric.buildService(AprsIsService::class.java).apply {
            if (virtualClock) AprsIsService::class.java.getDeclaredField("serviceScope").apply { isAccessible = true }
                .set(get(), CoroutineScope(SupervisorJob() + UnconfinedTestDispatcher(clock)))
        }.create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, AprsIsService::class.java), service.onBind(Intent()))
    }

    fun saveSettings(s: AppSettings) = runBlocking { SettingsRepository(app).saveSettings(s) }

    /** Starts MainActivity as the launcher does (optionally with an intent) and lets it settle. */
    fun startActivity(intent: Intent? = null): MainActivity {
        activityController = (if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
            else Robolectric.buildActivity(MainActivity::class.java, intent)).setup()
        idle(1_000)
        return activity
    }

    /** Starts MainActivity with connect-on-start saved (and change made) and waits until it is logged in. */
    fun startOnline(change: AppSettings.() -> AppSettings = { this }): MainActivity {
        saveSettings(settings.copy(connectOnStart = true).change())
        return startActivity().also { a -> waitFor("logged in") { a.statusTv.text == "IS Connected" } }
    }

    /** startOnline, then body run with the activity and a peer of this callsign on the network. */
    fun online(peer: String, body: (MainActivity, Peer) -> Unit) = startOnline().let { a -> peer(peer).use { body(a, it) } }

    /** Hands every start command sent to AprsIsService since the last call to the service. */
    fun deliverServiceIntents() {
        while (true) {
            val i = shadowOf(app).nextStartedService ?: return
            if (i.component?.className == AprsIsService::class.java.name) service.onStartCommand(i, 0, ++startId)
        }
    }

    /** Runs the main looper for ms of its clock, delivering start commands as they come. */
    fun idle(ms: Long) {
        var left = ms
        do {
            deliverServiceIntents()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(left, 50)))
            left -= 50
        } while (left > 0)
        deliverServiceIntents()
    }

    /** Runs the main looper and waits (real time, as the app's sockets and IO threads run) until cond holds. */
    fun waitFor(what: String, timeoutMs: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            idle(50)
            Thread.sleep(20)
        }
    }

    /**
     * Moves the service's virtual clock on. Keep a test's total under 10 minutes: the service's
     * 10-minute save also fetches the ISS TLE.
     */
    fun advance(ms: Long) { clock.advanceTimeBy(ms); clock.runCurrent() }

    /** Binds the view model and connects through it, as the Connect button does; returns once logged in. */
    fun connect(vm: MainViewModel = app.getViewModel()): MainViewModel {
        vm.bindService()
        // The view model sends its settings as the connect extras: wait until they are the saved ones
        val saved = runBlocking { SettingsRepository(app).settingsFlow.first() }
        waitFor("saved settings in the view model") { vm.isBound.value && vm.settings.value == saved }
        vm.connect()
        waitFor("login") { vm.connectionState.value is ConnectionState.LoggedIn }
        return vm
    }

    /** A second client of the stand-in, playing the rest of the APRS-IS network. */
    fun peer(callsign: String = "N0PEER"): Peer {
        val before = server.logins().size
        return Peer(server.port(), callsign).also {
            // The stand-in has registered the peer once it has taken its login; only then do lines reach it.
            val end = System.nanoTime() + 5_000_000_000
            while (server.logins().size == before && System.nanoTime() < end) Thread.sleep(5)
        }
    }

    class Peer(port: Int, callsign: String) : Closeable {
        private val socket = Socket("127.0.0.1", port).apply { soTimeout = 200 }
        private val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.ISO_8859_1))
        private val writer = PrintWriter(socket.getOutputStream(), true)
        val received = mutableListOf<String>()

        init { send("user $callsign pass ${aprsPasscode(callsign)} vers test 1") }

        fun send(line: String) { writer.print(line + "\r\n"); writer.flush() }

        /** Reads what has arrived so far; returns the first packet line matching, or null. */
        fun poll(match: (String) -> Boolean): String? {
            try {
                while (true) {
                    val line = reader.readLine() ?: break
                    if (!line.startsWith("#")) received += line
                }
            } catch (_: SocketTimeoutException) { }
            return received.firstOrNull(match)
        }

        /** Waits until a packet line matching has arrived; returns it. */
        fun await(host: AppHost, what: String, match: (String) -> Boolean): String {
            host.waitFor(what) { poll(match) != null }
            return received.first(match)
        }

        override fun close() = socket.close()
    }

    override fun close() {
        activityController?.let { runCatching { it.pause().stop().destroy() } }
        runCatching { service.onDestroy() }
        server.close()
    }
}
