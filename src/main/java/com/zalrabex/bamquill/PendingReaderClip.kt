/*
 * Pairs a text string with an integer paragraph index as one value.
 */
package com.zalrabex.bamquill

data class PendingReaderClip(
    val text: String,
    val paragraphIndex: Int
)
