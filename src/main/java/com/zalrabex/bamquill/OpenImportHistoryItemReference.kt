/*
 * Wraps openImportHistoryItem as a one-argument function object. UI code can pass it wherever an
 * (ImportHistoryDisplayItem) -> Unit is expected, and it carries the six pieces of screen state
 * that the call needs.
 */
package com.zalrabex.bamquill

import androidx.compose.runtime.MutableState

internal class OpenImportHistoryItemReference(
    private val contentItems: MutableState<List<ContentItem>>,
    private val currentTab: MutableState<AppTab>,
    private val query: MutableState<String>,
    private val readerTargetParagraphIndex: MutableState<Int?>,
    private val detailItem: MutableState<ContentItem?>,
    private val readerItem: MutableState<ContentItem?>
) : Function1<ImportHistoryDisplayItem, Unit> {
    /**
     * Forwards the given item, together with the captured state holders, without changing either.
     */
    override fun invoke(item: ImportHistoryDisplayItem) {
        openImportHistoryItem(
            contentItems = contentItems,
            currentTab = currentTab,
            query = query,
            readerTargetParagraphIndex = readerTargetParagraphIndex,
            detailItem = detailItem,
            readerItem = readerItem,
            item = item
        )
    }
}
