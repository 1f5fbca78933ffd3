/*
 * Pairs a table-of-contents title with an integer file position and nesting level.
 */
package com.zalrabex.bamquill

internal data class MobiTocSource(
    val title: String,
    val filepos: Int,
    val level: Int
)
