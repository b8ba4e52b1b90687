package com.zenvalin.aprsclient.service

import android.media.AudioManager
import android.media.ToneGenerator
import kotlinx.coroutines.delay

internal suspend fun notifyMessageTone() {
    // Best-effort audio cue when a new message is received.
    try {
        // Volume 80 on ToneGenerator's 0–100 scale.
        val tg =
            ToneGenerator(
                AudioManager.STREAM_NOTIFICATION,
                80
            )
        try {
            tg.startTone(
                ToneGenerator.TONE_PROP_BEEP,
                220
            )
            // Waits past the 220 ms tone so release does not cut it short.
            delay(350)
        } finally {
            // Released also when startTone throws or the wait is cancelled.
            tg.release()
        }
    } catch (_: Exception) {
        // ignore
    }
}
