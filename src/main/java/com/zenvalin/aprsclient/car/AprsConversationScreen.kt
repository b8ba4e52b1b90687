package com.zenvalin.aprsclient.car

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.ActionStrip
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import com.zenvalin.aprsclient.MainViewModel
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Android Auto conversation screen for a single contact.
 *
 * Shows the 10 most recent messages exchanged with [peer], newest first.
 * A Reply button in the ActionStrip opens [AprsComposeScreen].
 */
class AprsConversationScreen(
    carContext: CarContext,
    private val vm: MainViewModel,
    private val peer: String,
) : Screen(carContext) {

    /**
     * withZone lets values without a zone, such as Instant, be formatted in device local time.
     * Only time is shown, so messages from different days look alike.
     */
    private val timeFmt = DateTimeFormatter.ofPattern("HH:mm")
        .withZone(ZoneId.systemDefault())

    override fun onGetTemplate(): Template {
        // Read once per build and not observed here; the list refreshes only when the screen is
        // invalidated or rebuilt.
        val allMsgs = vm.messages.value

        // Sent messages match on toCall and received ones on fromCall, both by exact string
        // comparison.
        val thread = allMsgs
            .filter { msg ->
                (msg.isOwn && msg.toCall == peer) ||
                (!msg.isOwn && msg.fromCall == peer)
            }
            .sortedByDescending { it.timestampEpoch }  // newest first
            .take(10)

        val listBuilder = ItemList.Builder()
        if (thread.isEmpty()) {
            listBuilder.setNoItemsMessage("No messages with $peer")
        } else {
            thread.forEach { msg ->
                val arrow  = if (msg.isOwn) "→ You" else "← $peer"
                val time   = timeFmt.format(msg.timestamp)
                val rowTitle = "$arrow  $time"
                val row = Row.Builder()
                row.setTitle(rowTitle)         // visible title
                row.addText(msg.text)          // body text below title
                listBuilder.addItem(row.build())
            }
        }

        val templateBuilder = ListTemplate.Builder()
            .setHeaderAction(Action.BACK)
            .setTitle(peer)
            .setSingleList(listBuilder.build())

        // Reply opens the compose screen for this contact.
        val replyAction = Action.Builder()
            .setTitle("Reply")
            .setOnClickListener { onReplyClicked(this) }
            .build()

        templateBuilder.setActionStrip(
            ActionStrip.Builder().addAction(replyAction).build()
        )

        return templateBuilder.build()
    }

    // Pushes the compose screen for a reply to [peer].
    private fun openComposeScreen(screen: AprsConversationScreen) {
        // The same vm is passed on, so the compose screen can send; here it is never null.
        screen.screenManager.push(AprsComposeScreen(screen.carContext, screen.vm, screen.peer))
    }

    companion object {
        @JvmStatic
        fun onReplyClicked(screen: AprsConversationScreen) {
            screen.openComposeScreen(screen)
        }
    }
}
