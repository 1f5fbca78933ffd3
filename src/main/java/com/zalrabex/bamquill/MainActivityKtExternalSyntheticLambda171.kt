package com.zalrabex.bamquill

import androidx.compose.runtime.Composer

class MainActivityKtExternalSyntheticLambda171(
    @JvmField val `f$0`: String,
    @JvmField val `f$1`: List<*>,
    @JvmField val `f$2`: String,
    @JvmField val `f$3`: Float,
    @JvmField val `f$4`: Float,
    @JvmField val `f$5`: Boolean,
    @JvmField val `f$6`: Long,
    @JvmField val `f$7`: Long,
    @JvmField val `f$8`: Function0<*>,
    @JvmField val `f$9`: Function1<*, *>,
    @JvmField val `f$10`: Function1<*, *>,
    @JvmField val `f$11`: Boolean,
    @JvmField val `f$12`: Int,
    @JvmField val `f$13`: Int,
    @JvmField val `f$14`: Int
) : Function2<Composer, Int, Any?> {

    override fun invoke(composer: Composer, changed: Int): Any? {
        // The Composer and changed arguments come last, after the fifteen captured values. A new
        // parameter in pillSelectOptionsContent needs a field in the same position here.
        return pillSelectOptionsContent(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, composer, changed)
    }
}
