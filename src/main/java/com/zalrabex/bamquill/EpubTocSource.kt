package com.zalrabex.bamquill

/**
 * Visible only inside this file; level is stored as given, without range checks.
 */
private data class EpubTocSource(
    val title: String,
    val href: String,
    val level: Int
)
