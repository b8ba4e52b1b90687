/*
 * Builds chat-style rows for a list of APRS messages, building each row's views in code.
 * setMessages replaces the backing list, and getView renders one message as an optional date
 * separator, a sender header for others' messages, and a rounded bubble aligned right for own
 * messages and left otherwise. Bubble taps and long presses go through the companion functions,
 * which call the optional onTap and onDelete callbacks supplied by the owner.
 */
package com.zenvalin.aprsclient

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Typeface
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvalin.aprsclient.data.AprsMessage
import com.zenvalin.aprsclient.data.MessageStatus
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

class MessageAdapter(
    private val ctx: Context,
    private val onTap: ((AprsMessage) -> Unit)? = null,
    private val onDelete: ((AprsMessage) -> Unit)? = null,
) : BaseAdapter() {

    /**
     * Backing list owned by the adapter; callers change it only through setMessages.
     */
    private val msgs = mutableListOf<AprsMessage>()
    /**
     * Time-of-day formatter for each bubble's timestamp, bound to the device zone read when the
     * adapter is created.
     */
    private val fmt  = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault())

    fun setMessages(list: List<AprsMessage>) {
        msgs.clear(); msgs.addAll(list); notifyDataSetChanged()
    }

    override fun getCount()           = msgs.size
    override fun getItem(i: Int)      = msgs[i]
    /**
     * Ids are positions, so the same id can refer to another message after setMessages.
     */
    override fun getItemId(i: Int)    = i.toLong()

    // Scale helper
    private val dp: Float get() = ctx.resources.displayMetrics.density

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val m      = msgs[position]
        val isMine = m.isOwn
        // Own messages never count as addressed to me even when forMe is set, so they get no
        // header and no reply hint.
        val isForMe = m.forMe && !m.isOwn

        // Outer wrapper: a vertical LinearLayout holding the date separator,
        // the callsign header (theirs) and the bubble row.
        val outerWrap = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, 4, 0, 4)
        }

        // ── Date separator ────────────────────────────────────────────────
        if (position == 0 || !sameDay(msgs[position-1].timestamp, m.timestamp)) {
            // The separator appears on the first row and wherever the previous message falls on
            // another local date, e.g. messages at 23:59 and 00:01 get one between them.
            outerWrap.addView(TextView(ctx).apply {
                text = LocalDate.ofInstant(m.timestamp, ZoneId.systemDefault())
                    .format(DateTimeFormatter.ofPattern("EEE dd MMM yyyy"))
                setTextColor(C.onSurfaceDim); textSize = 11f; gravity=Gravity.CENTER
                setPadding(0, 8, 0, 8)
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }

        // ── Bubble row (outer shell) ──────────────────────────────────────
        val shell = LinearLayout(ctx).apply {
            orientation  = LinearLayout.HORIZONTAL
            // Right shell for own, left shell for theirs
            // We achieve right/left by using a weight-filling spacer
            gravity = if (isMine) Gravity.END else Gravity.START
            // 12 * dp converts dp to pixels, e.g. 24 px at density 2; the vertical padding of 2 is
            // in raw pixels.
            setPadding((12 * dp).toInt(), 2, (12 * dp).toInt(), 2)
        }

        // callsign header (theirs)
        if (!isMine) {
            val hdrShell = LinearLayout(ctx).apply {
                orientation  = LinearLayout.HORIZONTAL
                setPadding((12 * dp).toInt(), 4, (12 * dp).toInt(), 0)
                gravity = Gravity.START
            }
            hdrShell.addView(TextView(ctx).apply {
                // Messages addressed to me show only the sender; others show sender and recipient.
                text      = if (isForMe) m.fromCall else "${m.fromCall} → ${m.toCall}"
                setTextColor(if (isForMe) C.accent else C.onSurfaceDim)
                textSize  = 11f; typeface = Typeface.MONOSPACE
            })
            outerWrap.addView(hdrShell, LinearLayout.LayoutParams(MATCH, WRAP))
        }

        // bubble itself

        // Optional left filler (pushes mine-bubble to the right)
        if (isMine) shell.addView(View(ctx),
            LinearLayout.LayoutParams(0, 1, 1f))

        // Own messages take the first colour even if they are also marked forMe.
        val bgColor = when { isMine -> 0xFF1565C0.toInt(); isForMe -> 0xFF2E7D32.toInt(); else -> 0xFF424242.toInt() }
        // Width cap: 75% of the list width, but never below 240dp
        val maxBubbleWidth = (parent.width * 0.75).toInt().coerceAtLeast((240 * dp).toInt())

        val bubble = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((14 * dp).toInt(), (10 * dp).toInt(), (14 * dp).toInt(), (10 * dp).toInt())
            // isMine selects the corner shape in bubble(), putting the small corner at the bottom
            // of the side the bubble sits on.
            background = this@MessageAdapter.bubble(bgColor, isMine)
            setOnClickListener { v -> invokeTap(this@MessageAdapter, m, v) }
            // A long-click listener is set only when onDelete was given, so without it long
            // presses do nothing.
            onDelete?.let { del ->
                setOnLongClickListener { v -> showDeleteDialog(this@MessageAdapter, m, del, v) }
            }
        }

        bubble.addView(TextView(ctx).apply {
            text     = m.text
            setTextColor(0xFFFFFFFF.toInt()); textSize = 15f
            // parent.width is 0 before the list is laid out, which leaves the 240dp floor; e.g. a
            // 1000 px list at density 2 gives max(750, 480) = 750 px.
            maxWidth = maxBubbleWidth
        })

        // Timestamp + status
        val meta = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity     = Gravity.END
            setPadding(0,4,0,0)
        }
        meta.addView(TextView(ctx).apply { text=fmt.format(m.timestamp); setTextColor(0xCCFFFFFF.toInt()); textSize=10f })
        if (isMine) {
            // Only own messages show a delivery mark; RECEIVED maps to an empty label, which the
            // next line skips.
            val (label,labelColor) = when(m.status){ MessageStatus.ACKED->" ✓✓" to 0xFF80CBC4.toInt(); MessageStatus.FAILED->" ✗" to 0xFFEF9A9A.toInt(); MessageStatus.PENDING->" ⏳" to 0xFFFFCA28.toInt(); MessageStatus.RECEIVED->"" to 0 }
            if (label.isNotEmpty()) meta.addView(TextView(ctx).apply { text=label; setTextColor(labelColor); textSize=10f })
        }
        bubble.addView(meta)

        // The reply hint appears only when a tap can do something, that is when onTap is set.
        if (isForMe && onTap!=null)
            bubble.addView(TextView(ctx).apply { text="Tap to reply ▶"; setTextColor(0x99FFFFFF.toInt()); textSize=10f })

        shell.addView(bubble, LinearLayout.LayoutParams(WRAP, WRAP))

        // Optional right filler (pushes theirs-bubble to the left)
        if (!isMine) shell.addView(View(ctx),
            LinearLayout.LayoutParams(0, 1, 1f))

        outerWrap.addView(shell, LinearLayout.LayoutParams(MATCH, WRAP))
        return outerWrap
    }

    /**
     * RoundRectShape takes x/y radius pairs in the order top-left, top-right, bottom-right,
     * bottom-left; the right-hand bubble gets the 6dp corner at bottom-right, the left one at
     * bottom-left.
     */
    private fun bubble(color: Int, isRight: Boolean): ShapeDrawable {
        val r  = 18 * dp; val br = 6  * dp
        val radii = if (isRight) floatArrayOf(r,r,r,r,br,br,r,r)
                    else         floatArrayOf(r,r,r,r,r,r,br,br)
        return ShapeDrawable(RoundRectShape(radii, null, null)).apply { paint.color = color }
    }

    private fun sameDay(a: Instant, b: Instant): Boolean {
        val z=ZoneId.systemDefault()
        return LocalDate.ofInstant(a,z) == LocalDate.ofInstant(b,z)
    }

    // The bubble's tap and long-press handlers, static so that the listener classes
    // (DispatchClickListener, LongClickDispatcher, DialogActionListener) reach them as well.
    companion object {
        @JvmStatic
        fun invokeTap(adapter: MessageAdapter, m: AprsMessage, v: View) { adapter.onTap?.invoke(m) }

        @JvmStatic
        fun invokeDelete(del: (AprsMessage) -> Unit, m: AprsMessage, d: DialogInterface, which: Int) { del(m) }

        /**
         * Shows a confirm dialog with the message text; only the Delete button calls del.
         * Returning true consumes the long press so the bubble's click listener does not also
         * fire.
         */
        @JvmStatic
        fun showDeleteDialog(adapter: MessageAdapter, m: AprsMessage, del: (AprsMessage) -> Unit, v: View): Boolean {
            AlertDialog.Builder(adapter.ctx)
                .setTitle("Delete message?")
                .setMessage(m.text)
                .setPositiveButton("Delete") { d, which -> invokeDelete(del, m, d, which) }
                .setNegativeButton("Cancel", null)
                .show()
            return true
        }
    }
}
