package com.zenvalin.aprsclient

/**
 * Calls the activity's showWatchlist wherever a () -> Unit is expected.
 */
private class ShowWatchlistAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.showWatchlist() }
}
