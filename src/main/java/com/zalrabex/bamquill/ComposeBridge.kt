package com.zalrabex.bamquill

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer

/** Runs a real @Composable from compiled-form code (Composer passed by hand). */
@Suppress("UNCHECKED_CAST")
internal fun composeWith(composer: Composer, changed: Int, content: @Composable () -> Unit) {
    (content as Function2<Composer, Int, Unit>)(composer, changed)
}

/** Runs compiled-form code from a real @Composable, in its own restart group. */
@Composable
internal fun Compiled(content: (Composer, Int) -> Any?) {
    content(currentComposer, 0)
}
