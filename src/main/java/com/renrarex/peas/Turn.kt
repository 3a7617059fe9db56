package com.renrarex.peas

/** One diarized utterance: speaker label, text, and start/end times. */
data class Turn(
    val speaker: String?,
    val text: String?,
    val start: Double?,
    val end: Double?
)
