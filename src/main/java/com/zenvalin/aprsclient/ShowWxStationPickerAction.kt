package com.zenvalin.aprsclient

/**
 * Calls the activity's showWxStationPicker wherever a () -> Unit is expected.
 */
private class ShowWxStationPickerAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.showWxStationPicker() }
}
