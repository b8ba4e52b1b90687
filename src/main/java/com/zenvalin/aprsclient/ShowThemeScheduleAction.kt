/*
 * Exposes the activity's showThemeSchedule as a no-argument function object.
 */
package com.zenvalin.aprsclient

private class ShowThemeScheduleAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.showThemeSchedule()
}
