/*
 * Drives the reader as a user would: each test saves one item (and at most one clip) as the whole
 * library, starts MainActivity under Robolectric and then finds, taps and swipes on-screen
 * elements by their text. Looper idling and frame drawing are interleaved with every input by
 * step, so state changes settle before the next lookup. The tests cover the opening position, the
 * table of contents, clips, kept settings, page mode, character profiles, search, sharing and PDF
 * pages.
 */
package com.zalrabex.bamquill

import android.content.Intent
import android.os.Looper.getMainLooper
import androidx.activity.compose.ComposeScreen
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast
import java.io.File
import java.time.Duration

/** The reader as the app opens it: MainActivity, a Library card or a clip, then BamquillReader. */
@RunWith(RobolectricTestRunner::class)
class ReaderTest {
    private val app = RuntimeEnvironment.getApplication() as BamquillApplication
    /**
     * Forty paragraphs: where i % 7 == 3 (i = 3, 10, 17, 24, 31, 38) a dialogue line is picked by
     * i / 7 % 3, e.g. i = 10 gives 1, the 沈舟 line; every other paragraph starts with 第i段, so the
     * paragraphs the tests look for (12, 20, 25, 39) are all narrative.
     */
    private val body = List(40) { i -> if (i % 7 == 3) listOf("林晚说：“开着。你要找什么书？”", "沈舟说：“一本写竹子的诗集。”", "林晚笑了笑，把诗集递给他：“那它该回家了。”")[i / 7 % 3] else "第${i}段。雨下了一整夜，竹巷尽头的小书店还亮着灯，风铃响了一声又一声。" }
    /**
     * The 附录 entry points at index 99, past the 40 paragraphs; the test expects choosing it to
     * bring 第39段 on screen.
     */
    private val book = ContentItem("b1", "雨巷", "EPUB", "测试", 0, "一本小书", body, listOf("小说"),
        toc = listOf(BookTocEntry("第一章 雨夜", 0), BookTocEntry("第二章 封面", 20), BookTocEntry("附录", 99)))
    private lateinit var s: ComposeScreen
    private val prefs get() = app.getSharedPreferences("bamquill_reader", 0)

    /**
     * Twelve rounds of idling the main looper and drawing a frame by default, enough for posted
     * work and recompositions to settle.
     */
    private fun step(n: Int = 12) = repeat(n) { shadowOf(getMainLooper()).idle(); s.frame() }
    private fun has(text: String) = s.texts().any { text in it }
    /**
     * Steps before and after each tap, and fails with the current screen texts when the text is
     * missing.
     */
    private fun press(vararg texts: String) = texts.forEach { step(); assertTrue("$it not in ${s.texts()}", s.tapText(it)); step() }
    private fun at(text: String) = s.bounds(text)!!.center
    /**
     * 300 pixels is near the top of the 1560-pixel-high screen, so the paragraph is the first one
     * shown.
     */
    private fun atTop(text: String) = assertTrue(at(text).y < 300f)
    private fun swipe(dx: Float) { s.swipe(360f, 800f, 360f + dx, 800f); step() }
    /**
     * The press is held for 700 ms of looper time before release, long enough for the hold to
     * count as a long press.
     */
    private fun longPress(text: String) = at(text).let { s.longPress(it.x, it.y) { shadowOf(getMainLooper()).idleFor(Duration.ofMillis(700)); step() }; step() }

    // The library holds this item (and clip) alone; the reader opens from its card or the clip.
    private fun open(item: ContentItem = book, clip: Clip? = null) {
        LibraryStore(app).save(listOf(item), listOfNotNull(clip), emptyList(), emptyList(), emptyList())
        app.acceptPrivacyAgreement()
        s = Robolectric.buildActivity(MainActivity::class.java).setup().get().composeScreen!!
        val end = System.currentTimeMillis() + 30_000
        // The library loads in the background, so this polls for up to 30 seconds of real time; if
        // the title never shows, the press below fails.
        while (!has(item.title) && System.currentTimeMillis() < end) { step(); Thread.sleep(10) }
        // A clip is reached through the 摘录 list and opened by its text rather than by the card.
        if (clip == null) press(item.title) else press("摘录", clip.text)
    }

    @Test fun opensAtTheClipsParagraphKeepsThePositionAndGoesBack() {
        // The clip sits at paragraph 12, so the reader must open there rather than at 第0段.
        open(clip = Clip("k1", "b1", "雨巷", "风铃响了", "", 12))
        atTop("第12段")
        assertFalse(has("第0段"))
        press("返回内容库")
        assertFalse(has("返回内容库"))
        press("内容库", "雨巷")
        atTop("第12段")
    }

    @Test fun tocJumpsAndClosesAndLastParagraphClipIsMarkedAndOpensForEditing() {
        open()
        press("目录", "第二章 封面")
        assertFalse(has("关闭"))
        atTop("第20段")
        s.tap(360f, 800f)
        press("目录", "附录")
        longPress("第39段")
        press("保存摘录")
        val clip = LibraryStore(app).clips().single()
        assertEquals(39, clip.paragraphIndex)
        assertTrue(clip.text.isNotEmpty() && clip.text in body[39])
        press("第39段")
        assertTrue(has("编辑摘录"))
    }

    @Test fun settingsShowAtOnceAndAreKept() {
        open()
        press("设置", "字号增大", "首行缩进", "默认 ▾", "思源宋体", "浅色 ▾", "深色")
        assertTrue("19" in s.texts())
        press("关闭")
        // Each default is the opposite of the expected value (0f, true, "", false), so a setting
        // that was never saved makes this fail.
        assertEquals(listOf(19f, false, "noto_serif_sc", true),
            listOf(prefs.getFloat("font_size", 0f), prefs.getBoolean("first_indent", true), prefs.getString("font", ""), prefs.getBoolean("dark", false)))
        press("返回内容库", "雨巷", "设置")
        assertTrue(has("思源宋体 ▾") && has("深色 ▾") && "19" in s.texts())
    }

    @Test fun pageModeSwipesTurnAndBothEndsSaySo() {
        open()
        press("设置", "滚动 ▾")
        assertTrue(s.tapText("翻页", 1))  // the menu's, below the row's label
        press("关闭")
        swipe(300f)
        assertEquals("已经是第一页", getTextOfLatestToast())
        swipe(-300f)
        assertTrue(has("第 2 / ") && has("第一章 雨夜"))
        s.tap(360f, 800f)  // the first tap after a swipe shows the chrome again
        step()
        assertTrue(has("目录"))
        repeat(12) { swipe(-300f) }
        assertEquals("已经是最后一页", getTextOfLatestToast())
        assertTrue(has("100%"))
    }

    @Test fun charactersComeFromSpeakersOnlyWhenAutoProfilesAreOn() {
        open()
        press("人物")
        assertTrue(has("自动识别人物已关闭") && !has("说话人"))
        press("关闭", "返回内容库", "设置", "自动生成人物档案", "内容库", "雨巷")
        val name = s.bounds("林晚说")!!
        s.tap(name.left + 100f, name.center.y)
        step()
        // 林晚说 appears in paragraphs 3 and 24 and 沈舟说 in 10 and 31; the count of two below means
        // each speaker is listed once.
        assertTrue(has("林晚 · 说话人") && has("沈舟 · 说话人"))
        assertEquals(2, s.texts().count { "说话人" in it })
    }

    @Test fun searchJumpsToParagraphAndShareSendsItem() {
        open()
        press("分享")
        val sent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, sent.action)
        assertTrue((sent.getParcelableExtra(Intent.EXTRA_INTENT) as Intent?)!!.getStringExtra(Intent.EXTRA_TEXT)!!.let { "雨巷" in it && "内容" in it })
        press("搜索", "搜索书中文字")
        assertTrue(s.type("第25段"))
        step()
        // Index 1 skips the search field itself: its text equals the query exactly, and bounds
        // puts exact matches first.
        assertTrue(s.tapText("第25段", 1))
        step()
        assertFalse(has("关闭"))
        atTop("第25段")
    }

    @Test fun pdfPagesTurnAndSelectionClipsAtItsPage() {
        val file = File(app.filesDir, "t.pdf")
        PDDocument().use { doc ->
            repeat(3) { i ->
                val page = PDPage().also(doc::addPage)
                // Only the first two pages get text; the third stays blank to test a page with
                // nothing to select.
                if (i < 2) PDPageContentStream(doc, page).use {
                    it.beginText(); it.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 30f); it.newLineAtOffset(72f, 680f)
                    it.showText("Page ${i + 1}"); it.endText()
                }
            }
            doc.save(file)
        }
        prefs.edit().putString("reading_mode", "page").commit()
        open(ContentItem("p1", "样张", "PDF", "测试", 0, "", emptyList(), emptyList(), localFilePath = file.path, pdfPageCount = 3,
            pdfPageTexts = listOf("Page 1. The first page.", "Page 2. The second page.", "")))
        assertTrue(has("PDF 第 1 页"))
        swipe(-300f)
        assertTrue(has("第 2 / 3 页"))
        longPress("Page 2. The")
        press("保存摘录")
        // The clip index is the zero-based page, so page 2 gives 1.
        assertEquals(1, LibraryStore(app).clips().single().paragraphIndex)
        swipe(-300f)
        assertTrue(has("本页没有可选择的文字"))
        swipe(-300f)
        assertEquals("已经是最后一页", getTextOfLatestToast())
    }
}
