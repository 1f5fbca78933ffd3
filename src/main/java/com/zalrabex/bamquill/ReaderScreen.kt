package com.zalrabex.bamquill

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.ceil
import kotlin.math.roundToInt

private const val READER_PREFS = "bamquill_reader"

// A text item's list starts with its cover, so paragraph i is list item i + 1; a PDF item's list
// holds its pages only.
internal fun readerListOffset(item: ContentItem): Int = if (item.localFilePath.isNullOrBlank()) 1 else 0

/**
 * The reader for one item; BamquillApp shows it while an item is open for reading. clips are all
 * clips (the reader keeps those of this item); onSaveClip adds a clip or replaces the one with its id.
 * Settings and the reading position of each item are kept in the reader's SharedPreferences.
 */
@Composable
internal fun BamquillReader(
    item: ContentItem,
    clips: List<Clip>,
    targetParagraphIndex: Int?,
    autoCharacterProfiles: Boolean,
    onBack: () -> Unit,
    onSaveClip: (Clip) -> Unit,
    onShare: (ContentItem) -> Unit,
    onMessage: (String) -> Unit,
) {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences(READER_PREFS, Context.MODE_PRIVATE) }
    val scope = rememberCoroutineScope()
    val pdf = !item.localFilePath.isNullOrBlank()
    val offset = readerListOffset(item)
    val pageTotal = remember(item.id) {
        if (!pdf) 0 else item.pdfPageCount.takeIf { it > 0 } ?: pdfFilePageCount(item.localFilePath!!).takeIf { it > 0 } ?: item.body.size
    }
    val lastIndex = ((if (pdf) pageTotal else item.body.size) - 1).coerceAtLeast(0)
    val itemClips = clips.filter { it.itemId == item.id }

    // Reader settings, each written back the moment it changes.
    val readerFont = remember { mutableStateOf(prefs.getString("font", "system")!!) }
    val readerFontSize = remember { mutableStateOf(prefs.getFloat("font_size", 18f)) }
    val readerLineHeight = remember { mutableStateOf(prefs.getFloat("line_height", 1.7f)) }
    val readerFirstIndent = remember { mutableStateOf(prefs.getBoolean("first_indent", true)) }
    val readingMode = remember { mutableStateOf(prefs.getString("reading_mode", "scroll")!!) }
    val readerDark = remember { mutableStateOf(prefs.getBoolean("dark", false)) }
    fun <T> kept(state: MutableState<T>, key: String): (Any?) -> Unit = { value ->
        @Suppress("UNCHECKED_CAST")
        state.value = value as T
        prefs.edit().apply {
            when (value) {
                is String -> putString(key, value)
                is Float -> putFloat(key, value)
                is Boolean -> putBoolean(key, value)
            }
        }.apply()
    }

    // One reader state, shared by the gestures, the paragraphs' handlers and the panels.
    val controlsVisible = remember { mutableStateOf(true) }
    val readerPanel = remember { mutableStateOf<String?>(null) }
    val pendingClip = remember { mutableStateOf<PendingReaderClip?>(null) }
    val editingClip = remember { mutableStateOf<Clip?>(null) }
    val suppressNextChromeToggle = remember { mutableStateOf(false) }
    val highlightedParagraphIndex = remember(item.id) { mutableStateOf(targetParagraphIndex?.coerceIn(0, lastIndex)) }
    val readerGuideVisible = remember { mutableStateOf(false) }
    val lastReaderTapTime = remember { mutableStateOf(0L) }
    val pageTurnProgress = remember { Animatable(1f) }
    val pageTurnDirection = remember { mutableStateOf(0) }
    val readerPageNumber = remember { mutableStateOf(1) }
    val readerPageCount = remember { mutableStateOf(if (pdf) pageTotal.coerceAtLeast(1) else 1) }
    val searchQuery = remember { mutableStateOf("") }
    val positionKey = "position_${item.id}"
    // Opens at the target paragraph (a clip or a search) if there is one, else where this item was
    // left.
    val listState = remember(item.id) {
        val target = highlightedParagraphIndex.value
        if (target != null) LazyListState(target + offset) else LazyListState(prefs.getInt(positionKey, 0), prefs.getInt("${positionKey}_offset", 0))
    }
    val onCharacterOpen = remember { { readerPanel.value = "characters" } }

    // Page number and count follow the list; the position is kept for the next opening.
    LaunchedEffect(listState) {
        snapshotFlow { listState.layoutInfo }.collect { info ->
            val visible = info.visibleItemsInfo
            if (visible.isEmpty()) return@collect
            if (pdf) {
                readerPageNumber.value = if (!listState.canScrollForward) readerPageCount.value else (listState.firstVisibleItemIndex + 1).coerceIn(1, readerPageCount.value)
            } else {
                val pageHeight = (info.viewportSize.height - info.beforeContentPadding - info.afterContentPadding).coerceAtLeast(1)
                val average = visible.sumOf { it.size }.toFloat() / visible.size
                val count = ceil(average * info.totalItemsCount / pageHeight).toInt().coerceAtLeast(1)
                val scrolled = listState.firstVisibleItemIndex * average + listState.firstVisibleItemScrollOffset
                readerPageCount.value = count
                readerPageNumber.value = if (!listState.canScrollForward) count else ((scrolled / pageHeight).roundToInt() + 1).coerceIn(1, count)
            }
            prefs.edit().putInt(positionKey, listState.firstVisibleItemIndex).putInt("${positionKey}_offset", listState.firstVisibleItemScrollOffset).apply()
        }
    }

    val dark = readerDark.value
    val background = if (dark) Color(0xFF161B19) else ReaderPaper
    val contentColor = if (dark) Color(0xFFDCE3DF) else Color(0xFF17221D)
    val mutedColor = if (dark) Color(0xFF9AA8A1) else Color(0xFF61706A)
    val panelColor = if (dark) Color(0xFF222A27) else Color(0xFFFBFCF9)
    val accent = if (dark) Color(0xFF8ECBB8) else Color(0xFF177863)
    val pages = remember(pageTotal) { List(pageTotal) { it } }
    val paragraphItem = ReaderParagraphIndexedItem(item.body, highlightedParagraphIndex, itemClips, contentColor, dark, onCharacterOpen, readerFont,
        readerFontSize, readerLineHeight, readerFirstIndent, controlsVisible, readerPanel, suppressNextChromeToggle, editingClip, pendingClip)
    val pageItem = ReaderParagraphItem(pages, item, itemClips, contentColor, dark, onCharacterOpen, readerFont, readerFontSize, readerLineHeight,
        readerFirstIndent, controlsVisible, readerPanel, suppressNextChromeToggle, editingClip, pendingClip)
    val turn = { direction: Int ->
        turnReaderPage(pdf, listState, context, scope, readingMode, pageTurnProgress, pageTurnDirection, readerPageNumber, readerPageCount, direction)
    }

    Box(Modifier.fillMaxSize().background(background)) {
        LazyColumn(
            state = listState,
            userScrollEnabled = readingMode.value != "page",
            contentPadding = PaddingValues(top = 56.dp, bottom = 64.dp),
            modifier = Modifier.fillMaxSize()
                .graphicsLayer {
                    translationX = (1f - pageTurnProgress.value) * pageTurnDirection.value * 48.dp.toPx()
                    alpha = 0.4f + 0.6f * pageTurnProgress.value
                }
                .pointerInput(item.id) {
                    awaitEachGesture {
                        readerTapGestures(72.dp.toPx(), 56.dp.toPx(), 64.dp.toPx(), 12.dp.toPx(), readerGuideVisible, readingMode, controlsVisible,
                            readerPanel, suppressNextChromeToggle, pdf, listState, context, scope, pageTurnProgress, pageTurnDirection,
                            readerPageNumber, readerPageCount, lastReaderTapTime)
                    }
                },
        ) {
            if (pdf) {
                items(pages.size, ReaderItemKeyLookup({ page: Int -> "page-$page" }, pages), ItemsContentTypeLambda(ReaderItemsNullKey, pages)) { pageItem(this, it) }
            } else {
                this.item(key = "cover") { ReaderCoverItem(item, dark) }
                items(item.body.size, ItemsIndexedKeyLambda({ index, _ -> "paragraph-$index" }, item.body), ItemsIndexedContentTypeLambda(item.body)) {
                    paragraphItem(this, it)
                }
            }
        }

        if (controlsVisible.value) {
            Row(Modifier.fillMaxWidth().height(56.dp).background(panelColor).padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onBack) { ReaderChromeBackIcon(contentColor) }
                Text(item.title, Modifier.weight(1f), color = contentColor, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                IconButton({ readerPanel.value = "search" }) { ReaderChromeSearchIcon(contentColor) }
                IconButton({ onShare(item) }) { ReaderChromeShareIcon(contentColor) }
            }
            Row(Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(64.dp).background(panelColor), horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically) {
                listOf("toc" to "目录", "settings" to "设置", "characters" to "人物").forEach { (key, name) ->
                    TextButton({ readerPanel.value = if (readerPanel.value == key) null else key }) { Text(name, color = contentColor) }
                }
            }
        }

        // The page-mode footer sits above the bottom bar while that is shown.
        if (readingMode.value == "page" && readerPanel.value == null) {
            val number = readerPageNumber.value
            val count = readerPageCount.value
            val paragraph = listState.firstVisibleItemIndex - offset
            val snapshot = ReaderProgressSnapshot(
                item.toc.lastOrNull { it.paragraphIndex <= paragraph }?.title ?: item.title,
                "第 $number / $count 页",
                "${number * 100 / count.coerceAtLeast(1)}%",
            )
            Box(Modifier.align(Alignment.BottomCenter).padding(bottom = if (controlsVisible.value) 64.dp else 0.dp)) {
                Compiled(MainActivityKtExternalSyntheticLambda0(item.title, snapshot, contentColor.argb(), mutedColor.argb(),
                    panelColor.argb(), accent.argb(), { turn(-1) }, { panel: Any? -> readerPanel.value = panel as String }, { turn(1) }, 0))
            }
        }

        readerPanel.value?.let { panel ->
            val progress = if (pdf) readerPageNumber.value / readerPageCount.value.toFloat() else (listState.firstVisibleItemIndex - offset + 1).coerceAtLeast(0) / item.body.size.coerceAtLeast(1).toFloat()
            val jump = { index: Any? ->
                val target = (index as Int).coerceIn(0, lastIndex)
                highlightedParagraphIndex.value = target
                readerPanel.value = null
                scope.launch { listState.scrollToItem(target + offset) }
            }
            Box(Modifier.align(Alignment.BottomCenter).padding(bottom = if (controlsVisible.value) 64.dp else 0.dp)) {
                Compiled(MainActivityKtExternalSyntheticLambda200(panel, item, 0.62f, readerFont.value, searchQuery.value, readerFontSize.value,
                    kept(readerFontSize, "font_size"), readerLineHeight.value, kept(readerLineHeight, "line_height"), readerFirstIndent.value,
                    kept(readerFirstIndent, "first_indent"), progress.coerceIn(0f, 1f),
                    // Dragging the progress slider moves through the book and leaves the panel open.
                    { f: Any? -> scope.launch { listState.scrollToItem(((f as Float) * lastIndex).roundToInt() + offset) } },
                    readingMode.value, { mode: Any? ->
                        kept(readingMode, "reading_mode")(mode)
                        if (mode == "page" && !prefs.getBoolean("page_guide_shown", false)) readerGuideVisible.value = true
                    },
                    dark, kept(readerDark, "dark"), contentColor.argb(), mutedColor.argb(), panelColor.argb(),
                    accent.argb(), autoCharacterProfiles, kept(readerFont, "font"), { q: Any? -> searchQuery.value = q as String },
                    if (autoCharacterProfiles) remember(item.id) { findCharacterProfiles(readerSearchTexts(item, pdf)) } else emptyList(), jump,
                    MainActivityKtExternalSyntheticLambda41(scope, readerPanel, highlightedParagraphIndex, listState, item, controlsVisible, readerPageNumber, readerPageCount),
                    { readerPanel.value = null }, { p: Any? -> readerPanel.value = p as String }, 0, 0, 0))
            }
        }

        // Shown once, the first time page mode is chosen; a tap anywhere dismisses it.
        if (readerGuideVisible.value) {
            Box(Modifier.fillMaxSize().background(Color(0x99000000)).clickable {
                readerGuideVisible.value = false
                prefs.edit().putBoolean("page_guide_shown", true).apply()
            }, contentAlignment = Alignment.Center) {
                Text("左滑翻到下一页，右滑回到上一页\n轻点中间显示或隐藏菜单\n\n轻点任意处开始阅读", color = Color.White, textAlign = TextAlign.Center, fontSize = 16.sp)
            }
        }
    }

    pendingClip.value?.let { pending ->
        var note by remember(pending) { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { pendingClip.value = null },
            title = { Text("新建摘录") },
            text = { Column { ReaderClipCreateDialogText(pending.text); OutlinedTextField(note, { note = it }, label = { Text("笔记（可选）") }) } },
            confirmButton = {
                TextButton({
                    onSaveClip(Clip("clip-${System.currentTimeMillis()}", item.id, item.title, pending.text, note, pending.paragraphIndex))
                    pendingClip.value = null
                    onMessage("已保存到摘录")
                }) { Text("保存摘录") }
            },
            dismissButton = { TextButton({ pendingClip.value = null }) { Text("取消") } },
        )
    }
    editingClip.value?.let { clip ->
        var note by remember(clip) { mutableStateOf(clip.note) }
        AlertDialog(
            onDismissRequest = { editingClip.value = null },
            title = { Text("编辑摘录") },
            text = { Column { ReaderClipCreateDialogText(clip.text); OutlinedTextField(note, { note = it }, label = { Text("笔记") }) } },
            confirmButton = {
                TextButton({
                    onSaveClip(clip.copy(note = note))
                    editingClip.value = null
                    onMessage("摘录已更新")
                }) { Text("保存") }
            },
            dismissButton = { TextButton({ editingClip.value = null }) { Text("取消") } },
        )
    }
}

// Colours go to the compiled-form lambdas as packed ARGB Longs (as ReaderCoverTagText reads them).
private fun Color.argb(): Long = toArgb().toLong() and 0xFFFFFFFFL

/**
 * Turns one page in page mode: a PDF goes to the next or previous page, text moves by one screen
 * less the bars. On the first or last page it says so instead of turning.
 */
internal fun turnReaderPage(
    pdfPreviewMode: Boolean,
    listState: LazyListState,
    context: Context,
    coroutineScope: CoroutineScope,
    readingMode: MutableState<String>,
    pageTurnProgress: Animatable<Float, AnimationVector1D>,
    pageTurnDirection: MutableState<Int>,
    readerPageNumber: MutableState<Int>,
    readerPageCount: MutableState<Int>,
    direction: Int,
) {
    if (readingMode.value != "page") return
    val atEdge = if (pdfPreviewMode) readerPageNumber.value + direction !in 1..readerPageCount.value
    else if (direction > 0) !listState.canScrollForward else !listState.canScrollBackward
    if (atEdge) {
        Toast.makeText(context, if (direction > 0) "已经是最后一页" else "已经是第一页", Toast.LENGTH_SHORT).show()
        return
    }
    pageTurnDirection.value = direction
    coroutineScope.launch {
        if (pdfPreviewMode) {
            listState.scrollToItem(readerPageNumber.value - 1 + direction)
        } else {
            val info = listState.layoutInfo
            listState.scrollBy(direction * (info.viewportSize.height - info.beforeContentPadding - info.afterContentPadding).toFloat())
        }
        pageTurnProgress.snapTo(0f)
        pageTurnProgress.animateTo(1f, tween(220))
    }
}

/** A table-of-contents entry: closes the panel and the chrome, then jumps to and marks its paragraph. */
@Suppress("UNCHECKED_CAST")
internal fun tocListOnEntryClick(
    scope: CoroutineScope,
    readerPanel: MutableState<*>,
    highlightedParagraphIndex: MutableState<*>,
    listState: LazyListState,
    item: ContentItem,
    controlsVisible: MutableState<*>,
    readerPageNumber: MutableState<*>,
    readerPageCount: MutableState<*>,
    index: Int,
): Any? {
    (readerPanel as MutableState<String?>).value = null
    (controlsVisible as MutableState<Boolean>).value = false
    val entry = item.toc.getOrNull(index) ?: return Unit
    val pdf = readerListOffset(item) == 0
    val count = if (pdf) (readerPageCount as MutableState<Int>).value else item.body.size
    // An entry may point past the end of the text (a toc from another edition): it goes to the end.
    val target = entry.paragraphIndex.coerceIn(0, (count - 1).coerceAtLeast(0))
    (highlightedParagraphIndex as MutableState<Int?>).value = target
    if (pdf) (readerPageNumber as MutableState<Int>).value = target + 1
    scope.launch { listState.scrollToItem(target + readerListOffset(item)) }
    return Unit
}
