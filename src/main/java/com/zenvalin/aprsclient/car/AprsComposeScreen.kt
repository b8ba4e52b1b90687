package com.zenvalin.aprsclient.car

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.SearchTemplate
import androidx.car.app.model.Template
import com.zenvalin.aprsclient.MainViewModel

/**
 * Compose a short message to [toCall].
 *
 * Uses [SearchTemplate] for text input; submitting non-blank text sends the
 * message and shows a confirmation, otherwise the screen is popped.
 */
class AprsComposeScreen(
    carContext: CarContext,
    private val vm: MainViewModel?,
    private val toCall: String,
) : Screen(carContext) {

    /** True once the message has been sent and the confirmation screen is shown. */
    private var sent = false

    /** Current text typed so far, restored when the template is rebuilt. */
    private var typedText: String = ""

    override fun onGetTemplate(): Template {
        if (sent) {
            return MessageTemplate.Builder("Message sent to $toCall")
                .setTitle("Sent")
                .setHeaderAction(Action.BACK)
                .addAction(
                    Action.Builder()
                        .setTitle("Done")
                        .setOnClickListener { onDoneClicked(this) }
                        .build()
                )
                .build()
        }

        val listener = object : SearchTemplate.SearchCallback {
            override fun onSearchTextChanged(searchText: String) {
                // Kept so a rebuilt template restores the text through setSearchText.
                typedText = searchText
            }

            override fun onSearchSubmitted(searchText: String) {
                // Blank text, or a null vm, pops the screen without sending; sent text is trimmed.
                if (searchText.isNotBlank() && vm != null) {
                    vm.sendMessage(toCall, searchText.trim())
                    // Set before invalidate, so the rebuilt template is the confirmation.
                    sent = true
                    invalidate()
                } else {
                    screenManager.pop()
                }
            }
        }

        return SearchTemplate.Builder(listener)
            .setHeaderAction(Action.BACK)
            .setShowKeyboardByDefault(true)
            .setSearchText(typedText)
            .setSearchHint("Message to $toCall — press Enter to send")
            .build()
    }

    // Return to the root screen after the confirmation.
    private fun popToRoot(screen: AprsComposeScreen) {
        // Pops the compose screen and every screen under it down to the root, not just back to the
        // conversation.
        screen.screenManager.popToRoot()
    }

    companion object {
        @JvmStatic
        fun onDoneClicked(screen: AprsComposeScreen) {
            screen.popToRoot(screen)
        }
    }
}
