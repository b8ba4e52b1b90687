/*
 * Writes and flushes the keepalive line; a null writer makes both calls no-ops.
 */
package com.zenvalin.aprsclient.service

internal suspend fun sendKeepalive(
    service: AprsIsService
) {
    service.writer?.write("#keepalive\r\n")
    service.writer?.flush()
}
