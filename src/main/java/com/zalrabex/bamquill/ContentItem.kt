/*
 * Holds one item's metadata, text, cover and optional PDF and table-of-contents data as an
 * immutable record.
 */
package com.zalrabex.bamquill

import androidx.compose.ui.graphics.ImageBitmap

/**
 * searchIndex is computed from title, summary, tags, body and source at construction, so copy()
 * keeps the old index unless one is passed.
 */
data class ContentItem(
    val id: String,
    val title: String,
    val type: String,
    val source: String,
    val progress: Int,
    val summary: String,
    val body: List<String>,
    val tags: List<String>,
    val cover: ImageBitmap? = null,
    val toc: List<BookTocEntry> = emptyList(),
    val localFilePath: String? = null,
    val pdfPageCount: Int = 0,
    val pdfPageTexts: List<String> = emptyList(),
    val searchIndex: String = buildContentSearchIndex(title, summary, tags, body, source),
    val updated: String = "刚刚",
    val pinned: Boolean = false
)
