/*
 * Markers hold only a label; Plain holds a recording, and Line holds a recording plus one of its
 * turns. Because Row is sealed, an exhaustive when must cover all four.
 */
package com.renrarex.peas.phone

import com.renrarex.peas.Recording
import com.renrarex.peas.Turn

/** One row of DayScreen's list; [key] is unique within the day. */
sealed class Row(val key: String) {
    class HourMark(val label: String, key: String) : Row(key)
    class GapMark(val label: String, key: String) : Row(key)
    class Plain(val recording: Recording, key: String) : Row(key)
    class Line(val recording: Recording, val turn: Turn, key: String) : Row(key)
}
