// Stand-in for androidx.activity.compose's setContent: the content is composed in an off-screen
// Compose desktop scene on the main looper, which the host renders, taps and types into.
package androidx.activity.compose

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.graphics.asComposeCanvas
import androidx.compose.ui.platform.PlatformContext
import androidx.compose.ui.platform.WindowInfo
import androidx.compose.ui.scene.CanvasLayersComposeScene
import androidx.compose.ui.scene.ComposeSceneContext
import androidx.compose.ui.semantics.SemanticsOwner
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import org.jetbrains.skia.Color
import org.jetbrains.skia.Surface
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.Dispatchers
import org.jetbrains.skia.EncodedImageFormat

/** A 360 x 780 dp phone screen at density 2, which the host reads, taps and types into. */
@OptIn(InternalComposeUiApi::class, ExperimentalComposeUiApi::class)
class ComposeScreen(context: Context, content: @Composable () -> Unit) : AutoCloseable {
    val width = 720
    val height = 1560
    private var frameTime = 0L
    private val semanticsOwners = linkedSetOf<SemanticsOwner>()
    private val platformContext = object : PlatformContext by PlatformContext.Empty {
        override val windowInfo = object : WindowInfo {
            override val isWindowFocused = true
            @ExperimentalComposeUiApi
            override val containerSize get() = IntSize(width, height)
        }
        override val semanticsOwnerListener = object : PlatformContext.SemanticsOwnerListener {
            override fun onSemanticsOwnerAppended(semanticsOwner: SemanticsOwner) { semanticsOwners += semanticsOwner }
            override fun onSemanticsOwnerRemoved(semanticsOwner: SemanticsOwner) { semanticsOwners -= semanticsOwner }
            override fun onSemanticsChange(semanticsOwner: SemanticsOwner) = Unit
            override fun onLayoutChange(semanticsOwner: SemanticsOwner, semanticsNodeId: Int) = Unit
        }
    }
    // Desktop Compose announces state writes on Swing's thread, racing this main-looper composition, so that some
    // reached no recomposition. Marked started, it stays off, and each frame announces them on the main looper.
    init {
        val flags = Class.forName("androidx.compose.ui.platform.GlobalSnapshotManager").getDeclaredField("globalSnapshotManager\$VolatileWrapper\$atomicfu\$private").apply { isAccessible = true }.get(null)
        flags.javaClass.getDeclaredField("started\$volatile").apply { isAccessible = true }.setInt(flags, 1)
    }
    val scene = CanvasLayersComposeScene(
        Density(2f), LayoutDirection.Ltr, IntSize(width, height), Dispatchers.Main,
        object : ComposeSceneContext { override val platformContext get() = this@ComposeScreen.platformContext }
    ).apply { setContent { CompositionLocalProvider(LocalContext provides context, content = content) } }
    private val surface = Surface.makeRasterN32Premul(width, height)

    /** Recomposes, lays out and draws one frame; returns it as PNG bytes. */
    fun renderPng(): ByteArray {
        frame()
        return surface.makeImageSnapshot().encodeToData(EncodedImageFormat.PNG)!!.bytes
    }

    fun frame() {
        frameTime += 16_000_000L
        surface.canvas.clear(Color.WHITE)
        scene.render(surface.canvas.asComposeCanvas(), frameTime)
    }

    // Touch events at `time` ms: scrolling lists ignore mouse drags.
    private fun touch(event: PointerEventType, x: Float, y: Float, time: Long = System.nanoTime() / 1_000_000) =
        scene.sendPointerEvent(event, Offset(x, y), timeMillis = time, type = PointerType.Touch)

    fun tap(x: Float, y: Float) {
        touch(PointerEventType.Press, x, y)
        touch(PointerEventType.Release, x, y)
    }

    var launchedInput: Any? = null
    var pendingResult: ((Any?) -> Unit)? = null

    /** Answers the pending request (the picked uri, or null), as the other app would. */
    fun deliverResult(result: Any?): Boolean {
        val callback = pendingResult ?: return false
        pendingResult = null
        callback(result)
        return true
    }

    // The topmost layer (dialog, menu) first, each top to bottom, as a user would find them.
    private fun nodes(): List<SemanticsNode> = semanticsOwners.reversed()
        .flatMap { owner -> owner.getAllSemanticsNodes(mergingEnabled = true).sortedBy { it.boundsInRoot.top } }

    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    fun texts(): List<String> = nodes().flatMap { it.texts() }

    /** Whether the switch or checkbox shown with this text is on; null if there is none. */
    fun toggled(text: String): Boolean? = nodes().firstOrNull { n -> n.texts().any { it.contains(text) } }
        ?.config?.getOrNull(SemanticsProperties.ToggleableState)?.let { it == ToggleableState.On }

    /** The index-th element showing this text (exact matches first), in pixels; null if none. */
    fun bounds(text: String, index: Int = 0): Rect? {
        val all = nodes().filter { it.texts().isNotEmpty() }
        return (all.filter { n -> n.texts().any { it == text } } + all.filter { n -> n.texts().none { it == text } && n.texts().any { it.contains(text) } })
            .getOrNull(index)?.boundsInRoot
    }

    fun tapText(text: String, index: Int = 0): Boolean {
        val center = bounds(text, index)?.center ?: return false
        tap(center.x, center.y)
        return true
    }

    /** Flicks from one point to the other in 30 ms; between() runs the host's clock on before each move. */
    fun swipe(fromX: Float, fromY: Float, toX: Float, toY: Float, between: () -> Unit = {}) {
        val start = System.nanoTime() / 1_000_000
        touch(PointerEventType.Press, fromX, fromY, start)
        for (step in 1..3) {
            between()
            touch(PointerEventType.Move, fromX + (toX - fromX) * step / 3, fromY + (toY - fromY) * step / 3, start + step * 10)
        }
        touch(PointerEventType.Release, toX, toY, start + 30)
    }

    /** Presses, holds while hold() runs the host's clock on, releases. */
    fun longPress(x: Float, y: Float, hold: () -> Unit) {
        touch(PointerEventType.Press, x, y)
        hold()
        touch(PointerEventType.Release, x, y)
    }

    /** Types into the focused text field, or empties it for no text; false if none has focus. */
    fun type(text: String): Boolean {
        val action = if (text.isEmpty()) SemanticsActions.SetText else SemanticsActions.InsertTextAtCursor
        val node = nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true && action in it.config } ?: return false
        return node.config[action].action?.invoke(AnnotatedString(text)) == true
    }

    override fun close() = scene.close()
}

fun ComponentActivity.setContent(parent: CompositionContext? = null, content: @Composable () -> Unit) {
    composeScreen?.close()
    composeScreen = ComposeScreen(this, content)
}
