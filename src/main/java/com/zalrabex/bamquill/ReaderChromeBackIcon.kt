/*
 * Draws a 20 dp back-arrow icon in the caller's tint; it handles no clicks, so any action comes
 * from its container.
 */
package com.zalrabex.bamquill

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * 阅读页顶栏的返回图标，用于返回内容库。
 */
@Composable
internal fun ReaderChromeBackIcon(contentColor: Color) {
    // The non-null contentDescription makes accessibility services announce this icon instead of
    // skipping it.
    Icon(imageVector = Icons.Default.ArrowBack, contentDescription = "返回内容库", modifier = Modifier.size(20 .dp), tint = contentColor)
}
