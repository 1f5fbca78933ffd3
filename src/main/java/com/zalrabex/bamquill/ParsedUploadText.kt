/*
 * Parse result of an upload: nullable text and cover, a status, plus contents and PDF page data
 * defaulting to empty or zero.
 */
package com.zalrabex.bamquill

import androidx.compose.ui.graphics.ImageBitmap

internal data class ParsedUploadText(
    val text: String?,
    val status: String,
    val cover: ImageBitmap?,
    val toc: List<BookTocEntry> = emptyList(),
    val pdfPageCount: Int = 0,
    val pdfPageTexts: List<String> = emptyList()
)
