/*
 * A replacement span that draws one emoji glyph from its metadata's font in place of the covered
 * text. measure scales the emoji's stored size to the paint's line height, caches that scale,
 * copies the paint's metrics out and returns the scaled width. draw swaps the emoji font into the
 * paint, draws two chars and restores the previous typeface.
 */
package textspan;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.style.ReplacementSpan;

import androidx.core.util.Preconditions;
import androidx.emoji2.text.EmojiCompat;

public final class EmojiSpan extends ReplacementSpan {

    public final EmojiMetadata metadata;
    public final Paint.FontMetricsInt fontMetrics = new Paint.FontMetricsInt();
    public float scale = 1.0f;

    public EmojiSpan(EmojiMetadata metadata) {
        // Rejects null at once, so later reads of metadata need no check.
        Preconditions.checkNotNull(metadata, "metadata cannot be null");
        this.metadata = metadata;
    }

    public final int measure(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fontMetricsInt) {
        Paint.FontMetricsInt metrics = this.fontMetrics;
        paint.getFontMetricsInt(metrics);
        // Line height comes from the current paint. For example, an ascent of -24 and a descent of
        // 6 give 30.
        float lineHeight = Math.abs(metrics.descent - metrics.ascent);
        flatbuffer.MetadataTable table = metadata.getTable();
        // A field offset of 0 means the field is absent, and its value is then read as 0.
        int heightOffset = table.fieldOffset(14);
        short fallback = 0;
        // The scale maps the stored height onto the line height. A stored height of 60 with a line
        // height of 30 gives a scale of 0.5.
        this.scale = lineHeight / (heightOffset != 0 ? table.buffer.getShort(heightOffset + table.position) : (short) 0);
        int widthOffset = table.fieldOffset(12);
        // The stored width times the scale, truncated to a short. A width of 72 at scale 0.5 gives
        // 36.
        short width = (short) ((widthOffset != 0 ? table.buffer.getShort(widthOffset + table.position) : fallback) * this.scale);
        // Callers may pass null when they need only the width. Otherwise the line receives the
        // paint's own metrics, so the emoji keeps the line height of the surrounding text.
        if (fontMetricsInt != null) {
            fontMetricsInt.ascent = metrics.ascent;
            fontMetricsInt.descent = metrics.descent;
            fontMetricsInt.top = metrics.top;
            fontMetricsInt.bottom = metrics.bottom;
        }
        return width;
    }

    @Override // android.text.style.ReplacementSpan
    public final int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fontMetricsInt) {
        return measure(paint, text, start, end, fontMetricsInt);
    }

    @Override // android.text.style.ReplacementSpan
    public final void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        // The result is unused. The call throws IllegalStateException if EmojiCompat has not been
        // initialised.
        EmojiCompat.get();
        FontData fontData = metadata.fontData;
        Typeface typeface = fontData.font;
        Typeface previousTypeface = paint.getTypeface();
        paint.setTypeface(typeface);
        int index = metadata.index;
        char[] chars = fontData.chars;
        // Each glyph takes two chars in the shared array, so index 3 starts at char 6.
        int charIndex = index * 2;
        canvas.drawText(chars, charIndex, 2, x, y, paint);
        // Restores the caller's typeface, because the same Paint goes on to draw the surrounding
        // text.
        paint.setTypeface(previousTypeface);
    }
}
