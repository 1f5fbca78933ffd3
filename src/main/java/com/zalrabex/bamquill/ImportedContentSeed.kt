/*
 * Immutable value for one imported content item, its body a string list.
 */
package com.zalrabex.bamquill

internal data class ImportedContentSeed(
    val type: String,
    val source: String,
    val tags: List<String>,
    val title: String,
    val summary: String,
    val body: List<String>
)
