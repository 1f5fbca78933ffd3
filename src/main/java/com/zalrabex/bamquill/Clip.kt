/*
 * Immutable text clip linked to an item by itemId; paragraphIndex defaults to 0 and pinned to
 * false.
 */
package com.zalrabex.bamquill

data class Clip(
    val id: String,
    val itemId: String,
    val source: String,
    val text: String,
    val note: String,
    val paragraphIndex: Int = 0,
    val pinned: Boolean = false
)
