/*
 * Draws one lazy-list row by index, picking a composable for each Row variant: hour and gap
 * markers, speaker turn lines and plain blocks. It shares three MutableState holders with its
 * owner: tappedLine keeps the key of the last tapped row, selecting switches selection mode on and
 * off, and picked holds the selected recording ids. Tapping a row hands the recording id and a
 * start offset to the player.
 */
package com.renrarex.peas.phone

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renrarex.peas.Recording
import com.renrarex.peas.Speaker

class DayScreenItemContent(
    private val items: List<Row>,
    private val player: Player,
    private val onNameSpeaker: (Recording, Speaker) -> Unit,
    private val tappedLine: MutableState<String?>,
    private val selecting: MutableState<Boolean>,
    private val picked: MutableState<Set<Int>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
                            // The index must come from this same items list, because an index
                            // outside it throws.
                            val row = items[i]
                            when (row) {
                                is Row.HourMark -> MarkerLine(row.label, major = true)
                                is Row.GapMark -> MarkerLine(row.label, major = false)
                                is Row.Line -> {
                                    val rec = row.recording
                                    // isPlaying marks only the row whose key was last tapped,
                                    // while isCurrent needs the player to be playing this
                                    // recording now, so several lines of one recording can be
                                    // current at once.
                                    TurnLine(
                                        line = row,
                                        isPlaying = tappedLine.value == row.key,
                                        isCurrent = player.playingId == rec.id && player.isPlaying,
                                        positionMs = player.positionMs,
                                        selectionMode = selecting.value,
                                        selected = rec.id in picked.value,
                                        onToggleSelect = {
                                            picked.value = picked.value.let {
                                                // Writing a new set instead of mutating the old one
                                                // lets Compose see the change: with picked {3, 5},
                                                // id 5 gives {3} and id 7 gives {3, 5, 7}.
                                                if (rec.id in it) it - rec.id else it + rec.id
                                            }
                                        },
                                        onTapSpeaker = {
                                            tappedLine.value = row.key
                                            player.playOrCue(rec.id, row.turn.start ?: 0.0, player.isPlaying)
                                        },
                                        onNameVoice = {
                                            rec.speakers.firstOrNull { it.label == row.turn.speaker }
                                                ?.let { onNameSpeaker(rec, it) }
                                        },
                                    )
                                }
                                is Row.Plain -> PlainBlock(row) {
                                    // A plain block always cues from 0.0, whereas a turn line uses
                                    // its turn start and falls back to 0.0 when that is null.
                                    tappedLine.value = row.key
                                    player.playOrCue(row.recording.id, 0.0, player.isPlaying)
                                }
                            }
    }
}
