package com.renrarex.peas

/** How a diarized speaker renders at one clip's level. */
data class SpeakerDisplay(
    /** What to show. When [suggestion] is non-null this is the clip-local voice
     *  label ("Voice N"). */
    val name: String,
    /** Voice-only match name, or null. */
    val suggestion: String?,
    /** True for a manual link. */
    val isConfirmed: Boolean
)
