/*
 * Runs as an Android foreground service that holds one TCP connection to an APRS-IS server and
 * also accepts packets from RF links (KISS, Bluetooth, BLE, AGW and the audio modem) through
 * injectPacket. Each packet is parsed and then fans out into StateFlows for the UI (packets,
 * station map, raw log, stats, messages) and into shared stores such as HeardLog, WeatherHistory
 * and BulletinStore. connect starts connectLoop, which runs connectTo, login and readLoop in turn
 * and retries after errors. disconnect sets the disconnecting flag before closing the socket, so
 * those loops stop instead of retrying. Outgoing messages, acks and beacons pick an RF link or
 * APRS-IS on each call, and sent messages stay in pendingAcks until an ack, a reject or the end of
 * the retry job. A repeating watchdog alarm, checked against the was_connected preference,
 * reconnects after the link drops.
 */
package com.zenvalin.aprsclient.service

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import com.zenvalin.aprsclient.AppLocationManager
import com.zenvalin.aprsclient.AppLogger
import com.zenvalin.aprsclient.AprsJobService
import com.zenvalin.aprsclient.AprsNotifications
import com.zenvalin.aprsclient.MainActivity
import com.zenvalin.aprsclient.formatAprsLat
import com.zenvalin.aprsclient.formatAprsLon
import com.zenvalin.aprsclient.buildWatchAlert
import com.zenvalin.aprsclient.data.AgwInterface
import com.zenvalin.aprsclient.data.AppSettings
import com.zenvalin.aprsclient.data.AprsMessage
import com.zenvalin.aprsclient.data.AprsPacket
import com.zenvalin.aprsclient.data.AprsParser
import com.zenvalin.aprsclient.data.BleTnc
import com.zenvalin.aprsclient.data.BluetoothTnc
import com.zenvalin.aprsclient.data.ConnectionState
import com.zenvalin.aprsclient.data.KissTnc
import com.zenvalin.aprsclient.data.MessageStatus
import com.zenvalin.aprsclient.data.PacketSource
import com.zenvalin.aprsclient.data.PacketType
import com.zenvalin.aprsclient.data.StationHistory
import com.zenvalin.aprsclient.data.TxLog
import com.zenvalin.aprsclient.data.fullCallsign
import com.zenvalin.aprsclient.data.loginString
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.BufferedReader
import java.io.PrintWriter
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.coroutines.coroutineContext

/**
 * Runs as a foreground service and can also be bound in-process through LocalBinder. Returning
 * START_STICKY from onStartCommand asks the system to recreate it after the process is killed.
 * APRS-IS writes from the public send methods are handed to serviceScope on Dispatchers.IO, so
 * callers never wait on the socket.
 */
class AprsIsService : Service() {

    /**
     * Returned from onBind. It gives bound clients in the same process direct access to this
     * instance, so they can collect its StateFlows and call its public methods.
     */
    inner class LocalBinder : Binder() {
        val service: AprsIsService get() = this@AprsIsService
    }

    // ── State ──────────────────────────────────────────────────────────────────

    private val binder = LocalBinder()

    /**
     * Starts as Disconnected. connectLoop moves it through Connecting, Connected and Error, and
     * readLoop sets LoggedIn when a server '#' line contains verified or logresp. disconnect sets
     * it back to Disconnected. connect and the watchdog read it to decide whether to start a new
     * connection.
     */
    private val _connectionState = MutableStateFlow<ConnectionState>(ConnectionState.Disconnected)
    val connectionState = _connectionState.asStateFlow()

    /**
     * Holds every appended packet, capped at maxPackets with the oldest dropped first. It is
     * restored from PacketCache in onCreate and saved there every 10 minutes and on destroy.
     */
    private val _packets = MutableStateFlow<List<AprsPacket>>(emptyList())
    val packets = _packets.asStateFlow()

    // Weather alert cooldowns — one alert per callsign per hour
    private val wxAlertCooldowns = mutableMapOf<String, Long>()
    /**
     * Used only by readLoop. A station's entry in wxAlertCooldowns is overwritten with the current
     * time only when at least this long (3,600,000 ms) has passed since the stored time and
     * checkThresholds returns true. A station with no entry counts as time 0.
     */
    private val WX_ALERT_COOLDOWN_MS = 60 * 60 * 1000L

    // Latest packet per callsign — for map
    private val _stationMap = MutableStateFlow<Map<String, AprsPacket>>(emptyMap())
    /**
     * Keyed by fromCall, and only packets with a position enter it. An entry is replaced only by a
     * strictly later timestamp, so an equal or older packet for the same call leaves it unchanged.
     * When autoClearHours is above 0, appendPacket drops stale entries.
     */
    val stationMap = _stationMap.asStateFlow()

    // Raw log — last 1000 lines
    private val _rawLog = MutableStateFlow<List<String>>(emptyList())
    /**
     * Timestamped lines, capped at 1000 by appendRaw. Both clearPackets and clearRawLog empty it.
     */
    val rawLog = _rawLog.asStateFlow()
    // Live log line — emitted on each new raw line
    val _rawLogLine = MutableSharedFlow<String>(replay = 0, extraBufferCapacity = 256,
        onBufferOverflow = BufferOverflow.DROP_LATEST)

    /**
     * Running totals by packet type. appendPacket raises them for every packet, whether it came
     * from APRS-IS, an RF link or our own beacon. Only clearPackets resets them.
     */
    private val _stats = MutableStateFlow(AprsStats())
    val stats = _stats.asStateFlow()

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others. onDestroy
     * cancels the whole scope, which ends the connect loop, keepalive, beacon ticks, message
     * retries and periodic saves together.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * At most one connectLoop runs at a time. connect cancels the previous job before launching a
     * new one, and disconnect cancels and clears it.
     */
    private var connectJob: Job? = null
    /**
     * Sends the '#keepalive' line every KEEPALIVE_INTERVAL_MS. login starts it and closeSocket
     * cancels it, so it only lives while a socket is open.
     */
    private var keepaliveJob: Job? = null

    /**
     * These fields are volatile because connectTo sets them on an IO thread while the send methods
     * read them from other threads. closeSocket nulls all three at once, and any send that then
     * finds writer null skips APRS-IS.
     */
    @Volatile internal var socket: Socket? = null
    @Volatile internal var reader: BufferedReader? = null
    @Volatile internal var writer: PrintWriter? = null
    /**
     * disconnect sets this to true before closing the socket. readLoop and connectLoop then treat
     * the resulting end of stream or error as a stop, not as a reason to reconnect. connect and
     * connectTo reset it to false.
     */
    @Volatile internal var disconnecting = false

    private var beaconJob: Job? = null
    /**
     * Interval in seconds of the running beacon job, or 0 when stopped. startBeaconing compares
     * against it to avoid restarting at the same interval.
     */
    private var currentBeaconInterval = 0

    /**
     * Holds defaults until onCreate loads the saved settings. Later it is replaced by
     * updateSettings on each emitted change, or by the ACTION_CONNECT extras. Methods read it at
     * call time, so a change affects the next send but not the server and port of a loop already
     * running.
     */
    private var settings = AppSettings()
    /**
     * Packet list cap. It is replaced by keepPacketCount in updateSettings or by the max_packets
     * intent extra.
     */
    private var maxPackets = MAX_PACKETS

    private val _messages = MutableStateFlow<List<AprsMessage>>(emptyList())
    val messages = _messages.asStateFlow()

    /**
     * Next outgoing message ID, kept in the range 1..99999. Each send takes the current value and
     * then advances it, wrapping from 99999 back to 1. onCreate resumes it after the last own
     * message that was saved.
     */
    private var msgCounter = 1  // incrementing message ID
    /**
     * One entry per sent message still waiting for an ack. The ack and rej handling in
     * handleIncomingMessage finds the entry, cancels its job and removes it. sendMessage's retry
     * job removes its own entry when it finishes.
     */
    private val pendingAcks = mutableMapOf<String, Job>()  // msgId -> retry job
    /**
     * Records the link sendMessage used, so every retry goes out the same way. It is removed
     * together with the pendingAcks entry when the retry job ends.
     */
    private val pendingSources = mutableMapOf<String, com.zenvalin.aprsclient.data.PacketSource>()  // msgId -> source

    // Applies the transform to the message list atomically, then persists the list
    private fun updateAndSaveMessages(transform: (List<AprsMessage>) -> List<AprsMessage>) {
        // update may run the transform more than once if another thread changed the list
        // meanwhile, so the transform must have no side effects. The save then writes whatever
        // list is current, on the calling thread.
        _messages.update(transform)
        com.zenvalin.aprsclient.data.MessageStore.save(this, _messages.value)
    }

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private var replyReceiver: android.content.BroadcastReceiver? = null

    /**
     * Adds to the end, so the list stays in arrival order.
     */
    private fun appendMessage(msg: AprsMessage) =
        updateAndSaveMessages { msgs -> msgs + msg }

    /**
     * Only own messages change. An incoming message that shares the same ID keeps its RECEIVED
     * status.
     */
    private fun updateMessageStatus(msgId: String, status: MessageStatus) =
        updateAndSaveMessages { msgs ->
            msgs.map { if (it.id == msgId && it.isOwn) it.copy(status = status) else it }
        }

    /**
     * Called for every parsed packet, from both readLoop and injectPacket. It returns at once for
     * anything that is not a MESSAGE with an addressee and text. Acks and rejects change the
     * status of our pending messages. Any other text is stored, and if it is addressed to us it
     * also triggers a notification, an email forward, an ack and an optional beacon.
     */
    private fun handleIncomingMessage(packet: AprsPacket) {
        if (packet.type != PacketType.MESSAGE) return
        val myCall = settings.fullCallsign()
        val toField = packet.msgAddressees ?: return
        val addressee = toField.trim()
        val text = packet.msgText ?: return
        // A message without an ID is still stored and notified, but it gets no ack, because the
        // ack step below needs a non-blank ID.
        val msgId = packet.msgId ?: ""

        com.zenvalin.aprsclient.AppLogger.d(TAG, "handleIncomingMessage: from=${packet.fromCall} to='$addressee' myCall='$myCall' text='$text'")

        // Matches either the full callsign with SSID or the bare callsign, ignoring case, so a
        // message to the base call also counts as ours.
        val isForMe = addressee.equals(myCall, ignoreCase = true) ||
            addressee.equals(settings.myCallsign, ignoreCase = true)
        if (!isForMe) {
            // Ignore acks/rejs meant for other stations
            if (text.startsWith("ack") || text.startsWith("rej")) return
        }

        // Handle ACK / REJ
        if (text.startsWith("ack")) {
            // For example, the text 'ack007}' gives ackIdRaw '007'. The trailing brace and
            // surrounding spaces are dropped.
            val ackIdRaw = text.substringAfter("ack").trim().removeSuffix("}").trim()
            // Normalise — strip leading zeros for comparison
            val ackId = ackIdRaw.trimStart('0').ifEmpty { "0" }
            com.zenvalin.aprsclient.AppLogger.i(TAG, "ACK received ackIdRaw='$ackIdRaw' ackId='$ackId'")
            // A pending key matches when it equals the raw ID, or when both are equal after
            // leading zeros are stripped, with an all-zero ID counting as '0'. For example, ack
            // '007' matches pending key '7', and ack '000' matches key '0' or '00'.
            val matchKey = pendingAcks.keys.firstOrNull { key ->
                key == ackIdRaw || key.trimStart('0').ifEmpty { "0" } == ackId
            }
            // An ack with no pending entry changes nothing. This covers a repeat of an ack that
            // was already handled.
            if (matchKey != null) {
                // Setting ACKED makes sendMessage's retry loop stop at its next check, and the
                // cancel below ends that job at once.
                updateMessageStatus(matchKey, MessageStatus.ACKED)
                pendingAcks[matchKey]?.cancel()
                pendingAcks.remove(matchKey)
            } else {
                com.zenvalin.aprsclient.AppLogger.w(TAG, "ACK no match for '$ackIdRaw' in ${pendingAcks.keys}")
            }
            return
        }
        if (text.startsWith("rej")) {
            // Unlike acks, reject IDs are matched exactly, with no leading-zero normalising. The
            // message is marked FAILED and its retry job is stopped.
            val rejId = text.substringAfter("rej").removeSuffix("}").trim()
            updateMessageStatus(rejId, MessageStatus.FAILED)
            pendingAcks[rejId]?.cancel()
            pendingAcks.remove(rejId)
            return
        }

        // Regular incoming message — always store it regardless of addressee
        com.zenvalin.aprsclient.AppLogger.i(TAG, "Message from=${packet.fromCall} to=$addressee forMe=$isForMe: $text")
        // The sender's own message ID is stored as id, so IDs here can repeat across senders and
        // collide with ours. Status changes therefore also require isOwn.
        val incoming = AprsMessage(
            id = msgId,
            fromCall = packet.fromCall,
            toCall = addressee,
            text = text,
            timestampEpoch = packet.timestamp.epochSecond,
            status = MessageStatus.RECEIVED,
            isOwn = false,
            forMe = isForMe
        )
        appendMessage(incoming)

        // Only act on messages for me
        if (isForMe) {
            // Posts a notification, and plays a tone on a background dispatcher when
            // audioAlertOnMessage is set.
            notifyMessage(packet.fromCall, text)
            // Email gateway
            serviceScope.launch(Dispatchers.IO) {
                try {
                    // Looks up the sender's last known position so the forward can include it.
                    // Latitude and longitude are null when the sender is not in HeardLog. Any
                    // exception is swallowed, so a forwarding failure never affects message
                    // handling.
                    val station = com.zenvalin.aprsclient.data.HeardLog.getAll()
                        .firstOrNull { it.callsign == packet.fromCall }
                    com.zenvalin.aprsclient.email.EmailGateway.forwardMessage(
                        this@AprsIsService,
                        packet.fromCall,
                        text,
                        station?.lastLat,
                        station?.lastLon,
                        settings.fullCallsign()
                    )
                } catch (e: Exception) { /* email is optional */ }
            }
            // Send ack when logged in to APRS-IS or an RF interface is available
            if (msgId.isNotBlank()) {
                // The ack is sent only when some link could carry it: APRS-IS logged in, any TNC
                // connected, or the audio modem running. sendAck then picks the link from where
                // the sender was last heard.
                val isLoggedIn = _connectionState.value is com.zenvalin.aprsclient.data.ConnectionState.LoggedIn
                val hasTnc = KissTnc.connected.value || com.zenvalin.aprsclient.data.BluetoothTnc.connected.value ||
                    com.zenvalin.aprsclient.data.BleTnc.connected.value || com.zenvalin.aprsclient.data.AgwInterface.connected.value ||
                    com.zenvalin.aprsclient.audio.AfskModem.isRunning
                if (isLoggedIn || hasTnc) sendAck(packet.fromCall, msgId)
            }
            // Auto-beacon in response to message
            if (settings.autoBeaconOnMessage) {
                // Runs in its own coroutine after a one-second delay, so this handler returns at
                // once.
                serviceScope.launch {
                    kotlinx.coroutines.delay(1000)  // brief pause
                    val lat = settings.filter.centerLat
                    val lon = settings.filter.centerLon
                    // Beacons at the fixed filter centre, not at a GPS fix. A centre of exactly
                    // 0,0 is treated as unset, and nothing is sent.
                    if (lat != 0.0 || lon != 0.0) {
                        sendPositionFull(lat, lon, settings.beaconComment,
                            settings.beaconSymbol, settings.beaconSymbolTable)
                        AppLogger.i(TAG, "Auto-beaconed in response to message from ${packet.fromCall}")
                    }
                }
            }
        }
    }

    // ── RX iGate ──────────────────────────────────────────────────────────────

    private fun igatePacket(rawLine: String, source: PacketSource) {
        // Called only from injectPacket, for packets from a non-APRS-IS source that came with a
        // raw line. It returns early unless iGating is on and an APRS-IS writer exists. Inside the
        // coroutine the writer is used through null-safe calls, because closeSocket may null it
        // meanwhile.
        if (!settings.igateEnabled) return
        if (writer == null) return  // only iGate when APRS-IS is connected
        // Don't re-gate packets that already have TCPIP, NOGATE or RFONLY in the path
        if (rawLine.contains("TCPIP") || rawLine.contains("NOGATE") || rawLine.contains("RFONLY")) return
        // Don't gate third-party packets
        if (rawLine.trimStart().startsWith("}")) return

        // The gate callsign falls back to our own full callsign when igateCallsign is blank.
        val gateCall = settings.igateCallsign.ifBlank { settings.fullCallsign() }

        // Find the colon that separates header from info
        val colonIdx = rawLine.indexOf(':')
        // A line with no colon has no info field and is not gated.
        if (colonIdx < 0) return
        val header = rawLine.substring(0, colonIdx)
        // payload keeps its colon, so it can follow the new header directly. For example,
        // 'SRC>DST,WIDE1-1:data' becomes 'SRC>DST,WIDE1-1,qAR,GATE:data' plus CR LF, where GATE is
        // the gate callsign.
        val payload = rawLine.substring(colonIdx)

        // Header format: FROMCALL>PATH,PATH3...
        // Insert ,qAR,<gatecall> before the colon
        val igated = "$header,qAR,$gateCall$payload\r\n"

        serviceScope.launch(Dispatchers.IO) {
            try {
                writer?.write(igated)
                writer?.flush()
                if (writer?.checkError() == true) throw java.io.IOException("write failed")
                // Counted only when checkError reports no failure. The counter can be read and
                // overwritten through the get and set methods further down.
                rxIgateCount++
                appendRaw("[iGATE→IS] ${igated.trim()}")
                AppLogger.d(TAG, "iGated from $source: ${igated.trim()}")
            } catch (e: Exception) {
                AppLogger.e(TAG, "iGate TX failed: ${e.message}")
            }
        }
    }

    // ── TX iGate ──────────────────────────────────────────────────────────────

    // Rate-limit: max 3 TX-gated packets per callsign per minute
    private val txIgateRateMap = mutableMapOf<String, ArrayDeque<Long>>()

    /**
     * Called from readLoop for every APRS-IS line, after handleIncomingMessage. Only positions
     * from watched stations, and messages to stations recently heard on RF, qualify. A qualifying
     * packet must also pass a per-sender rate limit. Its path is then rewritten and it is sent on
     * every connected TNC. The audio modem is neither checked nor used here. txIgateRateMap keeps
     * one deque per sender and prunes only the deque's contents.
     */
    private fun txIgatePacket(raw: String, packet: AprsPacket) {
        if (!settings.txIgateEnabled) return
        // Need at least one RF interface connected to transmit on
        val hasRf = KissTnc.connected.value || BluetoothTnc.connected.value ||
            BleTnc.connected.value || AgwInterface.connected.value
        if (!hasRf) return
        // Skip packets their senders keep off RF
        if (raw.contains("NOGATE") || raw.contains("RFONLY")) return
        // Skip third-party packets
        if (raw.trimStart().startsWith("}")) return

        val myCall = settings.fullCallsign()
        val gateCall = settings.igateCallsign.ifBlank { myCall }

        // Never gate our own packets
        if (packet.fromCall.equals(myCall, ignoreCase = true)) return
        // Both checks compare the sender's full callsign, ignoring case.
        if (packet.fromCall.equals(gateCall, ignoreCase = true)) return

        val nowMs = System.currentTimeMillis()
        // Converts minutes to milliseconds. For example, a 30-minute setting gives 1,800,000 ms,
        // so a station last heard 31 minutes ago fails the check below.
        val windowMs = settings.txIgateHeardWindowMins * 60_000L
        // APRS_IS, AUDIO_TNC and UNKNOWN are not in this set. A station whose latest packet came
        // from one of them does not qualify, even if it was heard on RF before that.
        val rfSources = setOf(PacketSource.KISS, PacketSource.BLUETOOTH, PacketSource.BLE, PacketSource.AGW)

        // The first matching branch decides. A position while txIgatePositions is off, or any
        // other packet type, falls to else and is not gated.
        val shouldGate = when {
            // Positions from watchlist only — must have been heard RF as primary source
            settings.txIgatePositions && packet.type == PacketType.POSITION -> {
                // A station that is not watched returns from the whole method; it does not just
                // yield false.
                if (!com.zenvalin.aprsclient.data.WatchList.isWatching(packet.fromCall)) return
                val station = com.zenvalin.aprsclient.data.HeardLog.getAll()
                    .firstOrNull { it.callsign.equals(packet.fromCall, ignoreCase = true) }
                // All three must hold: the station is in HeardLog, its latest packet came over RF,
                // and that packet arrived within the window.
                station != null &&
                    station.lastSource in rfSources &&
                    (nowMs - station.lastHeard.toEpochMilli()) < windowMs
            }
            // Messages to stations heard on RF
            settings.txIgateMessages && packet.type == PacketType.MESSAGE -> {
                // Get the raw to field from the APRS packet
                val toCall = packet.msgAddressees ?: return
                // Trimmed and uppercased for the comparisons that follow.
                val addressee = toCall.trim().uppercase()
                // Don't gate messages addressed to us
                if (addressee.equals(myCall.uppercase().trim(), ignoreCase = true)) return
                // Look up the TO station in HeardLog
                val station = com.zenvalin.aprsclient.data.HeardLog.getAll()
                    .firstOrNull { it.callsign.equals(addressee, ignoreCase = true) }
                    ?: com.zenvalin.aprsclient.data.HeardLog.getAll()
                        .firstOrNull {
                            // Fallback when no exact call was heard: compare the base calls before
                            // '-'. A message to a base call can then match the same station heard
                            // with an SSID, and the reverse. The first such entry in HeardLog
                            // order wins.
                            it.callsign.substringBefore('-').equals(addressee.substringBefore('-'), ignoreCase = true)
                        }
                station != null &&
                    station.lastSource in rfSources &&
                    (nowMs - station.lastHeard.toEpochMilli()) < windowMs
            }
            else -> false
        }

        if (!shouldGate) return

        // Rate limit — max 3 per station per minute
        val window = txIgateRateMap.getOrPut(packet.fromCall) { ArrayDeque() }
        // Drops timestamps 60 s or older, then allows a send only while fewer than three remain.
        // For example, sends at 0, 10 and 20 s fill the window, so one at 30 s is refused; at 61 s
        // the 0 s entry expires and a send is allowed. The timestamp is added before the path is
        // rebuilt, so a line that then fails to parse still uses a slot.
        window.removeAll { nowMs - it >= 60_000L }
        if (window.size >= 3) {
            AppLogger.w(TAG, "TX iGate rate limit hit for ${packet.fromCall}")
            return
        }
        window.addLast(nowMs)

        // Build gated packet — keep rest of path, append our gate markers
        // raw format: FROMCALL>PATH:DATA
        val colonIdx = raw.indexOf(':')
        if (colonIdx < 0) return
        val header = raw.substring(0, colonIdx)
        val data = raw.substring(colonIdx)

        // Strip trailing ',' and then trailing '*' from the header
        val headerClean = header.trimEnd(',').trimEnd('*')
        // Parse into FROM and PATH
        val fromTo = headerClean.split(">", limit = 2)
        // A header without '>' has no path to rewrite and is dropped.
        if (fromTo.size < 2) return
        val from = fromTo[0]
        val pathParts = fromTo[1].split(",").toMutableList()

        // Drop q-constructs and the gate callsign (igateCallsign, else ours) from the path
        val cleanPath = pathParts.filter { part ->
            !part.startsWith("q") &&
            part != gateCall
        }

        // Append TCPIP,qAO,<gatecall> to the path
        val gatedPath = cleanPath.joinToString(",")
        // For example, 'SRC>DST,qAC,SRV:data' with gate GATE gives path parts DST, qAC and SRV.
        // qAC starts with 'q' and is dropped, so the result is 'SRC>DST,SRV,TCPIP,qAO,GATE:data'.
        // Any path element starting with lower-case 'q' is removed, and so is one equal to the
        // gate call.
        val gatedRaw = "$from>$gatedPath,TCPIP,qAO,$gateCall$data"

        AppLogger.i(TAG, "TX iGate → RF: $gatedRaw")
        // Logged and counted before the send coroutine runs, so the count includes frames whose
        // link send later fails.
        TxLog.add(gatedRaw, "TX_IGATE")
        txIgateCount++
        appendRaw("[TX-IGate] $gatedRaw")

        serviceScope.launch(Dispatchers.IO) {
            // KISS and AGW get the info field without its colon and build their own header from
            // "from" and gateCall. Bluetooth and BLE receive the full gatedRaw text line.
            val info = data.removePrefix(":")
            // Every connected link gets the frame, so with two TNCs up it goes out twice.
            if (KissTnc.connected.value) KissTnc.sendFrame(info, from = from, path = gateCall)
            if (BluetoothTnc.connected.value) BluetoothTnc.sendRaw("$gatedRaw\r\n")
            if (BleTnc.connected.value) BleTnc.send("$gatedRaw\r\n")
            if (AgwInterface.connected.value) AgwInterface.sendAprs(info, callFrom = from, path = gateCall)
        }
    }

    // Sends message via APRS-IS only (no RF)
    fun sendMessageViaIS(toCall: String, text: String) {
        // Takes an ID, writes the line through fallbackToAprsIs, and then records the message as
        // PENDING. There are no retries: the status stays PENDING until an ack or reject for this
        // ID arrives.
        val myCall = settings.fullCallsign()
        val msgId = msgCounter.toString()
        // For example, with msgCounter at 99999 this message uses '99999' and the next one uses
        // '1'.
        msgCounter = if (msgCounter >= 99999) 1 else msgCounter + 1
        fallbackToAprsIs(myCall, toCall, text, msgId)
        val sent = AprsMessage(msgId, myCall, toCall.uppercase().trim(), text,
            Instant.now().epochSecond, MessageStatus.PENDING, isOwn = true)
        updateAndSaveMessages { msgs -> msgs + sent }
        // Entered so the recipient's ack finds the message; a plain Job stands in for the retry job
        // these sends do not have.
        pendingAcks[msgId] = Job()
    }

    // Sends message via RF (KISS/BT/BLE/AGW) only (no IS)
    fun sendMessageViaRF(toCall: String, text: String) {
        // Sends the same info field on every connected TNC link; the audio modem is not used. If
        // no link is connected nothing goes out, but the message is still recorded as PENDING.
        val myCall = settings.fullCallsign()
        val msgId = msgCounter.toString()
        msgCounter = if (msgCounter >= 99999) 1 else msgCounter + 1
        // The addressee is uppercased and padded to nine characters, so a six-character call gets
        // three trailing spaces in ':ADDRESSEE:text{id'. A call longer than nine characters is
        // left as is.
        val padded = toCall.uppercase().trim().padEnd(9)
        val rfInfo = ":$padded:$text{$msgId"
        // A blank rfBeaconPath falls back to WIDE1-1,WIDE2-1. Every RF send in this class uses the
        // same fallback.
        val rfPath = settings.rfBeaconPath.ifBlank { "WIDE1-1,WIDE2-1" }
        if (KissTnc.connected.value) {
            KissTnc.sendFrame(rfInfo, from = myCall, path = rfPath)
            appendRaw("[KISS TX MSG] $myCall>APZGJJ,$rfPath$rfInfo")
        }
        if (BluetoothTnc.connected.value) {
            BluetoothTnc.sendRaw("$myCall>APZGJJ,$rfPath:$rfInfo\r\n")
            appendRaw("[BT TX MSG] $myCall>APZGJJ,$rfPath$rfInfo")
        }
        if (BleTnc.connected.value) {
            BleTnc.send("$myCall>APZGJJ,$rfPath:$rfInfo\r\n")
            appendRaw("[BLE TX MSG] $myCall>APZGJJ,$rfPath$rfInfo")
        }
        if (AgwInterface.connected.value) {
            AgwInterface.sendAprs(rfInfo, callFrom = myCall, path = rfPath)
            appendRaw("[AGW TX MSG] $myCall>APZGJJ,$rfPath$rfInfo")
        }
        val sent = AprsMessage(msgId, myCall, toCall.uppercase().trim(), text,
            Instant.now().epochSecond, MessageStatus.PENDING, isOwn = true)
        updateAndSaveMessages { msgs -> msgs + sent }
        // Entered so the recipient's ack finds the message; a plain Job stands in for the retry job
        // these sends do not have.
        pendingAcks[msgId] = Job()
    }

    /**
     * Picks one link from where the addressee was last heard, and sends there or falls back to
     * APRS-IS. It then records the message as PENDING and starts a retry job registered in
     * pendingAcks. Unlike txIgatePacket, this HeardLog lookup needs the exact call including SSID;
     * a station not found goes via APRS-IS.
     */
    fun sendMessage(toCall: String, text: String) {
        // Look up how this station was last heard to decide TX path
        val station = com.zenvalin.aprsclient.data.HeardLog.getAll()
            .firstOrNull { it.callsign.equals(toCall, ignoreCase = true) }
        val source = station?.lastSource ?: com.zenvalin.aprsclient.data.PacketSource.APRS_IS
        com.zenvalin.aprsclient.AppLogger.d(TAG, "sendMessage to=$toCall via $source")

        val myCall = settings.fullCallsign()
        val msgId = msgCounter.toString()
        msgCounter = if (msgCounter >= 99999) 1 else msgCounter + 1
        val padded = toCall.uppercase().trim().padEnd(9)
        val msgLine = ":$padded:$text{$msgId"
        val rfPath = settings.rfBeaconPath.ifBlank { "WIDE1-1,WIDE2-1" }

        // Each RF branch falls back to APRS-IS when its link is down at send time. APRS_IS,
        // UNKNOWN and any other source go straight to fallbackToAprsIs.
        when (source) {
            PacketSource.KISS -> {
                if (KissTnc.connected.value) {
                    KissTnc.sendFrame(msgLine, from = myCall, path = rfPath)
                    appendRaw("[KISS TX] $myCall>APZGJJ,$rfPath$msgLine")
                    TxLog.add("$myCall>APZGJJ,$rfPath$msgLine", "KISS")
                } else fallbackToAprsIs(myCall, toCall, text, msgId)
            }
            PacketSource.BLUETOOTH -> {
                if (BluetoothTnc.connected.value) {
                    val raw = "$myCall>APZGJJ,$rfPath:$msgLine\r\n"
                    BluetoothTnc.sendRaw(raw)
                    appendRaw("[BT TX] $myCall>APZGJJ,$rfPath$msgLine")
                    TxLog.add("$myCall>APZGJJ,$rfPath$msgLine", "BLUETOOTH")
                } else fallbackToAprsIs(myCall, toCall, text, msgId)
            }
            PacketSource.BLE -> {
                if (BleTnc.connected.value) {
                    val raw = "$myCall>APZGJJ,$rfPath:$msgLine\r\n"
                    BleTnc.send(raw)
                    appendRaw("[BLE TX] $myCall>APZGJJ,$rfPath$msgLine")
                    TxLog.add("$myCall>APZGJJ,$rfPath$msgLine", "BLE")
                } else fallbackToAprsIs(myCall, toCall, text, msgId)
            }
            PacketSource.AGW -> {
                if (AgwInterface.connected.value) {
                    AgwInterface.sendAprs(msgLine, callFrom = myCall, path = rfPath)
                    appendRaw("[AGW TX] $myCall>APZGJJ,$rfPath$msgLine")
                    TxLog.add("$myCall>APZGJJ,$rfPath$msgLine", "AGW")
                } else fallbackToAprsIs(myCall, toCall, text, msgId)
            }
            PacketSource.AUDIO_TNC -> {
                if (com.zenvalin.aprsclient.audio.AfskModem.isRunning) {
                    val raw = "$myCall>APZGJJ,$rfPath:$msgLine"
                    com.zenvalin.aprsclient.audio.AfskModem.transmit(raw)
                    appendRaw("[AUDIO TX] $raw")
                    TxLog.add(raw, "AUDIO")
                } else fallbackToAprsIs(myCall, toCall, text, msgId)
            }
            else -> fallbackToAprsIs(myCall, toCall, text, msgId)
        }

        // Stored with the same ID as the outgoing line, so the ack handler and the retry loop can
        // find it by id and isOwn.
        val sent = AprsMessage(msgId, myCall, toCall.uppercase().trim(), text,
            Instant.now().epochSecond, MessageStatus.PENDING, isOwn = true)
        updateAndSaveMessages { msgs -> msgs + sent }

        // Track which source we used for this message (for retry path)
        pendingSources[msgId] = source

        // Up to 5 retries, waiting 30 s × attempt number before each — retries on the same source
        val retryJob = serviceScope.launch {
            // Waits 30, 60, 90, 120 and 150 s before the five resends, 7.5 minutes in all. ACKED
            // is checked both before and after each wait, so an ack received during a wait
            // prevents that resend. An ack also cancels this job through pendingAcks.
            repeat(5) { attempt ->
                if (_messages.value.find { it.id == msgId && it.isOwn }?.status == MessageStatus.ACKED)
                    return@launch
                kotlinx.coroutines.delay(30_000L * (attempt + 1))
                val msg = _messages.value.find { it.id == msgId && it.isOwn }
                if (msg?.status != MessageStatus.ACKED) {
                    com.zenvalin.aprsclient.AppLogger.d(
                        TAG, "Retrying message $msgId attempt ${attempt + 1} via $source")
                    // Reads the source again from pendingSources. This is the value sendMessage
                    // stored; APRS_IS is used if the entry is gone.
                    val retrySource = pendingSources[msgId] ?: PacketSource.APRS_IS
                    // The path is re-read from settings on each attempt, so a path change between
                    // attempts applies to later resends. Resends go to TxLog but not to the raw
                    // log.
                    val retryPath = settings.rfBeaconPath.ifBlank { "WIDE1-1,WIDE2-1" }
                    when (retrySource) {
                        PacketSource.KISS -> {
                            if (KissTnc.connected.value) {
                                KissTnc.sendFrame(msgLine, from = myCall, path = retryPath)
                                TxLog.add("$myCall>APZGJJ,$retryPath$msgLine", "KISS")
                            } else fallbackToAprsIs(myCall, toCall, text, msgId)
                        }
                        PacketSource.BLUETOOTH -> {
                            if (BluetoothTnc.connected.value) {
                                BluetoothTnc.sendRaw("$myCall>APZGJJ,$retryPath:$msgLine\r\n")
                                TxLog.add("$myCall>APZGJJ,$retryPath$msgLine", "BLUETOOTH")
                            } else fallbackToAprsIs(myCall, toCall, text, msgId)
                        }
                        PacketSource.BLE -> {
                            if (BleTnc.connected.value) {
                                BleTnc.send("$myCall>APZGJJ,$retryPath:$msgLine\r\n")
                                TxLog.add("$myCall>APZGJJ,$retryPath$msgLine", "BLE")
                            } else fallbackToAprsIs(myCall, toCall, text, msgId)
                        }
                        PacketSource.AGW -> {
                            if (AgwInterface.connected.value) {
                                AgwInterface.sendAprs(msgLine, callFrom = myCall, path = retryPath)
                                TxLog.add("$myCall>APZGJJ,$retryPath$msgLine", "AGW")
                            } else fallbackToAprsIs(myCall, toCall, text, msgId)
                        }
                        PacketSource.AUDIO_TNC -> {
                            if (com.zenvalin.aprsclient.audio.AfskModem.isRunning) {
                                com.zenvalin.aprsclient.audio.AfskModem.transmit("$myCall>APZGJJ,$retryPath:$msgLine")
                                TxLog.add("$myCall>APZGJJ,$retryPath$msgLine", "AUDIO")
                            } else fallbackToAprsIs(myCall, toCall, text, msgId)
                        }
                        else -> fallbackToAprsIs(myCall, toCall, text, msgId)
                    }
                }
            }
            // Reached right after the fifth resend, with no wait in between. A message still
            // PENDING is marked FAILED at once; an ACKED or FAILED status is left as it is.
            val msg = _messages.value.find { it.id == msgId && it.isOwn }
            if (msg?.status == MessageStatus.PENDING) {
                updateMessageStatus(msgId, MessageStatus.FAILED)
            }
            // Clears the tracking for this ID. A cancelled job never reaches this point; the ack
            // and reject handlers remove their own entries.
            pendingAcks.remove(msgId)
            pendingSources.remove(msgId)
        }
        // Registering after launch is enough, because the job does nothing lasting before its
        // first 30 s wait.
        pendingAcks[msgId] = retryJob
    }

    /**
     * Builds the APRS-IS form of a message, with the TCPIP* path and a double colon where the
     * second colon opens the ':ADDRESSEE:' field. The line enters TxLog before the writer check,
     * so it is logged even when APRS-IS is down and nothing is written.
     */
    private fun fallbackToAprsIs(myCall: String, toCall: String, text: String, msgId: String) {
        val padded = toCall.uppercase().trim().padEnd(9)
        val line = "$myCall>APZGJJ,TCPIP*::$padded:$text{$msgId\r\n"
        TxLog.add(line.trim(), "APRS_IS")
        val w = writer ?: run {
            com.zenvalin.aprsclient.AppLogger.e(TAG, "fallbackToAprsIs: writer null")
            return
        }
        serviceScope.launch(Dispatchers.IO) {
            writeAndEcho(w, line, "sendMessageViaIS")
        }
    }

    // ACK to sender — via the interface the station was last heard on, else APRS-IS
    fun sendAck(toCall: String, msgId: String) {
        // Acks the given ID exactly as received, with no leading-zero change. Each RF branch
        // returns after sending. If that link is down, or the source is APRS-IS or unknown,
        // control falls through to the APRS-IS write below.
        val myCall = settings.fullCallsign()
        val padded = toCall.uppercase().trim().padEnd(9)
        val rfPath = settings.rfBeaconPath.ifBlank { "WIDE1-1,WIDE2-1" }

        // Path and source are read at each call: the path from settings, the source from HeardLog
        val source = com.zenvalin.aprsclient.data.HeardLog.getAll()
            .firstOrNull { it.callsign.equals(toCall, ignoreCase = true) }
            ?.lastSource ?: com.zenvalin.aprsclient.data.PacketSource.APRS_IS
        com.zenvalin.aprsclient.AppLogger.d(TAG, "sendAck to=$toCall via $source")
        // The ack body is ':ADDRESSEE:ack' followed by the ID, with the addressee padded to nine
        // characters as for messages.
        val ackBody = ":$padded:ack$msgId"

        when (source) {
            com.zenvalin.aprsclient.data.PacketSource.KISS -> {
                if (KissTnc.connected.value) {
                    KissTnc.sendFrame(ackBody, from = myCall, path = rfPath)
                    TxLog.add("$myCall>APZGJJ,$rfPath$ackBody", "KISS")
                    appendRaw("[KISS TX] $myCall>APZGJJ,$rfPath:$ackBody")
                    return
                }
            }
            com.zenvalin.aprsclient.data.PacketSource.BLUETOOTH -> {
                if (com.zenvalin.aprsclient.data.BluetoothTnc.connected.value) {
                    com.zenvalin.aprsclient.data.BluetoothTnc.sendRaw("$myCall>APZGJJ,$rfPath:$ackBody\r\n")
                    TxLog.add("$myCall>APZGJJ,$rfPath$ackBody", "BLUETOOTH")
                    appendRaw("[BT TX] $myCall>APZGJJ,$rfPath:$ackBody")
                    return
                }
            }
            com.zenvalin.aprsclient.data.PacketSource.BLE -> {
                if (com.zenvalin.aprsclient.data.BleTnc.connected.value) {
                    com.zenvalin.aprsclient.data.BleTnc.send("$myCall>APZGJJ,$rfPath:$ackBody\r\n")
                    TxLog.add("$myCall>APZGJJ,$rfPath$ackBody", "BLE")
                    appendRaw("[BLE TX] $myCall>APZGJJ,$rfPath:$ackBody")
                    return
                }
            }
            com.zenvalin.aprsclient.data.PacketSource.AGW -> {
                if (com.zenvalin.aprsclient.data.AgwInterface.connected.value) {
                    com.zenvalin.aprsclient.data.AgwInterface.sendAprs(ackBody, callFrom = myCall, path = rfPath)
                    TxLog.add("$myCall>APZGJJ,$rfPath$ackBody", "AGW")
                    appendRaw("[AGW TX] $myCall>APZGJJ,$rfPath:$ackBody")
                    return
                }
            }
            com.zenvalin.aprsclient.data.PacketSource.AUDIO_TNC -> {
                if (com.zenvalin.aprsclient.audio.AfskModem.isRunning) {
                    val rawAck = "$myCall>APZGJJ,$rfPath:$ackBody"
                    com.zenvalin.aprsclient.audio.AfskModem.transmit(rawAck)
                    TxLog.add("$myCall>APZGJJ,$rfPath$ackBody", "AUDIO")
                    appendRaw("[AUDIO TX] $rawAck")
                    return
                }
            }
            else -> { /* fall through to IS */ }
        }
        val ack = "$myCall>APZGJJ,TCPIP*::$padded:ack$msgId\r\n"
        TxLog.add(ack.trim(), "APRS_IS")
        // With no writer, the ack is logged to TxLog but not sent.
        val w = writer ?: return
        serviceScope.launch(Dispatchers.IO) {
            writeAndEcho(w, ack, "sendAck")
        }
    }

    /**
     * Empties the in-memory list only. The saved store keeps its contents until the next save of
     * the message list.
     */
    fun clearMessages() { _messages.value = emptyList() }

    /**
     * Both id and timestamp must match, because IDs repeat across senders and after the counter
     * wraps. Every message with that pair is removed.
     */
    fun deleteMessage(id: String, timestamp: Instant) {
        updateAndSaveMessages { it.filterNot { m -> m.id == id && m.timestampEpoch == timestamp.epochSecond } }
    }

    /**
     * Removes every message sent by or to the callsign, comparing trimmed uppercase strings, so
     * the SSID must match too. The save runs on IO after the list is replaced.
     */
    fun deleteThread(callsign: String) {
        val call = callsign.trim().uppercase()
        _messages.value = _messages.value.filter { msg ->
            msg.fromCall.trim().uppercase() != call &&
            msg.toCall.trim().uppercase() != call
        }
        serviceScope.launch(Dispatchers.IO) {
            com.zenvalin.aprsclient.data.MessageStore.save(this@AprsIsService, _messages.value)
        }
    }
    /**
     * Formats in the device's time zone; raw log lines carry only the time of day.
     */
    private val rawTimeFmt = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault())
    private var txIgateCount = 0
    private var rxIgateCount = 0
    /**
     * These setters let a caller restore or reset the iGate counters. Otherwise only igatePacket
     * and txIgatePacket raise the counters, and this class does not save them.
     */
    fun setTxIgateCount(n: Int) { txIgateCount = n }
    fun setRxIgateCount(n: Int) { rxIgateCount = n }
    fun getTxIgateCount() = txIgateCount
    fun getRxIgateCount() = rxIgateCount

    // Main-thread handler for emitting live raw log lines
    private val mainHandler = android.os.Handler(android.os.Looper.getMainLooper())

    /**
     * Keeps at most one unread tick and replaces an older one, so a slow collector sees the latest
     * time instead of a backlog. With no collector, ticks are not kept. The beacon job in
     * startBeaconing emits the current wall-clock time in ms.
     */
    internal val _beaconTick = MutableSharedFlow<Long>(replay = 0, extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val beaconTick = _beaconTick.asSharedFlow()

    /**
     * Shared by readLoop, injectPacket and sendPositionFull for every packet. It prunes stale
     * stations, appends to the capped packet list, notifies PacketRateHistory and WatchList,
     * updates the station map and raises the counters.
     */
    private fun appendPacket(packet: AprsPacket) {
        // Auto-clear stale stations if configured
        val clearHours = settings.autoClearHours
        if (clearHours > 0) {
            // For example, autoClearHours 2 gives a cutoff 7,200 s before now, and stations whose
            // latest packet is at or before it are dropped. Pruning happens only when a new packet
            // arrives.
            val cutoff = Instant.now().minusSeconds(clearHours * 3600L)
            _stationMap.update { map -> map.filterValues { it.timestamp.isAfter(cutoff) } }
        }

        _packets.update { list ->
            val updated = list + packet
            // For example, with maxPackets 1000 and 1000 packets held, adding one keeps the newest
            // 1000.
            if (updated.size > maxPackets) updated.takeLast(maxPackets) else updated
        }

        // Feed packet rate history
        com.zenvalin.aprsclient.data.PacketRateHistory.tick()

        // Watch list — note a packet from this callsign
        com.zenvalin.aprsclient.data.WatchList.onPacketReceived(packet)

        // Update station map — latest position per callsign
        if (packet.position != null) {
            _stationMap.update { map ->
                val existing = map[packet.fromCall]
                // Only strictly later timestamps replace an entry, so an older position arriving
                // out of order leaves the newer one on the map.
                if (existing == null || packet.timestamp > existing.timestamp) map + (packet.fromCall to packet) else map
            }
        }

        // total counts every packet. Each type counter adds 1 only for its own type, so the three
        // need not add up to total.
        _stats.update { current ->
            current.copy(
                total    = current.total + 1,
                positions = current.positions + if (packet.type == PacketType.POSITION) 1 else 0,
                messages  = current.messages  + if (packet.type == PacketType.MESSAGE)  1 else 0,
                weather   = current.weather   + if (packet.type == PacketType.WEATHER)  1 else 0
            )
        }
    }

    /**
     * Lets other components write into this service's raw log, with the same timestamp, cap and
     * stream recording.
     */
    fun appendRawExternal(line: String) = appendRaw(line)

    // PrintWriter keeps a write error to itself; checkError reports it, and only a line that went
    // out is echoed to the raw log.
    private fun writeAndEcho(w: PrintWriter, line: String, sender: String) {
        w.write(line); w.flush()
        if (w.checkError()) AppLogger.e(TAG, "$sender: write failed") else appendRaw(line)
    }

    /**
     * Prefixes the local time, appends to the capped raw log, posts the line to _rawLogLine on the
     * main thread, and writes it to a daily file when streamRecording is on. _rawLogLine has no
     * replay. Up to 256 lines can wait for slow collectors before further lines are dropped, and
     * with no collector a line is not kept.
     */
    private fun appendRaw(line: String) {
        val ts = "[${rawTimeFmt.format(Instant.now())}]"
        val entry = "$ts $line"
        _rawLog.update { log ->
            val updated = log + entry
            // For example, at 1000 lines, one more drops the oldest so the log stays at 1000.
            if (updated.size > 1000) updated.takeLast(1000) else updated
        }
        // Emit live line on the main thread
        mainHandler.post { _rawLogLine.tryEmit(entry) }
        // Optional stream recording
        if (settings.streamRecording) {
            serviceScope.launch(Dispatchers.IO) {
                try {
                    // One file per local calendar day, named with its yyyy-MM-dd date.
                    val day = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd")
                        .withZone(java.time.ZoneId.systemDefault())
                        .format(java.time.Instant.now())
                    val dir = java.io.File(filesDir, "stream_logs")
                    dir.mkdirs()
                    // Keep only the 7 newest stream logs
                    dir.listFiles()?.sortedByDescending { it.lastModified() }
                        ?.drop(7)?.forEach { it.delete() }
                    // Pruning runs before the append and orders files by last-modified time. On
                    // the first line of a new day the folder can briefly hold eight files, until
                    // the next line prunes it. File errors are ignored.
                    java.io.File(dir, "aprs_$day.txt").appendText(entry + "\n")
                } catch (_: Exception) {}
            }
        }
    }

    // ── Service lifecycle ──────────────────────────────────────────────────────

    private fun createNotificationChannel() {
        // Low-importance channel. createNotificationChannel leaves an existing channel with this
        // ID unchanged, so later edits here do not change an installed channel's importance.
        val channel = NotificationChannel(
            NOTIF_CHANNEL_ID,
            "APRS-IS Connection",
            NotificationManager.IMPORTANCE_LOW
        ).apply { description = "APRS-IS background connection status" }
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    private fun buildNotification(status: String): Notification {
        // Tapping the notification opens MainActivity. The PendingIntent needs a mutability flag
        // on newer API levels, so it is immutable.
        val pi = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        return NotificationCompat.Builder(this, NOTIF_CHANNEL_ID)
            .setContentTitle("N0CALL APRS Client")
            .setContentText(status)
            .setSmallIcon(android.R.drawable.ic_menu_compass)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setOngoing(true)
            .setContentIntent(pi)
            .build()
    }

    /**
     * Appends the active RF links to the APRS-IS status. For example, 'IS Connected' with KISS and
     * BLE up gives 'IS Connected + KISS+BLE'. With no link up, the status is returned unchanged.
     */
    private fun buildStatusText(aprsIsStatus: String): String {
        val rfActive = buildList {
            if (com.zenvalin.aprsclient.data.KissTnc.connected.value)      add("KISS")
            if (com.zenvalin.aprsclient.data.BluetoothTnc.connected.value) add("BT")
            if (com.zenvalin.aprsclient.data.BleTnc.connected.value)       add("BLE")
            if (com.zenvalin.aprsclient.data.AgwInterface.connected.value) add("AGW")
            if (com.zenvalin.aprsclient.audio.AfskModem.isRunning)       add("Audio")
        }
        return if (rfActive.isEmpty()) aprsIsStatus else "$aprsIsStatus + ${rfActive.joinToString("+")}"
    }
    /**
     * Partial wake lock, acquired in onCreate and released in onDestroy.
     */
    private var wakeLock: android.os.PowerManager.WakeLock? = null

    /**
     * The foreground notification goes up first, and the saved settings are loaded before any step
     * reads settings. Messages are restored before the message counter is derived from them, and
     * the periodic save starts last.
     */
    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        startForeground(NOTIF_ID, buildNotification("Idle"))
        com.zenvalin.aprsclient.data.WeatherHistory.loadFromFile(this)
        // Run with the user's saved settings, and follow every later change to them
        val settingsRepo = com.zenvalin.aprsclient.data.SettingsRepository(this)
        // runBlocking waits on the main thread for the first settings value, so every step below
        // sees the saved settings. The collector launched next then applies each value the flow
        // emits.
        updateSettings(kotlinx.coroutines.runBlocking { settingsRepo.settingsFlow.first() })
        serviceScope.launch { settingsRepo.settingsFlow.collect { updateSettings(it) } }

        // Register BroadcastReceiver for direct notification reply
        val filter = android.content.IntentFilter("com.zenvalin.aprsclient.REPLY_MESSAGE")
        // Receives replies typed into a message notification: reply_to names the station and
        // aprs_reply_text carries the text. Blank replies are ignored; any other reply is sent
        // through sendMessage in serviceScope.
        replyReceiver = object : android.content.BroadcastReceiver() {
            override fun onReceive(ctx: android.content.Context, intent: Intent?) {
                intent ?: return
                val to = intent.getStringExtra("reply_to") ?: return
                val results = androidx.core.app.RemoteInput.getResultsFromIntent(intent)
                val text = results
                    ?.getCharSequence("aprs_reply_text")
                    ?.toString()?.trim() ?: return@onReceive
                if (text.isNotEmpty()) {
                    serviceScope.launch { sendMessage(to, text) }
                }
            }
        }
        // The flag argument exists from API 33. NOT_EXPORTED limits the receiver to this app's own
        // broadcasts; before that, only senders holding the app's signature permission reach it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(replyReceiver, filter, android.content.Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(replyReceiver, filter, "$packageName.permission.SEND_MESSAGE", null)
        }
        // Store connect_on_start preference
        getSharedPreferences("aprs_state", MODE_PRIVATE)
            .edit().putBoolean("connect_on_start", settings.connectOnStart).apply()

        // Clear was_connected unless connect-on-start is enabled
        val prefs = getSharedPreferences("aprs_state", MODE_PRIVATE)
        if (!settings.connectOnStart) {
            // The watchdog and onTaskRemoved read was_connected to decide on reconnecting.
            // Clearing it here stops a fresh start from reconnecting unless connectOnStart is on.
            prefs.edit().putBoolean("was_connected", false).apply()
        }

        // Start passive GPS updates
        if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
            == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // Passive updates start only when fine location is granted, and onDestroy stops them.
            AppLocationManager.startPassiveUpdates(this)
        }

        // Load persisted data stores
        com.zenvalin.aprsclient.data.HeardLog.loadFromFile(this)
        com.zenvalin.aprsclient.data.TrackLog.loadFromFile(this)
        com.zenvalin.aprsclient.data.QsoLog.loadFromFile(this)
        // Load persisted messages
        val savedMessages = com.zenvalin.aprsclient.data.MessageStore.load(this)
        // An empty store leaves the list as it is. For the counter set next: a last own ID of '42'
        // gives 43, '99999' gives 1, and a non-numeric ID leaves the counter at 1.
        if (savedMessages.isNotEmpty()) _messages.value = savedMessages
        // IDs go on after the last own message saved, so a new message never shares the ID of a
        // stored one, whose status its retries and acks would otherwise find.
        savedMessages.lastOrNull { it.isOwn }?.id?.toIntOrNull()?.let { msgCounter = if (it >= 99999) 1 else it + 1 }

        com.zenvalin.aprsclient.data.WatchList.loadFromFile(this)
        com.zenvalin.aprsclient.data.BulletinStore.loadFromFile(this)

        // Restore packets and station map from cache
        val cachedPackets = com.zenvalin.aprsclient.data.PacketCache.loadFromFile(this)
        if (cachedPackets.isNotEmpty()) {
            // Rebuilds the station map from the cached packets with the same rule as appendPacket:
            // one entry per fromCall that has a position, keeping the latest timestamp.
            _packets.value = cachedPackets
            // Rebuild station map from restored packets
            val stationMap = mutableMapOf<String, AprsPacket>()
            cachedPackets.forEach { p ->
                if (p.position != null) {
                    val existing = stationMap[p.fromCall]
                    if (existing == null || p.timestamp > existing.timestamp)
                        stationMap[p.fromCall] = p
                }
            }
            _stationMap.value = stationMap
        }
        // Watch list alert handler — posts a notification
        com.zenvalin.aprsclient.data.WatchList.onAlert = { entry, packet ->
            val notif = buildWatchAlert(
                this, entry.callsign, entry.label.ifBlank { entry.callsign }, packet.comment)
            (getSystemService(android.content.Context.NOTIFICATION_SERVICE)
                as android.app.NotificationManager)
                .notify(("watch_" + entry.callsign).hashCode(), notif)
        }

        // Acquire partial wake lock — keeps CPU alive while the screen is off
        val pm = getSystemService(android.os.PowerManager::class.java)
        // The lock is not reference-counted, so the single release in onDestroy frees it however
        // many times acquire ran. It is acquired without a timeout and held for the service's
        // whole life.
        wakeLock = pm?.newWakeLock(
            android.os.PowerManager.PARTIAL_WAKE_LOCK, "N0CALL:AprsService")
        wakeLock?.setReferenceCounted(false)
        wakeLock?.acquire()

        // Periodic persistence — saves all data stores every 10 minutes
        serviceScope.launch {
            // Runs every 10 minutes until serviceScope is cancelled. The first save happens 10
            // minutes after start, and onDestroy saves the same stores once more.
            while (isActive) {
                kotlinx.coroutines.delay(10 * 60_000L)
                com.zenvalin.aprsclient.data.WeatherHistory.saveToFile(this@AprsIsService)
                com.zenvalin.aprsclient.data.HeardLog.saveToFile(this@AprsIsService)
                com.zenvalin.aprsclient.data.TrackLog.saveToFile(this@AprsIsService)
                com.zenvalin.aprsclient.data.QsoLog.saveToFile(this@AprsIsService)
                com.zenvalin.aprsclient.data.WatchList.saveToFile(this@AprsIsService)
                com.zenvalin.aprsclient.data.PacketCache.saveToFile(this@AprsIsService, _packets.value)
                com.zenvalin.aprsclient.data.BulletinStore.saveToFile(this@AprsIsService)
                // Refresh ISS TLE if stale (>20 hours)
                val tlePrefs = getSharedPreferences("iss_tle", android.content.Context.MODE_PRIVATE)
                val tleAge = System.currentTimeMillis() - tlePrefs.getLong("tle_time", 0L)
                // 20 hours is 72,000,000 ms. A missing tle_time reads as 0, which makes the age
                // equal to the current time, so the refresh runs.
                if (tleAge > 20 * 60 * 60 * 1000L) {
                    serviceScope.launch(Dispatchers.IO) { refreshIssTle(this, this@AprsIsService) }
                }
                AppLogger.d(TAG, "Periodic data save completed")
            }
        }

    }

    /**
     * Saves messages, then, if was_connected is true, sets a one-shot alarm to start this service
     * again about one second later. ELAPSED_REALTIME does not wake the device, so during sleep the
     * alarm waits until the device wakes.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        // Called when user swipes app from recents.
        // Save messages and, if connected, schedule a one-shot restart of the service.
        com.zenvalin.aprsclient.data.MessageStore.save(this, _messages.value)
        val prefs = getSharedPreferences("aprs_state", MODE_PRIVATE)
        val wasConnected = prefs.getBoolean("was_connected", false)
        if (wasConnected) {
            // Restart the service in 1 second
            val restartIntent = Intent(applicationContext, AprsIsService::class.java)
            val pi = PendingIntent.getService(applicationContext, 1, restartIntent,
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)
            val am = getSystemService(AlarmManager::class.java)
            am?.set(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 1_000L, pi)
        }
        super.onTaskRemoved(rootIntent)
    }

    /**
     * Saves messages and every data store before disconnect and the scope cancel, all on the
     * calling thread. unregisterReceiver throws if the receiver is not registered, so that call is
     * wrapped.
     */
    override fun onDestroy() {
        com.zenvalin.aprsclient.data.MessageStore.save(this, _messages.value)
        try { replyReceiver?.let { unregisterReceiver(it) } } catch (_: Exception) {}
        // Release GPS passive updates
        AppLocationManager.stopPassiveUpdates()
        // Persist all data stores
        com.zenvalin.aprsclient.data.WeatherHistory.saveToFile(this)
        com.zenvalin.aprsclient.data.HeardLog.saveToFile(this)
        com.zenvalin.aprsclient.data.TrackLog.saveToFile(this)
        com.zenvalin.aprsclient.data.QsoLog.saveToFile(this)
        com.zenvalin.aprsclient.data.WatchList.saveToFile(this)
        com.zenvalin.aprsclient.data.PacketCache.saveToFile(this, _packets.value)
        com.zenvalin.aprsclient.data.BulletinStore.saveToFile(this)
        try { wakeLock?.release() } catch (_: Exception) {}
        wakeLock = null
        // disconnect also clears was_connected and cancels the watchdog alarm.
        disconnect()
        serviceScope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent): IBinder = binder

    /**
     * Handles the watchdog action first and returns, then the connect, disconnect and beacon
     * actions. A null intent, as when the system recreates a sticky service, runs none of them and
     * returns START_STICKY.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Watchdog tick — reconnect if user wants to be connected
        if (intent?.action == ACTION_WATCHDOG) {
            AppLogger.d(TAG, "Watchdog tick — state=${_connectionState.value}")
            val state = _connectionState.value
            when {
                // Connected or LoggedIn: writes a '#ping' comment line. Any exception thrown while
                // writing leads to closeSocket and then connect.
                state is ConnectionState.Connected || state is ConnectionState.LoggedIn -> {
                    // Health check — send comment ping to verify socket is alive
                    serviceScope.launch(Dispatchers.IO) {
                        try {
                            writer?.write("#ping\r\n")
                            writer?.flush()
                        } catch (e: Exception) {
                            AppLogger.w(TAG, "Watchdog ping failed, forcing reconnect: ${e.message}")
                            closeSocket()
                            connect()
                        }
                    }
                }
                state is ConnectionState.Connecting -> {
                    // Already working on it
                }
                else -> {
                    // Disconnected or Error: reconnects only when was_connected shows the user
                    // last asked to connect.
                    val prefs = getSharedPreferences("aprs_state", MODE_PRIVATE)
                    val wantConnected = prefs.getBoolean("was_connected", false)
                    if (wantConnected) {
                        AppLogger.i(TAG, "Watchdog: was connected, reconnecting")
                        connect()
                    } else {
                        AppLogger.d(TAG, "Watchdog: not connected and was_connected=false — skipping reconnect")
                    }
                }
            }
            // Watchdog is repeating — do NOT reschedule
            return START_STICKY
        }

        when (intent?.action) {
            ACTION_CONNECT -> {
                // The extras are laid over the saved settings, so any field not given in the intent
                // keeps its saved value.
                val newSettings = settings.copy(
                    myCallsign     = intent?.getStringExtra("callsign")        ?: settings.myCallsign,
                    ssid           = intent?.getIntExtra   ("ssid",            settings.ssid) ?: settings.ssid,
                    passcode       = intent?.getStringExtra("passcode")        ?: settings.passcode,
                    server         = intent?.getStringExtra("server")          ?: settings.server,
                    port           = intent?.getIntExtra   ("port",            settings.port) ?: settings.port,
                    filter         = settings.filter.copy(
                        rangeKm        = intent?.getIntExtra   ("range_km",     settings.filter.rangeKm) ?: settings.filter.rangeKm,
                        centerLat      = intent?.getDoubleExtra("center_lat",   settings.filter.centerLat) ?: settings.filter.centerLat,
                        centerLon      = intent?.getDoubleExtra("center_lon",  settings.filter.centerLon) ?: settings.filter.centerLon,
                        callsign       = intent?.getStringExtra("callsign_filter") ?: settings.filter.callsign
                    )
                )
                settings   = newSettings
                // max_packets defaults to the current cap when absent. The new cap applies from
                // the next appended packet.
                maxPackets = intent?.getIntExtra("max_packets", maxPackets) ?: maxPackets
                connect()
            }
            ACTION_DISCONNECT -> disconnect()
            ACTION_BEACON -> {
                AppLogger.i(TAG, "Beacon triggered from Quick Tile")
                // Settings are copied before the launch, so the whole beacon uses one set even if
                // settings change during the GPS wait of up to 15 s.
                val s = settings
                serviceScope.launch {
                    val loc = tryGetGpsFix()
                    // When no fix is returned, the filter centre is used. Unlike the auto-beacon
                    // on message, a 0,0 centre is sent as is.
                    val lat = loc?.latitude ?: s.filter.centerLat
                    val lon = loc?.longitude ?: s.filter.centerLon
                    val isGps = loc != null
                    sendPositionFull(lat, lon, s.beaconComment, s.beaconSymbol, s.beaconSymbolTable)
                    val source = if (isGps) "GPS" else "QTH"
                    AppLogger.i(TAG, "Quick Tile beacon sent: $lat,$lon ($source)")
                    // Toasts must be shown from the main thread, and this coroutine does not run
                    // on it.
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        android.widget.Toast.makeText(this@AprsIsService,
                            "Beacon sent ($source): %.5f,%.5f".format(java.util.Locale.US, lat, lon),
                            android.widget.Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
        return START_STICKY
    }

    // ── Public API ─────────────────────────────────────────────────────────────

    fun updateSettings(newSettings: AppSettings) {
        // Called with the first saved settings in onCreate and on every later emission. It does
        // not reconnect, so changes to server, port, login or filter reach APRS-IS only with the
        // next connectLoop.
        settings = newSettings
        maxPackets = newSettings.keepPacketCount
        // Persist connect_on_start
        getSharedPreferences("aprs_state", MODE_PRIVATE)
            .edit().putBoolean("connect_on_start", newSettings.connectOnStart).apply()
    }

    /**
     * Resets disconnecting, then returns if the state is Connected or LoggedIn. From Connecting,
     * Error or Disconnected it cancels any running loop and starts a fresh one. It also records
     * was_connected, schedules the watchdog alarm and schedules AprsJobService.
     */
    fun connect() {
        disconnecting = false
        if (_connectionState.value is ConnectionState.Connected ||
            _connectionState.value is ConnectionState.LoggedIn) return
        // Persist that we want to be connected (for watchdog + UI only)
        getSharedPreferences("aprs_state", MODE_PRIVATE)
            .edit().putBoolean("was_connected", true).apply()
        connectJob?.cancel()
        connectJob = serviceScope.launch { connectLoop() }
        scheduleWatchdog()
        AprsJobService.schedule(this)
    }

    fun disconnect() {
        // Set before the socket is closed, so the loops see it when the read ends.
        disconnecting = true
        _connectionState.value = ConnectionState.Disconnected
        closeSocket()
        connectJob?.cancel()
        connectJob = null
        // Stops watchdog ticks until the next connect.
        cancelWatchdog()
        // Deliberate disconnect — clear was_connected
        getSharedPreferences("aprs_state", MODE_PRIVATE)
            .edit().putBoolean("was_connected", false).apply()
        _connectionState.value = ConnectionState.Disconnected
        try {
            updateNotification(buildStatusText("Disconnected"))
        } catch (e: Exception) { }
    }

    /**
     * Clears packets, raw log, counters, station map, HeardLog and the packet cache file. Messages
     * and the other stores are untouched.
     */
    fun clearPackets() {
        _packets.value = emptyList()
        _rawLog.value  = emptyList()
        _stats.value   = AprsStats()
        _stationMap.value = emptyMap()
        com.zenvalin.aprsclient.data.HeardLog.clear()
        // Also clear the packet cache file
        com.zenvalin.aprsclient.data.PacketCache.clear(this)
    }

    fun clearRawLog() { _rawLog.value = emptyList() }

    /**
     * Uses the configured beacon symbol and table, and always returns true, as sendPositionFull
     * does.
     */
    fun sendPosition(lat: Double, lon: Double, comment: String = ""): Boolean {
        return sendPositionFull(lat, lon, comment, settings.beaconSymbol, settings.beaconSymbolTable)
    }

    /**
     * Builds one position body and sends it on every path that is up: APRS-IS when a writer
     * exists, plus each connected TNC and the audio modem. The beacon is first parsed and added to
     * the packet list and HeardLog, so it shows in the app even with no link up. The return value
     * is always true, whatever was sent.
     */
    fun sendPositionFull(lat: Double, lon: Double, comment: String = "", symbol: String = ">", symTable: String = "/"): Boolean {
        val call = settings.fullCallsign()
        // Degrees are converted to degrees and decimal minutes using the absolute value; the
        // hemisphere letter comes from the sign. For example, 51.5 gives "5130.00N", and -0.125
        // gives "00007.50W", by the formatters the activity's object and TNC packets use.
        val latStr = formatAprsLat(lat)
        val lonStr = formatAprsLon(lon)
        // Battery injection
        val batStr = if (settings.includeBatteryInBeacon) {
            try {
                val bm = getSystemService(android.content.Context.BATTERY_SERVICE) as android.os.BatteryManager
                // The current charge percent, giving text such as ' Bat:87%'. Any failure leaves
                // the battery text out.
                val pct = bm.getIntProperty(android.os.BatteryManager.BATTERY_PROPERTY_CAPACITY)
                " Bat:${pct}%"
            } catch (_: Exception) { "" }
        } else ""
        // Altitude injection
        val altStr = if (settings.includeAltitude) {
            val loc = com.zenvalin.aprsclient.AppLocationManager.lastLocation
            if (loc != null && loc.hasAltitude()) {
                // For example, 100 m gives 328.084 ft, truncated to 328 and formatted as '
                // /A=000328': six digits, zero-padded.
                val alt = (loc.altitude * 3.28084).toInt() // metres → feet
                " /A=%06d".format(java.util.Locale.US, alt)
            } else ""
        } else ""
        // With symbolBySsid on, the SSID picks the symbol and the primary table '/' is forced,
        // overriding the arguments.
        val sym      = if (settings.symbolBySsid) ssidToSymbol(settings.ssid) else symbol
        val tbl      = if (settings.symbolBySsid) "/" else symTable
        // The whole comment, battery and altitude text included, is cut to 43 characters, so a
        // long comment can cut off the altitude.
        val trimmed  = (comment + batStr + altStr).take(43)
        // '!' opens a position body without a timestamp, followed by latitude, table, longitude,
        // symbol and comment.
        val aprsBody = "!$latStr$tbl$lonStr$sym$trimmed"   // APRS info for RF interfaces
        val line     = "$call>APZGJJ,TCPIP*:$aprsBody\r\n"  // IS gets full raw line

        AppLogger.d(TAG, "sendPositionFull: writer=${writer != null} raw=${line.trim()}")

        // Add our own beacon to the in-app packet list immediately
        try {
            val parsed = com.zenvalin.aprsclient.data.AprsParser.parse(line.trim())
            if (parsed != null) {
                appendPacket(parsed)
                // Recorded as APRS_IS, whichever links actually carry the beacon.
                com.zenvalin.aprsclient.data.HeardLog.record(parsed, PacketSource.APRS_IS)
            }
        } catch (_: Exception) {}

        // Send to APRS-IS only when connected
        val w = writer
        // The writer is read once into w, so a concurrent closeSocket cannot turn it null between
        // the check and the write.
        if (w != null) {
            serviceScope.launch(Dispatchers.IO) {
                writeAndEcho(w, line, "sendPositionFull")
            }
        } else if (!com.zenvalin.aprsclient.data.KissTnc.connected.value &&
                   !com.zenvalin.aprsclient.data.BluetoothTnc.connected.value &&
                   !com.zenvalin.aprsclient.data.BleTnc.connected.value &&
                   !com.zenvalin.aprsclient.data.AgwInterface.connected.value &&
                   !com.zenvalin.aprsclient.audio.AfskModem.isRunning) {
            AppLogger.e(TAG, "sendPositionFull: no IS writer and no RF interface")
        } else {
            AppLogger.d(TAG, "sendPositionFull: IS writer null — RF-only beacon")
        }

        // Always also send via active TNC(s) — RF beaconing is independent of APRS-IS
        if (KissTnc.connected.value) {
            // Each RF link uses rfBeaconPath, or WIDE1-1,WIDE2-1 when it is blank, and the same
            // body as APRS-IS.
            val path = settings.rfBeaconPath.ifBlank { "WIDE1-1,WIDE2-1" }
            AppLogger.d(TAG, "sendPositionFull: sending via KISS TNC (path=$path)")
            TxLog.add(call + ">APZGJJ," + path + aprsBody, "KISS")
            KissTnc.sendFrame(aprsBody, from = call, path = path)
            appendRaw("[KISS TX] $call>APZGJJ,$path:$aprsBody")
        }
        if (BluetoothTnc.connected.value) {
            val path = settings.rfBeaconPath.ifBlank { "WIDE1-1,WIDE2-1" }
            val rfLine = "$call>APZGJJ,$path:$aprsBody\r\n"
            AppLogger.d(TAG, "sendPositionFull: sending via Bluetooth TNC (path=$path)")
            BluetoothTnc.sendRaw(rfLine)
            TxLog.add(call + ">APZGJJ," + path + ":" + aprsBody, "BLUETOOTH")
            appendRaw("[BT TX] ${rfLine.trim()}")
        }
        if (BleTnc.connected.value) {
            val path = settings.rfBeaconPath.ifBlank { "WIDE1-1,WIDE2-1" }
            val rfLine = "$call>APZGJJ,$path:$aprsBody\r\n"
            AppLogger.d(TAG, "sendPositionFull: sending via BLE TNC (path=$path)")
            BleTnc.send(rfLine)
            TxLog.add(call + ">APZGJJ," + path + ":" + aprsBody, "BLE")
            appendRaw("[BLE TX] ${rfLine.trim()}")
        }
        if (AgwInterface.connected.value) {
            val path = settings.rfBeaconPath.ifBlank { "WIDE1-1,WIDE2-1" }
            AppLogger.d(TAG, "sendPositionFull: sending via AGW (path=$path)")
            AgwInterface.sendAprs(aprsBody, callFrom = call, path = path)
            TxLog.add(call + ">APZGJJ," + path + ":" + aprsBody, "AGW")
            appendRaw("[AGW TX] $call>APZGJJ,$path:$aprsBody")
        }
        if (com.zenvalin.aprsclient.audio.AfskModem.isRunning) {
            val path = settings.rfBeaconPath.ifBlank { "WIDE1-1,WIDE2-1" }
            val rawLine = "$call>APZGJJ,$path:$aprsBody"
            AppLogger.d(TAG, "sendPositionFull: sending via Audio DSP TNC")
            com.zenvalin.aprsclient.audio.AfskModem.transmit(rawLine)
            TxLog.add(rawLine, "AUDIO")
            appendRaw("[AUDIO TX] $rawLine")
        }
        return true
    }

    // SSID → APRS symbol auto-mapping
    private fun ssidToSymbol(ssid: Int): String = when (ssid) {
        // SSIDs not listed here, such as 0, 5 and 9, map to '>' like SSID 1.
        1  -> ">"   // car
        2  -> "u"   // truck
        3  -> "f"   // fire truck
        4  -> "b"   // bicycle
        6  -> "V"
        7  -> "#"   // digipeater
        8  -> "Y"   // yacht/sailboat
        10 -> "_"   // weather station
        11 -> "["
        12 -> "O"   // balloon
        13 -> "H"
        14 -> "^"
        15 -> "K"
        else -> ">"
    }

    /**
     * Writes the line as given, with no header and no CR LF added, so the caller must supply a
     * complete line. It returns silently when APRS-IS is not connected. login's keepalive uses it.
     */
    fun sendRaw(raw: String) {
        val w = writer ?: return
        TxLog.add(raw, "APRS_IS")
        serviceScope.launch(Dispatchers.IO) {
            writeAndEcho(w, raw, "sendRaw")
        }
    }

    fun sendStatus(status: String) {
        // The status text is cut to 62 characters and sent after '>' as a status body, on APRS-IS
        // only.
        val aprsLine = "${settings.fullCallsign()}>APZGJJ,TCPIP*:>${status.take(62)}\r\n"
        val w = writer ?: return
        serviceScope.launch(Dispatchers.IO) {
            writeAndEcho(w, aprsLine, "sendStatus")
        }
    }

    /**
     * A zero or negative interval stops beaconing. The job only emits ticks on beaconTick;
     * whatever collects them does the sending.
     */
    fun startBeaconing(intervalSecs: Int) {
        if (intervalSecs <= 0) { stopBeaconing(); return }
        // Don't restart if already beaconing at the same interval
        if (beaconJob?.isActive == true && currentBeaconInterval == intervalSecs) {
            AppLogger.d(TAG, "Beaconing already running at ${intervalSecs}s — not restarting")
            return
        }
        beaconJob?.cancel()
        currentBeaconInterval = intervalSecs
        val useSmartBeaconing = settings.smartBeaconing
        // With smart beaconing on the GPS beacon: tick every 10s to check if moved/turned enough
        // Otherwise (a fixed QTH sends on every tick): fire at the fixed configured interval
        val tickSecs = if (useSmartBeaconing && settings.beaconUseGps) 10L else intervalSecs.toLong()
        // For example, a 600 s interval without smart GPS beaconing ticks every 600 s, with the
        // first tick 600 s after start. With smart beaconing and GPS it ticks every 10 s whatever
        // the interval.
        AppLogger.i(TAG, "Starting beaconing: configured=${intervalSecs}s tick=${tickSecs}s smartBeacon=$useSmartBeaconing")
        beaconJob = serviceScope.launch {
            while (true) {
                kotlinx.coroutines.delay(tickSecs * 1000L)
                _beaconTick.emit(System.currentTimeMillis())
            }
        }
    }

    /**
     * Also resets the stored interval, so the next startBeaconing always starts a fresh job.
     */
    fun stopBeaconing() {
        beaconJob?.cancel()
        beaconJob = null
        currentBeaconInterval = 0
    }

    // ── Connection loop ────────────────────────────────────────────────────────

    private suspend fun connectLoop() {
        // Server and port are fixed for this loop's whole life. A changed server takes effect only
        // when connect starts a new loop.
        val connServer = settings.server
        val connPort   = settings.port
        // Each pass connects, logs in and reads until the stream ends. A normal end, such as a 30
        // s read timeout or the server closing, loops straight back to connecting with no delay.
        // Exceptions from connecting or login wait RECONNECT_DELAY_MS, 10 s, first.
        while (coroutineContext.isActive) {
            try {
                _connectionState.value = ConnectionState.Connecting(connServer, connPort)
                updateNotification(buildStatusText("Connecting…"))
                withContext(Dispatchers.IO) { connectTo(connServer, connPort) }
                _connectionState.value = ConnectionState.Connected(connServer, connPort)
                updateNotification(buildStatusText("IS Connected"))
                login()
                readLoop()
                // Closing the socket on disconnect() also ends the stream: stop before the cancel lands
                if (disconnecting) break
            } catch (e: CancellationException) {
                // Rethrown so that cancellation ends the loop instead of being handled as a
                // connection error.
                throw e
            } catch (e: Exception) {
                // A disconnect or cancel during the attempt ends the loop without reporting an
                // error.
                if (disconnecting || !coroutineContext.isActive) break
                AppLogger.e(TAG, "Connection error: ${e.message}")
                closeSocket()
                if (!coroutineContext.isActive) break
                _connectionState.value = ConnectionState.Error(e.message ?: "Unknown error")
                updateNotification(buildStatusText("Error – retrying"))
                delay(RECONNECT_DELAY_MS)
            }
        }
    }

    // ── TCP connection helpers ─────────────────────────────────────────────────

    private fun connectTo(svrAddr: String, svrPort: Int) {
        // Closes any previous socket first, and resets disconnecting so the new read loop is not
        // stopped by an earlier disconnect.
        closeSocket()
        reader = null
        writer = null
        disconnecting = false

        var connected = false
        try {
            val s = Socket()
            // The 30 s timeout covers both the connect and every later read, so 30 s without a
            // line from the server ends readLoop.
            s.soTimeout = SOCKET_TIMEOUT_MS
            s.connect(InetSocketAddress(svrAddr, svrPort), SOCKET_TIMEOUT_MS)
            reader = s.getInputStream().bufferedReader()
            // PrintWriter autoflush acts only on println, printf and format. This class uses
            // write, so each writer write is followed by an explicit flush.
            writer = PrintWriter(s.getOutputStream(), true)   // autoflush
            // socket is set last, after both streams exist.
            socket = s
            connected = true
        } catch (e: Exception) {
            AppLogger.e(TAG, "connectTo: ${e.message}")
        }
        // The cause is only logged. The caller sees a generic failure and retries after the
        // reconnect delay.
        if (!connected) throw RuntimeException("Failed to connect")
    }

    /**
     * Nulls the fields at once on the calling thread, so sends and the read loop see no connection
     * immediately. It then closes the captured objects on a daemon thread, and also stops the
     * keepalive job.
     */
    private fun closeSocket() {
        keepaliveJob?.cancel(); keepaliveJob = null
        val s = socket; val r = reader; val w = writer
        reader = null
        writer = null
        socket = null
        // Close streams and socket on a daemon thread so the caller never blocks
        Thread {
            // Wake any threads blocked in reader.readLine() before closing (a new soTimeout does not
            // reach a read already blocked, and reader.close() waits for that read to end)
            s?.let { try { it.shutdownInput() } catch (_: Exception) {} }
            // Close reader first, then writer and socket
            r?.let { try { it.close() } catch (_: Exception) {} }
            // Close order is reader, writer, then socket. Shutting the input down just before
            // brings a reader blocked in readLine() back at once (end of stream) instead of
            // waiting out the full 30 s timeout.
            w?.let { try { it.close() } catch (_: Exception) {} }
            s?.let { try { it.close() } catch (_: Exception) {} }
        }.apply { isDaemon = true }.start()
    }

    // ── Login & keepalive ─────────────────────────────────────────────────────

    private suspend fun login() {
        // loginString is built from the settings. The passcode is masked before the line reaches
        // the log and the raw log.
        val loginStr = settings.loginString()
        // Never show the passcode in logs
        val loggedLogin = loginStr.replace(Regex("pass \\S+"), "pass ****")
        AppLogger.i(TAG, "Sending login: $loggedLogin")
        withContext(Dispatchers.IO) {
            writer?.write(loginStr)
            writer?.flush()
        }
        appendRaw(">> $loggedLogin")
        keepaliveJob?.cancel()
        // The keepalive repeats every 120 s. sendRaw skips silently while the writer is null, and
        // closeSocket cancels this job.
        keepaliveJob = serviceScope.launch {
            while (true) {
                delay(KEEPALIVE_INTERVAL_MS)
                sendRaw("#keepalive\r\n")
            }
        }
    }

    // ── Read loop ──────────────────────────────────────────────────────────────

    private suspend fun readLoop() {
        // Captured before switching to IO, so a read error that arrives during cancellation is not
        // logged.
        val callerContext = coroutineContext
        withContext(Dispatchers.IO) {
            try {
                // Ends at end of stream (readLine returns null), on disconnecting, or on an
                // exception. All exceptions are caught below, so this function returns normally
                // and connectLoop reconnects without its error delay.
                while (!disconnecting) {
                    val line = reader!!.readLine() ?: break
                    if (disconnecting) break
                    val trimmed = line.trim()
                    if (trimmed.isEmpty()) continue
                    // Every non-empty line, server '#' comments included, goes to the raw log and
                    // through the parser.
                    appendRaw(trimmed)

                    val parsed = AprsParser.parse(trimmed).copy(source = PacketSource.APRS_IS)
                    appendPacket(parsed)
                    recordHeard(parsed, PacketSource.APRS_IS)
                    if (parsed.weather != null) {
                        com.zenvalin.aprsclient.data.WeatherHistory.record(parsed.fromCall, parsed.weather)
                        // Weather threshold alert — at most once per station per cooldown
                        val alertCfg = settings
                        // Alerts are off when the wind threshold is 0 or below and the low
                        // temperature is -999 or below. Either setting alone enables the check.
                        if (alertCfg.wxAlertWindMph > 0 || alertCfg.wxAlertTempLowF > -999) {
                            val now = System.currentTimeMillis()
                            val lastAlert = wxAlertCooldowns[parsed.fromCall] ?: 0L
                            // The one-hour cooldown starts only when a threshold is exceeded, so
                            // a calm report does not hold back the next real alert.
                            if (now - lastAlert >= WX_ALERT_COOLDOWN_MS &&
                                com.zenvalin.aprsclient.data.WeatherHistory.checkThresholds(
                                    parsed.fromCall,
                                    parsed.weather,
                                    alertCfg.wxAlertWindMph,
                                    alertCfg.wxAlertTempLowF
                                )) {
                                wxAlertCooldowns[parsed.fromCall] = now
                            }
                        }
                    }
                    if (parsed.type == PacketType.TELEMETRY && parsed.comment != null) {
                        com.zenvalin.aprsclient.data.TelemetryHistory.parse(parsed.fromCall, parsed.comment)
                    }
                    // Telemetry definitions (PARM./UNIT./EQNS.) sent as messages — addressee field = station
                    if (parsed.type == PacketType.MESSAGE && parsed.msgText != null) {
                        val upper = parsed.msgText.uppercase()
                        // The definition belongs to the station named in the addressee field, not
                        // to the sender.
                        val station = parsed.msgAddressees?.trim() ?: ""
                        when {
                            upper.startsWith("PARM.") ->
                                com.zenvalin.aprsclient.data.TelemetryHistory.parseParm(station, parsed.msgText)
                            upper.startsWith("UNIT.") ->
                                com.zenvalin.aprsclient.data.TelemetryHistory.parseUnit(station, parsed.msgText)
                            upper.startsWith("EQNS.") ->
                                com.zenvalin.aprsclient.data.TelemetryHistory.parseEqns(station, parsed.msgText)
                        }
                    }
                    // Any packet with a position adds a track point; speed and course may be null
                    val pos = parsed.position
                    if (pos != null) {
                        StationHistory.record(
                            parsed.fromCall,
                            pos.lat,
                            pos.lon,
                            parsed.comment ?: "",
                            parsed.courseSpeed?.speedKnots?.toInt(),
                            parsed.courseSpeed?.courseDeg
                        )
                    }
                    // Detect bulletins — addressee field starts with BLN or NWS
                    if (parsed.type == PacketType.MESSAGE) {
                        val to = parsed.msgAddressees?.trim()?.uppercase() ?: ""
                        // For example, an addressee of 'BLN1' or 'NWS-WARN' is a bulletin.
                        // Matching uses the trimmed, uppercased field.
                        val isBulletin = to.startsWith("BLN") || to.startsWith("NWS")
                        if (isBulletin) {
                            val bulletin = com.zenvalin.aprsclient.data.BulletinStore.parse(
                                parsed.fromCall,
                                to,
                                parsed.msgText ?: ""
                            )
                            if (bulletin != null) {
                                com.zenvalin.aprsclient.data.BulletinStore.add(bulletin)
                                AprsNotifications.notifyBulletin(this@AprsIsService,
                                    bulletin.fromCall, bulletin.subject, bulletin.text)
                                // Check for alert keywords
                                val keywords = settings.bulletinAlertKeywords
                                    .split(",")
                                    .map { it.trim().uppercase() }
                                    .filter { it.isNotBlank() }
                                // Keywords come from a comma list, trimmed and uppercased with
                                // blanks dropped; for example, ' flood, ,Fire' gives FLOOD and
                                // FIRE. The first keyword found in the text or subject is
                                // reported, and an empty list never alerts.
                                val upper = bulletin.text.uppercase()
                                val subjUpper = bulletin.subject.uppercase()
                                val matched = keywords.firstOrNull { kw ->
                                    upper.contains(kw) || subjUpper.contains(kw)
                                }
                                if (matched != null) {
                                    AprsNotifications.notifyBulletinAlert(this@AprsIsService,
                                        bulletin.fromCall, bulletin.subject,
                                        bulletin.text, matched)
                                }
                            }
                        }
                    }
                    // Detect incoming messages for us and respond
                    handleIncomingMessage(parsed)
                    // TX iGate — if enabled, TX-gate qualifying packets to RF
                    txIgatePacket(trimmed, parsed)
                    // Login detection runs after the line has been handled as a packet. Each '#'
                    // line containing verified or logresp sets LoggedIn and starts a new HeardLog
                    // session.
                    if (trimmed.startsWith("#") && (trimmed.contains("verified") || trimmed.contains("logresp"))) {
                        _connectionState.value = ConnectionState.LoggedIn
                        com.zenvalin.aprsclient.data.HeardLog.startNewSession()
                    }
                }
            } catch (_: SocketTimeoutException) {
                // A silent server ends the read here once the socket timeout passes.
                AppLogger.w(TAG, "Socket timeout")
            } catch (e: Exception) {
                if (callerContext.isActive) {
                    AppLogger.e(TAG, "Read error: ${e.message}")
                }
            }
        }
    }

    // ── Notifications ─────────────────────────────────────────────────────────

    private fun updateNotification(text: String) {
        // Reposts under NOTIF_ID, which replaces the text of the foreground notification.
        getSystemService(NotificationManager::class.java)?.notify(NOTIF_ID, buildNotification(text))
    }

    private fun notifyMessage(from: String, message: String) {
        AprsNotifications.notifyMessage(this, from, message)
        // Play audio alert if enabled
        if (settings.audioAlertOnMessage) {
            serviceScope.launch(Dispatchers.Default) {
                notifyMessageTone()
            }
        }
    }

    // ── Location helper ────────────────────────────────────────────────────────

    /**
     * Tries to get a fresh GPS fix, waiting up to 15 seconds.
     * Returns null when fine-location permission is not granted.
     */
    private suspend fun tryGetGpsFix(): android.location.Location? {
        val hasFine = checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED
        if (!hasFine) return null
        return com.zenvalin.aprsclient.AppLocationManager.getLocation(this, 15000L)
    }

    /**
     * Injects a packet into the service's packet list, station map, and HeardLog.
     * [source] identifies where this packet arrived (RF interface or APRS-IS).
     * [rawLine] is the original on-air line — used for RX iGate if source != APRS_IS.
     */
    fun injectPacket(packet: AprsPacket, source: PacketSource = PacketSource.UNKNOWN, rawLine: String = "") {
        // The source is replaced only when the parsed packet says APRS_IS and the caller named a
        // real source. An UNKNOWN source keeps the parser's value.
        val tagged = if (packet.source == PacketSource.APRS_IS && source != PacketSource.UNKNOWN)
            packet.copy(source = source)
        else packet
        // Compared with readLoop, injected packets skip telemetry, bulletins, weather alerts and
        // TX iGating, and their track points carry no speed or course.
        appendPacket(tagged)
        recordHeard(tagged, source)
        if (tagged.weather != null)
            com.zenvalin.aprsclient.data.WeatherHistory.record(tagged.fromCall, tagged.weather)
        // Record position history for map track overlay
        val injPos = tagged.position
        if (injPos != null)
            com.zenvalin.aprsclient.data.StationHistory.record(
                tagged.fromCall, injPos.lat, injPos.lon, tagged.comment ?: "")
        handleIncomingMessage(tagged)

        // RX iGate — gate RF packets to APRS-IS
        // Only if: iGate enabled in settings AND connected to APRS-IS AND source is RF
        if (rawLine.isNotBlank() && source != PacketSource.APRS_IS) {
            // RX iGating runs only when a raw line was given and the source is not APRS_IS.
            // igatePacket then applies its own settings and path checks.
            igatePacket(rawLine, source)
        }
    }

    // Records the packet in HeardLog, then checks geo-fences against the position heard before it
    private fun recordHeard(tagged: AprsPacket, source: PacketSource) {
        // The previous position (looked up for position packets only) is read before
        // HeardLog.record overwrites it
        val pos = tagged.position
        val previous = if (pos == null) null else com.zenvalin.aprsclient.data.HeardLog.getAll()
            .find { it.callsign == tagged.fromCall }
        val prevLat = previous?.lastLat
        val prevLon = previous?.lastLon
        // Server "#" comment lines parse as STATUS with no sender: they are no station
        if (tagged.type != com.zenvalin.aprsclient.data.PacketType.UNKNOWN && tagged.fromCall.isNotEmpty())
            com.zenvalin.aprsclient.data.HeardLog.record(tagged, source)
        // Geo-fence check on incoming position packets
        if (pos != null) {
            // The previous latitude and longitude are null for a station not yet in HeardLog.
            // GeoFenceStore returns pairs of fence and entered, and each pair is posted as a
            // notification and logged.
            val events = com.zenvalin.aprsclient.GeoFenceStore.check(
                this, tagged.fromCall, pos.lat, pos.lon, prevLat, prevLon)
            events.forEach { (fence, entered) ->
                val msg = if (entered) "${tagged.fromCall} entered ${fence.name}"
                          else "${tagged.fromCall} left ${fence.name}"
                com.zenvalin.aprsclient.AprsNotifications.notifyGeoFence(
                    this@AprsIsService, msg, fence.name)
                com.zenvalin.aprsclient.AppLogger.i(TAG, "GeoFence: $msg")
            }
        }
    }

    // Parses a raw line from the audio TNC and injects it
    fun injectRawPacket(raw: String) {
        try {
            // A null result is logged as a parse failure. Exceptions from parsing or injecting are
            // logged and not rethrown.
            val parsed = AprsParser.parse(raw)
            if (parsed != null) {
                injectPacket(parsed, PacketSource.AUDIO_TNC, raw)
                AppLogger.d(TAG, "Audio TNC inject: $raw")
            } else {
                AppLogger.w(TAG, "Audio TNC: parse failed: $raw")
            }
        } catch (e: Exception) {
            AppLogger.e(TAG, "Audio TNC inject error: ${e.message}")
        }
    }

    // ── Watchdog alarm ─────────────────────────────────────────────────────────

    private fun scheduleWatchdog() {
        // Sets a repeating alarm that wakes the device, first firing 9 minutes after scheduling
        // and then every 9 minutes. Repeating alarms are inexact on current Android, so ticks can
        // arrive late. The same request code with FLAG_UPDATE_CURRENT replaces any earlier
        // watchdog alarm instead of adding a second one.
        val am = getSystemService(AlarmManager::class.java) ?: return
        val pi = PendingIntent.getBroadcast(
            this,
            0,
            Intent(this, WatchdogReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        am.setRepeating(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + WATCHDOG_INTERVAL_MS,
            WATCHDOG_INTERVAL_MS,
            pi
        )
    }

    fun cancelWatchdog() {
        val am = getSystemService(AlarmManager::class.java) ?: return
        // Must build the same PendingIntent as scheduleWatchdog, with the same receiver and
        // request code 0, for cancel to match it.
        val pi = PendingIntent.getBroadcast(
            this,
            0,
            Intent(this, WatchdogReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        am.cancel(pi)
    }

    // ── Constants ──────────────────────────────────────────────────────────────

    companion object {
        private const val TAG = "AprsIsService"
        const val NOTIF_CHANNEL_ID = "aprs_is_channel"
        /**
         * ID of the foreground notification. updateNotification reuses it to replace the text.
         */
        const val NOTIF_ID = 1001

        // Tile / external intent actions
        const val ACTION_CONNECT    = "com.zenvalin.aprsclient.CONNECT"
        const val ACTION_DISCONNECT = "com.zenvalin.aprsclient.DISCONNECT"
        const val ACTION_BEACON     = "com.zenvalin.aprsclient.BEACON"
        /**
         * onStartCommand checks for this action before any other.
         */
        const val ACTION_WATCHDOG   = "com.zenvalin.aprsclient.WATCHDOG"

        // Delay before reconnecting after an error
        private const val RECONNECT_DELAY_MS = 10_000L
        /**
         * Used for both the connect timeout and the read timeout.
         */
        internal const val SOCKET_TIMEOUT_MS = 30_000
        internal const val KEEPALIVE_INTERVAL_MS = 120_000L
        /**
         * Default packet cap until the settings supply keepPacketCount.
         */
        private const val MAX_PACKETS = 1_000
        // Watchdog fires every 9 minutes
        private const val WATCHDOG_INTERVAL_MS = 9 * 60 * 1000L
    }
}
