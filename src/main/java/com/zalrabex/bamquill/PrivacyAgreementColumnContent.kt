/*
 * Shows the two agreement entry rows separated by a divider; a tap does nothing but write a page
 * key string into the caller-owned agreementPage state.
 */
package com.zalrabex.bamquill

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * 协议入口：隐私政策与用户协议两行链接，点击后切换到对应的协议页面。
 */
@Composable
internal fun PrivacyAgreementColumnContent(agreementPage: MutableState<String>) {
    Column {
        // Writes the key "privacy", so whatever reads agreementPage must compare against this
        // exact string.
        PrivacyAgreementLinkRow(title = "隐私政策", subtitle = "了解我们如何收集、使用和保护信息", onClick = { agreementPage.value = "privacy" })
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        // Writes the key "terms"; a new agreement row needs its own key, and that key must be
        // handled wherever agreementPage is read.
        PrivacyAgreementLinkRow(title = "用户协议", subtitle = "了解青简阅读器的服务规则", onClick = { agreementPage.value = "terms" })
    }
}
