/*
 * Exposes the activity's confirmExit as a no-argument function object.
 */
package com.zenvalin.aprsclient

private class ConfirmExitAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.confirmExit()
}
