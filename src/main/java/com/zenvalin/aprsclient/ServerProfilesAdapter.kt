/*
 * Draws saved server profiles as rows showing the name, a ✕ remove button and two detail lines,
 * over the list copy that showServerProfiles shares with its row click handler. Removal goes
 * through the companion's onRemoveProfileClicked, which deletes by name in ServerProfiles and by
 * position in the in-memory list, then redraws.
 */
package com.zenvalin.aprsclient

import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvalin.aprsclient.data.ServerProfile
import com.zenvalin.aprsclient.data.ServerProfiles

class ServerProfilesAdapter(
    private val profileList: MutableList<ServerProfile>,
    private val activity: MainActivity,
    private val owner: MainActivity
) : BaseAdapter() {
    companion object {
        /** The ✕ of a row: deletes the profile from storage and from the list, then redraws. */
        fun onRemoveProfileClicked(activity: MainActivity, profile: ServerProfile, profileList: MutableList<ServerProfile>,
                                   pos: Int, adapter: ServerProfilesAdapter, v: View) {
            // Storage is keyed by name, the list by position; pos comes from the row's last draw,
            // and notifyDataSetChanged redraws so every row's position matches the list again.
            ServerProfiles.delete(activity, profile.name)
            profileList.removeAt(pos)
            adapter.notifyDataSetChanged()
        }
    }

    override fun getCount() = profileList.size
    override fun getItem(pos: Int) = profileList[pos]
    override fun getItemId(pos: Int) = pos.toLong()
    override fun getView(pos: Int, convertView: View?, parent: ViewGroup): View =
        LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(if (pos % 2 == 0) C.background else C.surface)
            setPadding(14, 10, 14, 10)
            // Rows are not clickable or focusable, so taps reach the ListView's item listener,
            // which applies the profile.
            isClickable = false
            isFocusable = false

            // Name row
            addView(LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(TextView(activity).apply {
                    text = profileList[pos].name
                    setTextColor(C.accent); textSize = 14f; typeface = Typeface.DEFAULT_BOLD
                    isClickable = false; isFocusable = false
                }, LinearLayout.LayoutParams(0, WRAP, 1f))
                addView(Button(activity).apply {
                    text = "✕"; textSize = 11f; minWidth = 0; minimumWidth = 0
                    setBackgroundColor(android.graphics.Color.TRANSPARENT); setTextColor(C.red)
                    setPadding(12, 0, 4, 0)
                    // Not focusable, so the button does not block the row's item click, while its
                    // own click still removes the profile.
                    isFocusable = false
                    // The profile is read when the row is drawn and goes to the handler together
                    // with pos.
                    val profile = profileList[pos]
                    setOnClickListener { onRemoveProfileClicked(activity, profile, profileList, pos, this@ServerProfilesAdapter, it) }
                })
            }, owner.lp(MATCH, WRAP))

            // Details row
            addView(TextView(activity).apply {
                // A profile with callsign "N0CALL", ssid 0, port 14580 and range 100 shows as
                // "N0CALL-0  host:14580  100km", with the server name in place of host; the SSID
                // is shown even when it is 0.
                text = "${profileList[pos].callsign}-${profileList[pos].ssid}  " +
                        "${profileList[pos].server}:${profileList[pos].port}  " +
                        "${profileList[pos].rangeKm}km"
                setTextColor(C.onSurfaceDim); textSize = 11f; isClickable = false; isFocusable = false
            })

            // An empty symbol is shown as ">" on this line only; the stored profile keeps it
            // empty, and applying the profile then keeps the current symbol.
            val sym = profileList[pos].symbol.ifEmpty { ">" }
            addView(TextView(activity).apply {
                text = "Symbol: ${profileList[pos].symbolTable}$sym  " +
                        "Interval: ${profileList[pos].beaconIntervalSecs}s  " +
                        profileList[pos].beaconComment.take(30)
                setTextColor(C.cyan); textSize = 10f; isClickable = false; isFocusable = false
            })
        }
}
