package com.zenvalin.aprsclient

/**
 * Holds no state; calls showWxStationPicker wherever a () -> Unit is expected.
 */
private class ShowWxStationPickerAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.showWxStationPicker() }
}
