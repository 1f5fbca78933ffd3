/*
 * Bundles three display strings: a chapter title, a page label and a percent label.
 */
package com.zalrabex.bamquill

data class ReaderProgressSnapshot(
    val chapterTitle: String,
    val pageLabel: String,
    val percentLabel: String,
)
