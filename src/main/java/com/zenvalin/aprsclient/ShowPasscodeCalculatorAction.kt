/*
 * Exposes the activity's showPasscodeCalculator as a no-argument function object.
 */
package com.zenvalin.aprsclient

private class ShowPasscodeCalculatorAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.showPasscodeCalculator()
}
