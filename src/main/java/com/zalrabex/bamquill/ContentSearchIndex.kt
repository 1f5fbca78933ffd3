package com.zalrabex.bamquill

import java.util.Locale

/**
 * The text that the Library and Clips searches match against: every field on its own line,
 * lower-cased so that a query matches whatever its case.
 */
fun buildContentSearchIndex(
    title: String,
    summary: String,
    tags: List<String>,
    body: List<String>,
    source: String
): String = (listOf(title, summary, source) + tags + body).joinToString("\n").lowercase(Locale.ROOT)
