package com.zalrabex.bamquill

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class TocListOnEntryClickLambda(
    @JvmField val scope: CoroutineScope,
    @JvmField val readerPanel: MutableState<*>,
    @JvmField val highlightedParagraphIndex: MutableState<*>,
    @JvmField val listState: LazyListState,
    @JvmField val item: ContentItem,
    @JvmField val controlsVisible: MutableState<*>,
    @JvmField val readerPageNumber: MutableState<*>,
    @JvmField val readerPageCount: MutableState<*>
) : Function1<Int, Any?> {

    override fun invoke(index: Int): Any? {
        // The entry index is the only per-call input. The scope, list state, item and mutable
        // states are fixed when the instance is created.
        return tocListOnEntryClick(scope, readerPanel, highlightedParagraphIndex, listState, item, controlsVisible, readerPageNumber, readerPageCount, index)
    }
}
