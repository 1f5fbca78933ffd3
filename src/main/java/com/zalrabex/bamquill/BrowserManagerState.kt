/*
 * Immutable snapshot holding four lists: content items and clips, plus recycled ones of each.
 */
package com.zalrabex.bamquill

data class BrowserManagerState(
    val contentItems: List<ContentItem>,
    val clips: List<Clip>,
    val recycledContentItems: List<ContentItem>,
    val recycledClipItems: List<Clip>
)
