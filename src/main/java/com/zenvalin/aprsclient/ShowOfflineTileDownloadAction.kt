package com.zenvalin.aprsclient

/**
 * Calls the activity's showOfflineTileDownload wherever a () -> Unit is expected.
 */
private class ShowOfflineTileDownloadAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.showOfflineTileDownload() }
}
