/*
 * Thrown by PeasApi for non-2xx replies, carrying the HTTP status and the server's error text or a
 * fallback message.
 */
package com.renrarex.peas

class PeasException(
    val code: Int,
    message: String,
) : Exception(message)
