/*
 * Feeds raw APRS lines through AprsParser.parse and checks the fields each packet kind yields.
 * Message, bulletin and telemetry results are then handed to PacketCache, BulletinStore and
 * TelemetryHistory in the way the service does. Robolectric supplies the Application context that
 * PacketCache writes its file into. TelemetryHistory is shared state, so the tests that use it
 * clear it first.
 */
package com.zenvalin.aprsclient.data

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Each packet kind as the service handles it: AprsParser, then the store the service feeds. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AprsParserTest {

    private fun parse(raw: String) = AprsParser.parse(raw)

    @Test
    fun positions() {
        // Latitude 4903.50N is 49 + 3.50/60 = 49.0583, and longitude 07201.75W is 72 + 1.75/60 =
        // 72.0292, negative for west. After the symbol, 088/036 gives course 88 and speed 36,
        // /A=001234 gives 1234 ft, and the text left over is the comment.
        val plain = parse("N0CALL-9>APRS,WIDE1-1:!4903.50N/07201.75W>088/036/A=001234 Test")
        assertEquals(PacketType.POSITION, plain.type)
        assertEquals("WIDE1-1", plain.path)
        assertEquals(49.0583, plain.position!!.lat, 1e-4)
        assertEquals(-72.0292, plain.position!!.lon, 1e-4)
        assertEquals(CourseSpeed(88, 36.0), plain.courseSpeed)
        assertEquals(1234.0, plain.altitudeFt!!, 0.0)
        assertEquals("Test", plain.comment)

        // The '=' form with a compressed position; only the position and the symbol code are
        // checked.
        val compressed = parse("N0CALL>APRS:=/5L!!<*e7>7P[")
        assertEquals(49.5, compressed.position!!.lat, 1e-4)
        assertEquals(-72.75, compressed.position!!.lon, 1e-4)
        assertEquals('>', compressed.symbol!!.code)

        // Mic-E: 48°08.11'N 11°34.92'E, 55 kn, course 251°
        val micE = parse("DL1ABC-9>480X11,WIDE1-1:`'>x!PO>/Mic-E test")
        assertEquals(PacketType.POSITION, micE.type)
        // 48°08.11' is 48 + 8.11/60 = 48.1352, and 11°34.92' is 11 + 34.92/60 = 11.5820.
        assertEquals(48.1352, micE.position!!.lat, 1e-4)
        assertEquals(11.5820, micE.position!!.lon, 1e-4)
        assertEquals(CourseSpeed(251, 55.0), micE.courseSpeed)
        assertEquals("Mic-E test", micE.comment)
    }

    @Test
    fun micELongitudesOfNinetyAndMore() {
        // 39°44.50'N 105°01.20'W (offset flag set), then 92°01.20'W (offset flag off).
        assertEquals(-105.02, parse("KC0MIC-9>SYTTUP:`qY0oPb>/").position!!.lon, 1e-4)
        // 105°01.20' is 105 + 1.20/60 = 105.02, and 92°01.20' is 92.02; both are west, so they
        // come out negative.
        assertEquals(-92.02, parse("KC0MIC-9>SYTT0P:`xY0oPb>/").position!!.lon, 1e-4)
    }

    @Test
    fun objectsItemsAndStatus() {
        // The object name field is nine characters wide and its padding is trimmed; '*' and the
        // 092345z timestamp come before the position.
        val obj = parse("N0CALL>APRS:;LEADER   *092345z4903.50N/07201.75W>088/036")
        assertEquals(PacketType.OBJECT, obj.type)
        assertEquals("LEADER", obj.objectName)
        assertEquals(49.0583, obj.position!!.lat, 1e-4)

        // The item name ends at '!', so the space inside it is kept.
        val item = parse("N0CALL>APRS:)AID #2!4903.50N/07201.75WA")
        assertEquals(PacketType.ITEM, item.type)
        assertEquals("AID #2", item.objectName)
        assertEquals(-72.0292, item.position!!.lon, 1e-4)

        val status = parse("N0CALL>APRS:>Net control tonight")
        assertEquals(PacketType.STATUS, status.type)
        assertEquals("Net control tonight", status.status)
    }

    @Test
    fun messagesAcksRejectsAndBulletins() {
        // The nine-character addressee field is trimmed, and the text after '{' becomes the
        // message id rather than part of msgText.
        val msg = parse("N0CALL>APRS,TCPIP*::N0CALL-9 :Hello there{42")
        assertEquals(PacketType.MESSAGE, msg.type)
        assertEquals("N0CALL-9", msg.msgAddressees)
        assertEquals("Hello there", msg.msgText)
        assertEquals("42", msg.msgId)
        // The service's packet cache brings them back on the next start: the braces, and a longitude
        // by the meridian, written as -5.0E-4.
        val ctx = RuntimeEnvironment.getApplication()
        val meridian = parse("N0CALL>APRS:!5128.62N/00000.03W-")
        PacketCache.saveToFile(ctx, listOf(msg, meridian))
        val back = PacketCache.loadFromFile(ctx)
        // The first packet is compared by its raw line and the second by its position, which must
        // come back equal after the file round trip.
        assertEquals(msg.raw, back[0].raw)
        assertEquals(meridian.position, back[1].position)
        // Acks and rejects parse as ordinary messages whose text is kept whole.
        assertEquals("ack42", parse("N0CALL-9>APRS::N0CALL   :ack42").msgText)
        assertEquals("rej42", parse("N0CALL-9>APRS::N0CALL   :rej42").msgText)

        val bln = parse("N0CALL>APRS::BLN1     :Net tonight at 8")
        // BulletinStore.parse returns a nullable entry; a BLN addressee gives BULLETIN, and
        // NWS-WARN below gives NWS.
        val bulletin = BulletinStore.parse(bln.fromCall, bln.msgAddressees!!, bln.msgText!!)!!
        assertEquals(BulletinType.BULLETIN, bulletin.type)
        assertEquals("Net tonight at 8", bulletin.text)
        val nws = parse("NWS>APRS::NWS-WARN :Tornado warning")
        assertEquals(BulletinType.NWS, BulletinStore.parse(nws.fromCall, nws.msgAddressees!!, nws.msgText!!)!!.type)
    }

    @Test
    fun weather() {
        // After the 10090556 timestamp come wind direction c220, speed s004, gust g005, t077 in
        // °F, r001 for 0.01 in of rain, h50 humidity and b09900 in tenths, giving 990.0.
        val wx = parse("N0CALL-13>APRS:_10090556c220s004g005t077r001p000P000h50b09900wRSW")
        assertEquals(PacketType.WEATHER, wx.type)
        assertEquals(WeatherData(220, 4, 5, 77, 0.01, 50, 990.0), wx.weather)
        // With a position, the wind direction and speed stand in the DDD/SSS extension.
        val posWx = parse("N0CALL-13>APRS:!5130.00N/00007.00W_180/010g015t050r000p000h60b10120")
        assertEquals(WeatherData(180, 10, 15, 50, 0.0, 60, 1012.0), posWx.weather)
        // A station with no temperature sensor sends dots in its place.
        assertNull(parse("N0CALL-13>APRS:_10090556c220s004g005t...r000p000h50b09900").weather!!.tempF)
    }

    @Test
    fun telemetryWithDefinitions() {
        // TelemetryHistory is a shared object, so readings and definitions left by other tests are
        // cleared first.
        TelemetryHistory.clearAll()
        // The definitions arrive as messages addressed to the station they describe.
        for (line in listOf("PARM.Battery,Temp,A3,A4,A5", "UNIT.Volts,Deg.C,x,x,x", "EQNS.0,0.1,0,0,1,-40,0,1,0,0,1,0,0,1,0")) {
            val p = parse("N0CALL>APRS::N0CALL-11:$line")
            when {
                // The addressee, N0CALL-11, is the station the names, units and equations are
                // stored under.
                p.msgText!!.startsWith("PARM.") -> TelemetryHistory.parseParm(p.msgAddressees!!, p.msgText!!)
                p.msgText!!.startsWith("UNIT.") -> TelemetryHistory.parseUnit(p.msgAddressees!!, p.msgText!!)
                else -> TelemetryHistory.parseEqns(p.msgAddressees!!, p.msgText!!)
            }
        }
        val t = parse("N0CALL-11>APRS:T#005,138,065,000,000,000,01101001")
        assertEquals(PacketType.TELEMETRY, t.type)
        TelemetryHistory.parse(t.fromCall, t.comment)
        val reading = TelemetryHistory.getHistory("N0CALL-11").single()
        assertEquals(5, reading.seq)
        // EQNS gives each channel a, b and c for a·x² + b·x + c: channel 1 is 0.1·138 = 13.8, and
        // channel 2 is 65 − 40 = 25.0.
        assertEquals(13.8, reading.a1!!, 1e-9)
        assertEquals(25.0, reading.a2!!, 1e-9)
        assertEquals(listOf("Battery", "Temp", "A3", "A4", "A5"), TelemetryHistory.paramNames["N0CALL-11"])
        assertEquals("Volts", TelemetryHistory.paramUnits["N0CALL-11"]!![0])
    }

    @Test
    fun badPacketsYieldNoData() {
        // With no '>' header, the line is UNKNOWN and its fromCall is left empty.
        assertEquals(PacketType.UNKNOWN, parse("garbage without a header").type)
        assertEquals("", parse("NOHEADER:!4903.50N/07201.75W>").fromCall)
        // A non-digit in the latitude, a message with no second ':' and a Mic-E body too short for
        // its fields each leave that field null.
        assertNull(parse("N0CALL>APRS:!49XX.50N/07201.75W>").position)
        assertNull(parse("N0CALL>APRS::N0CALL").msgText)
        assertNull(parse("N0CALL>4903PX:`(").position)
        TelemetryHistory.clearAll()
        // A report with only two analog values stores nothing for the station.
        TelemetryHistory.parse("N0CALL", "T#001,1,2")
        assertEquals(false, TelemetryHistory.hasData("N0CALL"))
    }
}
