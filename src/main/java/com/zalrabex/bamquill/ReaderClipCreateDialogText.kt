/*
 * Renders the selected passage inside the clip-creation dialog as muted, padded text that never
 * grows past five lines.
 */
package com.zalrabex.bamquill

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * 片段创建对话框中展示选中的原文，最多五行，超出部分以省略号结尾。
 */
@Composable
internal fun ReaderClipCreateDialogText(selectedText: String) {
    // With maxLines = 5 and Ellipsis, a long selection is cut at the end of line five and ends
    // with an ellipsis, while short or empty text takes less height.
    Text(text = selectedText, modifier = Modifier.padding(12 .dp), color = MaterialTheme.colorScheme.onSurfaceVariant, overflow = TextOverflow.Ellipsis, maxLines = 5)
}
