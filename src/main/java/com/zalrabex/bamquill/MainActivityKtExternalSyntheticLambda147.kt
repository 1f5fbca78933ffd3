package com.zalrabex.bamquill

import androidx.compose.runtime.Composer

class MainActivityKtExternalSyntheticLambda147(
    @JvmField val `f$0`: String,
    @JvmField val `f$1`: Int,
    @JvmField val `f$2`: String,
    @JvmField val `f$3`: List<*>,
    @JvmField val `f$4`: String,
    @JvmField val `f$5`: Float,
    @JvmField val `f$6`: Float,
    @JvmField val `f$7`: Boolean,
    @JvmField val `f$8`: Long,
    @JvmField val `f$9`: Long,
    @JvmField val `f$10`: Boolean,
    @JvmField val `f$11`: Function0<*>,
    @JvmField val `f$12`: Function1<*, *>,
    @JvmField val `f$13`: Function1<*, *>,
    @JvmField val `f$14`: Boolean,
    @JvmField val `f$15`: Int,
    @JvmField val `f$16`: Int,
    @JvmField val `f$17`: Int
) : Function2<Composer, Int, Any?> {

    override fun invoke(composer: Composer, changed: Int): Any? {
        // The eighteen captured values go before the Composer and changed arguments. Neighbouring
        // Float, Long and Int pairs would compile if swapped, so keep pillSelectContent's order.
        return pillSelectContent(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, `f$16`, `f$17`, composer, changed)
    }
}
