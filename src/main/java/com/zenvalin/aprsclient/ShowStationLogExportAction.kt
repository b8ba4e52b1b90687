/*
 * Exposes the activity's showStationLogExport as a no-argument function object.
 */
package com.zenvalin.aprsclient

private class ShowStationLogExportAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.showStationLogExport()
}
