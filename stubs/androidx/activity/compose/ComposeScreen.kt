// Stand-in for androidx.activity.compose's setContent: the content is composed in an off-screen
// ImageComposeScene (Compose desktop) on the main looper, which the host renders and taps.
package androidx.activity.compose

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.Dispatchers
import org.jetbrains.skia.EncodedImageFormat

/** A phone-sized screen: 360 x 780 dp at density 2. */
class ComposeScreen(context: Context, content: @Composable () -> Unit) : AutoCloseable {
    val width = 720
    val height = 1560
    private var frameTime = 0L
    val scene = ImageComposeScene(width, height, Density(2f), Dispatchers.Main) {
        CompositionLocalProvider(LocalContext provides context, content = content)
    }

    /** Recomposes, lays out and draws one frame; returns it as PNG bytes. */
    fun renderPng(): ByteArray {
        frameTime += 16_000_000L
        return scene.render(frameTime).encodeToData(EncodedImageFormat.PNG)!!.bytes
    }

    /** Runs one frame without encoding it. */
    fun frame() {
        frameTime += 16_000_000L
        scene.render(frameTime)
    }

    /** Presses and releases at a point given in pixels. */
    fun tap(x: Float, y: Float) {
        scene.sendPointerEvent(PointerEventType.Press, Offset(x, y))
        scene.sendPointerEvent(PointerEventType.Release, Offset(x, y))
    }

    override fun close() = scene.close()
}

fun ComponentActivity.setContent(parent: CompositionContext? = null, content: @Composable () -> Unit) {
    composeScreen?.close()
    composeScreen = ComposeScreen(this, content)
}
