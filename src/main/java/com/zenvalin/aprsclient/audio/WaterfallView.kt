package com.zenvalin.aprsclient.audio

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.view.View
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Scrolling waterfall / spectrogram display for the AFSK receiver.
 *
 * Each new row is a Hann-windowed 512-point FFT of a completed 512-sample
 * (~23 ms) block, painted as the top line; older rows scroll downward.
 *
 * Display range: 0 – 3 400 Hz, with markers at the 1200 Hz and 2200 Hz AFSK
 * tones.  Frequency labels are drawn as text overlays.
 */
class WaterfallView(ctx: Context) : View(ctx) {

    // ── FFT / display constants ──────────────────────────────────────────
    private val FFT_SIZE  = 512
    /**
     * Must match the rate of the PCM passed to feedSamples, or the spectrum will not line up with
     * the fixed frequency labels and tone markers.
     */
    private val SAMPLE_RATE = AfskModem.SAMPLE_RATE
    // AFSK tones are at 1200 Hz and 2200 Hz; the display is limited to 3400 Hz.
    private val MAX_FREQ  = 3400
    /**
     * 22050 / 512 ≈ 43.07 Hz per bin, so MAX_BIN = (3400 / 43.07).toInt() = 78 bins.
     */
    private val BIN_HZ    = SAMPLE_RATE.toDouble() / FFT_SIZE  // ~43 Hz / bin
    // Cap the row to this many FFT bins — no point drawing empty high-freq bins.
    private val MAX_BIN   = (MAX_FREQ / BIN_HZ).toInt().coerceAtMost(FFT_SIZE / 2)

    // ── Audio accumulation buffer ────────────────────────────────────────
    private val pcmBuf = ShortArray(FFT_SIZE)
    /**
     * Samples held in pcmBuf, always below FFT_SIZE between calls, so a partial block carries over
     * to the next feedSamples call.
     */
    private var pcmCount = 0

    // ── Hann window (pre-computed) ───────────────────────────────────────
    private val window = FloatArray(FFT_SIZE) { i ->
        (1f - cos(2f * PI.toFloat() * i / (FFT_SIZE - 1))) * 0.5f
    }

    // ── Colour LUT: intensity index 0-255 → ARGB int ─────────────────────
    // 4-segment gradient: black → blue → green → yellow → red
    private val colourLut = IntArray(256) { i ->
        when {
            i < 64  -> Color.rgb(0, 0, i * 4)
            // Each segment spans 64 indices, and ×4 sweeps one channel over 0–252, keeping every
            // component inside Color.rgb's 0–255.
            i < 128 -> { val u = (i - 64) * 4; Color.rgb(0, u, 255 - u) }
            i < 192 -> Color.rgb((i - 128) * 4, 255, 0)
            else    -> Color.rgb(255, 255 - (i - 192) * 4, 0)
        }
    }

    // ── While false, incoming samples are ignored ────────────────────────
    @Volatile var active = true

    // ── Drawing ──────────────────────────────────────────────────────────
    @Volatile private var dirty = false
    /**
     * Guards rows, viewW, viewH and dirty across feedSamples, clear, onSizeChanged and onDraw.
     */
    private val rowLock = Any()

    private var bitmap: Bitmap? = null
    private var viewW = 0
    private var viewH = 0

    // Per-row pixel arrays (one IntArray per scan line, width = viewW).
    private var rows: Array<IntArray> = emptyArray()

    private val paint       = Paint(Paint.FILTER_BITMAP_FLAG)
    private val overlayPaint = Paint().apply { isAntiAlias = true }
    private val textPaint   = Paint().apply { color = Color.WHITE; textSize = 22f; isAntiAlias = true; typeface = Typeface.MONOSPACE }
    private val linePaint   = Paint().apply { style = Paint.Style.STROKE; strokeWidth = 2f; isAntiAlias = true }

    // ── FFT implementation (Cooley-Tukey radix-2 in-place) ───────────────
    private fun computeFftRow(): IntArray {
        // im starts at zero: the input is real; only bins below MAX_BIN are read, as the upper
        // half mirrors the lower.
        val re = FloatArray(FFT_SIZE)
        val im = FloatArray(FFT_SIZE)
        for (i in 0 until FFT_SIZE) {
            // Scales 16-bit PCM to [-1, 1) and applies the Hann window to reduce leakage between
            // bins.
            re[i] = pcmBuf[i] / 32768f * window[i]
        }
        fftInPlace(re, im)
        // Map FFT bins to colour indices — only up to MAX_BIN to avoid
        // wasting pixels on empty high-frequency bins above 3400 Hz.
        // The row has MAX_BIN entries; feedSamples stretches it to viewW.
        return IntArray(MAX_BIN) { bin ->
            val mag = sqrt(re[bin] * re[bin] + im[bin] * im[bin])
            // Magnitude is in dB relative to 0.01, and the floor avoids log10(0). The next line
            // maps -40 dB to 0 and +20 dB to 255: mag 0.01 gives 0 dB, so (40/60)·255 = 170.
            val db  = 20f * log10((mag / 0.01f).coerceAtLeast(1e-10f))
            ((db + 40f) / 60f * 255f).toInt().coerceIn(0, 255)
        }
    }

    /**
     * Forward, unnormalised radix-2 transform. re and im must be the same length, a power of two;
     * output is in natural bin order.
     */
    private fun fftInPlace(re: FloatArray, im: FloatArray) {
        val n = re.size
        // Bit-reversal permutation
        var j = 0
        // j tracks the bit-reversed value of i, incremented from the top bit down.
        for (i in 1 until n) {
            var bit = n shr 1
            while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
            j = j xor bit
            // Swapping only when i < j exchanges each pair once; a second swap would undo it.
            if (i < j) {
                var t = re[i]; re[i] = re[j]; re[j] = t
                t = im[i]; im[i] = im[j]; im[j] = t
            }
        }
        // Cooley-Tukey butterfly
        var len = 2
        while (len <= n) {
            // The twiddle step is e^(-2πi/len); the negative sine makes this the forward
            // transform.
            val ang  = 2.0 * PI / len
            val wRe  = cos(ang).toFloat()
            val wIm  = (-sin(ang)).toFloat()
            var i    = 0
            while (i < n) {
                // The twiddle restarts at 1 for every block of len samples.
                var curRe = 1f; var curIm = 0f
                for (k in 0 until len / 2) {
                    val uRe = re[i + k];        val uIm = im[i + k]
                    val vRe = re[i+k+len/2]*curRe - im[i+k+len/2]*curIm
                    val vIm = re[i+k+len/2]*curIm + im[i+k+len/2]*curRe
                    re[i + k]         = uRe + vRe;  im[i + k]         = uIm + vIm
                    re[i + k + len/2] = uRe - vRe;  im[i + k + len/2] = uIm - vIm
                    // Advances the twiddle by repeated rotation, so rounding accumulates over up
                    // to len/2 = 256 steps.
                    val newRe = curRe*wRe - curIm*wIm
                    curIm = curRe*wIm + curIm*wRe; curRe = newRe
                }
                i += len
            }
            len = len shl 1
        }
    }

    /** Wipe waterfall history and stop accepting samples. */
    fun clear() {
        // Set before wiping, so feedSamples stops producing rows; it rechecks active at each block
        // boundary.
        active = false
        synchronized(rowLock) {
            // Before the first layout the size is zero and rows stays empty.
            if (viewW > 0 && viewH > 0) rows = Array(viewH) { IntArray(viewW) }
            dirty = false
        }
        // dirty is already false, so onDraw keeps this black frame until a new row arrives.
        bitmap?.eraseColor(Color.BLACK)
        postInvalidate()
    }

    // ── Add PCM samples ──────────────────────────────────────────────────
    fun feedSamples(samples: ShortArray, count: Int) {
        if (!active) return
        var src = 0
        while (src < count) {
            // space is at least 1, because pcmCount is reset whenever it reaches FFT_SIZE. count
            // must not exceed samples.size or arraycopy throws; zero or negative count does
            // nothing.
            val space   = FFT_SIZE - pcmCount
            val needed  = count - src
            val copy    = minOf(space, needed)
            System.arraycopy(samples, src, pcmBuf, pcmCount, copy)
            pcmCount += copy
            src      += copy

            // One row per full 512-sample block, about 23.2 ms at 22050 Hz.
            if (pcmCount == FFT_SIZE) {
                pcmCount = 0
                // pcmCount is reset first, so a block completed after deactivation is dropped
                // rather than kept.
                if (!active) break
                // The FFT runs outside the lock so onDraw is not held up by it.
                val row = computeFftRow()
                synchronized(rowLock) {
                    // active is read again under the lock, so no row lands after clear() wiped them.
                    if (active && viewW > 0 && viewH > 0) {
                        // Scroll older rows down; push newest to top
                        for (ri in rows.size - 1 downTo 1) rows[ri] = rows[ri - 1]
                        // Rows shift by reference and the bottom one is dropped. With viewW = 780
                        // and MAX_BIN = 78, each bin fills 10 pixels; the cap guards float
                        // rounding up to MAX_BIN.
                        rows[0] = IntArray(viewW) { px ->
                            colourLut[row[(px.toFloat() / viewW * MAX_BIN).toInt().coerceAtMost(MAX_BIN - 1)]]
                        }
                        dirty = true
                    }
                }
                postInvalidate()
            }
        }
    }

    // ── Lifecycle ────────────────────────────────────────────────────────
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        synchronized(rowLock) {
            viewW = w; viewH = h
            rows = Array(h) { IntArray(w) }
            // createBitmap rejects zero sizes, hence the minimum of 1; onDraw still paints black
            // while viewW or viewH is 0.
            bitmap = Bitmap.createBitmap(w.coerceAtLeast(1), h.coerceAtLeast(1), Bitmap.Config.RGB_565)
        }
    }

    // ── Rendering ────────────────────────────────────────────────────────
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (viewW == 0 || viewH == 0) { canvas.drawColor(Color.BLACK); return }

        // Push only when dirty — avoids re-uploading all pixels every idle frame.
        if (dirty) {
            val bmp = bitmap
            if (bmp != null && !bmp.isRecycled) {
                synchronized(rowLock) {
                    // Cleared under the lock, so a row pushed after this copy sets it again and is
                    // drawn next frame.
                    dirty = false
                    val pixels = IntArray(viewW * viewH)
                    for (ri in rows.indices) {
                        val row = rows[ri]
                        val offset = ri * viewW
                        val len = minOf(row.size, viewW)
                        for (px in 0 until len) pixels[offset + px] = row[px]
                    }
                    bmp.setPixels(pixels, 0, viewW, 0, 0, viewW, viewH)
                }
            }
        }

        bitmap?.takeIf { !it.isRecycled }?.let { canvas.drawBitmap(it, 0f, 0f, paint) }
            ?: canvas.drawColor(Color.BLACK)

        if (viewW == 0) return

        // ── 1200 Hz and 2200 Hz AFSK tone markers
        linePaint.color = Color.rgb(255, 220, 0)
        canvas.drawLine(freqToX(AfskModem.FREQ_MARK), 0f, freqToX(AfskModem.FREQ_MARK), viewH.toFloat(), linePaint)
        linePaint.color = Color.rgb(100, 200, 255)
        canvas.drawLine(freqToX(AfskModem.FREQ_SPACE), 0f, freqToX(AfskModem.FREQ_SPACE), viewH.toFloat(), linePaint)

        // ── Frequency labels: 500, 1200, 2200, 3000 Hz ────────────────────
        textPaint.textSize = 22f
        listOf(500, AfskModem.FREQ_MARK, AfskModem.FREQ_SPACE, 3000).forEach { frq ->
            val lx = freqToX(frq)
            // Semi-transparent black pill for legibility
            overlayPaint.color = Color.argb(140, 0, 0, 0)
            overlayPaint.style = Paint.Style.FILL
            canvas.drawRect(lx + 2, 2f, lx + 66, 24f, overlayPaint)
            // Label colours match the marker line colours drawn above.
            textPaint.color = when (frq) {
                AfskModem.FREQ_MARK -> Color.rgb(255, 220, 0)
                AfskModem.FREQ_SPACE -> Color.rgb(100, 200, 255)
                else -> Color.WHITE
            }
            canvas.drawText("${frq}Hz", lx + 4, 20f, textPaint)
        }

        // Show a notice when the audio TNC is not running
        if (!AfskModem.isRunning) {
            textPaint.color = Color.rgb(150, 150, 150)
            // textPaint is shared; the label loop resets its size to 22f at the start of every
            // frame.
            textPaint.textSize = 28f
            canvas.drawText("Audio TNC not running",
                20f, viewH / 2f, textPaint)
        }
    }

    /** Convert frequency (Hz) to pixel X — 0 is the left edge. */
    private fun freqToX(hz: Int): Float = hz.toFloat() / MAX_FREQ * viewW

}
