/*
 * Draws the share icon in the caller's tint; the tap action is left to whatever wraps it.
 */
package com.zalrabex.bamquill

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * 阅读页顶栏的分享图标。
 */
@Composable
internal fun ReaderChromeShareIcon(contentColor: Color) {
    // The image is the OpenInNew arrow, and contentDescription supplies the label that
    // accessibility services read.
    Icon(imageVector = Icons.Default.OpenInNew, contentDescription = "分享", modifier = Modifier.size(20 .dp), tint = contentColor)
}
