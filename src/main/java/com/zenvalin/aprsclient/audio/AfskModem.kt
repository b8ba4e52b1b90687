package com.zenvalin.aprsclient.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder

object AfskModem {

    private const val TAG = "AfskModem"

    // Bell 202
    const val SAMPLE_RATE = 22050
    const val FREQ_MARK   = 1200
    const val FREQ_SPACE  = 2200
    const val BAUD_RATE   = 1200

    /**
     * The bit-reversed form of the CCITT polynomial 0x1021, for the LSB-first CRC that AX.25 uses.
     */
    const val FCS_POLY = 0x8408
    const val FLAG     = 0x7E

    internal const val PREAMBLE_FLAGS  = 20   // ~133ms at 1200 baud
    internal const val POSTAMBLE_FLAGS = 5

    var onPacketReceived: ((String) -> Unit)? = null
    var onStatusChange:   ((String) -> Unit)? = null
    var onRawDebug:       ((String) -> Unit)? = null
    var onAudioChunk:     ((ShortArray, Int) -> Unit)? = null

    @Volatile var isRunning = false
        private set
    @Volatile var txActive  = false
        private set

    private var audioRecord: AudioRecord?  = null
    private var audioTrack:  AudioTrack?   = null
    private var rxThread:    Thread?       = null

    // ─── RECEIVE ────────────────────────────────────────────────────────────

    fun startRx() {
        if (isRunning) return

        // At least one second of audio: 22050 × 2 = 44100 bytes, which holds 22050 16-bit mono
        // samples.
        val bufSize = AudioRecord.getMinBufferSize(
            SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
        ).coerceAtLeast(SAMPLE_RATE * 2)

        val record = AudioRecord(
            MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize
        )

        // A recorder that failed to initialize is released here. isRunning stays false, so startRx
        // can be tried again.
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            onStatusChange?.invoke("Audio init failed — check microphone permission")
            record.release()
            return
        }

        audioRecord = record
        // Set before the thread starts so the loop doesn't exit on its first check.
        isRunning = true
        record.startRecording()
        onStatusChange?.invoke("Listening (Bell 202 1200 baud)...")

        rxThread = Thread({ runReceive() }, "AFSK-RX").also {
            it.isDaemon  = true
            it.priority  = Thread.MIN_PRIORITY
            it.start()
        }
    }

    fun stopRx() {
        isRunning = false
        val ar = audioRecord
        // Fields are cleared before the release, so a new startRx can build a fresh recorder
        // without waiting for this one to stop.
        audioRecord = null
        rxThread    = null
        // Stop and release on a background thread
        Thread({ try { ar?.stop() } catch (_: Exception) {}; try { ar?.release() } catch (_: Exception) {} },
               "AFSK-STOP").apply { isDaemon = true }.start()
        onStatusChange?.invoke("Stopped")
    }

    // ─── TRANSMIT ───────────────────────────────────────────────────────────

    @Synchronized fun transmit(aprsPacket: String) {
        // While a transmission is in progress, the packet is dropped, not queued. The flag is set
        // here, before the thread starts, so a second call right after this one is dropped too.
        if (txActive) return
        txActive = true
        Thread({ runTransmit(aprsPacket) }, "AFSK-TX").apply { isDaemon = true }.start()
    }

    // ─── LOOPBACK TEST ──────────────────────────────────────────────────────
    // Encodes, modulates and demodulates a packet in software, without audio hardware.

    fun loopbackTest(aprsPacket: String) {
        Thread({ runLoopbackTest(aprsPacket) }, "AFSK-LOOP").apply { isDaemon = true }.start()
    }

    // ─── THREAD BODIES (also run by AfskModemReceiveTask / AfskModemTask) ───

    @JvmStatic fun runReceive() {
        // The recorder of this session; a stop clears the field and a new startRx replaces it.
        val own = audioRecord
        val demod   = Bell202Demodulator { frame ->
            val pkt = Ax25Decoder.decode(frame)
            if (pkt != null) {
                onRawDebug?.invoke("[AUDIO RX] $pkt")
                onPacketReceived?.invoke(pkt)
            }
        }
        // 22050 / 20 = 1102 samples per read.
        val samples = ShortArray(SAMPLE_RATE / 20)   // ~50ms chunks

        try {
            while (isRunning) {
                val ar = audioRecord
                // stopRx clears audioRecord before the recorder is stopped, and a new startRx
                // replaces it, so reading the field on each pass lets the loop end instead of
                // reading a stopped recorder or the next session's.
                if (ar == null || ar !== own || ar.recordingState != AudioRecord.RECORDSTATE_RECORDING) break
                val n = ar.read(samples, 0, samples.size)
                // A negative count is a read error
                if (n < 0) break
                // isRunning and the recorder are checked again so audio read after stopRx, or
                // after a new startRx, is not demodulated or passed on.
                if (n > 0 && isRunning && audioRecord === own) {
                    demod.process(samples, n)
                    onAudioChunk?.invoke(samples, n)
                }
            }
        } catch (_: Exception) {
        }
        // Reached on every exit, read errors included, so a later startRx can begin again. A
        // session already stopped or replaced by a new startRx leaves isRunning to that one.
        if (audioRecord === own) {
            isRunning = false
            onStatusChange?.invoke("Stopped")
        }
    }

    @JvmStatic fun runTransmit(aprsPacket: String) {
        txActive = true
        try {
            onStatusChange?.invoke("Transmitting...")
            val frame = Ax25Encoder.encodeUi(aprsPacket)
            val pcm   = Bell202Modulator.modulate(frame)
            playAudio(pcm)
            // The status shown after sending depends on whether receive is still running.
            onStatusChange?.invoke(if (isRunning) "Listening..." else "Idle")
        } catch (e: Exception) {
            onStatusChange?.invoke("TX error: ${e.message}")
        } finally {
            txActive = false
        }
    }

    @JvmStatic fun runLoopbackTest(aprsPacket: String) {
        try {
            onStatusChange?.invoke("Loopback test: encoding...")

            val frame = Ax25Encoder.encodeUi(aprsPacket)
            val pcm   = Bell202Modulator.modulate(frame)

            onStatusChange?.invoke("Loopback test: decoding ${pcm.size} samples...")

            var result: String? = null
            val demod = Bell202Demodulator { rxFrame ->
                val decoded = Ax25Decoder.decode(rxFrame)
                if (decoded != null) {
                    result = decoded
                    onPacketReceived?.invoke(decoded)
                }
            }

            val chunk = SAMPLE_RATE / 20
            var offset = 0
            while (offset < pcm.size) {
                val end = (offset + chunk).coerceAtMost(pcm.size)
                val buf = pcm.copyOfRange(offset, end)
                demod.process(buf, buf.size)
                offset = end
            }

            val status = when {
                result != null -> "✓ Loopback OK: $result"
                // 18 bytes is the least an AX.25 UI frame can be: two 7-byte addresses,
                // control, PID and a 2-byte FCS.
                frame.size < 18 -> "✗ Loopback FAILED — frame too short (${frame.size}B). Check packet format: SRC>DST:INFO"
                else -> "✗ Loopback FAILED — CRC mismatch or bad frame. Packet must be: CALLSIGN>DEST,PATH:INFO"
            }
            onStatusChange?.invoke(status)

        } catch (e: Exception) {
            onStatusChange?.invoke("Loopback error: ${e.message}")
        }
    }

    // ─── INTERNAL ───────────────────────────────────────────────────────────

    private fun playAudio(samples: ShortArray) {
        val minBuf = AudioTrack.getMinBufferSize(
            SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT
        )
        audioTrack = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(SAMPLE_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build()
            )
            .setBufferSizeInBytes(maxOf(minBuf, samples.size * 2))
            .setTransferMode(AudioTrack.MODE_STATIC)
            .build()

        audioTrack?.apply {
            write(samples, 0, samples.size)
            play()
            // Wait for playback to finish
            val durationMs = (samples.size.toLong() * 1000L / SAMPLE_RATE) + 300L
            Thread.sleep(durationMs)
            stop()
            release()
        }
        audioTrack = null
    }
}
