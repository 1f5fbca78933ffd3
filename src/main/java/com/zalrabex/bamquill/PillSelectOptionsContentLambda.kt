package com.zalrabex.bamquill

import androidx.compose.runtime.Composer

class PillSelectOptionsContentLambda(
    @JvmField val label: String,
    @JvmField val options: List<*>,
    @JvmField val selected: String,
    @JvmField val textSizeSp: Float,
    @JvmField val cornerDp: Float,
    @JvmField val expanded: Boolean,
    @JvmField val contentColor: Long,
    @JvmField val accentColor: Long,
    @JvmField val onDismiss: Function0<*>,
    @JvmField val onSelect: Function1<*, *>,
    @JvmField val displayName: Function1<*, *>,
    @JvmField val enabled: Boolean,
    @JvmField val mask0: Int,
    @JvmField val mask1: Int,
    @JvmField val mask2: Int
) : Function2<Composer, Int, Any?> {

    override fun invoke(composer: Composer, changed: Int): Any? {
        // The Composer and changed arguments come last, after the fifteen captured values. A new
        // parameter in pillSelectOptionsContent needs a field in the same position here.
        return pillSelectOptionsContent(label, options, selected, textSizeSp, cornerDp, expanded, contentColor, accentColor, onDismiss, onSelect, displayName, enabled, mask0, mask1, mask2, composer, changed)
    }
}
