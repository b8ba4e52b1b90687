/*
 * Builds and shows a dialog for choosing an APRS symbol from a fixed list. The symbols are laid
 * out three per row as tappable cells in a scrolling vertical layout. The dialog is created only
 * after every cell exists, and each cell reaches it through a variable that is assigned once it is
 * shown. A tap goes through onSymbolSelected, which reports the code and table and then dismisses
 * the dialog.
 */
package com.zenvalin.aprsclient

import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.LinearLayout
import android.widget.MultiAutoCompleteTextView
import android.widget.ScrollView
import android.widget.TextView
import kotlin.jvm.internal.Ref

/** Shows a grid of common APRS symbols; tapping one reports its code and table and closes the dialog. */
fun MainActivity.showSymbolPicker(onSelected: (code: String, table: String) -> Unit) {
    // Each Triple holds table, code and label in that order and is destructured as (table, code,
    // label) below. "\\" is the Kotlin escape for a single backslash.
    val symbols = listOf(
        Triple("/",">","Car / Vehicle"), Triple("/","-","House / Home station"),
        Triple("/","[","Pedestrian / Person"), Triple("/","b","Bicycle"),
        Triple("/","s","Ship / Boat"), Triple("/","u","Truck"),
        Triple("/","k","4WD / Off-road"), Triple("/","j","Jeep / SUV"),
        Triple("/","f","Farmland / Agriculture"), Triple("/","O","Balloon"),
        Triple("/","'","Aircraft in flight"), Triple("/","^","Aircraft"),
        Triple("/","R","Recreational vehicle / RV"), Triple("/","Y","Yacht / Sailboat"),
        Triple("/","#","Digipeater"), Triple("/","&","Gateway / iGate"),
        Triple("/","W","WX station"), Triple("/","_","WX station (wind barbs)"),
        Triple("/", "I", "TCP/IP"), Triple("/", "r", "Antenna / Repeater"),
        Triple("/","T","APRS truck/mobile"), Triple("/","K","School / Education"),
        Triple("/","H","Hotel"), Triple("/","c","Incident / Emergency"),
        Triple("\\","A","Aid station"), Triple("\\","N","NTS net station"),
        Triple("\\","S","SKYWARN"), Triple("\\","E","Eyeball / Event"),
        Triple("\\","1","ARES / RACES")
    )
    val layout = createOrientedLayout(this, LinearLayout.VERTICAL).apply {
        setBackgroundColor(c.background); setPadding(16, 8, 16, 16)
    }
    layout.addView(createTextView(this,
        "Tap a symbol to select it. These are the most common APRS symbols.", 10f).apply {
        setTextColor(c.onSurfaceDim); setPadding(4,4,4,12)
    })
    var dialog: AlertDialog? = null
    var row: LinearLayout? = null
    // A new row starts whenever i % 3 == 0, so the 29 entries make 10 rows. The last row holds two
    // weight-1 cells, which split its full width between them.
    symbols.forEachIndexed { i, (table, code, label) ->
        if (i % 3 == 0) {
            row = createOrientedLayout(this, LinearLayout.HORIZONTAL)
            layout.addView(row, lp(this, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
        val cell = createOrientedLayout(this, LinearLayout.VERTICAL).apply {
            setPadding(8,8,8,8); setBackgroundColor(c.surface)
        }
        cell.addView(TextView(this).apply {
            // Shows the table followed by the code, for example "/>" for a car.
            text = "$table$code"; textSize = 18f
            setTextColor(c.accent); typeface = Typeface.MONOSPACE
            gravity = android.view.Gravity.CENTER
        }, lp(this, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        cell.addView(createTextView(this, label, 8f).apply {
            setTextColor(c.onSurfaceDim); gravity = android.view.Gravity.CENTER; maxLines = 2
        }, lp(this, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        cell.setOnClickListener { onSymbolSelected(onSelected, table, code, Ref.ObjectRef<AlertDialog?>().apply { element = dialog }, it) }
        // row is never null here, because index 0 always creates the first row.
        row?.addView(cell, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
            setMargins(2,2,2,2)
        })
    }
    val created = AlertDialog.Builder(this).setTitle("Choose Symbol")
        .setView(ScrollView(this).also { it.addView(layout) })
        .setNegativeButton("Cancel", null).create()
    created.window?.setBackgroundDrawable(ColorDrawable(c.background))
    created.show()
    // getButton is called after show(), when the dialog's buttons exist.
    created.getButton(AlertDialog.BUTTON_NEGATIVE)?.let { styleButton(it) }
    dialog = created
}

/** A symbol cell: reports code and table, then closes the picker. */
fun onSymbolSelected(onSelected: (code: String, table: String) -> Unit, table: String, code: String,
                     dialog: Ref.ObjectRef<AlertDialog?>, v: View) {
    // The callback receives code first and table second, which is the reverse of this function's
    // parameter order.
    onSelected(code, table); dialog.element?.dismiss()
}

/**
 * A symbol chip: puts its key into the text field the holder keeps. No screen of the app builds
 * such a chip.
 */
fun onSymbolClick(field: Ref.ObjectRef<MultiAutoCompleteTextView?>, key: String, symbols: Map<String, Bitmap?>, v: View) {
    // Only key is written to the field; symbols and v are not read.
    field.element?.setText(key)
}
