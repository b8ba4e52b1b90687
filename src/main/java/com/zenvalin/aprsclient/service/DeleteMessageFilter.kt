/*
 * Removes every message whose id and timestamp both match the given pair; a message that matches
 * only one of them stays.
 */
package com.zenvalin.aprsclient.service

import com.zenvalin.aprsclient.data.AprsMessage
import java.time.Instant

internal class DeleteMessageFilter(
    private val id: String,
    private val timestamp: Instant
) : (List<AprsMessage>) -> List<AprsMessage> {

    override fun invoke(
        list: List<AprsMessage>
    ): List<AprsMessage> {

        return list.filterNot {
            it.id == id &&
                    it.timestamp == timestamp
        }
    }
}
