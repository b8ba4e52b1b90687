/*
 * Orders packet-distance pairs by their `Double` distance, smallest first.
 */
package com.zenvalin.aprsclient

import com.zenvalin.aprsclient.data.AprsPacket

class PairSecondComparator : Comparator<Pair<AprsPacket, Double>> {
    override fun compare(a: Pair<AprsPacket, Double>, b: Pair<AprsPacket, Double>): Int =
        compareValues(a.second, b.second)
}
