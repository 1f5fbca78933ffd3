/*
 * Holds one table-of-contents entry: title, paragraph index and a level defaulting to 0.
 */
package com.zalrabex.bamquill

data class BookTocEntry(
    val title: String,
    val paragraphIndex: Int,
    val level: Int = 0
)
