package com.zenvalin.aprsclient.service

import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.os.Parcel
import com.zenvalin.aprsclient.AprsJobService
import com.zenvalin.aprsclient.data.AprsFilter
import com.zenvalin.aprsclient.data.ConnectionState
import com.zenvalin.aprsclient.testing.AppHost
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
    /**
     * Saved before any connect, so the login line carries ssid 9 and the range filter; connect
     * waits until the view model holds exactly these settings.
     */
    private val host = AppHost("N0CON", virtualClock = true).apply {
        saveSettings(settings.copy(ssid = 9, filter = AprsFilter(rangeKm = 50, centerLat = 51.5, centerLon = -0.125)))
    }
    private val vm get() = host.app.getViewModel()
    private val state get() = vm.connectionState.value
    /**
     * The "was_connected" flag in "aprs_state": connecting sets it and disconnecting clears it,
     * and the restart tests preset it.
     */
    private val wasConnected get() =
        host.app.getSharedPreferences("aprs_state", Context.MODE_PRIVATE).getBoolean("was_connected", false)

    @After fun tearDown() = host.close()

    @Test fun connectLogsInAndTheStatusShowsIt() {
        host.connect()
        assertEquals("user N0CON-9 pass ${AprsIsServer.passcode("N0CON")} vers N0CALL-AprsClient 1.1 filter r/51.5/-0.125/50",
            host.server.logins().single().trim())
        val nm = host.app.getSystemService(NotificationManager::class.java)
        assertEquals("IS Connected",
            shadowOf(nm).getNotification(AprsIsService.NOTIF_ID).extras.getString(Notification.EXTRA_TEXT))
        assertTrue(wasConnected)
    }

    @Test fun disconnectClosesTheLink() {
        host.connect()
        vm.disconnect()
        // Both must hold: the state has changed and the server no longer has the socket.
        host.waitFor("disconnected") { state == ConnectionState.Disconnected && host.server.clientCount() == 0 }
        assertFalse(wasConnected)
    }

    @Test fun reconnectsWhenTheServerDropsTheLink() {
        host.connect()
        // No reconnect call is made here; the second login must come from the service alone.
        host.server.dropClients()
        host.waitFor("second login") { host.server.logins().size == 2 && state is ConnectionState.LoggedIn }
    }

    @Test fun keepaliveEveryTwoMinutes() {
        host.connect()
        // 119 s of virtual time is one second short of the two-minute keepalive; the next second
        // must bring it.
        host.advance(119_000)
        assertFalse(host.service.rawLog.value.any { "#keepalive" in it })
        host.advance(1_000)
        host.waitFor("keepalive") { vm.rawLog.value.any { "#keepalive" in it } }
    }

    @Test fun watchdogAlarmReconnectsWhenTheUserWasConnected() {
        // As if the user had been connected before the process went away.
        host.app.getSharedPreferences("aprs_state", Context.MODE_PRIVATE).edit().putBoolean("was_connected", true).commit()
        WatchdogReceiver().onReceive(host.app, Intent())
        host.waitFor("login after the watchdog tick") { host.service.connectionState.value is ConnectionState.LoggedIn }
        // One watchdog tick gives exactly one login.
        assertEquals(1, host.server.logins().size)
    }

    @Test fun jobServiceRestartsTheServiceOnceConnected() {
        host.app.getSharedPreferences("aprs_state", Context.MODE_PRIVATE).edit().putBoolean("was_connected", true).commit()
        val job = Robolectric.buildService(AprsJobService::class.java).create().get()
        // An empty Parcel gives JobParameters only to fill the signature.
        job.onStartJob(JobParameters.CREATOR.createFromParcel(Parcel.obtain()))
        assertEquals(AprsIsService::class.java.name, shadowOf(host.app).nextStartedService?.component?.className)
        // After the job has run, a job with id 1001 is pending with the scheduler.
        assertNotNull(host.app.getSystemService(JobScheduler::class.java)?.getPendingJob(1001))
    }
}
