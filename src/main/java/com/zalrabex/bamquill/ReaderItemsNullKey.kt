/*
 * A key function that ignores its item and always returns null.
 */
package com.zalrabex.bamquill

object ReaderItemsNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
