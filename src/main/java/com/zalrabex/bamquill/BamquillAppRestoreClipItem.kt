package com.zalrabex.bamquill

import android.content.Context

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

// Binds the app's state to BamquillAppRestoreClipItem so it can be passed on as a callback.
internal class RestoreClipItemReference(
    private val recycledClipItems: MutableState<List<Clip>>,
    private val clipItems: MutableState<List<Clip>>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val readerItem: MutableState<ContentItem?>,
    private val snackbarHostState: SnackbarHostState
) : (Clip) -> Unit {

    override fun invoke(item: Clip) {
        // The order matches BamquillAppRestoreClipItem: the recycled list comes before the live
        // list, and the clip is last. Swapping the two list states would still compile.
        BamquillAppRestoreClipItem(recycledClipItems, clipItems, context, scope, readerItem, snackbarHostState, item)
    }
}
