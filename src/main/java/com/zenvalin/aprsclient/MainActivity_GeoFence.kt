/*
 * Builds the geo-fence alert screens: a manager dialog that lists the saved fences, and a form
 * dialog for adding a fence. The manager loads the list from GeoFenceStore. Each row's Delete
 * button and the add button pass that same mutable list to top-level click handlers. Those
 * handlers change the list, save all of it back and reopen the manager, which rebuilds the screen
 * from the store. The manager's dialog reference exists only after show(), so the buttons get a
 * lambda and read the reference when clicked. The form parses its fields, falls back to defaults
 * and passes the new fence to a callback.
 */
package com.zenvalin.aprsclient

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView

import com.zenvalin.aprsclient.data.AppSettings
import kotlin.jvm.internal.Ref

// ── Geo-fence management ──────────────────────────────────────────────────────

fun MainActivity.showAddGeoFence(defaultLat: Double, defaultLon: Double, onAdd: (GeoFence) -> Unit) {
    // Shows the add form with the given centre filled in. The new fence reaches onAdd only when
    // Add is pressed, and Cancel closes the dialog without calling it.
    val pad   = 24
    val form  = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(c.background)
        setPadding(pad, 16, pad, 16)
    }

    form.addView(TextView(this).apply {
        text = "Name"
        textSize = 10f
        setTextColor(c.onSurfaceDim)
    })
    val inputName = form.addGeoFenceField(this, "e.g. Home area, Finish line")

    form.addView(TextView(this).apply {
        text = "Callsign (blank = all stations)"
        textSize = 10f
        setTextColor(c.onSurfaceDim)
    })
    val inputCall = form.addGeoFenceField(this, "e.g. G3EFG or leave blank")

    form.addView(TextView(this).apply {
        text = "Centre latitude"
        textSize = 10f
        setTextColor(c.onSurfaceDim)
    })
    // The centre fields start as the given coordinates rounded to four decimals, so 51.50732 shows
    // as 51.5073. If the text later fails to parse, the unrounded default is used instead.
    val inputLat  = form.addGeoFenceField(this, "Latitude", "%.4f".format(defaultLat))

    form.addView(TextView(this).apply {
        text = "Centre longitude"
        textSize = 10f
        setTextColor(c.onSurfaceDim)
    })
    val inputLon  = form.addGeoFenceField(this, "Longitude", "%.4f".format(defaultLon))

    form.addView(TextView(this).apply {
        text = "Radius (km)"
        textSize = 10f
        setTextColor(c.onSurfaceDim)
    })
    // Only the radius field limits input to unsigned decimals; the coordinate fields accept free
    // text. A radius left empty or unparsable becomes 5.0 km on Add.
    val inputRad  = form.addGeoFenceField(this, "Radius in km", "5.0").also {
        it.inputType = android.text.InputType.TYPE_CLASS_NUMBER or
                       android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
    }

    // Enter alerts start on and exit alerts start off. Both may be switched off, which saves a
    // fence whose row shows an empty trigger line.
    val switchEnter = Switch(this).apply {
        isChecked  = true
        text       = "Alert when station enters area"
        setTextColor(c.onSurface)
    }
    form.addView(switchEnter, lp(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    ).apply { setMargins(0, 4, 0, 4) })

    val switchExit = Switch(this).apply {
        isChecked  = false
        text       = "Alert when station exits area"
        setTextColor(c.onSurface)
    }
    form.addView(switchExit, lp(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    ).apply { setMargins(0, 4, 0, 4) })

    val dlg = AlertDialog.Builder(this)
        .setTitle("Add Geo-Fence")
        .setView(ScrollView(this).also { it.addView(form) })
        .setPositiveButton("Add") { d, w ->
            onAddGeoFenceClicked(inputName, inputCall, defaultLat, inputLat, defaultLon, inputLon, onAdd, inputRad, switchEnter, switchExit, d, w)
        }
        .setNegativeButton("Cancel", null)
        .create()
    dlg.window?.setBackgroundDrawable(ColorDrawable(c.background))
    dlg.show()
    // The dialog creates its buttons during show(), so styling them has to come after it. Before
    // that, getButton can return null, hence the safe calls.
    dlg.getButton(AlertDialog.BUTTON_POSITIVE)?.stylePrimaryButton()
    dlg.getButton(AlertDialog.BUTTON_NEGATIVE)?.styleSecondaryButton()
}

/**
 * Creates a styled text field, adds it to this layout with an 8-pixel bottom margin and returns it
 * so the caller can read its text later.
 */
private fun LinearLayout.addGeoFenceField(ctx: MainActivity, hint: String, default: String = "") =
    EditText(ctx).apply {
        this.hint = hint
        setText(default)
        textSize = 13f
        setTextColor(c.onSurface)
        setHintTextColor(c.onSurfaceDim)
        setBackgroundColor(c.inputBg)
        setPadding(12, 10, 12, 10)
        addView(this, ctx.lp(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { setMargins(0, 0, 0, 8) })
    }

// ── Geo-fence manager screen ──────────────────────────────────────────────────

fun MainActivity.showGeoFenceManager() {
    // A mutable copy of the stored fences. The delete and add handlers change this list and then
    // save all of it back.
    val fences = GeoFenceStore.load(this).toMutableList()
    val settings   = this.settings

    val root = createOrientedLayout(this, LinearLayout.VERTICAL).apply {
        setBackgroundColor(c.background)
        setPadding(0, 8, 0, 16)
    }

    // Set once the dialog is shown; the list's buttons read it when clicked
    var dialogRef: AlertDialog? = null

    // A lambda is passed instead of the value because dialogRef is still null at this point. The
    // lambda is read when a button is clicked, after the assignment below has run.
    buildGeoFenceList(root, fences, settings) { dialogRef }

    val dialog = AlertDialog.Builder(this)
        .setTitle("Geo-Fence Alerts")
        .setView(ScrollView(this).also { it.addView(root) })
        .setNegativeButton("Close", null)
        .create()
    dialog.window?.setBackgroundDrawable(ColorDrawable(c.background))
    dialog.show()
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.styleSecondaryButton()
    dialogRef = dialog
}

private fun MainActivity.buildGeoFenceList(
    root: LinearLayout,
    fences: MutableList<GeoFence>,
    settings: AppSettings,
    existingDialog: () -> AlertDialog?
) {
    // Clears the layout first so that each call fills it with the current list only.
    root.removeAllViews()

    // Intro
    root.addView(TextView(this).apply {
        text = "Receive a push notification when any APRS station enters or exits a defined area."
        textSize  = 10f
        setTextColor(c.onSurfaceDim)
        setPadding(20, 8, 20, 12)
    })

    // Existing fences
    if (fences.isEmpty()) {
        root.addView(TextView(this).apply {
            text = "No geo-fences defined. Tap + Add to create one."
            textSize = 12f
            setTextColor(c.onSurfaceDim)
            setPadding(20, 8, 20, 8)
        })
    } else {
        // idx is the row's position in fences when the list is built. After a delete, the manager
        // is recreated from the saved list, so the rows get fresh indices.
        fences.forEachIndexed { idx, fence ->
            val row = createOrientedLayout(this, LinearLayout.VERTICAL).apply {
                setBackgroundColor(c.surface)
                setPadding(16, 10, 16, 10)

                addView(TextView(this@buildGeoFenceList).apply {
                    text = fence.name
                    textSize = 13f
                    setTextColor(c.accent)
                    typeface = Typeface.DEFAULT_BOLD
                })

                // For example, a fence with a blank callsign, radius 5 and centre 51.50732,
                // -0.12776 reads "All stations · 5.0 km · 51.507, -0.128".
                val detail = buildString {
                    append(if (fence.callsign.isBlank()) "All stations" else fence.callsign)
                    append(" · ${"%.1f".format(fence.radiusKm)} km")
                    append(" · ${"%.3f".format(fence.lat)}, ${"%.3f".format(fence.lon)}")
                }
                addView(TextView(this@buildGeoFenceList).apply {
                    text = detail
                    textSize = 10f
                    setTextColor(c.onSurfaceDim)
                })

                // With both triggers on this reads "Alert on enter  Alert on exit"; with neither
                // it is empty.
                val triggerInfo = buildString {
                    if (fence.alertOnEnter) append("Alert on enter  ")
                    if (fence.alertOnExit)  append("Alert on exit")
                }
                addView(TextView(this@buildGeoFenceList).apply {
                    text = triggerInfo
                    textSize = 10f
                    setTextColor(c.green)
                })

                addView(Button(this@buildGeoFenceList).apply {
                    text = "Delete"
                    textSize = 10f
                    minWidth = 0; minimumWidth = 0
                    setBackgroundColor(c.red)
                    setTextColor(Color.WHITE)
                    setPadding(12, 4, 12, 4)
                    setOnClickListener {
                        // A new holder is made on each click from the current value of
                        // existingDialog, so the handler gets the dialog that was shown after this
                        // list was built.
                        onGeoFenceDeleteClick(fences, idx, this@buildGeoFenceList, Ref.ObjectRef<AlertDialog?>().apply { element = existingDialog() }, it)
                    }
                }, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = 6 })
            }
            root.addView(row, lp(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(20, 0, 20, 8) })
        }
    }

    // Add button
    Button(this).apply {
        text = "+ Add Geo-Fence"
        textSize = 12f
        setBackgroundColor(c.accent)
        setTextColor(c.accentText)
        setOnClickListener {
            // As with Delete, the dialog is looked up at click time, not when the button is built.
            onGeoFenceClick(Ref.ObjectRef<AlertDialog?>().apply { element = existingDialog() }, this@buildGeoFenceList, settings, fences, it)
        }
    }.let { btn ->
        root.addView(btn, lp(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { setMargins(20, 8, 20, 0) })
    }
}

/** Add of the geo-fence form: builds the fence from the fields (unparsable text takes the defaults). */
fun onAddGeoFenceClicked(inputName: EditText, inputCall: EditText, defaultLat: Double, inputLat: EditText, defaultLon: Double,
                         inputLon: EditText, onAdd: (GeoFence) -> Unit, inputRad: EditText, switchEnter: Switch, switchExit: Switch,
                         d: DialogInterface, w: Int) {
    // Each field is read on its own. A blank name becomes "Unnamed", and lat, lon or radius text
    // that is not a number, such as "51,5" or "", falls back to the default centre or to 5.0 km.
    val name = inputName.text.toString().trim().ifBlank { "Unnamed" }
    val lat  = inputLat.text.toString().toDoubleOrNull() ?: defaultLat
    val lon  = inputLon.text.toString().toDoubleOrNull() ?: defaultLon
    val rad  = inputRad.text.toString().toDoubleOrNull() ?: 5.0
    // This runs from the positive button's listener, and the dialog then closes by itself.
    onAdd(GeoFence(
        name        = name,
        callsign    = inputCall.readCallsign(),
        lat         = lat,
        lon         = lon,
        radiusKm    = rad,
        alertOnEnter = switchEnter.isChecked,
        alertOnExit  = switchExit.isChecked
    ))
}

/** Delete of a fence row: removes and saves it, then reopens the manager. */
fun onGeoFenceDeleteClick(fences: MutableList<GeoFence>, idx: Int, activity: MainActivity, existingDialog: Ref.ObjectRef<AlertDialog?>, v: View?) {
    // Saving before reopening matters because showGeoFenceManager reloads the list from
    // GeoFenceStore. The old dialog is dismissed first so that only one manager stays open.
    fences.removeAt(idx)
    GeoFenceStore.save(activity, fences)
    existingDialog.element?.dismiss()
    activity.showGeoFenceManager()
}

/** + Add Geo-Fence: closes the manager and opens the form centred on the filter centre. */
fun onGeoFenceClick(existingDialog: Ref.ObjectRef<AlertDialog?>, activity: MainActivity, settings: AppSettings,
                    fences: MutableList<GeoFence>, v: View) {
    // The manager stays closed while the form is open. It is reopened, with the new fence saved,
    // only from the Add callback, so pressing Cancel on the form leaves neither dialog showing.
    existingDialog.element?.dismiss()
    activity.showAddGeoFence(
        defaultLat = settings.filter.centerLat,
        defaultLon = settings.filter.centerLon
    ) { newFence ->
        fences.add(newFence)
        // The new fence is appended, so it is stored and listed last. Saving comes before
        // reopening because the manager reloads from the store.
        GeoFenceStore.save(activity, fences)
        activity.showGeoFenceManager()
    }
}
