/*
 * Immutable value record of a person's id, name, owner flag and speaker count.
 */
package com.renrarex.peas

data class Person(
    val id: Int,
    val name: String,
    val isOwner: Boolean,
    val speakerCount: Int
)
