/*
 * Disconnects the view model when its state is Connected or LoggedIn and otherwise calls connect.
 * Connecting, Error and Disconnected therefore all lead to connect.
 */
package com.zenvalin.aprsclient

import com.zenvalin.aprsclient.data.ConnectionState

private class ToggleConnectionAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        if (activity.vm.connectionState.value is ConnectionState.Connected ||
            activity.vm.connectionState.value is ConnectionState.LoggedIn)
            activity.vm.disconnect()
        else
            activity.vm.connect()
    }
}
