package com.zalrabex.bamquill

import androidx.compose.runtime.Composer

class MainActivityKtExternalSyntheticLambda0(
    @JvmField val `f$0`: String,
    @JvmField val `f$1`: ReaderProgressSnapshot,
    @JvmField val `f$2`: Long,
    @JvmField val `f$3`: Long,
    @JvmField val `f$4`: Long,
    @JvmField val `f$5`: Long,
    @JvmField val `f$6`: Function0<*>,
    @JvmField val `f$7`: Function1<*, *>,
    @JvmField val `f$8`: Function0<*>,
    @JvmField val `f$9`: Int
) : Function2<Composer, Int, Any?> {

    override fun invoke(composer: Composer, changed: Int): Any? {
        // Every field is passed by position. The four Long fields share a type, so swapping two
        // still compiles, but their order must match readerProgressOverlayContent.
        return readerProgressOverlayContent(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, composer, changed)
    }
}
