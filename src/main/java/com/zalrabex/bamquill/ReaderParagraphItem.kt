/*
 * Renders one PDF page row of a lazy list. The entry at the row's position is cast to a page
 * number, which selects the page text, that page's clips and the page shown by PdfPagePreview.
 * Page text prefers the extracted PDF text and falls back to the item's body. Settings are read
 * from MutableState during composition, and three remembered handlers become the preview's
 * callbacks.
 */
package com.zalrabex.bamquill

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.lazy.LazyItemScope

class ReaderParagraphItem(private val items: List<Any?>, private val item: ContentItem, private val clips: List<Clip>, private val readerContentColor: Color, private val readerUsesDarkColors: Boolean, private val onCharacterOpen: () -> Unit, private val readerFont: MutableState<String>, private val readerFontSize: MutableState<Float>, private val readerLineHeight: MutableState<Float>, private val readerFirstIndent: MutableState<Boolean>, private val controlsVisible: MutableState<Boolean>, private val readerPanel: MutableState<String?>, private val suppressNextChromeToggle: MutableState<Boolean>, private val editingClip: MutableState<Clip?>, private val pendingClip: MutableState<PendingReaderClip?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Entries must be Int page numbers; any other type throws ClassCastException.
        val pageIndex = items[index] as Int
        // Example: with three extracted page texts and pageIndex 5, getOrNull gives null, then an
        // empty string, so ifBlank falls back to body[5], or to an empty string if body is also
        // shorter.
        val pageText = item.pdfPageTexts.getOrNull(pageIndex).orEmpty().ifBlank { item.body.getOrNull(pageIndex).orEmpty() }
        // Clips are matched by comparing their paragraphIndex with the page number.
        val pageClips = clips.filter { it.paragraphIndex == pageIndex }
        val readerMutedColor = if (readerUsesDarkColors) Color(0xFF8ECBB8) else Color(0xFF0F594C)
        val localOnCharacterOpen = remember(onCharacterOpen) {
            ReaderCharacterOpenHandler(onCharacterOpen, controlsVisible, readerPanel, suppressNextChromeToggle)
        }
        // Not keyed, so it is built once per slot with the state holders seen at first
        // composition.
        val localOnClipOpen = remember {
            ReaderClipEditHandler(controlsVisible, readerPanel, suppressNextChromeToggle, editingClip)
        }
        // Keyed on pageIndex so a reused slot records the selection against the current page.
        val localOnPdfSelection = remember(pageIndex) {
            ReaderSelectionHandler(pageIndex, controlsVisible, readerPanel, suppressNextChromeToggle, pendingClip)
        }
        // A null localFilePath is passed as an empty string.
        PdfPagePreview(
            localFilePath = item.localFilePath.orEmpty(),
            pageIndex = pageIndex,
            pageText = pageText,
            clips = pageClips,
            readerFont = readerFont.value,
            readerFontSize = readerFontSize.value,
            readerLineHeight = readerLineHeight.value,
            firstLineIndent = readerFirstIndent.value,
            readerContentColor = readerContentColor,
            readerMutedColor = readerMutedColor,
            readerUsesDarkColors = readerUsesDarkColors,
            onCharacterOpen = localOnCharacterOpen,
            onClipOpen = localOnClipOpen,
            onSelectionComplete = localOnPdfSelection
        )
    }
}
