/*
 * Takes a clip, hides the controls and any panel, then puts the clip into editingClip so the edit
 * state holds it.
 */
package com.zalrabex.bamquill

import androidx.compose.runtime.MutableState

class ReaderClipEditHandler(
    private val controlsVisible: MutableState<Boolean>,
    private val readerPanel: MutableState<String?>,
    private val suppressNextChromeToggle: MutableState<Boolean>,
    private val editingClip: MutableState<Clip?>
) : (Clip) -> Unit {
    override fun invoke(clip: Clip) {
        controlsVisible.value = false
        readerPanel.value = null
        // Stops the release that ends this interaction from toggling the chrome back on.
        suppressNextChromeToggle.value = true
        editingClip.value = clip
    }
}
