/*
 * Enumerates four app tabs, each paired with a Chinese title string.
 */
package com.zalrabex.bamquill

internal enum class AppTab(val title: String) {
    Library("内容库"),
    Clips("摘录"),
    Import("导入"),
    Settings("设置")
}
