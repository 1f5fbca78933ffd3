/*
 * Draws a small 11 sp tag label whose text color is picked from two fixed values by the darkMode
 * flag.
 */
package com.zalrabex.bamquill

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 封面上的标签文字，颜色随深色模式切换。
 */
@Composable
internal fun ReaderCoverTagText(darkMode: Boolean, tag: String) {
    // Color(Long) reads each literal as a packed ARGB value; darkMode true picks the first and
    // false picks the second, so changing one mode's color leaves the other untouched.
    Text(text = tag, modifier = Modifier.padding(horizontal = 8 .dp, vertical = 4 .dp), color = Color( if (darkMode) 4293390057L else 4281684554L), fontSize = 11 .sp)
}
