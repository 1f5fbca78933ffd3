/*
 * Hides the controls, clears the panel, then calls the character-open callback, and can be passed
 * wherever a no-argument function is expected.
 */
package com.zalrabex.bamquill

import androidx.compose.runtime.MutableState

class ReaderCharacterOpenHandler(
    private val onCharacterOpen: () -> Unit,
    private val controlsVisible: MutableState<Boolean>,
    private val readerPanel: MutableState<String?>,
    private val suppressNextChromeToggle: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        controlsVisible.value = false
        readerPanel.value = null
        // The gesture loop clears this flag on the next pointer-up and skips its chrome toggle.
        suppressNextChromeToggle.value = true
        onCharacterOpen()
    }
}
