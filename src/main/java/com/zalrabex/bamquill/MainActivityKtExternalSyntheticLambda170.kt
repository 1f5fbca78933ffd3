package com.zalrabex.bamquill

import android.widget.TextView

class MainActivityKtExternalSyntheticLambda170(
    @JvmField val `f$0`: String,
    @JvmField val `f$1`: List<*>,
    @JvmField val `f$2`: Int,
    @JvmField val `f$3`: Int,
    @JvmField val `f$4`: Int,
    @JvmField val `f$5`: Boolean,
    @JvmField val `f$6`: Float,
    @JvmField val `f$7`: Float,
    @JvmField val `f$8`: String,
    @JvmField val `f$9`: Int,
    @JvmField val `f$10`: Boolean,
    @JvmField val `f$11`: Function0<*>,
    @JvmField val `f$12`: Function1<*, *>,
    @JvmField val `f$13`: Function1<*, *>
) : Function1<TextView, Any?> {

    override fun invoke(textView: TextView): Any? {
        // The given TextView is the only per-call input. The captured values stay fixed, so a new
        // value needs a new instance.
        return pillSelectTextViewUpdate(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, textView)
    }
}
