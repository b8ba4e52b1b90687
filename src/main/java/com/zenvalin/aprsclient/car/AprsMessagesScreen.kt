/*
 * Builds the Android Auto message list from the view model's current messages each time a template
 * is requested. Messages are grouped by peer callsign, ordered by newest activity and capped at 20
 * rows. A row click goes through the static onItemSelected, which pushes a conversation screen.
 */
package com.zenvalin.aprsclient.car

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import com.zenvalin.aprsclient.MainViewModel
import com.zenvalin.aprsclient.data.MessageStatus
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Android Auto screen: "Messages".
 *
 * Shows the conversation list derived from the live [MainViewModel.messages] StateFlow.
 * Each row shows the callsign with its unread count, the last message preview, and the
 * time of the last message (HH:mm). Tapping a row navigates to [AprsConversationScreen].
 */
class AprsMessagesScreen(
    carContext       : CarContext,
    private val vm   : MainViewModel?,
) : Screen(carContext) {

    override fun onGetTemplate(): Template {
        // A null view model gives an empty list, so only the prompt shows. Sent messages are keyed
        // by their trimmed toCall and received ones by their trimmed fromCall, so both sides of a
        // chat share one group. Messages that are neither own nor for the user are dropped.
        val messages = vm?.messages?.value ?: emptyList()

        // Group by peer callsign
        val conversations = messages
            .filter { it.isOwn || it.forMe }
            .groupBy { if (it.isOwn) it.toCall.trim() else it.fromCall.trim() }
            .entries

        // Times are shown on a 24-hour clock in the device's default zone.
        val timeFmt = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault())

        val list = ItemList.Builder().apply {
            if (conversations.isEmpty()) {
                setNoItemsMessage(if (vm == null) "Open N0CALL APRS on phone first" else "No conversations yet")
            } else {
                // Each group is ranked by its newest timestampEpoch, so the most recently active
                // peer comes first.
                conversations
                    .sortedByDescending { (_, msgs) -> msgs.maxOf { it.timestampEpoch } }
                    .take(20)
                    .forEach { (peer, msgs) ->
                        val last    = msgs.last()
                        // Preview and time come from the group's last element in list order. Text
                        // is cut to 50 characters.
                        val preview = if (last.isOwn) "You: ${last.text.take(50)}" else last.text.take(50)
                        // Only incoming messages still in RECEIVED status count as unread. For
                        // example, two such messages give the title suffix (2).
                        val unread  = msgs.count { !it.isOwn && it.forMe && it.status == MessageStatus.RECEIVED }
                        val suffix  = if (unread > 0) " ($unread)" else ""
                        addItem(
                            Row.Builder()
                                .setTitle("$peer$suffix")
                                .addText(preview)
                                .addText(timeFmt.format(last.timestamp))
                                .setOnClickListener { onItemSelected(this@AprsMessagesScreen, peer) }
                                .build()
                        )
                    }
            }
        }.build()

        return ListTemplate.Builder()
            .setSingleList(list)
            .setTitle("Messages")
            .setHeaderAction(Action.BACK)
            .build()
    }

    private fun openConversation(peerCallsign: String) {
        // vm!! holds here because rows exist only when vm is non-null.
        screenManager.push(AprsConversationScreen(carContext, vm!!, peerCallsign))
    }

    companion object {
        @JvmStatic
        fun onItemSelected(screen: AprsMessagesScreen, peer: String) {
            screen.openConversation(peer)
        }
    }
}
