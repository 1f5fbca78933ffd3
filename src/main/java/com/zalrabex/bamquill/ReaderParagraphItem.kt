package com.zalrabex.bamquill

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.lazy.LazyItemScope

class ReaderParagraphItem(private val items: List<Any?>, private val item: ContentItem, private val clips: List<Clip>, private val readerContentColor: Color, private val readerUsesDarkColors: Boolean, private val onCharacterOpen: () -> Unit, private val readerFont: MutableState<String>, private val readerFontSize: MutableState<Float>, private val readerLineHeight: MutableState<Float>, private val readerFirstIndent: MutableState<Boolean>, private val controlsVisible: MutableState<Boolean>, private val readerPanel: MutableState<String?>, private val suppressNextChromeToggle: MutableState<Boolean>, private val editingClip: MutableState<Clip?>, private val pendingClip: MutableState<PendingReaderClip?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, pageIndex: Int) {
        // Entries in items are page indices, so a non-Int entry throws ClassCastException here.
        val paragraphIndex = items[pageIndex] as Int
        val localPdfPath = item.localFilePath.orEmpty()
        // Extracted PDF text wins; missing or blank page text falls back to the body paragraph at
        // the same index, else empty.
        val pageText = item.pdfPageTexts.getOrNull(paragraphIndex).orEmpty().ifBlank { item.body.getOrNull(paragraphIndex).orEmpty() }
        // Only clips on this page reach the preview.
        val pageClips = clips.filter { it.paragraphIndex == paragraphIndex }
        val rFont = readerFont.value
        val rFontSize = readerFontSize.value
        val rLineHeight = readerLineHeight.value
        val rFirstIndent = readerFirstIndent.value
        val rMutedColor = if (readerUsesDarkColors) androidx.compose.ui.graphics.Color(0xFF8ECBB8) else androidx.compose.ui.graphics.Color(0xFF0F594C)
        // Keyed on onCharacterOpen so a new callback replaces the cached lambda.
        val localOnCharacterOpen = remember(onCharacterOpen) {
            ReaderCharacterOpenHandler(onCharacterOpen, controlsVisible, readerPanel, suppressNextChromeToggle)
        }
        // Unkeyed because it only writes the captured state holders; the clip comes in as an
        // argument.
        val localOnClipOpen = remember {
            ReaderClipEditHandler(controlsVisible, readerPanel, suppressNextChromeToggle, editingClip)
        }
        // Keyed on paragraphIndex so a reused slot records the selection against the current page.
        val localOnPdfSelection = remember(paragraphIndex) {
            ReaderSelectionHandler(paragraphIndex, controlsVisible, readerPanel, suppressNextChromeToggle, pendingClip)
        }
        PdfPagePreview(
            localFilePath = localPdfPath,
            pageIndex = paragraphIndex,
            pageText = pageText,
            clips = pageClips,
            readerFont = rFont,
            readerFontSize = rFontSize,
            readerLineHeight = rLineHeight,
            firstLineIndent = rFirstIndent,
            readerContentColor = readerContentColor,
            readerMutedColor = rMutedColor,
            readerUsesDarkColors = readerUsesDarkColors,
            onCharacterOpen = localOnCharacterOpen,
            onClipOpen = localOnClipOpen,
            onSelectionComplete = localOnPdfSelection
        )
    }
}
