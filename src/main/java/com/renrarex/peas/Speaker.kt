/*
 * Immutable speaker link record that Recording.display reads to choose a speaker's shown name.
 */
package com.renrarex.peas

/**
 * Recording.display treats a null confidence as 0.0, so it never reaches the 75.0 floor.
 */
data class Speaker(
    val id: Int,
    val label: String?,
    val personId: Int?,
    val personName: String?,
    val confidence: Double?,
    val manuallyAssigned: Boolean
)
