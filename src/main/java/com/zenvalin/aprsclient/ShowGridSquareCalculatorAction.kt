/*
 * Exposes the activity's showGridSquareCalculator as a no-argument function object.
 */
package com.zenvalin.aprsclient

private class ShowGridSquareCalculatorAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.showGridSquareCalculator()
}
