package com.zenvalin.aprsclient

/**
 * Holds no state; calls showWatchlist wherever a () -> Unit is expected.
 */
private class ShowWatchlistAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.showWatchlist() }
}
