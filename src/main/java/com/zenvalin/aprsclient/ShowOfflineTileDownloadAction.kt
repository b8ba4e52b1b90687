package com.zenvalin.aprsclient

/**
 * Holds no state; calls showOfflineTileDownload wherever a () -> Unit is expected.
 */
private class ShowOfflineTileDownloadAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.showOfflineTileDownload() }
}
