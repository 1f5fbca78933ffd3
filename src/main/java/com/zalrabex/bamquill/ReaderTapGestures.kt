/*
 * Follows one pointer on the reader from first touch until it lifts or drops out of the events. In
 * page mode, a mostly horizontal swipe past the swipe distance turns the page once and hides the
 * chrome and panel. On release, a short tap outside the visible chrome toggles the controls, and a
 * second tap within 280 ms closes the panel instead. The suppressNextChromeToggle flag is shared
 * with the reader's selection and clip handlers, and when it is set the next release only clears
 * it.
 */
package com.zalrabex.bamquill

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.changedToUp
import kotlinx.coroutines.CoroutineScope
import kotlin.math.abs

internal suspend fun AwaitPointerEventScope.readerTapGestures(
    readerSwipeDistancePx: Float,
    readerTopChromeHeightPx: Float,
    readerBottomChromeHeightPx: Float,
    readerTapSlopPx: Float,
    readerGuideVisible: MutableState<Boolean>,
    readingMode: MutableState<String>,
    controlsVisible: MutableState<Boolean>,
    readerPanel: MutableState<String?>,
    suppressNextChromeToggle: MutableState<Boolean>,
    pdfPreviewMode: Boolean,
    listState: LazyListState,
    context: Context,
    coroutineScope: CoroutineScope,
    pageTurnProgress: Animatable<Float, AnimationVector1D>,
    pageTurnDirection: MutableState<Int>,
    readerPageNumber: MutableState<Int>,
    readerPageCount: MutableState<Int>,
    lastReaderTapTime: MutableState<Long>
) {
    // The Initial pass and requireUnconsumed = false let this see touches before child content
    // handles them, even if a child has already consumed them.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    var horizontalDrag = Offset.Zero
    var pageTurnStarted = false
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        // The gesture ends when the original pointer no longer appears in an event.
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        // While the guide is shown, movement is ignored and the loop just waits for release.
        if (readerGuideVisible.value) {
            if (change.changedToUp()) break
            continue
        }
        val distance = change.position - down.position
        // Example: with a swipe distance of 100 px, a drag of (-120, 90) qualifies because 120 >
        // 112.5, and it turns forward. A drag of (-120, 100) fails because 120 is not more than
        // 125.
        if (readingMode.value == "page" &&
            abs(distance.x) >= readerSwipeDistancePx &&
            abs(distance.x) > abs(distance.y) * 1.25f &&
            !pageTurnStarted
        ) {
            // Consuming the move keeps children from acting on it, and pageTurnStarted stops one
            // swipe from turning more than one page.
            change.consume()
            controlsVisible.value = false
            readerPanel.value = null
            suppressNextChromeToggle.value = true
            pageTurnStarted = true
            turnReaderPage(
                pdfPreviewMode = pdfPreviewMode,
                listState = listState,
                context = context,
                coroutineScope = coroutineScope,
                readingMode = readingMode,
                pageTurnProgress = pageTurnProgress,
                pageTurnDirection = pageTurnDirection,
                readerPageNumber = readerPageNumber,
                readerPageCount = readerPageCount,
                direction = if (distance.x < 0f) 1 else -1
            )
        }
        horizontalDrag = distance
        if (change.changedToUp()) {
            // A release after a suppressed action only clears the flag, so the chrome stays
            // hidden.
            if (suppressNextChromeToggle.value) {
                suppressNextChromeToggle.value = false
                break
            }
            if (pageTurnStarted) break
            // Taps that start inside the visible top or bottom chrome are not handled here.
            val topChromeTap = controlsVisible.value && down.position.y <= readerTopChromeHeightPx
            val bottomChromeTap = controlsVisible.value && down.position.y >= size.height - readerBottomChromeHeightPx
            // Movement of at least the tap slop on either axis counts as a drag, not a tap.
            val isDrag = abs(horizontalDrag.x) >= readerTapSlopPx || abs(horizontalDrag.y) >= readerTapSlopPx
            if (isDrag || topChromeTap || bottomChromeTap) break

            val now = System.currentTimeMillis()
            // Two releases within 280 ms count as a double tap, and the time is recorded in both
            // cases.
            val isDoubleTap = now - lastReaderTapTime.value <= 280L
            lastReaderTapTime.value = now
            // A single tap flips the controls. A double tap leaves them as they are but closes the
            // panel, and so does any tap that hides the controls.
            if (!isDoubleTap) {
                controlsVisible.value = !controlsVisible.value
            }
            if (!controlsVisible.value || isDoubleTap) {
                readerPanel.value = null
            }
            break
        }
    }
}
