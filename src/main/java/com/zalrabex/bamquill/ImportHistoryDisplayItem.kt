/*
 * Holds one import-history row ready to show; contentId defaults to null and openMode to Detail
 * when omitted.
 */
package com.zalrabex.bamquill

import androidx.compose.ui.graphics.vector.ImageVector

internal data class ImportHistoryDisplayItem(
    val title: String,
    val type: String,
    val detail: String,
    val createdAt: String,
    val state: String,
    val icon: ImageVector,
    val canView: Boolean,
    val contentId: String? = null,
    val openMode: ImportHistoryOpenMode = ImportHistoryOpenMode.Detail
)
