/*
 * Builds the app's light Material 3 theme: a green-accented palette mapped onto a lightColorScheme
 * and six SansSerif text styles, both passed to MaterialTheme around the given content. One extra
 * paper tone is exported as ReaderPaper instead of being placed in the scheme.
 */
package com.zalrabex.bamquill

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

private val Bamboo = Color(0xFF177863)
private val BambooDeep = Color(0xFF0F594C)
private val BambooPale = Color(0xFFDCECE5)
private val Page = Color(0xFFEEF4F0)
private val Surface = Color(0xFFFBFCF9)
private val Ink = Color(0xFF17221D)
private val Muted = Color(0xFF61706A)
private val Line = Color(0xFFD6E1DA)
private val Paper = Color(0xFFFBF9EC)

/**
 * Only the listed roles are overridden; the others, such as secondary and error, keep the
 * lightColorScheme defaults.
 */
private val BamquillColors = lightColorScheme(
    primary = Bamboo,
    onPrimary = Color.White,
    primaryContainer = BambooPale,
    onPrimaryContainer = BambooDeep,
    background = Page,
    onBackground = Ink,
    surface = Surface,
    onSurface = Ink,
    surfaceVariant = Color(0xFFF3F7F2),
    onSurfaceVariant = Muted,
    outline = Line,
)

/**
 * Paper has no scheme role, so code that needs it reads this value and not
 * MaterialTheme.colorScheme.
 */
internal val ReaderPaper = Paper

@Composable
internal fun BamquillTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = BamquillColors,
        typography = Typography(
            headlineMedium = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.SansSerif),
            titleLarge = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.SansSerif),
            titleMedium = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.SansSerif),
            bodyMedium = TextStyle(fontSize = 13.sp, fontFamily = FontFamily.SansSerif, lineHeight = 20.sp),
            bodySmall = TextStyle(fontSize = 12.sp, fontFamily = FontFamily.SansSerif),
            labelMedium = TextStyle(fontSize = 12.sp, fontFamily = FontFamily.SansSerif),
        ),
        content = content,
    )
}
