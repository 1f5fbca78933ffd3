package com.zalrabex.bamquill

import android.os.Looper.getMainLooper
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsOwner
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.Dispatchers
import org.jetbrains.skia.EncodedImageFormat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** Drives BamquillReader on an off-screen scene, as the screen stand-in shows it. */
@RunWith(RobolectricTestRunner::class)
class ReaderTest {
    private val app = RuntimeEnvironment.getApplication()
    private var scene: ImageComposeScene? = null
    private var time = 0L
    private val clips = mutableStateListOf<Clip>()
    private val shared = mutableListOf<ContentItem>()
    private var backs = 0
    private val body = List(40) { i -> if (i % 7 == 3) "林晚说：“第${i}段，书还在。”" else "第${i}段。雨下了一整夜，竹巷尽头的小书店还亮着灯，风铃响了一声又一声。" }
    private val book = ContentItem("b1", "竹影", "EPUB", "测试", 0, "一本小书", body, listOf("小说"),
        toc = listOf(BookTocEntry("第一章 雨夜", 0), BookTocEntry("第二章 封面", 20), BookTocEntry("附录", 99)))

    private fun open(item: ContentItem = book, target: Int? = null, auto: Boolean = true) {
        scene?.close()
        scene = ImageComposeScene(720, 1560, Density(2f), Dispatchers.Main) {
            CompositionLocalProvider(LocalContext provides app) {
                BamquillTheme {
                    BamquillReader(item, clips, target, auto, { backs++ }, { c -> clips.removeAll { it.id == c.id }; clips += c }, { shared += it }, {})
                }
            }
        }
        frames()
    }

    @After fun close() { scene?.close() }

    private fun frames(n: Int = 4) = repeat(n) {
        shadowOf(getMainLooper()).idle(); time += 16_000_000; scene!!.render(time); shadowOf(getMainLooper()).idle()
    }

    private fun tree(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { tree(it) }
    // The scene lists no roots for tests: its owners (main and dialog layers) are read reflectively.
    private fun field(o: Any, name: String): Any = generateSequence<Class<*>>(o.javaClass) { it.superclass }
        .first { c -> c.declaredFields.any { it.name == name } }.getDeclaredField(name).apply { isAccessible = true }.get(o)
    private fun nodes(): List<SemanticsNode> {
        val inner = field(scene!!, "scene")
        return (listOf(field(inner, "mainOwner")) + (field(inner, "layers") as List<*>).map { field(it!!, "owner") })
            .flatMap { tree((field(it, "semanticsOwner") as SemanticsOwner).rootSemanticsNode) }
    }
    private fun find(text: String) = nodes().lastOrNull { n ->
        n.config.getOrNull(SemanticsProperties.Text)?.any { it.text.contains(text) } == true ||
            n.config.getOrNull(SemanticsProperties.ContentDescription)?.any { it.contains(text) } == true
    }
    private fun at(text: String) = find(text)!!.boundsInWindow.center
    private fun tap(text: String) = tapAt(at(text))
    private fun tapAt(p: Offset) {
        scene!!.sendPointerEvent(PointerEventType.Press, p); scene!!.sendPointerEvent(PointerEventType.Release, p); frames()
    }
    private fun shot(name: String) = File("target/reader-shots").apply { mkdirs() }.resolve("$name.png")
        .writeBytes(scene!!.render(time).encodeToData(EncodedImageFormat.PNG)!!.bytes)

    @Test fun opensAtTargetParagraphAndKeepsPosition() {
        open(target = 12)
        shot("open")
        assertTrue(at("第12段").y < 300f)
        assertNull(find("第0段"))
        open()
        assertTrue(at("第12段").y < 300f)
        tap("返回内容库")
        assertEquals(1, backs)
    }
}
