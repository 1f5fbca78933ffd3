/*
 * Turns a saved imported file and its parse results into a ContentItem for the library.
 * toContentItem normalizes the extension, splits text into body pages and picks a type label. It
 * then builds the summary and status from convertedToPdf, then text, then PDF pages, in that
 * priority. The label, summary, tag and id-prefix defaults can be overridden so other import paths
 * can reuse the conversion.
 */
package com.zalrabex.bamquill

import androidx.compose.ui.graphics.ImageBitmap
import java.io.File
import kotlin.io.extension
import kotlin.io.nameWithoutExtension
import kotlin.math.roundToInt

data class BrowserImportedFile(
    val fileName: String,
    val mimeType: String,
    val sizeBytes: Long,
    val savedFile: File,
    val sourceExtension: String,
    val convertedToPdf: Boolean = false,
    val parsedText: String?,
    val parseStatus: String,
    val cover: ImageBitmap?,
    val toc: List<BookTocEntry>,
    val pdfPageCount: Int = 0,
    val pdfPageTexts: List<String> = emptyList(),
    val sourceLabel: String = "浏览器文件导入",
    val summaryPrefix: String = "已通过浏览器导入",
    val sourceTag: String = "浏览器导入",
    val idPrefix: String = "browser"
) {
    fun toContentItem(): ContentItem {
        // The given extension wins, and the saved file's extension is used only when it is blank;
        // this affects only the type label, since the PDF checks below always read the saved file.
        val normalizedExtension = sourceExtension.lowercase().ifBlank {
            savedFile.extension.lowercase()
        }
        val hasText = !parsedText.isNullOrBlank()
        val isPdf = savedFile.extension.equals("pdf", ignoreCase = true)
        // A PDF counts as having pages only when pdfPageCount is positive; a zero count falls
        // through to the generic branches.
        val hasPdfPages = isPdf && pdfPageCount > 0
        val textPages = if (hasText) {
            if (pdfPageTexts.isNotEmpty() && isPdf) {
                // Per-page texts are preferred for PDFs; if every page is blank, the parsed text
                // is split on blank lines instead, e.g. "a\n \nb" gives ["a", "b"].
                pdfPageTexts.filter { it.isNotBlank() }.ifEmpty {
                    parsedText!!.split(Regex("""\n\s*\n""")).map { it.trim() }.filter { it.isNotBlank() }
                }
            } else {
                parsedText!!.split(Regex("""\n\s*\n""")).map { it.trim() }.filter { it.isNotBlank() }
            }
        } else {
            (if (hasPdfPages) {
                // A PDF with pages but no text gets no paragraphs; its content is reached through
                // localFilePath.
                emptyList()
            } else {
                listOf("$fileName 已通过浏览器文件传输导入。此格式将在正式客户端中解析和阅读。")
            }).map { it.trim() }
                .filter { it.isNotBlank() }.ifEmpty { listOfNotNull(parsedText?.trim()) }
        }
        val typeLabel = when (normalizedExtension) {
            "txt", "md", "markdown" -> "文件"
            "pdf" -> "PDF"
            "epub" -> "EPUB"
            "mobi" -> "MOBI"
            "azw" -> "AZW"
            "azw3" -> "AZW3"
            "fb2" -> "FB2"
            "doc", "docx", "rtf" -> "Word"
            "mp3", "m4a", "aac", "wav", "flac" -> "音频"
            "mp4", "mkv", "avi", "mov" -> "视频"
            "jpg", "jpeg", "png", "webp" -> "截图"
            else -> "文件"
        }
        // Size is shown in KB rounded to the nearest whole number, e.g. 1536 bytes is 1.5 and
        // becomes 2 KB.
        val summary = if (convertedToPdf && hasText) {
            "$summaryPrefix ${(sizeBytes / 1024f).roundToInt()} KB，$parseStatus，Word 已转换为 PDF，可直接预览原始排版。"
        } else if (convertedToPdf) {
            "$summaryPrefix ${(sizeBytes / 1024f).roundToInt()} KB，$parseStatus，Word 已转换为 PDF，可直接预览原始排版。"
        } else if (hasText) {
            "$summaryPrefix ${(sizeBytes / 1024f).roundToInt()} KB，$parseStatus，已建立本地搜索索引。"
        } else if (hasPdfPages) {
            "$summaryPrefix ${(sizeBytes / 1024f).roundToInt()} KB，$parseStatus，暂无文字索引，可直接预览 PDF 原页。"
        } else {
            "$summaryPrefix ${(sizeBytes / 1024f).roundToInt()} KB，文件已保存到本机私有目录，暂未解析出可阅读正文。"
        }
        // Status follows the same priority as the summary: conversion first, then text, then PDF
        // pages.
        val status = if (convertedToPdf) {
            "PDF预览"
        } else if (hasText) {
            "可阅读"
        } else if (hasPdfPages) {
            "原页预览"
        } else {
            "待解析"
        }
        return ContentItem(
            id = "$idPrefix-${savedFile.nameWithoutExtension}-${savedFile.lastModified()}",
            title = fileName,
            type = typeLabel,
            source = sourceLabel,
            progress = 0,
            summary = summary,
            body = textPages,
            tags = listOf(sourceTag, typeLabel, status),
            cover = cover,
            toc = toc,
            localFilePath = if (hasPdfPages) savedFile.absolutePath else null,
            pdfPageCount = pdfPageCount,
            pdfPageTexts = pdfPageTexts,
            updated = "刚刚"
        )
    }
}
