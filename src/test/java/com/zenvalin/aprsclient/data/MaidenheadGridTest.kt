/*
 * Checks MaidenheadGrid conversion both ways and its refusal of bad locators.
 */
package com.zenvalin.aprsclient.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MaidenheadGridTest {

    @Test
    fun gridFromPositionAndBack() {
        // lon + 180 = 179.87 gives I, 9 and w; lat + 90 = 141.51 gives O, 1 and m.
        assertEquals("IO91wm", MaidenheadGrid.toGrid(51.5074, -0.1278))
        assertEquals("FN31pr", MaidenheadGrid.toGrid(41.714775, -72.727260))
        val (lat, lon) = MaidenheadGrid.toLatLon("IO91wm")!!
        assertEquals(51.5, lat, 0.05)
        assertEquals(-0.125, lon, 0.05)
    }

    @Test
    fun invalidGridsAreRefused() {
        assertTrue(MaidenheadGrid.isValid("FN31"))
        // Field letters run only from A to R.
        assertFalse(MaidenheadGrid.isValid("ZZ99"))
        assertNull(MaidenheadGrid.toLatLon("IO9"))
    }
}
