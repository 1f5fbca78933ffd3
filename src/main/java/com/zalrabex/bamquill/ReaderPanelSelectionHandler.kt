/*
 * Takes selected text, hides the controls and panel, and records a pending clip that pairs the
 * text with this handler's index.
 */
package com.zalrabex.bamquill

import androidx.compose.runtime.MutableState

class ReaderPanelSelectionHandler(
    private val index: Int,
    private val controlsVisible: MutableState<Boolean>,
    private val readerPanel: MutableState<String?>,
    private val suppressNextChromeToggle: MutableState<Boolean>,
    private val pendingClip: MutableState<PendingReaderClip?>
) : (String) -> Unit {
    override fun invoke(selectedText: String) {
        controlsVisible.value = false
        readerPanel.value = null
        suppressNextChromeToggle.value = true
        // The index is fixed when the handler is built, so each instance always tags clips with
        // the same position.
        pendingClip.value = PendingReaderClip(selectedText, index)
    }
}
