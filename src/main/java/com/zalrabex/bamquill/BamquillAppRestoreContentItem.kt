/*
 * Packages the lists, reader item, snackbar host, context and scope that
 * BamquillAppRestoreContentItem needs into a function object of type (ContentItem) -> Unit, so
 * list screens can take a plain callback.
 */
package com.zalrabex.bamquill

import android.content.Context

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

// Binds the app's state to BamquillAppRestoreContentItem so it can be passed on as a callback.
internal class RestoreContentItemReference(
    private val recycledContentItems: MutableState<List<ContentItem>>,
    private val contentItems: MutableState<List<ContentItem>>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val readerItem: MutableState<ContentItem?>,
    private val snackbarHostState: SnackbarHostState
) : (ContentItem) -> Unit {

    override fun invoke(item: ContentItem) {
        // The same captured state is reused on every call; only the item changes.
        BamquillAppRestoreContentItem(recycledContentItems, contentItems, context, scope, readerItem, snackbarHostState, item)
    }
}
