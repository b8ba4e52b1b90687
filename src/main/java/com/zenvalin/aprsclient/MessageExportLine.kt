/*
 * Turns one AprsMessage into a line of export text. The caller supplies the time format, and the
 * activity's settings supply the sender name for own messages.
 */
package com.zenvalin.aprsclient

import com.zenvalin.aprsclient.data.AprsMessage
import com.zenvalin.aprsclient.data.fullCallsign

import java.time.format.DateTimeFormatter

// Formats one message as an export line: "[time] from: text"
internal class MessageExportLine(
    private val activity: MainActivity,
    private val timeFmt: DateTimeFormatter
) : (AprsMessage) -> CharSequence {
    override fun invoke(m: AprsMessage): CharSequence {
        // Own messages show the configured full callsign instead of the stored fromCall.
        val from = if (m.isOwn) activity.settings.fullCallsign() else m.fromCall
        return buildString {
            append("[")
            append(timeFmt.format(m.timestamp))
            append("] ")
            append(from)
            append(": ")
            append(m.text)
        }
    }
}
