/*
 * Callback for weather alerts given a call and a message. It moves to the UI thread and then
 * forwards both to AprsNotifications.notifyWxAlert.
 */
package com.zenvalin.aprsclient

class WxAlertCallback(private val activity: MainActivity) : (String, String) -> Unit {
    override fun invoke(call: String, msg: String) {
        activity.runOnUiThread {
            notifyWxAlert(activity, call, msg)
        }
    }

    companion object {
        fun notifyWxAlert(activity: MainActivity, call: String, msg: String) {
            AprsNotifications.notifyWxAlert(activity, call, msg)
        }
    }
}
