/*
 * Renders one row of a lazy list by index: it looks up the clip in items and gives a ClipCard
 * callbacks bound to that clip.
 */
package com.zalrabex.bamquill

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ClipsScreenItemContent(
    private val items: List<Clip>,
    private val onOpenClip: (Clip) -> Unit,
    private val onEdit: (Clip) -> Unit,
    private val onTogglePin: (String) -> Unit,
    private val onDelete: (String) -> Unit,
    private val onShare: (Clip) -> Unit,
    private val onMessage: (Clip) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within 0 until items.size, or the lookup throws
        // IndexOutOfBoundsException.
        val clip = items[index]
        ClipCard(
            clip = clip,
            onOpen = { onOpenClip(clip) },
            onEdit = { onEdit(clip) },
            onTogglePin = { onTogglePin(clip.id) },
            onDelete = { onDelete(clip.id) },
            onShare = { onShare(clip) },
            onMessage = onMessage,
        )
    }
}
