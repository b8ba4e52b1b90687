/*
 * Builds and shows a dialog listing the .txt crash logs in the app's private crash_logs directory,
 * newest first. Each file becomes a card with a readable title, a six-line preview and Share and
 * Delete buttons whose clicks go through onCrashLogButtonClick, which just runs the stored action.
 * Deleting hides the card in place, so the dialog stays open.
 */
package com.zenvalin.aprsclient

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

fun MainActivity.showCrashLogViewer() {
    val dir = java.io.File(filesDir, "crash_logs")
    // listFiles returns null when the directory is missing, so the elvis falls back to an empty
    // list and the "no crash logs" message is shown.
    val files = dir.listFiles()?.filter { it.name.endsWith(".txt") }?.sortedByDescending { it.lastModified() } ?: emptyList()

    val layout = createOrientedLayout(this, LinearLayout.VERTICAL).apply { setBackgroundColor(c.background); setPadding(0, 0, 0, 16) }

    if (files.isEmpty()) {
        layout.addView(UiHelpers.ViewFactory.createTextView(this, "No crash logs found. This is good news.", 13f).apply { setTextColor(c.onSurfaceDim); setPadding(20, 24, 20, 0) })
    } else {
        // Pluralises the count, so 1 gives "1 crash log found" and 3 gives "3 crash logs found".
        layout.addView(TextView(this).apply { text = "${files.size} crash log${if (files.size != 1) "s" else ""} found"; textSize = 11f; setTextColor(c.onSurfaceDim); setPadding(20, 12, 20, 8) })
        files.forEach { file ->
            val entry = createOrientedLayout(this, LinearLayout.VERTICAL).apply { setBackgroundColor(c.surface); setPadding(16, 12, 16, 12) }
            // The title drops the prefix and suffix and turns underscores into spaces, so
            // "crash_main_thread.txt" shows as "main thread".
            entry.addView(TextView(this).apply { text = file.name.removePrefix("crash_").removeSuffix(".txt").replace("_", " "); textSize = 12f; setTextColor(c.accent); typeface = Typeface.DEFAULT_BOLD })
            // readLines loads the whole file on the calling thread before only the first six lines
            // are kept for the preview.
            entry.addView(UiHelpers.ViewFactory.createTextView(this, file.readLines().take(6).joinToString("\n"), 9f).apply { setTextColor(c.onSurfaceDim); typeface = Typeface.MONOSPACE; setPadding(0, 4, 0, 8) })
            val btnRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            // Helper for small buttons
            fun smallBtn(text: String, color: Int, action: () -> Unit): Button = Button(this).apply {
                this.text = text; textSize = 11f; minWidth = 0; minimumWidth = 0
                setBackgroundColor(color); setTextColor(if (color == c.accent) c.accentText else Color.WHITE)
                setPadding(16, 6, 16, 6); setOnClickListener { onCrashLogButtonClick(action, it) }
            }.also { btnRow.addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0, 0, 8, 0) }) }

            smallBtn("Share", c.accent) {
                // The authority must be the package name plus ".fileprovider", and the
                // read-permission flag lets the chosen app open the content URI.
                val uri = androidx.core.content.FileProvider.getUriForFile(this, "${packageName}.fileprovider", file)
                startActivity(android.content.Intent.createChooser(android.content.Intent(android.content.Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(android.content.Intent.EXTRA_STREAM, uri); addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION) }, "Share crash log"))
            }
            smallBtn("Delete", c.red) {
                // The overwrite fallback runs only when delete fails and the file still exists; a
                // failed delete of an already missing file takes the else branch and reports
                // success.
                if (!file.delete() && file.exists()) {
                    // File locked or permission denied - try overwriting then delete
                    try { file.writeText(""); file.delete() } catch (e: Exception) {}
                    val msg = if (!file.exists()) "Deleted ${file.name}" else "Could not delete ${file.name}"
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                    if (!file.exists()) {
                        entry.visibility = View.GONE // hide from list without closing dialog
                    }
                } else {
                    Toast.makeText(this, "Deleted ${file.name}", Toast.LENGTH_SHORT).show()
                    entry.visibility = View.GONE
                }
            }
            entry.addView(btnRow)
            layout.addView(entry, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(20, 0, 20, 8) })
        }
    }

    val dialog = AlertDialog.Builder(this).setTitle("Crash Logs").setView(android.widget.ScrollView(this).apply { addView(layout) }).setNegativeButton("Close", null).create()
    dialog.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(c.background))
    dialog.show()
    // getButton returns the button only after show(), so styling must come after it.
    dialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE)?.let { UiHelpers.ViewFactory.styleButton(it) }
}

/** The click of a crash-log viewer button: runs the button's action. */
fun onCrashLogButtonClick(action: () -> Unit, v: View) = action()
