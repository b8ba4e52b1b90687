package com.zenvalin.aprsclient

import com.zenvalin.aprsclient.data.AprsMessage
import kotlinx.coroutines.flow.FlowCollector

// Update the unread Messages tab badge and refresh the message list.
class MessageBadgeCollector(private val activity: MainActivity) : FlowCollector<List<AprsMessage>> {
    override suspend fun emit(value: List<AprsMessage>) {
        activity.runOnUiThread(ActivityListRunnable(value, activity))
    }

    companion object {
        fun refreshMessageBadge(activity: MainActivity, msgs: List<AprsMessage>) {
            // Counts received messages for me, not my own, newer than the last time the tab was
            // read.
            val unread = msgs.count {
                !it.isOwn && it.forMe && it.status == com.zenvalin.aprsclient.data.MessageStatus.RECEIVED &&
                it.timestamp.toEpochMilli() > activity.lastMessagesReadMs
            }
            // Only show badge if tab is not currently visible (count increased)
            if (activity.messagesTabVisible) {
                // While the tab is visible the badge is cleared.
                activity.unreadMessages = 0
                activity.updateMsgTabLabel()
            } else if (unread > activity.unreadMessages) {
                activity.unreadMessages = unread
                activity.updateMsgTabLabel()
            } else activity.updateMsgTabLabel()   // a bulletin also arrives as a message: its ☰ dot
            refreshMessages(activity, msgs)
            activity.updateWidget()
        }
    }
}
