/*
 * Turns a per-clip key function into an index-based key lookup over items.
 */
package com.zalrabex.bamquill

internal class ClipsScreenItemKey(
    private val key: (Clip) -> Any,
    private val items: List<Clip>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
