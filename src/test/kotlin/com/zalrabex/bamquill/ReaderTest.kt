package com.zalrabex.bamquill

import android.os.Looper.getMainLooper
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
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
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import java.awt.Canvas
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
    // Speakers are written as in the bundled book: "林晚说：“开着。”"
    private val said = listOf("林晚说：“开着。你要找什么书？”", "沈舟说：“一本写竹子的诗集。”", "林晚笑了笑，把诗集递给他：“那它该回家了。”")
    private val body = List(40) { i -> if (i % 7 == 3) said[i / 7 % 3] else "第${i}段。雨下了一整夜，竹巷尽头的小书店还亮着灯，风铃响了一声又一声。" }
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
    private fun drag(from: Offset, to: Offset) {
        scene!!.sendPointerEvent(PointerEventType.Press, from)
        (1..5).forEach { scene!!.sendPointerEvent(PointerEventType.Move, from + (to - from) * (it / 5f)) }
        scene!!.sendPointerEvent(PointerEventType.Release, to); frames()
    }
    private fun swipe(dx: Float) = drag(Offset(360f, 800f), Offset(360f + dx, 800f))
    private fun longPress(p: Offset) {
        scene!!.sendPointerEvent(PointerEventType.Press, p)
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(700)); frames()
        scene!!.sendPointerEvent(PointerEventType.Release, p); frames()
    }
    @OptIn(androidx.compose.ui.InternalComposeUiApi::class)
    private fun type(text: String) {
        text.forEach { scene!!.sendKeyEvent(KeyEvent(Key.Unknown, KeyEventType.Unknown, it.code, nativeEvent = java.awt.event.KeyEvent(Canvas(), java.awt.event.KeyEvent.KEY_TYPED, 0, 0, 0, it))) }
        frames()
    }
    private val prefs get() = app.getSharedPreferences("bamquill_reader", 0)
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

    @Test fun tocJumpsAndClosesAndEntryPastTheEndGoesToTheEnd() {
        open()
        tap("目录"); shot("toc")
        tap("第二章 封面")
        assertNull(find("关闭"))
        assertTrue(at("第20段").y < 300f)
        tapAt(Offset(360f, 800f)); tap("目录"); tap("附录")
        assertNotNull(find("第39段"))
    }

    @Test fun settingsShowAtOnceAndAreKept() {
        open(); tap("设置")
        tap("字号增大"); tap("首行缩进")
        tap("默认 ▾"); tap("思源宋体")
        tap("浅色 ▾"); tap("深色"); shot("settings-dark")
        assertNotNull(find("19"))
        tap("关闭"); shot("dark-serif")
        assertEquals(listOf(19f, false, "noto_serif_sc", true),
            listOf(prefs.getFloat("font_size", 0f), prefs.getBoolean("first_indent", true), prefs.getString("font", ""), prefs.getBoolean("dark", false)))
        open(); tap("设置")
        assertNotNull(find("思源宋体 ▾")); assertNotNull(find("深色 ▾")); assertNotNull(find("19"))
    }

    @Test fun pageModeSwipesTurnAndBothEndsSaySo() {
        open(); tap("设置"); tap("滚动 ▾"); tap("翻页")
        tap("关闭")
        swipe(300f)
        assertEquals("已经是第一页", ShadowToast.getTextOfLatestToast())
        swipe(-300f); frames(16); shot("page-2")
        assertNotNull(find("第 2 / "))
        assertNotNull(find("第一章 雨夜"))
        tapAt(Offset(360f, 800f))  // the first tap after a swipe shows the chrome again
        assertNotNull(find("目录"))
        repeat(12) { swipe(-300f) }
        assertEquals("已经是最后一页", ShadowToast.getTextOfLatestToast())
        assertNotNull(find("100%"))
    }

    @Test fun longPressOnLastParagraphSavesMarkedClipThatOpensForEditing() {
        open(target = 39)
        longPress(at("第39段")); shot("clip-dialog")
        tap("保存摘录")
        val clip = clips.single()
        assertEquals(39, clip.paragraphIndex)
        assertTrue(clip.text.isNotEmpty() && body[39].contains(clip.text))
        tapAt(at("第39段"))
        assertNotNull(find("编辑摘录"))
    }

    @Test fun charactersComeFromSpeakersOnlyWhenAutoProfilesAreOn() {
        open()
        val name = find("林晚说")!!.boundsInWindow
        tapAt(Offset(name.left + 100f, name.center.y)); shot("characters")
        assertNotNull(find("林晚 · 说话人")); assertNotNull(find("沈舟 · 说话人"))
        assertEquals(2, nodes().count { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text.contains("说话人") } == true })
        open(auto = false); tap("人物")
        assertNotNull(find("自动识别人物已关闭"))
        assertNull(find("林晚 · 说话人"))
    }

    @Test fun searchJumpsToParagraphAndShareSendsItem() {
        open(); tap("分享")
        assertEquals(listOf(book), shared)
        tap("搜索"); tap("搜索书中文字"); type("第25段")
        tap("第25段")
        assertNull(find("关闭"))
        assertTrue(at("第25段").y < 300f)
    }

    @Test fun pdfPagesTurnAndSelectionClipsAtItsPage() {
        val file = File(app.filesDir, "t.pdf")
        PDDocument().use { doc ->
            repeat(3) { i ->
                val page = PDPage().also(doc::addPage)
                if (i < 2) PDPageContentStream(doc, page).use {
                    it.beginText(); it.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 30f); it.newLineAtOffset(72f, 680f)
                    it.showText("Page ${i + 1}"); it.endText()
                }
            }
            doc.save(file)
        }
        val pdf = ContentItem("p1", "样张", "PDF", "测试", 0, "", emptyList(), emptyList(), localFilePath = file.path, pdfPageCount = 3,
            pdfPageTexts = listOf("Page 1. The first page.", "Page 2. The second page.", ""))
        prefs.edit().putString("reading_mode", "page").commit()
        open(pdf); shot("pdf")
        assertNotNull(find("PDF 第 1 页"))
        swipe(-300f)
        assertNotNull(find("第 2 / 3 页"))
        longPress(at("Page 2. The"))
        tap("保存摘录")
        assertEquals(1, clips.single().paragraphIndex)
        swipe(-300f)
        assertNotNull(find("本页没有可选择的文字"))
        swipe(-300f)
        assertEquals("已经是最后一页", ShadowToast.getTextOfLatestToast())
    }
}
