/*
 * Turns a per-row key function into an index-based key lookup, and the index must lie within
 * items.
 */
package com.renrarex.peas.phone

internal class ItemKeyLookup(private val key: (Row) -> Any, private val items: List<Row>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
