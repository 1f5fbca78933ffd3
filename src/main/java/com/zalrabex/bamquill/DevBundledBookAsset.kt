package com.zalrabex.bamquill

/**
 * Visible only inside this file; fields are plain strings, stored unchecked.
 */
private data class DevBundledBookAsset(
    val assetName: String,
    val fileName: String,
    val displayName: String,
    val idSuffix: String
)
