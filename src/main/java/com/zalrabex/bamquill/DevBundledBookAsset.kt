package com.zalrabex.bamquill

/**
 * Visible inside this module; fields are plain strings, stored unchecked.
 */
internal data class DevBundledBookAsset(
    val assetName: String,
    val fileName: String,
    val displayName: String,
    val idSuffix: String
)
