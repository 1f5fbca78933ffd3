package com.zalrabex.bamquill

import android.widget.TextView

class PillSelectTextViewUpdateLambda(
    @JvmField val selected: String,
    @JvmField val options: List<*>,
    @JvmField val textColor: Int,
    @JvmField val backgroundColor: Int,
    @JvmField val horizontalPaddingPx: Int,
    @JvmField val expanded: Boolean,
    @JvmField val textSizeSp: Float,
    @JvmField val letterSpacing: Float,
    @JvmField val description: String,
    @JvmField val maxLines: Int,
    @JvmField val enabled: Boolean,
    @JvmField val onToggle: Function0<*>,
    @JvmField val onSelect: Function1<*, *>,
    @JvmField val displayName: Function1<*, *>
) : Function1<TextView, Any?> {

    override fun invoke(textView: TextView): Any? {
        // The given TextView is the only per-call input. The captured values stay fixed, so a new
        // value needs a new instance.
        return pillSelectTextViewUpdate(selected, options, textColor, backgroundColor, horizontalPaddingPx, expanded, textSizeSp, letterSpacing, description, maxLines, enabled, onToggle, onSelect, displayName, textView)
    }
}
