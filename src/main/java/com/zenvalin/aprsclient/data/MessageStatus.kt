/*
 * Declares four message status constants as a plain enum.
 */
package com.zenvalin.aprsclient.data

enum class MessageStatus { PENDING, ACKED, FAILED, RECEIVED }
