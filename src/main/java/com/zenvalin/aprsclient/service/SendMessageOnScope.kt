/*
 * Forwards recipient and text unchanged to the service's sendMessage.
 */
package com.zenvalin.aprsclient.service

import kotlinx.coroutines.CoroutineScope

internal suspend fun sendMessageOnScope(
    scope: CoroutineScope,
    service: AprsIsService,
    to: String,
    text: String
) {
    service.sendMessage(
        to,
        text
    )
}
