/*
 * Checks EmojiSpan sizing and drawing against metadata built with emoji2's flatbuffer schema.
 * getSize scales the emoji's 20×19 box to the paint's line height and copies the line metrics into
 * the FontMetricsInt passed in. draw writes the emoji's chars in the emoji font's typeface and
 * leaves the paint with its own typeface afterwards.
 */
package textspan

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import androidx.emoji2.text.EmojiCompat
import androidx.emoji2.text.flatbuffer.FlatBufferBuilder
import androidx.emoji2.text.flatbuffer.MetadataItem
import flatbuffer.MetadataTable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class EmojiSpanTest {
    /**
     * Used both as the emoji font and as the test for which typeface a draw call used.
     */
    private val font = Typeface.MONOSPACE

    // The emoji's metadata as emoji2's own schema writes it: width 20, height 19.
    private fun emoji(index: Int): EmojiMetadata {
        val fb = FlatBufferBuilder()
        val codepoints = MetadataItem.createCodepointsVector(fb, intArrayOf(0x1F600))
        fb.finish(MetadataItem.createMetadataItem(fb, 1, false, 0, 0, 20, 19, codepoints))
        // The table is read at the root offset, which a finished flatbuffer stores as an int at
        // the buffer's position.
        val buffer = fb.dataBuffer()
        return EmojiMetadata(FontData(font, "abcdEF".toCharArray()), index,
            MetadataTable(buffer, buffer.getInt(buffer.position()) + buffer.position()))
    }

    @Test
    fun sizesToTheLineHeightAndDrawsItsCharsInTheEmojiFont() {
        val paint = Paint().apply { textSize = 38f }
        val line = paint.fontMetricsInt
        // The scale is line height over the metadata height 19. For a line height of 44, the width
        // would be (20 × 44 / 19).toInt() = 46.
        val scale = Math.abs(line.descent - line.ascent) / 19f
        val span = EmojiSpan(emoji(2))
        val fm = Paint.FontMetricsInt()

        val width = span.getSize(paint, "x", 0, 1, fm)

        assertTrue(scale > 0)
        assertEquals((20 * scale).toInt(), width)
        assertEquals(listOf(line.ascent, line.descent, line.top, line.bottom), listOf(fm.ascent, fm.descent, fm.top, fm.bottom))

        // EmojiCompat.init registers a global instance before draw. Its loader never reports a
        // load.
        EmojiCompat.init(object : EmojiCompat.Config(EmojiCompat.MetadataRepoLoader { }) {})
        val drawn = mutableListOf<String>()
        val canvas = object : Canvas(Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888)) {
            override fun drawText(text: CharArray, index: Int, count: Int, x: Float, y: Float, p: Paint) {
                drawn += "${String(text, index, count)} at $x,$y in ${if (p.typeface === font) "emoji font" else "other"}"
            }
        }
        val plain = Typeface.SERIF
        paint.typeface = plain
        // Index 2 picks chars 4 and 5 of abcdEF, which are EF, drawn at x 5 on baseline y 30.
        span.draw(canvas, "x", 0, 1, 5f, 0, 30, 40, paint)

        assertEquals(listOf("EF at 5.0,30.0 in emoji font"), drawn)
        assertSame(plain, paint.typeface)
    }
}
