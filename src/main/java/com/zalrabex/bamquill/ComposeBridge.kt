package com.zalrabex.bamquill

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer

/** Runs a real @Composable from code written in compiled form (Composer and changed passed by hand). */
@Suppress("UNCHECKED_CAST")
internal fun composeWith(composer: Composer, changed: Int, content: @Composable () -> Unit) {
    (content as Function2<Composer, Int, Unit>)(composer, changed)
}

/** Shows code written in compiled form from a real @Composable; its own restart group keeps the slot table aligned. */
@Composable
internal fun Compiled(content: (Composer, Int) -> Any?) {
    content(currentComposer, 0)
}
