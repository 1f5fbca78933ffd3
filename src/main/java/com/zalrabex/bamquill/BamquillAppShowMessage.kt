package com.zalrabex.bamquill

import android.content.Context

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

// Binds the app's state to BamquillAppShowMessage so it can be passed on as a callback.
internal class ShowMessageReference(
    private val context: Context,
    private val scope: CoroutineScope,
    private val readerItem: MutableState<ContentItem?>,
    private val snackbarHostState: SnackbarHostState
) : (String) -> Unit {

    override fun invoke(message: String) {
        // Only the message text changes between calls. The context, scope, readerItem and snackbar
        // host are fixed for each instance.
        BamquillAppShowMessage(context, scope, readerItem, snackbarHostState, message)
    }
}
