/*
 * Builds the four entries of a clip card's dropdown menu: share, edit, pin toggle and delete. Each
 * entry is a Material 3 DropdownMenuItem with a rounded icon, and its click writes false to the
 * shared menuOpen state before calling the matching callback.
 */
package com.zalrabex.bamquill

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.PushPin
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * menuOpen is held as the MutableState object itself, so each onClick's write goes to the same
 * state as any other holder of that object.
 */
internal class ClipCardDropdownContent(
    private val onShare: () -> Unit,
    private val onEdit: () -> Unit,
    private val onTogglePin: () -> Unit,
    private val onDelete: () -> Unit,
    private val menuOpen: MutableState<Boolean>,
    private val clip: Clip,
) {
    // Each item closes the menu before running its action.
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Every icon passes a null contentDescription, so the text label is what describes the
        // entry to accessibility services.
        DropdownMenuItem(
            text = { Text("分享至 …") },
            onClick = { menuOpen.value = false; onShare() },
            leadingIcon = { Icon(Icons.Rounded.Share, contentDescription = null) },
        )
        DropdownMenuItem(
            text = { Text("編輯") },
            onClick = { menuOpen.value = false; onEdit() },
            leadingIcon = { Icon(Icons.Rounded.Edit, contentDescription = null) },
        )
        // Only this entry takes its label from another composable, ClipPinText, which receives the
        // clip; the other three use fixed Text strings.
        DropdownMenuItem(
            text = {
                ClipPinText(clip = clip)
            },
            onClick = { menuOpen.value = false; onTogglePin() },
            leadingIcon = { Icon(Icons.Rounded.PushPin, contentDescription = null) },
        )
        DropdownMenuItem(
            text = { Text("刪除") },
            onClick = { menuOpen.value = false; onDelete() },
            leadingIcon = { Icon(Icons.Rounded.Delete, contentDescription = null) },
        )
    }
}
