/*
 * Draws the search icon in the caller's tint; like the back and share icons, it has no click
 * handling of its own.
 */
package com.zalrabex.bamquill

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * 阅读页顶部标题栏用的搜索图标。
 */
@Composable
internal fun ReaderChromeSearchIcon(contentColor: Color) {
    // At 21 dp it is one step larger than the 20 dp back and share icons.
    Icon(imageVector = Icons.Default.Search, contentDescription = "搜索", modifier = Modifier.size(21 .dp), tint = contentColor)
}
