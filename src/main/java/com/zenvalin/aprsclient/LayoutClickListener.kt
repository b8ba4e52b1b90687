/*
 * Keeps the activity, a LinearLayout and five untyped slots. Each public constructor sets its
 * selector and fills the slots in its own order, and onClick casts them back for its handler,
 * adding the clicked view last. Because the primary constructor is private, the selector is always
 * one of the three values the secondary constructors set.
 */
package com.zenvalin.aprsclient

import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Click listener that forwards the click to one of three handlers,
 * chosen by [selector].
 */
class LayoutClickListener private constructor(
    private val selector: Int,
    private val activity: MainActivity,
    private val layout: LinearLayout,
    private val first: Any,
    private val second: Any,
    private val third: Any,
    private val fourth: Any,
    private val fifth: Any
) : View.OnClickListener {

    /**
     * Selector 1: messageList becomes layout and messageInput goes into first, yet
     * onMessageSendClick still receives them in this constructor's parameter order.
     */
    constructor(
        messageInput: EditText,
        activity: MainActivity,
        callsign: String,
        messageList: LinearLayout,
        messageScroll: ScrollView,
        text: String,
        owner: MainActivity
    ) : this(
        1,
        activity,
        messageList,
        messageInput,
        callsign,
        messageScroll,
        text,
        owner
    )

    /**
     * Selector 0: the panels are stored in first and second, ahead of the frame and labels, so
     * onNewConversationClick receives panels, frame, labels, an order different from these
     * parameters; keep both sides in step when editing.
     */
    constructor(
        activity: MainActivity,
        layout: LinearLayout,
        frame: FrameLayout,
        firstLabel: TextView,
        secondLabel: TextView,
        firstPanel: LinearLayout,
        secondPanel: LinearLayout
    ) : this(
        0,
        activity,
        layout,
        firstPanel,
        secondPanel,
        frame,
        firstLabel,
        secondLabel
    )

    /**
     * Selector 2. The search-text holder is kept in [fifth].
     */
    constructor(
        ref: Ref.ObjectRef<String>,
        key: String,
        map: Map<String, TextView>,
        label: TextView,
        layout: LinearLayout,
        activity: MainActivity,
        searchRef: Ref.ObjectRef<String>
    ) : this(
        2,
        activity,
        layout,
        ref,
        key,
        map,
        label,
        searchRef
    )

    @Suppress("UNCHECKED_CAST")
    override fun onClick(v: View) {
        // Selector 2 is the only value that reaches the else branch, since no constructor sets any
        // other.
        when (selector) {
            0 -> {
                onNewConversationClick(
                    activity,
                    layout,
                    first as LinearLayout,
                    second as LinearLayout,
                    third as FrameLayout,
                    fourth as TextView,
                    fifth as TextView,
                    v
                )
            }
            1 -> {
                onMessageSendClick(
                    first as EditText,
                    activity,
                    second as String,
                    layout,
                    third as ScrollView,
                    fourth as String,
                    fifth as MainActivity,
                    v
                )
            }
            else -> {
                // The label and the search holder come from fourth and fifth; the filter holder
                // and key come from first and second.
                bulletinFilterClicked(
                    first as Ref.ObjectRef<String>,
                    second as String,
                    third as Map<String, TextView>,
                    fourth as TextView,
                    layout,
                    activity,
                    fifth as Ref.ObjectRef<String>,
                    v
                )
            }
        }
    }
}
