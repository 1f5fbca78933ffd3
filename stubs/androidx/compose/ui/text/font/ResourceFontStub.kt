// Stand-in for Compose's Android-only Font(resId) (not in the desktop artifacts): the font file is
// read from the app's own resources (res/font/...) when first drawn, as a desktop Font.
package androidx.compose.ui.text.font

import android.app.ActivityThread

fun Font(resId: Int, weight: FontWeight = FontWeight.Normal, style: FontStyle = FontStyle.Normal): Font =
    androidx.compose.ui.text.platform.Font("android-res-$resId", {
        ActivityThread.currentApplication().resources.openRawResource(resId).use { it.readBytes() }
    }, weight, style)
