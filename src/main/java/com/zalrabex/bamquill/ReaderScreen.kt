package com.zalrabex.bamquill

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The reader for one item; BamquillApp shows it while an item is open for reading. clips are all
 * clips (the reader keeps those of this item); onSaveClip adds a clip or replaces the one with its id.
 */
@Composable
internal fun BamquillReader(
    item: ContentItem,
    clips: List<Clip>,
    targetParagraphIndex: Int?,
    autoCharacterProfiles: Boolean,
    onBack: () -> Unit,
    onSaveClip: (Clip) -> Unit,
    onShare: (ContentItem) -> Unit,
    onMessage: (String) -> Unit,
) {
    Column(Modifier.padding(16.dp)) {
        TextButton(onClick = onBack) { Text("返回") }
        Text(item.title)
    }
}
