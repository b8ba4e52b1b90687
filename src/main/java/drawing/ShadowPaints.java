/*
 * Holds paints, a path and colour values used to draw shadows. Construction sets three translucent
 * black shades, a fill paint in the darkest shade, a transparent paint, and a dithered fill paint
 * with a separate copy. The static colour arrays start as zeros and pair with the stop arrays by
 * index.
 */
package drawing;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import androidx.core.graphics.ColorUtils;

public final class ShadowPaints {
    public static final int[] ambientColors = new int[3];
    public static final float[] ambientStops = {0.0f, 0.5f, 1.0f};
    public static final int[] spotColors = new int[4];
    /**
     * Four stops for the four spot colours. The first two stops are both 0.0.
     */
    public static final float[] spotStops = {0.0f, 0.0f, 0.5f, 1.0f};
    public int shadowStartColor;
    public int shadowEndColor;
    public final Paint blurPaint;
    public final Paint copyPaint;
    public final Paint fillPaint;
    public final Paint transparentPaint;
    public final Path path = new Path();
    public int shadowMiddleColor;

    public ShadowPaints() {
        // Alpha values 68, 20 and 0 out of 255 make the shadow fade from about 27% through about
        // 8% to fully transparent black.
        this.shadowStartColor = ColorUtils.setAlphaComponent(Color.BLACK, 68);
        this.shadowMiddleColor = ColorUtils.setAlphaComponent(Color.BLACK, 20);
        this.shadowEndColor = ColorUtils.setAlphaComponent(Color.BLACK, 0);
        this.transparentPaint = new Paint();
        this.fillPaint = new Paint();
        this.fillPaint.setColor(this.shadowStartColor);
        this.transparentPaint.setColor(Color.TRANSPARENT);
        this.blurPaint = new Paint(Paint.DITHER_FLAG);
        this.blurPaint.setStyle(Paint.Style.FILL);
        // Copies blurPaint's settings as they stand, including the dither flag and fill style.
        // Later changes to either paint do not affect the other.
        this.copyPaint = new Paint(this.blurPaint);
    }
}
