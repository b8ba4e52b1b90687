/*
 * Orders messages by timestamp, oldest first when used for an ascending sort.
 */
package com.zenvalin.aprsclient

import com.zenvalin.aprsclient.data.AprsMessage

internal class MessageTimeComparator : Comparator<AprsMessage> {
    override fun compare(
        a: AprsMessage,
        b: AprsMessage
    ): Int = compareValues(a.timestamp, b.timestamp)
}
