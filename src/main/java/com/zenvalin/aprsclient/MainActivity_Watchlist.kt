/*
 * Builds the watchlist dialog and the smaller dialogs reached from it. showWatchlist lays out a
 * title bar with an entry count and an Add button above a list. Each row shows the callsign, the
 * last-heard time, the label and the last comment, plus the distance from the filter centre and
 * the grid locator when a position is known. The Add button and row clicks hand off to
 * onAddEntryClick and onWatchlistItemClick, which receive the open list dialog through a Ref so
 * they can dismiss it. Each change to WatchList is saved to file, then the old dialog is dismissed
 * and showWatchlist runs again, which is how the list and count refresh.
 */
package com.zenvalin.aprsclient

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.text.InputFilter
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import com.zenvalin.aprsclient.data.AprsParser
import com.zenvalin.aprsclient.data.DistanceUnit
import com.zenvalin.aprsclient.data.MaidenheadGrid
import com.zenvalin.aprsclient.data.WatchEntry
import com.zenvalin.aprsclient.data.WatchList

import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.jvm.internal.Ref

// ── Watchlist ─────────────────────────────────────────────────────────────────

fun MainActivity.showWatchlist() {
    // Stays null while the listeners are built; they read it only when clicked, after the
    // assignment at the end, so the Ref they pass holds the shown dialog.
    var dialog: AlertDialog? = null

    val layout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(C.background)
    }

    // Title bar: label + Add button
    val titleRow = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        setBackgroundColor(C.surface)
        setPadding(16, 12, 16, 12)
    }
    val titleLabel = TextView(this).apply {
        // The count is taken once when the dialog opens and only changes when the dialog is
        // rebuilt.
        text = "👁 Watchlist (${WatchList.all.size})"
        setTextColor(C.accent); textSize = 15f
        typeface = Typeface.DEFAULT_BOLD
    }
    titleRow.addView(titleLabel, LinearLayout.LayoutParams(0, WRAP, 1f))
    val addBtn = Button(this).apply {
        text = "+ Add"; textSize = 11f
        setBackgroundColor(C.accent); setTextColor(C.accentText)
        setPadding(16, 4, 16, 4)
        // A new Ref is built on every click, wrapping whatever dialog holds at that moment.
        setOnClickListener { onAddEntryClick(this@showWatchlist, Ref.ObjectRef<AlertDialog?>().apply { element = dialog }, this@showWatchlist, it) }
    }
    titleRow.addView(addBtn)
    layout.addView(titleRow, lp(MATCH, WRAP))

    layout.addView(View(this).apply { setBackgroundColor(C.divider) }, lp(MATCH, 1))

    val listView = ListView(this).apply {
        setBackgroundColor(C.background)
        divider = ColorDrawable(C.divider)
        dividerHeight = 1
    }

    val entries = WatchList.all
    // Last-heard times are shown as day/month and 24-hour time in the device's zone, with no year.
    val fmt = DateTimeFormatter.ofPattern("dd/MM HH:mm").withZone(ZoneId.systemDefault())
    listView.adapter = object : BaseAdapter() {
        override fun getCount() = entries.size
        override fun getItem(i: Int) = entries[i]
        override fun getItemId(i: Int) = i.toLong()
        // convertView is ignored, so each call builds a fresh row.
        override fun getView(pos: Int, convertView: View?, parent: ViewGroup): View {
            val e = entries[pos]
            return LinearLayout(this@showWatchlist).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(14, 10, 14, 10)
                // Alternating backgrounds: position 0 uses background, position 1 uses surface,
                // and so on.
                setBackgroundColor(if (pos % 2 == 0) C.background else C.surface)
                addView(LinearLayout(this@showWatchlist).apply {
                    orientation = LinearLayout.HORIZONTAL
                    addView(TextView(this@showWatchlist).apply {
                        text = e.callsign; setTextColor(C.accent); textSize = 15f
                        typeface = Typeface.MONOSPACE; layoutParams = LinearLayout.LayoutParams(0, WRAP, 1f)
                    })
                    addView(TextView(this@showWatchlist).apply {
                        val heard = e.lastHeard
                        text = heard?.let { "Last: ${fmt.format(it)}" } ?: "Not yet heard"
                        setTextColor(if (heard != null) C.green else C.onSurfaceDim)
                        textSize = 10f
                    })
                }, lp(MATCH, WRAP))
                if (e.label.isNotBlank()) addView(TextView(this@showWatchlist).apply {
                    text = e.label; setTextColor(C.cyan); textSize = 11f
                })
                if (e.lastComment.isNotBlank()) addView(TextView(this@showWatchlist).apply {
                    text = e.lastComment; setTextColor(C.onSurfaceDim); textSize = 10f
                })
                if (e.lastLat != null && e.lastLon != null) {
                    // Settings are read per row, so distances follow the current filter centre and
                    // unit each time a row is drawn.
                    val settings = getSettingsValue(this@showWatchlist)
                    val distKm = AprsParser.distanceKm(settings.filter.centerLat, settings.filter.centerLon, e.lastLat!!, e.lastLon!!)
                    // Kilometres are converted for miles, e.g. 10 km gives 10 × 0.621371 = "6.2
                    // mi".
                    val distStr = if (settings.distanceUnit == DistanceUnit.MILES) "%.1f mi".format(distKm * 0.621371) else "%.1f km".format(distKm)
                    addView(TextView(this@showWatchlist).apply {
                        text = "📍 $distStr  [${MaidenheadGrid.toGrid(e.lastLat!!, e.lastLon!!)}]"
                        setTextColor(C.cyan); textSize = 10f
                    })
                }
            }
        }
    }

    listView.setOnItemClickListener { parent, view, pos, id ->
        onWatchlistItemClick(entries, this, Ref.ObjectRef<AlertDialog?>().apply { element = dialog }, parent, view, pos, id)
    }
    layout.addView(listView, LinearLayout.LayoutParams(MATCH, 0, 1f))

    val frame = FrameLayout(this).apply {
        // The frame takes three quarters of the screen height, e.g. 1500 px on a 2000 px display;
        // the list gets whatever the title bar leaves.
        layoutParams = ViewGroup.LayoutParams(MATCH, (resources.displayMetrics.heightPixels * 0.75).toInt())
        addView(layout, fp())
    }

    // A null listener on Close just dismisses the dialog.
    dialog = AlertDialog.Builder(this).setView(frame).setNegativeButton("Close", null).create()
    dialog!!.window?.setBackgroundDrawable(ColorDrawable(C.background))
    dialog!!.show()
    // Buttons exist only after show(), so styling has to come after it.
    dialog!!.getButton(AlertDialog.BUTTON_NEGATIVE)?.apply(::styleDialogButton)
}

/** + Add of the watchlist: asks for a callsign and label, adds it and reopens the list. */
fun onAddEntryClick(activity: MainActivity, dialog: Ref.ObjectRef<AlertDialog?>, owner: MainActivity, v: View?) {
    val inputField = EditText(activity).apply {
        hint = "Callsign (e.g. N0CALL or N0CALL-9)"
        setTextColor(C.onSurface); setBackgroundColor(C.inputBg); setPadding(12, 8, 12, 8)
        // Input is upper-cased as typed and capped at 9 characters, enough for a six-character
        // call with a "-15" suffix.
        filters = arrayOf(InputFilter.AllCaps(), InputFilter.LengthFilter(9))
    }
    val labelField = EditText(activity).apply {
        hint = "Label (optional, e.g. 'Club mobile')"; setTextColor(C.onSurface); setBackgroundColor(C.inputBg); setPadding(12, 8, 12, 8)
    }
    val inputLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(20, 12, 20, 12); addView(inputField); addView(labelField)
    }
    AlertDialog.Builder(activity).setTitle("Add to Watchlist").setView(inputLayout)
        .setPositiveButton("Add") { _, _ ->
            val call = inputField.text.toString().uppercase().trim(); if (call.isBlank()) return@setPositiveButton
            WatchList.add(call, labelField.text.toString().trim())
            WatchList.saveToFile(activity)
            // The list is rebuilt rather than its adapter notified, so new rows and the title
            // count appear.
            dialog.element?.dismiss(); activity.showWatchlist()
        }.setNegativeButton("Cancel", null).show()
}

/** A watchlist row: offers detail, centre map, log QSO and remove. */
fun onWatchlistItemClick(entries: List<WatchEntry>, activity: MainActivity, dialog: Ref.ObjectRef<AlertDialog?>,
                         parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
    val entry = entries[pos]
    val items = mutableListOf("📋 Station Detail")
    // Without a position the menu has three items, so index 1 is "Log QSO"; that shift is why the
    // chosen item is matched by its text.
    if (entry.lastLat != null) items.add("🗺 Centre Map")
    items.add("📓 Log QSO"); items.add("🗑 Remove from Watchlist")
    AlertDialog.Builder(activity)
        .setTitle(entry.callsign)
        .setItems(items.toTypedArray()) { d, idx -> onEntryActionChosen(activity, entry, items, dialog, d, idx) }
        .show()
}

/** An action chosen for a watchlist entry. */
fun onEntryActionChosen(activity: MainActivity, entry: WatchEntry, items: List<CharSequence>, dialog: Ref.ObjectRef<AlertDialog?>,
                        d: DialogInterface, idx: Int) {
    // Match on the label: "Centre Map" is only present when a position is known
    when (items[idx]) {
        "📋 Station Detail" -> activity.showStationDetail(entry.callsign)
        "🗺 Centre Map" -> { activity.switchTab(0); activity.webView.post { activity.webView.evaluateJavascript("setView(${entry.lastLat},${entry.lastLon},12);", null) } }
        "📓 Log QSO" -> activity.showLogQsoDialog(entry.callsign)
        "🗑 Remove from Watchlist" -> { WatchList.remove(entry.callsign); WatchList.saveToFile(activity); dialog.element?.dismiss(); activity.showWatchlist() }
    }
}

/**
 * Puts the watch entry at the index into a callsign and a label field. No screen of the app has
 * an edit button for it (it takes two inputs and an index, like the Add form).
 */
fun onEditEntryClick(index: Ref.IntRef, entries: List<Any?>, callField: EditText, labelField: EditText, v: View) {
    // Returns without touching the fields when the index is out of range or the element is not a
    // WatchEntry.
    val e = entries.getOrNull(index.element) as? WatchEntry ?: return
    callField.setText(e.callsign); labelField.setText(e.label)
}
