/*
 * MainViewModel keeps the app settings from SettingsRepository, starts and binds AprsIsService,
 * and copies the service's flows into its own StateFlows. Because the UI observes these copies, it
 * keeps the same objects across rebinds and keeps the last values while no service is bound. Once
 * onServiceConnected runs, observeService starts one job that collects every service flow, and
 * beaconing restarts from the saved interval. Most actions forward to the bound service and
 * quietly do nothing while it is null. connect and disconnect send start intents instead, and the
 * TNC packet flows are collected from init and injected into the service.
 */
package com.zenvalin.aprsclient

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zenvalin.aprsclient.data.AgwInterface
import com.zenvalin.aprsclient.data.AppSettings
import com.zenvalin.aprsclient.data.AprsMessage
import com.zenvalin.aprsclient.data.AprsPacket
import com.zenvalin.aprsclient.data.AprsParser
import com.zenvalin.aprsclient.data.BleTnc
import com.zenvalin.aprsclient.data.BluetoothTnc
import com.zenvalin.aprsclient.data.ConnectionState
import com.zenvalin.aprsclient.data.KissTnc
import com.zenvalin.aprsclient.data.PacketSource
import com.zenvalin.aprsclient.data.PacketType
import com.zenvalin.aprsclient.data.SettingsRepository
import com.zenvalin.aprsclient.service.AprsIsService
import java.time.Instant
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MainViewModel(app: Application) : AndroidViewModel(app) {

    // ---- Settings ----
    private val settingsRepo = SettingsRepository(app)
    /**
     * Started eagerly so settings.value fills soon after creation; until the first emission it is
     * a default AppSettings(), which is what onServiceConnected and connect read if they run
     * earlier.
     */
    val settings = settingsRepo.settingsFlow.stateIn(
        viewModelScope, SharingStarted.Eagerly, AppSettings()
    )

    /**
     * Becomes true in onServiceConnected and false on disconnect or unbindService; bindService and
     * connect check it to avoid a second bind.
     */
    private val _isBound = MutableStateFlow(false)
    val isBound: StateFlow<Boolean> = _isBound.asStateFlow()

    // ---- Service binding ----
    var service: AprsIsService? = null
        private set

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            // The cast expects the service to hand back its LocalBinder; any other binder type
            // throws ClassCastException here.
            service = (binder as AprsIsService.LocalBinder).service
            _isBound.value = true
            AppLogger.i("ViewModel", "Service connected and bound")
            // observeService cancels the previous observer job first, so repeated connections
            // leave only one set of collectors.
            observeService()
            // Restore beaconing at the saved interval
            val interval = settings.value.beaconIntervalSecs
            // A saved interval of 0 leaves beaconing off, while a value such as 300 is passed
            // unchanged to startBeaconing.
            if (interval > 0) {
                service?.startBeaconing(interval)
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            AppLogger.w("ViewModel", "Service disconnected")
            // The mirrored flows below keep their last copied values after this point.
            service = null
            _isBound.value = false
        }
    }

    // ---- Flows collected from service ----
    internal val _connectionState = MutableStateFlow<ConnectionState>(ConnectionState.Disconnected)
    val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

    internal val _packets = MutableStateFlow<List<AprsPacket>>(emptyList())
    val packets: StateFlow<List<AprsPacket>> = _packets.asStateFlow()

    internal val _rawLog = MutableStateFlow<List<String>>(emptyList())
    val rawLog: StateFlow<List<String>> = _rawLog.asStateFlow()

    // ---- Raw log notification - forward to service ----
    fun getRawLogLine(): MutableSharedFlow<String>? = service?._rawLogLine

    // ---- External raw - forward to service if bound ----
    fun appendRawLine(line: String) {
        // Lines appended while unbound are dropped.
        service?.appendRawExternal(line)
    }

    // ---- Filter state ----
    private val _filterType = MutableStateFlow<PacketType?>(null)
    val filterType: StateFlow<PacketType?> = _filterType.asStateFlow()

    /**
     * Matched case-insensitively against sender callsign or comment; a blank query disables the
     * check.
     */
    private val _searchQuery = MutableStateFlow("")

    /**
     * "RF" and "IS" restrict by source; any other value, such as the default "ALL", keeps every
     * source.
     */
    private val _sourceFilter = MutableStateFlow("ALL")
    val sourceFilter: StateFlow<String> = _sourceFilter.asStateFlow()

    /**
     * A packet must pass all three checks. For example, with no type filter, query "ab" and source
     * "RF", a KISS packet from AB1CD passes, while an APRS_IS packet from the same call fails the
     * source check. UNKNOWN counts as IS.
     */
    val filteredPackets: StateFlow<List<AprsPacket>> = combine(
        _packets, _filterType, _searchQuery, _sourceFilter
    ) { packets, typeFilter, query, sourceFilter ->
        val rfSources = setOf(PacketSource.KISS, PacketSource.BLUETOOTH, PacketSource.BLE, PacketSource.AGW)
        packets.filter { p ->
            (typeFilter == null || p.type == typeFilter) &&
            (query.isBlank() || p.fromCall.contains(query, ignoreCase = true) ||
             p.comment.contains(query, ignoreCase = true)) &&
            when (sourceFilter) {
                "RF" -> p.source in rfSources
                "IS" -> p.source == PacketSource.APRS_IS || p.source == PacketSource.UNKNOWN
                else -> true
            }
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // ---- Station map ----
    internal val _stationMap = MutableStateFlow<Map<String, AprsPacket>>(emptyMap())
    val stationMap: StateFlow<Map<String, AprsPacket>> = _stationMap.asStateFlow()

    // ---- Messages ----
    internal val _messages = MutableStateFlow<List<AprsMessage>>(emptyList())
    val messages: StateFlow<List<AprsMessage>> = _messages.asStateFlow()

    // ---- Beacon tick signal ----
    // Re-emits each beacon tick from the service; the oldest pending tick is dropped when full.
    internal val _beaconTick = MutableSharedFlow<Long>(
        replay = 0, extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    /**
     * Exposed as the read-only type but backed by the same flow object.
     */
    val beaconTick: SharedFlow<Long> = _beaconTick

    // Job tracking the observeService coroutine so we can cancel it on unbind,
    // preventing a new observeService job from stacking up on each reconnect.
    private var observeJob: Job? = null

    private fun observeService() {
        // Cancel any previous observer so we don't have duplicate collectors
        observeJob?.cancel()
        // The inner launches are children of observeJob, so cancelling it stops all six collectors
        // together.
        observeJob = viewModelScope.launch {
            // If the service was cleared before this coroutine ran, nothing is observed.
            val svc = service ?: return@launch
            launch {
                svc.connectionState.collect { _connectionState.value = it }
            }
            launch {
                svc.packets.collect { _packets.value = it }
            }
            launch {
                svc.rawLog.collect { _rawLog.value = it }
            }
            // Sync current messages immediately
            _messages.value = svc.messages.value
            launch {
                svc.messages.collect { _messages.value = it }
            }
            launch {
                svc.stationMap.collect { _stationMap.value = it }
            }
            launch {
                // tryEmit never suspends; with replay 0, ticks are lost when nobody collects, and
                // a slow collector gets only the newest pending tick.
                svc.beaconTick.collect { _beaconTick.tryEmit(it) }
            }
        }
    }

    // ---- Lifecycle ----
    fun bindService() {
        if (_isBound.value) {
            AppLogger.d("ViewModel", "Already bound — skipping duplicate bind")
            return
        }
        val intent = Intent(getApplication(), AprsIsService::class.java)
        // Started as a service before binding so it keeps running on its own after the view model
        // unbinds.
        getApplication<Application>().startForegroundService(intent)
        val bindIntent = Intent(getApplication(), AprsIsService::class.java)
        getApplication<Application>().bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    fun unbindService() {
        // Child collectors stop here; a normal unbind does not call onServiceDisconnected, so the
        // bound state is cleared by hand below.
        observeJob?.cancel()
        // unbindService throws when this connection is not registered, so the exception is
        // swallowed.
        try { getApplication<Application>().unbindService(serviceConnection) } catch (_: Exception) {}
        service = null
        _isBound.value = false
    }

    override fun onCleared() {
        // viewModelScope is cancelled on clear, which also ends observeJob and the TNC collectors.
        try { getApplication<Application>().unbindService(serviceConnection) } catch (_: Exception) {}
    }

    // ---- Actions ----
    fun connect() {
        // Reads a snapshot of the current settings; later edits reach the service only through
        // another connect or updateServiceSettings.
        val s = settings.value
        AppLogger.i("ViewModel", "connect: callsign=${s.myCallsign} server=${s.server}")
        val intent = Intent(getApplication(), AprsIsService::class.java).apply {
            action = AprsIsService.ACTION_CONNECT
            putExtra("callsign",        s.myCallsign)
            putExtra("ssid",            s.ssid)
            putExtra("passcode",        s.passcode)
            putExtra("server",          s.server)
            putExtra("port",            s.port)
            putExtra("range_km",        s.filter.rangeKm)
            putExtra("center_lat",      s.filter.centerLat)
            putExtra("center_lon",      s.filter.centerLon)
            putExtra("callsign_filter", s.filter.callsign)
            putExtra("max_packets",     s.keepPacketCount)
        }
        // Delivered as ACTION_CONNECT with the extras above, whether or not a binding already
        // exists.
        getApplication<Application>().startForegroundService(intent)
        // Only bind if not already bound
        if (!_isBound.value) bindService()
    }

    fun disconnect() {
        val intent = Intent(getApplication(), AprsIsService::class.java).apply {
            action = AprsIsService.ACTION_DISCONNECT
        }
        // Sent as a plain start command; the binding and the mirrored flows stay in place.
        getApplication<Application>().startService(intent)
    }

    fun sendPosition(lat: Double, lon: Double, comment: String = ""): Boolean {
        AppLogger.d("ViewModel", "sendPosition: service=${service != null} bound=${_isBound.value}")
        return if (service != null) {
            // Returns false both when the service refuses the send and when the service turns null
            // between the check and the call.
            service?.sendPosition(lat, lon, comment) ?: false
        } else {
            AppLogger.e("ViewModel", "sendPosition: service is null — not bound")
            false
        }
    }

    fun sendRaw(raw: String) { service?.sendRaw(raw) }

    fun startBeaconing(intervalSecs: Int) { service?.startBeaconing(intervalSecs) }
    fun stopBeaconing() { service?.stopBeaconing() }
    fun sendStatus(status: String) { service?.sendStatus(status) }
    fun sendMessage(toCall: String, text: String) { service?.sendMessage(toCall, text) }
    fun sendMessageViaRF(toCall: String, text: String) { service?.sendMessageViaRF(toCall, text) }
    fun sendMessageViaIS(toCall: String, text: String) { service?.sendMessageViaIS(toCall, text) }
    fun clearMessages() { service?.clearMessages() }
    fun clearPackets() { service?.clearPackets() }
    fun clearRawLog() { service?.clearRawLog() }
    /**
     * The pair is receive count then transmit count, giving (0, 0) while unbound.
     */
    fun getIgateStats() = Pair(service?.getRxIgateCount() ?: 0, service?.getTxIgateCount() ?: 0)
    fun deleteMessage(id: String, timestamp: Instant) { service?.deleteMessage(id, timestamp) }
    fun deleteThread(callsign: String) { service?.deleteThread(callsign) }
    fun injectRawPacket(raw: String) { service?.injectRawPacket(raw) }
    /**
     * With the default UNKNOWN source, the packet appears under the "IS" source filter.
     */
    fun injectPacket(packet: AprsPacket, source: PacketSource = PacketSource.UNKNOWN, rawLine: String = "") { service?.injectPacket(packet, source, rawLine) }

    // Packets received by the TNC links (they emit only while their link is up), tagged with their
    // source; the audio TNC injects through injectRawPacket.
    init {
        // Each raw line is parsed and injected with its TNC source and the original text; lines
        // that arrive while no service is bound are lost, because injectPacket does nothing then.
        listOf(KissTnc.packets to PacketSource.KISS, BluetoothTnc.packets to PacketSource.BLUETOOTH,
            BleTnc.packets to PacketSource.BLE, AgwInterface.packets to PacketSource.AGW).forEach { (packets, source) ->
            viewModelScope.launch { packets.collect { line -> injectPacket(AprsParser.parse(line), source, line) } }
        }
    }

    fun setFilterType(t: PacketType?) { _filterType.value = t }
    fun setSearchQuery(q: String) { _searchQuery.value = q }
    fun setSourceFilter(s: String) { _sourceFilter.value = s }

    fun saveSettings(s: AppSettings) {
        // Fire-and-forget: settings picks up the change only after the repository's flow emits it.
        viewModelScope.launch { settingsRepo.saveSettings(s) }
    }

    // Tell the service about new settings without reconnecting.
    fun updateServiceSettings(s: AppSettings) {
        // While unbound, the service is not told, and nothing retries the update after it binds.
        service?.updateSettings(s)
    }

    // Full settings update through a fresh repository
    suspend fun updateSettings(newSettings: AppSettings) {
        // Unlike saveSettings, the caller waits for the write, which goes through a newly created
        // SettingsRepository rather than settingsRepo.
        SettingsRepository(getApplication()).saveSettings(newSettings)
    }
}
