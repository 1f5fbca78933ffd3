/*
 * Adapts showMessage to a (String) -> Unit function object. Context, scope, readerItem and
 * snackbarHostState are fixed at construction, so callers pass only the message text.
 */
package com.zalrabex.bamquill

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ShowMessageCallback(
    private val context: Context,
    private val scope: CoroutineScope,
    private val readerItem: MutableState<ContentItem?>,
    private val snackbarHostState: SnackbarHostState
) : Function1<String, Unit> {
    /**
     * Every call forwards the same captured state together with the new message.
     */
    override fun invoke(message: String) {
        showMessage(
            context = context,
            scope = scope,
            readerItem = readerItem,
            snackbarHostState = snackbarHostState,
            message = message
        )
    }
}
