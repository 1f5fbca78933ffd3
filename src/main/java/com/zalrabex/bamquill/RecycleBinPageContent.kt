/*
 * Draws the recycle bin page as a composable function object. It reads the recycled content and
 * clip lists from state, builds six callbacks and passes them with the lists to RecycleBinScreen.
 * Each callback is cached in the composer's remembered slot inside its own replace group, so later
 * recompositions reuse the same object. The restore and detail callbacks capture context and
 * scope, so they are rebuilt when either instance changes. The other callbacks only write a
 * MutableState and are built once. Trace events bracket the work while a trace is active.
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

internal class RecycleBinPageContent(
    private val context: Context,
    private val scope: CoroutineScope,
    private val recycledContentItems: MutableState<List<ContentItem>>,
    private val recycledClipItems: MutableState<List<Clip>>,
    private val contentItems: MutableState<List<ContentItem>>,
    private val readerItem: MutableState<ContentItem?>,
    private val snackbarHostState: SnackbarHostState,
    private val deleteRecycleContentConfirm: MutableState<ContentItem?>,
    private val clipItems: MutableState<List<Clip>>,
    private val deleteRecycleClipConfirm: MutableState<Clip?>,
    private val recycleBinPageOpen: MutableState<Boolean>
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

        // Starting the trace and ending it are each gated on isTraceInProgress, so together they
        // bracket the body for tooling.
        if (isTraceInProgress()) {
            traceEventStart(
                929449741,
                changed,
                -1,
                "com.zalrabex.bamquill.BamquillApp.<anonymous>.<anonymous> (MainActivity.kt:775)"
            )
        }
        // Reading .value here subscribes this content to both lists. A change to either list
        // reruns it and passes fresh lists down.
        val recycledContents = recycledContentItems.value
        val recycledClips = recycledClipItems.value

        // Each callback is remembered; the restore and open callbacks are recreated when context or scope change
        composer.startReplaceGroup(1842549584)
        // changedInstance compares by identity. Using `or` rather than `||` makes both checks run,
        // so each one records its slot on every pass.
        val restoreContentKeysChanged = composer.changedInstance(context) or composer.changedInstance(scope)
        var onRestoreContent = composer.rememberedValue()
        // Composer.Empty means nothing is stored yet, which is the case on the first composition
        // of this group.
        if (restoreContentKeysChanged || onRestoreContent == Composer.Empty) {
            onRestoreContent = RestoreContentItemReference(
                recycledContentItems, contentItems, context, scope, readerItem, snackbarHostState
            )
            composer.updateRememberedValue(onRestoreContent)
        }
        composer.endReplaceGroup()

        composer.startReplaceGroup(1842551754)
        var onConfirmDeleteContent = composer.rememberedValue()
        // Built only once: it captures just the deleteRecycleContentConfirm holder and stores the
        // item there, leaving the confirmation itself to whatever observes that state.
        if (onConfirmDeleteContent == Composer.Empty) {
            onConfirmDeleteContent = { item: ContentItem -> deleteRecycleContentConfirm.value = item }
            composer.updateRememberedValue(onConfirmDeleteContent)
        }
        composer.endReplaceGroup()

        composer.startReplaceGroup(1842554413)
        val restoreClipKeysChanged = composer.changedInstance(context) or composer.changedInstance(scope)
        var onRestoreClip = composer.rememberedValue()
        // Follows the same rebuild rule as the content restore callback, keyed on the identity of
        // context and scope.
        if (restoreClipKeysChanged || onRestoreClip == Composer.Empty) {
            onRestoreClip = RestoreClipItemReference(
                recycledClipItems, clipItems, context, scope, readerItem, snackbarHostState
            )
            composer.updateRememberedValue(onRestoreClip)
        }
        composer.endReplaceGroup()

        composer.startReplaceGroup(1842556391)
        var onConfirmDeleteClip = composer.rememberedValue()
        if (onConfirmDeleteClip == Composer.Empty) {
            onConfirmDeleteClip = { clip: Clip -> deleteRecycleClipConfirm.value = clip }
            composer.updateRememberedValue(onConfirmDeleteClip)
        }
        composer.endReplaceGroup()

        composer.startReplaceGroup(1842558778)
        var onBack = composer.rememberedValue()
        if (onBack == Composer.Empty) {
            // Going back closes the page by clearing recycleBinPageOpen; no list state is touched.
            onBack = { recycleBinPageOpen.value = false }
            composer.updateRememberedValue(onBack)
        }
        composer.endReplaceGroup()

        composer.startReplaceGroup(1842560809)
        val openDetailKeysChanged = composer.changedInstance(context) or composer.changedInstance(scope)
        var onOpenDetail = composer.rememberedValue()
        if (openDetailKeysChanged || onOpenDetail == Composer.Empty) {
            // The detail-open callback is a ShowMessageReference and is keyed on context and
            // scope, like the restore callbacks.
            onOpenDetail = ShowMessageReference(context, scope, readerItem, snackbarHostState)
            composer.updateRememberedValue(onOpenDetail)
        }
        composer.endReplaceGroup()

        // The unchecked casts rely on each remembered slot having been filled in its own group
        // with the matching type. Reusing a group key across callbacks would break them.
        RecycleBinScreen(
            recycledContents,
            recycledClips,
            onRestoreContent as RestoreContentItemReference,
            onConfirmDeleteContent as (ContentItem) -> Unit,
            onRestoreClip as RestoreClipItemReference,
            onConfirmDeleteClip as (Clip) -> Unit,
            onBack as () -> Unit,
            onOpenDetail as ShowMessageReference,
            composer,
            1772544
        )

        // Closes the trace section opened above. The early skip path returns before either call.
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
