package com.zenvalin.aprsclient

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.zenvalin.aprsclient.data.WeatherReading

/** Adapter listing weather stations; tapping one closes the dialog and opens its weather history. */
internal class WxStationPickerAdapter(
    private val wxStations: List<Pair<String, WeatherReading>>,
    private val ctx: MainActivity,
    private val items: Array<String>,
    private val dlg: AlertDialog,
    private val activity: MainActivity
) : BaseAdapter() {
    companion object {
        // The row tap, also reached from DialogButtonClickListener.
        @JvmStatic
        fun onWxStationClick(dlg: AlertDialog, activity: MainActivity, wxStations: List<Pair<String, WeatherReading>>, pos: Int, v: View?) {
            dlg.dismiss()
            activity.showWeatherHistory(wxStations[pos].first)
        }
    }

    /**
     * The count comes from wxStations, so items must be index-aligned with it and at least as
     * long, or getView throws.
     */
    override fun getCount() = wxStations.size
    override fun getItem(i: Int) = wxStations[i]
    override fun getItemId(i: Int) = i.toLong()
    override fun getView(pos: Int, convertView: View?, parent: ViewGroup): View {
        // convertView is never reused; every call builds a new TextView.
        return TextView(ctx).apply {
            text = items[pos]
            textSize = 12f
            setPadding(20, 16, 20, 16)
            setTextColor(c.onSurface)
            // Even rows use background and odd rows surface, giving alternating stripes.
            setBackgroundColor(if (pos % 2 == 0) c.background else c.surface)
            setOnClickListener { v -> onWxStationClick(dlg, activity, wxStations, pos, v) }
        }
    }
}
