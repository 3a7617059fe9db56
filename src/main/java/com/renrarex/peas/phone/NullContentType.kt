/*
 * A content-type function that returns null for every item, so all items share one type.
 */
package com.renrarex.peas.phone

object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
