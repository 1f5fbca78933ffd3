package com.zalrabex.bamquill

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class MainActivityKtExternalSyntheticLambda41(
    @JvmField val `f$0`: CoroutineScope,
    @JvmField val `f$1`: MutableState<*>,
    @JvmField val `f$2`: MutableState<*>,
    @JvmField val `f$3`: LazyListState,
    @JvmField val `f$4`: ContentItem,
    @JvmField val `f$5`: MutableState<*>,
    @JvmField val `f$6`: MutableState<*>,
    @JvmField val `f$7`: MutableState<*>
) : Function1<Int, Any?> {

    override fun invoke(index: Int): Any? {
        // The entry index is the only per-call input. The scope, list state, item and mutable
        // states are fixed when the instance is created.
        return tocListOnEntryClick(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, index)
    }
}
