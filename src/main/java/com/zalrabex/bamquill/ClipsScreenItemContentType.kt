/*
 * Adapts a per-clip content-type function into an index-based lookup over items.
 */
package com.zalrabex.bamquill

internal class ClipsScreenItemContentType(
    private val contentType: (Clip) -> Any?,
    private val items: List<Clip>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
