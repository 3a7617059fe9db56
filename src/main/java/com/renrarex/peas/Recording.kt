package com.renrarex.peas

import java.util.Date

data class Recording(
    val id: Int,
    val recordedAtMillis: Long,
    val durationSeconds: Double,
    val transcript: String?,
    val locationName: String?,
    val diarizationStatus: String?,
    val speakers: List<Speaker>,
    val turns: List<Turn>
) {
    /** Processing stage text derived from the diarization status. */
    val stage: String
        get() = when (diarizationStatus) {
            // Null or empty status means still running; unknown statuses pass through verbatim.
            null, "" -> "processing…"
            "completed" -> if (hasText) "" else "no text"
            "failed" -> "processing failed"
            "no_speech" -> "no speech detected"
            else -> diarizationStatus
        }

    val date: Date get() = Date(recordedAtMillis)
    val hasText: Boolean get() = !transcript.isNullOrBlank()

    /** How to render a diarized speaker `label` at this clip's level.
     *  A linked voice only shows as a bare name when we're confident it's
     *  them (score >= floor) and the assignment isn't shared with another
     *  label here; a manual link always shows bare. */
    fun display(label: String?): SpeakerDisplay {
        if (label == null) return SpeakerDisplay("Unknown", null, false)
        val voice = voiceLabel(label)
        // With duplicate labels, only the first matching speaker is used.
        val speaker = speakers.firstOrNull { it.label == label }
            ?: return SpeakerDisplay(voice, null, false)   // no link at all
        val person = speaker.personName?.takeIf { it.isNotBlank() }
            ?: return SpeakerDisplay(voice, null, false)   // no person label
        // Checked before sharing and confidence, so a manual link always shows bare.
        if (speaker.manuallyAssigned) return SpeakerDisplay(person, null, true) // manual link, bare
        // The count includes this speaker, so above 1 means another label links the same person.
        val sharedPerson = (speaker.personId != null &&
            speakers.count { it.personId == speaker.personId } > 1)
        // Null confidence counts as 0. With confidence 74.9 the result is "Voice N" plus a
        // suggestion; with 75.0 it is the bare name.
        val confident = (speaker.confidence ?: 0.0) >= CONFIDENCE_FLOOR
        return when {
            confident && !sharedPerson -> SpeakerDisplay(person, null, false)
            sharedPerson -> SpeakerDisplay(voice, null, false)
            else -> SpeakerDisplay(voice, person, false)
        }
    }

    companion object {
        /** Relabels a raw label ending in "_N" as "Voice N"; any other
         *  label is returned unchanged. */
        fun voiceLabel(label: String): String {
            // Without '_' the whole label is parsed, so "spk_2" and "2" both give "Voice 2".
            val n = label.substringAfterLast('_').toIntOrNull()
            return if (n != null) "Voice $n" else label
        }

        /** Confidence needed to show a voice-only match bare. */
        private const val CONFIDENCE_FLOOR = 75.0
    }
}
