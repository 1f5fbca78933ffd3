package com.zalrabex.bamquill

import androidx.compose.runtime.Composer

class ReaderProgressOverlayContentLambda(
    @JvmField val title: String,
    @JvmField val snapshot: ReaderProgressSnapshot,
    @JvmField val contentColor: Long,
    @JvmField val mutedColor: Long,
    @JvmField val backgroundColor: Long,
    @JvmField val accentColor: Long,
    @JvmField val onPrevious: Function0<*>,
    @JvmField val onPanelOpen: Function1<*, *>,
    @JvmField val onNext: Function0<*>,
    @JvmField val mask: Int
) : Function2<Composer, Int, Any?> {

    override fun invoke(composer: Composer, changed: Int): Any? {
        // Every field is passed by position. The four Long fields share a type, so swapping two
        // still compiles, but their order must match readerProgressOverlayContent.
        return readerProgressOverlayContent(title, snapshot, contentColor, mutedColor, backgroundColor, accentColor, onPrevious, onPanelOpen, onNext, mask, composer, changed)
    }
}
