/*
 * A function object that ignores its argument and always returns null.
 */
package com.zalrabex.bamquill

internal object ClipsScreenItemKeyDefault : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
