/*
 * Renders one paragraph row of a lazy list. It looks up the text by index, keeps only the clips
 * tied to that paragraph, and wraps ReaderParagraph in a Box that gets a background and padding
 * when the shared highlighted index equals this row. Reader settings are read from MutableState
 * during composition, so a change to any of them recomposes the row. Three remembered handlers,
 * built from the shared panel and clip state, become ReaderParagraph's callbacks.
 */
package com.zalrabex.bamquill

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Holds the state holders themselves rather than their values, so each row reads the current
 * settings when it composes.
 */
class ReaderParagraphIndexedItem(private val items: List<String>, private val highlightedParagraphIndex: MutableState<Int?>, private val clips: List<Clip>, private val readerContentColor: Color, private val readerUsesDarkColors: Boolean, private val onCharacterOpen: () -> Unit, private val readerFont: MutableState<String>, private val readerFontSize: MutableState<Float>, private val readerLineHeight: MutableState<Float>, private val readerFirstIndent: MutableState<Boolean>, private val controlsVisible: MutableState<Boolean>, private val readerPanel: MutableState<String?>, private val suppressNextChromeToggle: MutableState<Boolean>, private val editingClip: MutableState<Clip?>, private val pendingClip: MutableState<PendingReaderClip?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, paragraphIndex: Int) {
        // Throws if paragraphIndex is outside items.
        val paragraph = items[paragraphIndex]
        // A null highlight matches no row, so nothing is highlighted.
        val isHighlighted = highlightedParagraphIndex.value == paragraphIndex
        // Gives an empty list when no clip belongs to this paragraph.
        val paragraphClips = clips.filter { it.paragraphIndex == paragraphIndex }
        val readerMutedColor = if (readerUsesDarkColors) Color(0xFF8ECBB8) else Color(0xFF0F594C)
        // Rebuilt only when onCharacterOpen changes identity; otherwise the same handler is kept
        // across recompositions.
        val localOnCharacterOpen = remember(onCharacterOpen) {
            ReaderPanelCharacterOpenHandler(onCharacterOpen, controlsVisible, readerPanel, suppressNextChromeToggle)
        }
        // Has no key, so it is built once per slot and keeps the state holders from the first
        // composition.
        val localOnClipOpen = remember {
            ReaderPanelClipEditHandler(controlsVisible, readerPanel, suppressNextChromeToggle, editingClip)
        }
        // Keyed on paragraphIndex so a slot reused for another paragraph gets a handler bound to
        // the new index.
        val localOnSelection = remember(paragraphIndex) {
            ReaderPanelSelectionHandler(paragraphIndex, controlsVisible, readerPanel, suppressNextChromeToggle, pendingClip)
        }
        Box(modifier = Modifier.fillMaxWidth().background(if (isHighlighted) Color(0x33177863) else Color.Transparent, RoundedCornerShape(8.dp)).padding(vertical = if (isHighlighted) 6.dp else 0.dp)) {
            ReaderParagraph(
                paragraph = paragraph,
                clips = paragraphClips,
                readerFont = readerFont.value,
                readerFontSize = readerFontSize.value,
                readerLineHeight = readerLineHeight.value,
                firstLineIndent = readerFirstIndent.value,
                readerContentColor = readerContentColor,
                readerMutedColor = readerMutedColor,
                onCharacterOpen = localOnCharacterOpen,
                onClipOpen = localOnClipOpen,
                onSelectionComplete = localOnSelection
            )
        }
    }
}
