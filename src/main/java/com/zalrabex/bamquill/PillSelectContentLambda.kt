package com.zalrabex.bamquill

import androidx.compose.runtime.Composer

class PillSelectContentLambda(
    @JvmField val label: String,
    @JvmField val minWidthDp: Int,
    @JvmField val selected: String,
    @JvmField val options: List<*>,
    @JvmField val description: String,
    @JvmField val textSizeSp: Float,
    @JvmField val cornerDp: Float,
    @JvmField val expanded: Boolean,
    @JvmField val contentColor: Long,
    @JvmField val accentColor: Long,
    @JvmField val darkColors: Boolean,
    @JvmField val onToggle: Function0<*>,
    @JvmField val onSelect: Function1<*, *>,
    @JvmField val displayName: Function1<*, *>,
    @JvmField val enabled: Boolean,
    @JvmField val mask0: Int,
    @JvmField val mask1: Int,
    @JvmField val mask2: Int
) : Function2<Composer, Int, Any?> {

    override fun invoke(composer: Composer, changed: Int): Any? {
        // The eighteen captured values go before the Composer and changed arguments. Neighbouring
        // Float, Long and Int pairs would compile if swapped, so keep pillSelectContent's order.
        return pillSelectContent(label, minWidthDp, selected, options, description, textSizeSp, cornerDp, expanded, contentColor, accentColor, darkColors, onToggle, onSelect, displayName, enabled, mask0, mask1, mask2, composer, changed)
    }
}
