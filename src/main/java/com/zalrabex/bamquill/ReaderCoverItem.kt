/*
 * Draws the cover for a content item as a lazy-list row, passing along the reader's dark-colors
 * flag.
 */
package com.zalrabex.bamquill

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.ReaderCoverItem(item: ContentItem, readerUsesDarkColors: Boolean) {
    ReaderCover(item, readerUsesDarkColors)
}
