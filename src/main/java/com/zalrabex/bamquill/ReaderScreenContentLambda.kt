package com.zalrabex.bamquill

import androidx.compose.runtime.Composer

/**
 * This holds the first thirty-two arguments of readerScreenContent. Many neighbouring fields share
 * a type, such as the four Longs and the runs of Function1. Swapping two still compiles but feeds
 * the wrong value, so keep the field order the same as the parameter list.
 */
class ReaderScreenContentLambda(
    @JvmField val panel: String,
    @JvmField val item: ContentItem,
    @JvmField val panelHeightFraction: Float,
    @JvmField val readerFont: String,
    @JvmField val searchQuery: String,
    @JvmField val fontSize: Float,
    @JvmField val onFontSizeChange: Function1<*, *>,
    @JvmField val lineHeight: Float,
    @JvmField val onLineHeightChange: Function1<*, *>,
    @JvmField val firstLineIndent: Boolean,
    @JvmField val onFirstLineIndentChange: Function1<*, *>,
    @JvmField val progress: Float,
    @JvmField val onProgressChange: Function1<*, *>,
    @JvmField val readingMode: String,
    @JvmField val onReadingModeChange: Function1<*, *>,
    @JvmField val darkColors: Boolean,
    @JvmField val onDarkColorsChange: Function1<*, *>,
    @JvmField val contentColor: Long,
    @JvmField val mutedColor: Long,
    @JvmField val panelColor: Long,
    @JvmField val accentColor: Long,
    @JvmField val autoCharacterProfiles: Boolean,
    @JvmField val onFontChange: Function1<*, *>,
    @JvmField val onSearchQueryChange: Function1<*, *>,
    @JvmField val characters: List<*>,
    @JvmField val onParagraphOpen: Function1<*, *>,
    @JvmField val onTocEntryClick: Function1<*, *>,
    @JvmField val onClose: Function0<*>,
    @JvmField val onPanelChange: Function1<*, *>,
    @JvmField val mask0: Int,
    @JvmField val mask1: Int,
    @JvmField val mask2: Int
) : Function2<Composer, Int, Any?> {

    override fun invoke(composer: Composer, changed: Int): Any? {
        // The Composer and changed mask come from the caller and are added after the captured
        // values.
        return readerScreenContent(panel, item, panelHeightFraction, readerFont, searchQuery, fontSize, onFontSizeChange, lineHeight, onLineHeightChange, firstLineIndent, onFirstLineIndentChange, progress, onProgressChange, readingMode, onReadingModeChange, darkColors, onDarkColorsChange, contentColor, mutedColor, panelColor, accentColor, autoCharacterProfiles, onFontChange, onSearchQueryChange, characters, onParagraphOpen, onTocEntryClick, onClose, onPanelChange, mask0, mask1, mask2, composer, changed)
    }
}
