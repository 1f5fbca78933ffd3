package com.zalrabex.bamquill

import androidx.compose.runtime.Composer

/**
 * This holds the first thirty-two arguments of readerScreenContent. Many neighbouring fields share
 * a type, such as the four Longs and the runs of Function1. Swapping two still compiles but feeds
 * the wrong value, so keep the field order the same as the parameter list.
 */
class MainActivityKtExternalSyntheticLambda200(
    @JvmField val `f$0`: String,
    @JvmField val `f$1`: ContentItem,
    @JvmField val `f$2`: Float,
    @JvmField val `f$3`: String,
    @JvmField val `f$4`: String,
    @JvmField val `f$5`: Float,
    @JvmField val `f$6`: Function1<*, *>,
    @JvmField val `f$7`: Float,
    @JvmField val `f$8`: Function1<*, *>,
    @JvmField val `f$9`: Boolean,
    @JvmField val `f$10`: Function1<*, *>,
    @JvmField val `f$11`: Float,
    @JvmField val `f$12`: Function1<*, *>,
    @JvmField val `f$13`: String,
    @JvmField val `f$14`: Function1<*, *>,
    @JvmField val `f$15`: Boolean,
    @JvmField val `f$16`: Function1<*, *>,
    @JvmField val `f$17`: Long,
    @JvmField val `f$18`: Long,
    @JvmField val `f$19`: Long,
    @JvmField val `f$20`: Long,
    @JvmField val `f$21`: Boolean,
    @JvmField val `f$22`: Function1<*, *>,
    @JvmField val `f$23`: Function1<*, *>,
    @JvmField val `f$24`: List<*>,
    @JvmField val `f$25`: Function1<*, *>,
    @JvmField val `f$26`: Function1<*, *>,
    @JvmField val `f$27`: Function0<*>,
    @JvmField val `f$28`: Function1<*, *>,
    @JvmField val `f$29`: Int,
    @JvmField val `f$30`: Int,
    @JvmField val `f$31`: Int
) : Function2<Composer, Int, Any?> {

    override fun invoke(composer: Composer, changed: Int): Any? {
        // The Composer and changed mask come from the caller and are added after the captured
        // values.
        return readerScreenContent(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, `f$16`, `f$17`, `f$18`, `f$19`, `f$20`, `f$21`, `f$22`, `f$23`, `f$24`, `f$25`, `f$26`, `f$27`, `f$28`, `f$29`, `f$30`, `f$31`, composer, changed)
    }
}
