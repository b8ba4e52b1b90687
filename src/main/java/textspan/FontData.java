package textspan;

import android.graphics.Typeface;

/**
 * An emoji font: its typeface and the chars that draw each emoji, two per emoji.
 */
public final class FontData {
    public final Typeface font;
    public final char[] chars;

    public FontData(Typeface font, char[] chars) {
        this.font = font;
        this.chars = chars;
    }
}
