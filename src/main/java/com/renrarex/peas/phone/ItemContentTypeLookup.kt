/*
 * Adapts a per-item content-type function into an index-based lookup over a fixed Row list.
 */
package com.renrarex.peas.phone

internal class ItemContentTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<Row>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
