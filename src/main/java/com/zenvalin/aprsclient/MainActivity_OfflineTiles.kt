/*
 * Builds and shows a dialog that caches map tiles around the map-filter centre for offline use.
 * The user picks a radius and a top zoom level from two spinners, and each change reruns a local
 * estimate of the tile count and size. Download builds the tile URLs for zoom 8 up to the chosen
 * level, then fetches them one by one through TileCache on an IO coroutine, posting progress to
 * the dialog's views on the main thread. The running Job sits in a local variable shared by the
 * Download, Stop and Close handlers, which cancel it through Ref wrappers filled at click time.
 */
package com.zenvalin.aprsclient

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.zenvalin.aprsclient.data.TileCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

// ── OFFLINE TILE DOWNLOAD ─────────────────────────────────────────────────────
fun MainActivity.showOfflineTileDownload() {
    // The centre is read once, when the dialog opens, so changing the settings while it is open
    // does not move the download area.
    val s = vm.settings.value
    val centreLat = s.filter.centerLat
    val centreLon = s.filter.centerLon

    val layout = createOrientedLayout(this, LinearLayout.VERTICAL).apply {
        setBackgroundColor(C.background)
        setPadding(0, 8, 0, 16)
    }

    fun row(label: String, view: View) {
        // The label gets zero width and weight 1, so it takes the leftover space and the control
        // sits at its natural width on the right.
        val rowLayout = createOrientedLayout(this, LinearLayout.HORIZONTAL).apply { setPadding(20, 8, 20, 4) }
        rowLayout.addView(UiHelpers.textView(this, label, 13f).apply { setTextColor(C.onSurface) },
            LinearLayout.LayoutParams(0, WRAP, 1f))
        rowLayout.addView(view)
        layout.addView(rowLayout, lp(MATCH, WRAP))
    }

    layout.addView(UiHelpers.textView(this, "Download tiles centred on map QTH", 11f).apply {
        setTextColor(C.onSurfaceDim); setPadding(20, 8, 20, 4)
    })

    val centreLbl = TextView(this).apply {
        text = "%.4f, %.4f".format(centreLat, centreLon)
        textSize = 13f
        setTextColor(C.accent)
        setPadding(20, 0, 20, 8)
        setTypeface(android.graphics.Typeface.MONOSPACE)
    }
    layout.addView(centreLbl)

    val radiusOpts  = listOf(10, 20, 30, 50, 75)
    val radiusSpinner = Spinner(this).apply {
        adapter = ArrayAdapter(
            this@showOfflineTileDownload,
            android.R.layout.simple_spinner_item,
            radiusOpts.map { "${it}km radius" }
        ).apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
        setSelection(1)  // default 20km
    }
    row("Coverage radius:", radiusSpinner)

    val zoomOpts    = listOf(10, 11, 12, 13)
    val zoomSpinner = Spinner(this).apply {
        adapter = ArrayAdapter(
            this@showOfflineTileDownload,
            android.R.layout.simple_spinner_item,
            zoomOpts.map { "Up to zoom $it" }
        ).apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
        setSelection(2)  // default zoom 12
    }
    row("Detail level:", zoomSpinner)

    val estimateLbl = TextView(this).apply {
        textSize = 11f
        setTextColor(C.onSurfaceDim)
        setPadding(20, 4, 20, 8)
    }
    layout.addView(estimateLbl)

    // Reads the current spinner positions each time it runs. With the defaults on the equator,
    // zooms 8 to 12 give 4+4+9+16+36 = 69 tiles, and 69*15/1024 is 1 by integer division.
    fun estimateTiles() {
        val km   = radiusOpts[radiusSpinner.selectedItemPosition]
        val maxZ = zoomOpts[zoomSpinner.selectedItemPosition]
        var total = 0
        for (z in 8..maxZ) {
            // A tile is 256 pixels. Scaled by cos(lat) and halved per zoom level. At zoom 8 on the
            // equator this is 156543.03 m; a 20km radius gives 40000/156543.03 → 0, +2 = 2, so 2² = 4
            // for that level.
            val metersPerTile = 156543.03 * 256 * Math.cos(Math.toRadians(centreLat)) / (1 shl z)
            // km*2*1000 is the diameter in metres, and the +2 adds a margin tile across the square
            // side.
            val tilesAcross   = ((km * 2 * 1000) / metersPerTile).toInt() + 2
            total += tilesAcross * tilesAcross
        }
        estimateLbl.text = "Estimated: ~$total tiles  (~${total * 15 / 1024}MB)"
    }

    // One listener serves both spinners, so any selection reruns the estimate.
    val listener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) = estimateTiles()
        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }
    radiusSpinner.onItemSelectedListener = listener
    zoomSpinner.onItemSelectedListener   = listener
    // Fills the label before any selection event arrives.
    estimateTiles()

    val cacheSizeLbl = TextView(this).apply {
        text = "Current cache: ${TileCache.sizeMb()}MB of 50MB used"
        textSize = 11f
        setTextColor(C.onSurfaceDim)
        setPadding(20, 0, 20, 8)
    }
    layout.addView(cacheSizeLbl)

    // Hidden until a download starts; its max of 100 is replaced by the real URL count once the
    // list is built.
    val progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
        max = 100; progress = 0; visibility = View.GONE
        setPadding(20, 8, 20, 4)
    }
    layout.addView(progressBar, lp(MATCH, WRAP))

    val progressLbl = UiHelpers.textView(this, "", 11f).apply {
        setTextColor(C.onSurfaceDim); setPadding(20, 0, 20, 8)
        visibility = View.GONE
    }
    layout.addView(progressLbl)

    val btnRow     = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; setPadding(20, 8, 20, 8) }
    // Both are declared before the buttons so the click lambdas can capture them; dlBtn is only
    // assigned after makeBtn returns, so the Download action reads it when clicked, not when
    // built.
    var downloadJob: Job? = null
    var dlBtn: Button? = null

    // Buttons are added to btnRow in call order, which puts Download to the left of Clear Cache.
    fun makeBtn(label: String, color: Int, action: () -> Unit) =
        Button(this).also { b ->
            b.text = label; b.textSize = 12f; b.minWidth = 0; b.minimumWidth = 0
            b.setBackgroundColor(color); b.setTextColor(C.accentText)
            b.setPadding(20, 8, 20, 8)
            b.setOnClickListener { onTileDownloadButtonClick(action, it) }
            btnRow.addView(b, LinearLayout.LayoutParams(WRAP, WRAP).apply { setMargins(0, 0, 8, 0) })
        }

    dlBtn = makeBtn("Download", C.accent) {
        val km   = radiusOpts[radiusSpinner.selectedItemPosition]
        val maxZ = zoomOpts[zoomSpinner.selectedItemPosition]

        progressBar.visibility = View.VISIBLE
        progressLbl.visibility = View.VISIBLE
        dlBtn?.text = "Stop"
        // This replaces the click handler so the same button acts as Stop; the lambda reads
        // downloadJob when clicked, after the launch below has assigned it.
        dlBtn?.setOnClickListener {
            onStopClick(Ref.ObjectRef<Job?>().apply { element = downloadJob }, Ref.ObjectRef<Button?>().apply { element = dlBtn }, it)
        }

        // The job belongs to the activity's lifecycleScope, so it is also cancelled when the
        // activity is destroyed.
        downloadJob = lifecycleScope.launch(Dispatchers.IO) {
            var done = 0
            var failed = 0

            // Build the list of tile URLs around the centre for each zoom level
            val tileUrls = mutableListOf<String>()
            for (z in 8..maxZ) {
                val metersPerPixel = 156543.03 * Math.cos(Math.toRadians(centreLat)) / (1 shl z)
                // At zoom 8 on the equator a tile spans about 156543 m, so a 20km radius gives 0+1
                // = 1, and the grid runs -1..1, which is 3×3 = 9 URLs for that level.
                val radiusTiles = ((km * 1000) / (metersPerPixel * 256)).toInt() + 1
                // Web Mercator tile indices: at lat 0, lon 0 and zoom 8, tx = 0.5*256 = 128, and
                // ty = (1-0)/2*256 = 128 because log(tan 0 + 1/cos 0) = 0.
                val tx = ((centreLon + 180.0) / 360.0 * (1 shl z)).toInt()
                val ty = ((1.0 - Math.log(Math.tan(Math.toRadians(centreLat)) +
                        1.0 / Math.cos(Math.toRadians(centreLat))) / Math.PI) / 2.0 * (1 shl z)).toInt()
                for (dx in -radiusTiles..radiusTiles) {
                    for (dy in -radiusTiles..radiusTiles) {
                        tileUrls.add("https://tile.openstreetmap.org/$z/${tx+dx}/${ty+dy}.png")
                    }
                }
            }

            val total = tileUrls.size
            withContext(Dispatchers.Main) { progressBar.max = total }

            for (url in tileUrls) {
                // Cancellation is checked only between tiles, so a fetch already in progress runs
                // to its end.
                if (!isActive) break
                try {
                    // A throwing fetch counts as failed, and the loop moves on to the next URL.
                    TileCache.cacheInBackground(url)
                    done++
                } catch (_: Exception) { failed++ }

                // Throttles the main-thread updates. The test uses only done, so while done sits
                // at a multiple of 20 (including 0) each further failure also refreshes the label.
                if (done % 20 == 0) {
                    withContext(Dispatchers.Main) {
                        progressBar.progress = done
                        progressLbl.text = "Downloaded $done / $total tiles (${failed} failed)"
                    }
                }
            }
            // The final update fills the bar, restores the button label and reads the cache size
            // again from TileCache.
            withContext(Dispatchers.Main) {
                progressBar.progress = total
                progressLbl.text = if (!isActive)
                    "Stopped — $done tiles downloaded"
                else
                    "Done — $done tiles downloaded"
                dlBtn?.text = "Download"
                cacheSizeLbl.text = "Current cache: ${TileCache.sizeMb()}MB of 50MB used"
            }
        }
    }
    makeBtn("Clear Cache", C.chipBg) {
        TileCache.clear()
        // The label is set to zero directly rather than asking TileCache again.
        cacheSizeLbl.text = "Current cache: 0MB of 50MB used"
        android.widget.Toast.makeText(this, "Tile cache cleared", android.widget.Toast.LENGTH_SHORT).show()
    }

    layout.addView(btnRow, lp(MATCH, WRAP))

    val scrollView = ScrollView(this).apply { addView(layout) }

    // Close cancels any running download. The button is styled after show, when the dialog's
    // buttons exist.
    AlertDialog.Builder(this)
        .setTitle("Offline Map Tiles")
        .setView(scrollView)
        .setNegativeButton("Close") { d, w -> cancelDownloadJob(Ref.ObjectRef<Job?>().apply { element = downloadJob }, d, w) }
        .create()
        .apply { window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(C.background)) }
        .also { dlg -> dlg.show(); dlg.getButton(DialogInterface.BUTTON_NEGATIVE)?.let { UiHelpers.styleButton(it) } }
}

/** The click of a makeBtn button: runs the button's action. */
fun onTileDownloadButtonClick(action: () -> Unit, v: View) = action()

/** The Stop button of a running download: cancels the job and relabels the button. */
fun onStopClick(downloadJob: Ref.ObjectRef<Job?>, dlBtn: Ref.ObjectRef<Button?>, v: View) {
    // A null job cancels nothing. Cancelling is cooperative, so the download loop stops at its
    // next isActive check.
    downloadJob.element?.cancel(); dlBtn.element?.text = "Download"
}

/** Close of the download dialog: cancels a running download. */
fun cancelDownloadJob(downloadJob: Ref.ObjectRef<*>, d: DialogInterface, w: Int) {
    (downloadJob.element as Job?)?.cancel()
}
