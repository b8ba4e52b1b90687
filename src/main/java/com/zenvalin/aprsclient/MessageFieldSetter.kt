package com.zenvalin.aprsclient

import android.widget.EditText

/**
 * Puts the given text into the message field.
 */
internal class MessageFieldSetter(private val msgField: EditText) : (String) -> Unit {
    /**
     * Replaces whatever the field already holds.
     */
    override fun invoke(prefill: String) { msgField.setText(prefill) }
}
