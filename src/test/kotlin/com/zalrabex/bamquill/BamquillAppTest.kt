/*
 * Robolectric tests that drive MainActivity through its Compose screen. Each test seeds
 * LibraryStore or settings, launches the activity (accepting the privacy agreement unless told not
 * to), taps visible texts and waits for the messages that follow. Results are checked both on
 * screen and in the stored lists. The helpers step, press, waitFor and until idle the main looper
 * and render frames between actions, so posted work and the recompositions it causes settle before
 * the texts are read.
 */
package com.zalrabex.bamquill

import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.compose.ComposeScreen
import com.umeng.commonsdk.UMConfigure
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.ConnectException
import java.net.Socket

@RunWith(RobolectricTestRunner::class)
class BamquillAppTest {
    /**
     * Seeding the store writes to the same application that the launched activity reads from.
     */
    private val app = RuntimeEnvironment.getApplication() as BamquillApplication
    private val book = ContentItem("b1", "山居笔记", "文件", "测试", 0, "雾与竹", listOf("清晨起雾", "午后雨停"), listOf("随笔"))
    private val other = ContentItem("b2", "海边", "文件", "测试", 0, "浪", listOf("潮水"), emptyList())
    private val clip = Clip("k1", "b1", "山居笔记", "午后雨停", "好句", 1)

    private fun store(contents: List<ContentItem> = emptyList(), clips: List<Clip> = emptyList(), recycled: List<ContentItem> = emptyList(), recycledClips: List<Clip> = emptyList(), history: List<ImportHistoryDisplayItem> = emptyList()) =
        LibraryStore(app).save(contents, clips, recycled, recycledClips, history)

    /**
     * The agreement is accepted before the build, so by default tests skip the consent screen.
     * setup() takes the activity through create, start and resume.
     */
    private fun launch(intent: Intent? = null, accept: Boolean = true): MainActivity {
        if (accept) app.acceptPrivacyAgreement()
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    /**
     * Each step idles the main looper and renders a frame twelve times.
     */
    private fun ComposeScreen.step() = apply { repeat(12) { shadowOf(Looper.getMainLooper()).idle(); frame() } }
    private fun ComposeScreen.has(text: String) = texts().any { text in it }
    /**
     * Polls for up to 30 seconds of wall-clock time and returns even on timeout. waitFor then
     * asserts, so a timeout fails with the texts that are visible.
     */
    private fun ComposeScreen.until(done: () -> Boolean) = apply {
        val end = System.currentTimeMillis() + 30_000
        while (!step().let { done() } && System.currentTimeMillis() < end) Thread.sleep(10)
    }
    private fun ComposeScreen.waitFor(text: String) = until { has(text) }.apply { assertTrue("$text not in ${texts()}", has(text)) }
    /**
     * index picks the nth matching text. The steps before and after the tap let the screen settle
     * on both sides.
     */
    private fun ComposeScreen.press(text: String, index: Int = 0) = step().apply { assertTrue("$text not in ${texts()}", tapText(text, index)) }.step()
    /**
     * Each result is the index of the first on-screen text that contains the argument, or -1 when
     * there is none.
     */
    private fun ComposeScreen.order(vararg texts: String) = texts.map { t -> texts().indexOfFirst { t in it } }
    /**
     * Sharing goes through a chooser, so the shared text comes from the wrapped intent.
     * nextStartedActivity consumes that intent.
     */
    private fun sent(activity: MainActivity) = shadowOf(activity).nextStartedActivity.let {
        assertEquals(Intent.ACTION_CHOOSER, it.action)
        (it.getParcelableExtra(Intent.EXTRA_INTENT) as Intent?)!!.getStringExtra(Intent.EXTRA_TEXT)!!
    }

    @Test
    fun firstLaunchAsksForConsentOnce() {
        // The recorded calls are cleared so that only calls made during this test count.
        UMConfigure.calls.clear()
        val s = launch(accept = false).composeScreen!!.waitFor("欢迎使用 Bamquill")
        s.press("用户协议").waitFor("返回")
        assertFalse(s.has("同意并继续"))
        assertFalse(UMConfigure.calls.any { it.startsWith("init:") })
        s.press("返回").press("同意并继续").waitFor("竹影")
        assertTrue(BamquillApplication.hasPrivacyAgreement(app) && UMConfigure.getInitStatus())
        // A second launch without accepting still skips the consent screen, because the agreement
        // was stored.
        assertFalse(launch(accept = false).composeScreen!!.waitFor("竹影").has("同意并继续"))
    }

    @Test
    fun libraryLoadsFiltersPinsOpensSharesAndDeletesAfterConfirm() {
        store(listOf(book, other))
        // AssetManager.open locks the manager: holding it keeps the bundled books from loading.
        val activity = synchronized(app.assets) {
            // The loading text must be visible while the lock is held.
            launch().apply { assertTrue(composeScreen!!.step().has("正在载入内容库")) }
        }
        val s = activity.composeScreen!!.waitFor("海边")
        // Index 1 pins the second "置顶" button. The order check then requires the pinned item to
        // come before the other.
        s.press("置顶", 1).waitFor("置顶状态已更新")
        val (pinned, rest) = s.order("📌 海边", "山居笔记")
        assertTrue(pinned in 0 until rest)
        assertTrue(s.press("搜索标题、正文、标签").type("雨停"))
        // Filtering happens after typing, so the test waits for the other book to disappear before
        // asserting.
        s.waitFor("山居笔记").until { !s.has("海边") }
        assertFalse(s.has("海边"))
        s.press("详情").press("开始阅读").waitFor("返回")
        s.press("返回").press("返回").press("分享")
        assertTrue(sent(activity).let { "山居笔记" in it && "内容" in it })
        // Cancel must leave the item in place. Only confirming moves it to the recycle bin.
        s.press("删除").press("取消")
        assertTrue(s.step().has("山居笔记") && !s.has("删除内容"))
        s.press("删除").press("确定").waitFor("已移到回收站")
        assertFalse(s.has("山居笔记"))
        assertEquals(listOf("b1"), LibraryStore(app).contents(LibraryStore.RECYCLED_CONTENT).map { it.id })
    }

    @Test
    fun clipsFilterOpenEditPinShareAndDelete() {
        store(listOf(book), listOf(clip, clip.copy(id = "k2", text = "清晨起雾", note = "")))
        val activity = launch()
        val s = activity.composeScreen!!.waitFor("山居笔记").press("摘录").waitFor("清晨起雾")
        assertTrue(s.press("搜索摘录、笔记、出处").type("好句"))
        s.until { !s.has("清晨起雾") }.press("更多").press("編輯").waitFor("编辑笔记")
        assertTrue(s.press("好句").type("改"))
        s.press("确定").waitFor("摘录已更新")
        assertTrue(s.texts().any { it.startsWith("笔记：") && "改" in it })
        s.press("更多").press("置頂").waitFor("📌 《山居笔记》")
        s.press("更多").press("分享至 …")
        assertTrue(sent(activity).let { "山居笔记" in it && "摘录" in it })
        s.press("午后雨停").waitFor("返回")
        s.press("返回").press("更多").press("刪除").press("确定").waitFor("摘录已移到回收站")
        assertFalse(s.has("午后雨停"))
    }

    /**
     * Sends a raw HTTP request to the browser-import server. readBytes returns once the server
     * closes the connection.
     */
    private fun post(path: String, body: ByteArray = ByteArray(0), type: String = "text/plain") = Socket("127.0.0.1", 48741).use {
        it.getOutputStream().write("POST $path HTTP/1.1\r\nContent-Type: $type\r\nContent-Length: ${body.size}\r\n\r\n".toByteArray() + body)
        String(it.getInputStream().readBytes())
    }

    @Test
    fun browserImportSwitchRunsTheServerAndTheAddressCopies() {
        // commit writes synchronously, so the port is already set when the activity starts.
        app.getSharedPreferences("bamquill_settings", 0).edit().putInt("browser_import_port", 48741).commit()
        val s = launch().composeScreen!!.waitFor("竹影").press("导入")
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        // Copying before the server is enabled shows a hint and leaves the clipboard empty.
        s.press("复制地址").waitFor("请先开启浏览器文件导入")
        assertFalse(clipboard.hasPrimaryClip())
        s.press("浏览器文件导入").waitFor(":48741/import").press("复制地址")
        assertTrue(clipboard.primaryClip!!.getItemAt(0).text.endsWith(":48741/import"))
        assertEquals("浏览器导入地址已复制", ShadowToast.getTextOfLatestToast())
        // A one-part multipart body whose boundary is "B".
        val part = "--B\r\nContent-Disposition: form-data; name=\"file\"; filename=\"雨.txt\"\r\n\r\n雨声\r\n--B--\r\n"
        assertTrue(post("/import", part.toByteArray(), "multipart/form-data; boundary=B").startsWith("HTTP/1.1 200"))
        s.waitFor("已导入：雨.txt")
        // Deletes the bundled item by id through the server. The library then shows only the
        // imported file.
        post("/delete/content/dev-bamboo-shadow")
        s.press("内容库").waitFor("雨.txt").until { !s.has("竹影") }
        assertFalse(s.has("竹影"))
        s.press("导入").press("浏览器文件导入").waitFor("未开启")
        // Once the switch is off, nothing listens on the port, so connecting fails.
        assertTrue(runCatching { post("/") }.exceptionOrNull() is ConnectException)
    }

    @Test
    fun fileAndTextImportsAddHistoryRowsThatOpenTheirItemOrSearchForIt() {
        // The history row's target id matches no item, so tapping it falls back to a search that
        // finds nothing.
        store(history = listOf(ImportHistoryDisplayItem("旧书", "文件", "浏览器上传", "12-01 08:00", "可阅读", importIcon("文件"), true, "gone")))
        val s = launch().composeScreen!!.waitFor("内容库是空的").press("导入").press("文件导入")
        // The picker must be launched with exactly the supported MIME types.
        assertArrayEquals(SUPPORTED_LOCAL_DOCUMENT_MIME_TYPES, s.launchedInput as Array<*>)
        s.deliverResult(Uri.fromFile(File(app.cacheDir, "晴.txt").apply { writeText("晴天\n\n阳光很好") }))
        assertTrue(s.waitFor("已导入：晴.txt").press("粘贴文本").press("正文").type("第一段\n\n第二段"))
        s.press("确定").waitFor("已导入：第一段")
        s.press("晴.txt").waitFor("返回")
        s.press("返回").press("旧书").waitFor("没有找到匹配的内容")
        assertTrue(s.texts().contains("旧书"))
    }

    @Test
    fun sharedTextAndDocumentsAreImportedAndThenTheTaskFinishes() {
        // The activity must finish on its own after importing the shared text.
        val text = launch(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "分享的诗\n\n床前明月光"))
        text.composeScreen!!.until { text.isFinishing }
        val file = File(app.cacheDir, "外部.txt").apply { writeText("外部正文") }
        val document = launch(Intent(Intent.ACTION_VIEW, Uri.fromFile(file)))
        document.composeScreen!!.until { document.isFinishing }
        assertTrue(document.isFinishing)
        // The newest import comes first, so the document precedes the shared text.
        assertEquals(listOf("外部.txt", "分享的诗"), LibraryStore(app).contents().take(2).map { it.title })
    }

    @Test
    fun settingsSwitchIsKeptAndDetailPagesOpenAndClose() {
        val s = launch().composeScreen!!.waitFor("竹影").press("设置").waitFor("内容 0 项 · 摘录 0 条")
        // The switch starts off. The relaunch at the end checks that the new value was kept.
        assertEquals(false, s.toggled("自动生成人物档案"))
        assertEquals(true, s.press("自动生成人物档案").toggled("自动生成人物档案"))
        s.press("关于 Bamquill").waitFor("26.08.2801").press("复制版本信息").waitFor("版本信息已复制")
        s.press("返回").press("隐私政策").waitFor("返回")
        s.press("返回").waitFor("回收站")
        val again = launch().composeScreen!!.waitFor("竹影").press("设置").waitFor("回收站")
        assertEquals(true, again.toggled("自动生成人物档案"))
    }

    @Test
    fun recycleBinRestoresIntoTheRightListAndPurgesOnlyAfterConfirm() {
        store(listOf(other), recycled = listOf(book), recycledClips = listOf(clip, clip.copy(id = "k2", text = "清晨起雾")))
        val s = launch().composeScreen!!.waitFor("海边").press("设置").waitFor("内容 1 项 · 摘录 2 条")
        // A recycled item cannot be read, and tapping it shows a hint to restore it first.
        s.press("回收站").press("山居笔记").waitFor("恢复后才能阅读「山居笔记」")
        s.press("恢复").waitFor("已恢复：山居笔记")
        // The second "恢复" button restores the first recycled clip.
        s.press("恢复").waitFor("摘录已恢复")
        s.press("彻底删除").press("取消")
        assertTrue(s.has("清晨起雾"))
        s.press("彻底删除").press("确定").waitFor("回收站是空的")
        s.press("返回").press("内容库").waitFor("山居笔记")
        s.press("摘录").waitFor("午后雨停")
        // Only the purged clip is gone. The restored clip is still listed.
        assertFalse(s.has("清晨起雾"))
    }
}
