/*
 * Draws a settings detail page as a composable function object. It reads the page key from
 * settingsDetailPage and passes it to SettingsDetailScreen together with a back callback and a
 * message callback, each cached in its own remembered group. Back clears the page state. Messages
 * go through ShowMessageCallback, which is rebuilt whenever context or scope changes identity.
 */
package com.zalrabex.bamquill

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlinx.coroutines.CoroutineScope

internal class SettingsDetailPageContent(
    private val settingsDetailPage: MutableState<String?>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val readerItem: MutableState<ContentItem?>,
    private val snackbarHostState: SnackbarHostState
) : Function2<Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        composer: Composer,
        changed: Int
    ) {
        // Inputs unchanged and skipping allowed: keep the previous composition
        if ((changed and 0b0011) == 0b0010 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }

        if (isTraceInProgress()) {
            traceEventStart(
                -57132948,
                changed,
                -1,
                "com.zalrabex.bamquill.BamquillApp.<anonymous>.<anonymous> (MainActivity.kt:897)"
            )
        }
        // The !! requires settingsDetailPage to be non-null whenever this content is composed;
        // composing it with null throws NullPointerException.
        val page = settingsDetailPage.value!!

        composer.startReplaceGroup(1842732793)
        // Unlike the other keys, this one uses changed, which compares settingsDetailPage by
        // equality. A different state holder therefore rebuilds the back lambda.
        val pageStateChanged = composer.changed(settingsDetailPage)
        var onBack = composer.rememberedValue()
        if (pageStateChanged || onBack == Composer.Empty) {
            // Setting null closes the page. Given the !! above, callers must stop composing this
            // content once that happens.
            onBack = { settingsDetailPage.value = null }
            composer.updateRememberedValue(onBack)
        }
        composer.endReplaceGroup()

        composer.startReplaceGroup(1842734793)
        val messageKeysChanged = composer.changedInstance(context) or composer.changedInstance(scope)
        var onMessage = composer.rememberedValue()
        if (messageKeysChanged || onMessage == Composer.Empty) {
            onMessage = ShowMessageCallback(context, scope, readerItem, snackbarHostState)
            composer.updateRememberedValue(onMessage)
        }
        composer.endReplaceGroup()

        SettingsDetailScreen(
            page,
            onBack as () -> Unit,
            onMessage as ShowMessageCallback,
            composer,
            0
        )

        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
