/*
 * Saves an AppSettings with every persisted field changed through SettingsRepository and reads it
 * back. It then stores the same settings as a named profile with ProfileStore and applies that
 * profile to fresh defaults. Data-class equality compares every field at once, so any field that
 * is not written, read or carried shows up as a mismatch.
 */
package com.zenvalin.aprsclient.data

import android.app.Application
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsAndProfileTest {

    /** Every persisted field away from its default. */
    private val custom = AppSettings(
        myCallsign = "G4ABC", ssid = 9, passcode = "12345", server = "127.0.0.1", port = 14581,
        filter = AprsFilter(75, 52.0, 1.5, "G4*", listOf("G4XYZ", "M0ABC")),
        keepPacketCount = 250, connectOnStart = true, beaconOnConnect = true,
        distanceUnit = DistanceUnit.MILES, tempUnit = TempUnit.FAHRENHEIT, theme = AppTheme.LIGHT,
        beaconIntervalSecs = 600, beaconComment = "portable", beaconSymbol = "k", beaconSymbolTable = "\\",
        smartBeaconing = true, statusText = "QRV", followGps = true, beaconUseGps = false,
        filterUseGps = true, nogatePath = true, rfBeaconPath = "WIDE2-2", igateEnabled = true,
        igateCallsign = "G4ABC-10", igateMessage = "gate", includeBatteryInBeacon = true,
        autoReconnectOnNetworkChange = false, symbolBySsid = true, bulletinAlertKeywords = "FLOOD",
        audioAlertOnMessage = true, txIgateEnabled = true, txIgateHeardWindowMins = 15,
        txIgateMessages = false, txIgatePositions = true, autoBeaconOnMessage = true,
        msgFilterOnly = true, customFilterExtra = "t/w", streamRecording = true, activeProfile = "Home",
        wxAlertWindMph = 40, wxAlertTempLowF = 20, autoClearHours = 6, includeAltitude = true,
        kissTncHost = "10.0.0.2", kissTncPort = 8101, btTncMac = "00:11:22:33:44:55",
        btTncKissMode = false, bleTncMac = "66:77:88:99:AA:BB", agwHost = "10.0.0.3", agwPort = 8010,
    )

    @Test
    fun settingsSavedAndReadBack() = runBlocking {
        val repo = SettingsRepository(RuntimeEnvironment.getApplication())
        // first() reads a single value from the flow after the save.
        repo.saveSettings(custom)
        assertEquals(custom, repo.settingsFlow.first())
    }

    @Test
    fun profileSavedAndApplied() {
        val ctx = RuntimeEnvironment.getApplication()
        // single below fails unless exactly one stored profile is named Portable.
        ProfileStore.add(ctx, custom.toProfile("Portable"))
        // applyProfile starts from AppSettings(), so each field a profile does not carry keeps its
        // default.
        val applied = AppSettings().applyProfile(ProfileStore.load(ctx).single { it.name == "Portable" })
        // The expected value is custom with the uncarried fields set back to those defaults, such
        // as 500 kept packets and an empty filter callsign and buddy list.
        assertEquals(custom.copy(
            // Left as they were: applyProfile does not carry these.
            filter = custom.filter.copy(callsign = "", buddyList = emptyList()), keepPacketCount = 500,
            statusText = "", followGps = false, igateCallsign = "", igateMessage = "N0CALL APRS RX iGate",
            autoReconnectOnNetworkChange = true, symbolBySsid = false, audioAlertOnMessage = false,
            autoBeaconOnMessage = false, activeProfile = ""), applied)
    }
}
