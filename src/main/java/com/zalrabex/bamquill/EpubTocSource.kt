package com.zalrabex.bamquill

/**
 * Visible inside this module; level is stored as given, without range checks.
 */
internal data class EpubTocSource(
    val title: String,
    val href: String,
    val level: Int
)
