package com.zenvalin.aprsclient.service

import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.Parcel
import com.zenvalin.aprsclient.AprsApp
import com.zenvalin.aprsclient.AprsJobService
import com.zenvalin.aprsclient.MainActivity
import com.zenvalin.aprsclient.data.AppSettings
import com.zenvalin.aprsclient.data.AprsFilter
import com.zenvalin.aprsclient.data.ConnectionState
import com.zenvalin.aprsclient.testing.AppHost
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.AprsIsServer

@RunWith(RobolectricTestRunner::class)
class AprsIsConnectionTest {
    private val server = AprsIsServer(0)
    private val settings = AppSettings(myCallsign = "N0CON", ssid = 9, server = "127.0.0.1", port = server.port(),
        filter = AprsFilter(rangeKm = 50, centerLat = 51.5, centerLon = -0.125))
    private val host = AppHost(settings)
    private val vm by lazy { (host.app as AprsApp).getViewModel() }
    private val state get() = vm.connectionState.value
    private val wasConnected get() =
        host.app.getSharedPreferences("aprs_state", Context.MODE_PRIVATE).getBoolean("was_connected", false)

    @After fun tearDown() { host.close(); server.close() }

    private fun connect() = host.connect(vm)

    @Test fun connectLogsInAndTheStatusShowsIt() {
        connect()
        assertEquals("user N0CON-9 pass ${AprsIsServer.passcode("N0CON")} vers N0CALL-AprsClient 1.1 filter r/51.5/-0.125/50",
            server.logins().single().trim())
        val nm = host.app.getSystemService(NotificationManager::class.java)
        assertEquals("IS Connected",
            shadowOf(nm).getNotification(AprsIsService.NOTIF_ID).extras.getString(Notification.EXTRA_TEXT))
        assertTrue(wasConnected)
    }

    @Test fun disconnectClosesTheLink() {
        connect()
        vm.disconnect()
        host.await("disconnected") { state == ConnectionState.Disconnected && server.clientCount() == 0 }
        assertFalse(wasConnected)
    }

    @Test fun reconnectsWhenTheServerDropsTheLink() {
        connect()
        server.dropClients()
        host.await("second login") { server.logins().size == 2 && state is ConnectionState.LoggedIn }
    }

    @Test fun keepaliveEveryTwoMinutes() {
        connect()
        host.advance(119_000)
        assertFalse(host.service.rawLog.value.any { "#keepalive" in it })
        host.advance(1_000)
        host.await("keepalive") { host.service.rawLog.value.any { "#keepalive" in it } }
    }

    @Test fun watchdogAlarmReconnectsWhenTheUserWasConnected() {
        host.createService()
        host.app.getSharedPreferences("aprs_state", Context.MODE_PRIVATE).edit().putBoolean("was_connected", true).commit()
        WatchdogReceiver().onReceive(host.app, Intent())
        host.await("login after the watchdog tick") { host.service.connectionState.value is ConnectionState.LoggedIn }
        assertEquals(1, server.logins().size)
    }

    @Test fun autoConnectsAtStartWhenSetTo() {
        host.save(settings.copy(connectOnStart = true))
        host.createService()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        host.await("saved settings in the view model") { activity.vm.settings.value.connectOnStart }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        host.await("login at start") { host.service.connectionState.value is ConnectionState.LoggedIn }
    }

    @Test fun jobServiceRestartsTheServiceOnceConnected() {
        host.app.getSharedPreferences("aprs_state", Context.MODE_PRIVATE).edit().putBoolean("was_connected", true).commit()
        val job = Robolectric.buildService(AprsJobService::class.java).create().get()
        job.onStartJob(JobParameters.CREATOR.createFromParcel(Parcel.obtain()))
        assertEquals(AprsIsService::class.java.name, host.deliver().single().component?.className)
        assertNotNull(host.app.getSystemService(JobScheduler::class.java)?.getPendingJob(1001))
    }
}
