package com.zenvalin.aprsclient

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.zenvalin.aprsclient.data.ExportUtils
import com.zenvalin.aprsclient.data.QsoEntry
import com.zenvalin.aprsclient.data.QsoLog
import java.io.File
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlin.jvm.internal.Ref

// ── QSO log ───────────────────────────────────────────────────────────────────

// QSO times are entered and shown in UTC, as ADIF stores them.
private val qsoTimeFmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneOffset.UTC)

// Rebuilds the open QSO Log list after a change; null while the log is closed.
private var qsoListRefresh: (() -> Unit)? = null

private fun MainActivity.qsoLogChanged() {
    QsoLog.saveToFile(this)
    qsoListRefresh?.invoke()
}

fun MainActivity.showQsoLog() {
    // Declared before the dialog is built so the "+ Log QSO" handler can dismiss it.
    val dialogRef = Ref.ObjectRef<Any?>()

    val layout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(c.background)
    }
    // Title bar: label + Log and Clear buttons
    val titleRow = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        setBackgroundColor(c.surface)
        setPadding(16, 12, 16, 12)
    }
    val titleLabel = TextView(this).apply {
        setTextColor(c.accent); textSize = 15f
        typeface = Typeface.DEFAULT_BOLD
    }
    titleRow.addView(titleLabel, LinearLayout.LayoutParams(0, WRAP, 1f))
    titleRow.addView(Button(this).apply {
        text = "+ Log QSO"; textSize = 11f
        setBackgroundColor(c.accent); setTextColor(c.accentText)
        setPadding(16, 4, 16, 4)
        setOnClickListener { v -> onQsoLogClick(this@showQsoLog, dialogRef, v) }
    })
    titleRow.addView(Button(this).apply {
        text = "🗑 Clear"; textSize = 11f
        setBackgroundColor(c.chipBg); setTextColor(c.onSurface)
        setPadding(16, 4, 16, 4)
        setOnClickListener { v -> onQsoClearClick(this@showQsoLog, this@showQsoLog, v) }
    }, lp(WRAP, WRAP).apply { leftMargin = 8 })
    layout.addView(titleRow, lp(MATCH, WRAP))

    val filterField = EditText(this).apply {
        hint = "Filter: callsign, name, QTH, mode, notes…"
        textSize = 13f; setSingleLine()
        setTextColor(c.onSurface); setHintTextColor(c.onSurfaceDim); setBackgroundColor(c.inputBg)
        setPadding(16, 10, 16, 10)
    }
    layout.addView(filterField, lp(MATCH, WRAP))
    layout.addView(View(this).apply { setBackgroundColor(c.divider) }, lp(MATCH, 1))

    val listView = ListView(this).apply {
        setBackgroundColor(c.background)
        divider = ColorDrawable(c.divider)
        dividerHeight = 1
    }
    val emptyLabel = TextView(this).apply {
        textSize = 13f; setTextColor(c.onSurfaceDim); setPadding(16, 24, 16, 24)
    }
    // Newest first, as QsoLog.getAll() sorts them, narrowed by the filter text.
    val listAdapter = object : BaseAdapter() {
        var shown: List<QsoEntry> = emptyList()
        fun refresh() {
            val q = filterField.text.toString().trim()
            val all = QsoLog.getAll()
            shown = if (q.isEmpty()) all else all.filter { e ->
                listOf(e.callsign, e.name, e.qth, e.grid, e.freq, e.mode, e.notes).any { it.contains(q, ignoreCase = true) }
            }
            titleLabel.text = if (q.isEmpty()) "📒 QSO Log (${all.size})" else "📒 QSO Log (${shown.size}/${all.size})"
            emptyLabel.text = if (all.isEmpty()) "No QSOs logged yet" else "No QSOs match \"$q\""
            emptyLabel.visibility = if (shown.isEmpty()) View.VISIBLE else View.GONE
            notifyDataSetChanged()
        }
        override fun getCount() = shown.size
        override fun getItem(i: Int) = shown[i]
        override fun getItemId(i: Int) = shown[i].id
        override fun getView(pos: Int, convertView: View?, parent: ViewGroup): View {
            val e = shown[pos]
            return LinearLayout(this@showQsoLog).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(14, 10, 14, 10)
                setBackgroundColor(if (pos % 2 == 0) c.background else c.surface)
                addView(LinearLayout(this@showQsoLog).apply {
                    orientation = LinearLayout.HORIZONTAL
                    addView(TextView(this@showQsoLog).apply {
                        text = e.callsign; setTextColor(c.accent); textSize = 15f
                        typeface = Typeface.MONOSPACE; layoutParams = LinearLayout.LayoutParams(0, WRAP, 1f)
                    })
                    addView(TextView(this@showQsoLog).apply {
                        text = "${qsoTimeFmt.format(e.time)}Z"; setTextColor(c.onSurfaceDim); textSize = 10f
                    })
                }, lp(MATCH, WRAP))
                addView(TextView(this@showQsoLog).apply {
                    text = listOf("${e.freq} MHz", e.mode, "RST ${e.rst}", e.name, e.qth, e.grid)
                        .filter { it.isNotBlank() }.joinToString("  ·  ")
                    setTextColor(c.cyan); textSize = 11f
                })
                if (e.notes.isNotBlank()) addView(TextView(this@showQsoLog).apply {
                    text = e.notes; setTextColor(c.onSurfaceDim); textSize = 10f
                })
            }
        }
    }
    listView.adapter = listAdapter
    listView.setOnItemClickListener { parent, view, pos, id ->
        onQsoLogItemClick(listAdapter, this, parent, view, pos, id)
    }
    layout.addView(emptyLabel, lp(MATCH, WRAP))
    layout.addView(listView, LinearLayout.LayoutParams(MATCH, 0, 1f))
    filterField.addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) { listAdapter.refresh() }
    })
    listAdapter.refresh()

    val frame = FrameLayout(this).apply {
        layoutParams = ViewGroup.LayoutParams(MATCH, (resources.displayMetrics.heightPixels * 0.75).toInt())
        addView(layout, fp())
    }
    val dialog = AlertDialog.Builder(this).setView(frame)
        .setPositiveButton("Export ADIF") { _, _ -> exportQsoAdif() }
        .setNegativeButton("Close", null)
        .setOnDismissListener { qsoListRefresh = null }
        .create()
    dialogRef.element = dialog
    qsoListRefresh = { listAdapter.refresh() }
    dialog.window?.setBackgroundDrawable(ColorDrawable(c.background))
    dialog.show()
    dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.let(UiHelpers.ViewFactory::stylePrimaryButton)
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.let(UiHelpers.ViewFactory::styleSecondaryButton)
}

/** Writes the log as ADIF and offers it to share. */
fun MainActivity.exportQsoAdif() {
    if (QsoLog.getSize() == 0) {
        Toast.makeText(this, "No QSOs to export", Toast.LENGTH_SHORT).show()
        return
    }
    try {
        val file = File(getExternalFilesDir(null) ?: filesDir, "qso_log.adi")
        file.writeText(QsoLog.exportAdif())
        startActivity(Intent.createChooser(
            ExportUtils.share(this, file, "text/plain", "QSO Log ADIF (${QsoLog.getSize()} QSOs)"), "Share QSO Log"))
    } catch (e: Exception) {
        Toast.makeText(this, "Export failed: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}

fun MainActivity.showLogQsoDialog(callsign: String = "", freq: String = "144.800", mode: String = "APRS") {
    showQsoForm(QsoEntry(callsign = callsign.uppercase(), freq = freq, mode = mode), isNew = true)
}

/** The form for a QsoEntry's fields; a new entry is added, an existing one replaced. */
private fun MainActivity.showQsoForm(entry: QsoEntry, isNew: Boolean) {
    val form = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(c.background)
        setPadding(24, 12, 24, 12)
    }
    fun field(label: String, value: String, hint: String = "", type: Int = InputType.TYPE_CLASS_TEXT): EditText {
        form.addView(mkLabel(this, label, 11f, c.onSurfaceDim).also { it.setPadding(0, 8, 0, 2) })
        return EditText(this).apply {
            setText(value); this.hint = hint; inputType = type; textSize = 14f; setSingleLine()
            setTextColor(c.onSurface); setHintTextColor(c.onSurfaceDim); setBackgroundColor(c.inputBg)
            setPadding(12, 8, 12, 8)
            form.addView(this, lp(MATCH, WRAP))
        }
    }
    val callField = field("Callsign *", entry.callsign, "e.g. N0CALL").apply {
        filters = arrayOf(InputFilter.AllCaps(), InputFilter.LengthFilter(12))
    }
    val nameField = field("Name", entry.name)
    val qthField = field("QTH", entry.qth)
    val gridField = field("Grid square", entry.grid, "e.g. IO93").apply {
        filters = arrayOf(InputFilter.AllCaps(), InputFilter.LengthFilter(8))
    }
    val freqField = field("Frequency (MHz)", entry.freq, "", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
    val modeField = field("Mode", entry.mode, "FM, SSB, CW, APRS…")
    val rstField = field("RST", entry.rst)
    val notesField = field("Notes", entry.notes)
    val timeField = field("Time (UTC, yyyy-MM-dd HH:mm)", qsoTimeFmt.format(entry.time))
    val scroll = ScrollView(this).apply { addView(form) }

    val dlg = AlertDialog.Builder(this)
        .setTitle(if (isNew) "📓 Log QSO" else "✏ Edit QSO")
        .setView(scroll)
        .setPositiveButton(if (isNew) "Log" else "Save") { _, _ ->
            val call = callField.readCallsign()
            // A QSO with no callsign is not logged.
            if (call.isBlank()) {
                Toast.makeText(this, "Callsign required — QSO not logged", Toast.LENGTH_SHORT).show()
                return@setPositiveButton
            }
            val time = try {
                LocalDateTime.parse(timeField.textOf(), qsoTimeFmt).toInstant(ZoneOffset.UTC)
            } catch (e: Exception) {
                Toast.makeText(this, "Invalid time \"${timeField.textOf()}\" — QSO not logged", Toast.LENGTH_SHORT).show()
                return@setPositiveButton
            }
            val e = entry.copy(
                callsign = call, name = nameField.textOf(), qth = qthField.textOf(),
                grid = gridField.textOf().uppercase(), freq = freqField.textOf(), mode = modeField.textOf(),
                rst = rstField.textOf(), notes = notesField.textOf(), time = time
            )
            if (isNew) QsoLog.add(e) else QsoLog.update(e)
            qsoLogChanged()
            Toast.makeText(this, if (isNew) "✓ QSO with $call logged" else "✓ QSO with $call saved", Toast.LENGTH_SHORT).show()
        }
        .setNegativeButton("Cancel", null)
        .create()
    dlg.window?.setBackgroundDrawable(ColorDrawable(c.background))
    dlg.show()
    dlg.getButton(AlertDialog.BUTTON_POSITIVE)?.let(UiHelpers.ViewFactory::stylePrimaryButton)
    dlg.getButton(AlertDialog.BUTTON_NEGATIVE)?.styleCancelButton()
}

// A row tap opens that entry: Edit, Delete or Close.
fun onQsoLogItemClick(adapter: BaseAdapter, activity: MainActivity, parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
    val e = adapter.getItem(pos) as QsoEntry
    val details = buildString {
        appendLine("Time:  ${qsoTimeFmt.format(e.time)} UTC")
        appendLine("Freq:  ${e.freq} MHz   Mode: ${e.mode}   RST: ${e.rst}")
        if (e.name.isNotBlank()) appendLine("Name:  ${e.name}")
        if (e.qth.isNotBlank()) appendLine("QTH:   ${e.qth}")
        if (e.grid.isNotBlank()) appendLine("Grid:  ${e.grid}")
        if (e.notes.isNotBlank()) appendLine("Notes: ${e.notes}")
    }.trim()
    val d = AlertDialog.Builder(activity)
        .setTitle("📓 ${e.callsign}")
        .setMessage(details)
        .setPositiveButton("Edit") { dlg, which -> onQsoEntryEditClick(activity, e, dlg, which) }
        .setNeutralButton("Delete") { dlg, which -> onQsoEntryDeleteClick(activity, e, dlg, which) }
        .setNegativeButton("Close", null)
        .create()
    d.show()
    d.getButton(AlertDialog.BUTTON_NEUTRAL)?.setTextColor(c.red)
}

// Edit: the form, filled from the entry; saving replaces it (QsoLog.update).
fun onQsoEntryEditClick(activity: MainActivity, entry: QsoEntry, dialog: DialogInterface, which: Int) {
    activity.showQsoForm(entry, isNew = false)
}

// Delete the entry.
fun onQsoEntryDeleteClick(activity: MainActivity, entry: QsoEntry, dialog: DialogInterface, which: Int) {
    QsoLog.remove(entry.id)
    activity.qsoLogChanged()
    Toast.makeText(activity, "QSO with ${entry.callsign} deleted", Toast.LENGTH_SHORT).show()
}

// "+ Log QSO" in the log: close it and open the empty form.
fun onQsoLogClick(activity: MainActivity, dialogRef: Ref.ObjectRef<Any?>, v: View) {
    (dialogRef.element as? DialogInterface)?.dismiss()
    activity.showLogQsoDialog()
}

// "Clear": after a confirmation every entry is removed (QsoLog has no clear()).
fun onQsoClearClick(activity: MainActivity, owner: MainActivity, v: View) {
    val n = QsoLog.getSize()
    if (n == 0) {
        Toast.makeText(activity, "QSO log is already empty", Toast.LENGTH_SHORT).show()
        return
    }
    AlertDialog.Builder(owner)
        .setTitle("Clear QSO Log")
        .setMessage("Delete all $n QSOs? Export ADIF first if you want to keep them.")
        .setPositiveButton("Clear") { _, _ ->
            QsoLog.getAll().forEach { QsoLog.remove(it.id) }
            activity.qsoLogChanged()
            Toast.makeText(activity, "QSO log cleared", Toast.LENGTH_SHORT).show()
        }
        .setNegativeButton("Cancel", null)
        .show()
}
