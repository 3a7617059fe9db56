/*
 * Immutable per-day tally pairing a day string with clip and second counts.
 */
package com.renrarex.peas

data class RecordingDay(
    val day: String,
    val clips: Int,
    val seconds: Int
)
