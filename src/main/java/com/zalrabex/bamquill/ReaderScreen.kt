/*
 * Shows one content item for reading in a LazyColumn: a text item as a cover followed by its
 * paragraphs, or a PDF as one rendered page per list item. BamquillReader holds all the screen
 * state. It reads the display settings and the last list position from SharedPreferences, writes
 * them back when they change, and opens the top and bottom bars, the page-mode progress bar, a
 * bottom panel (contents, settings, search, characters) and the clip dialogs. Page turns go
 * through turnReaderPage, which scrolls the list and then runs a short slide-and-fade that the
 * list's graphicsLayer reads. Panel helpers receive colours as packed ARGB Longs and callbacks as
 * untyped Function1 values, which send and label cast back. One speaker regex feeds both the name
 * styling in paragraphs and the characters panel.
 */
package com.zalrabex.bamquill

import android.content.Context
import android.view.Gravity
import android.widget.TextView
import android.widget.Toast
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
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
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextIndent
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import java.io.File
import kotlin.math.ceil
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.apache.pdfbox.Loader
import org.apache.pdfbox.rendering.PDFRenderer

/**
 * One preferences file holds both the display settings and every item's saved list position.
 */
private const val READER_PREFS = "bamquill_reader"

// Under a text item's cover paragraph i is list item i + 1; a PDF's list holds only its pages.
internal fun readerListOffset(item: ContentItem): Int = if (item.localFilePath.isNullOrBlank()) 1 else 0

/** The reader for one item; onSaveClip adds a clip or replaces the one with its id. */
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
    // An item counts as a PDF whenever it has a non-blank local file path. readerListOffset uses
    // the same test, so the PDF flag and the list offset always agree.
    val pdf = !item.localFilePath.isNullOrBlank()
    val offset = readerListOffset(item)
    val pageTotal = if (pdf) item.pdfPageCount else 0
    // The highest valid paragraph or page index. It is clamped at 0 so that an empty body or a
    // zero page count still gives a usable coerceIn range: 10 paragraphs give 9, and none give 0.
    val lastIndex = ((if (pdf) pageTotal else item.body.size) - 1).coerceAtLeast(0)
    // Only clips whose itemId matches this item reach the paragraphs, so clips from other items
    // are never marked here.
    val itemClips = clips.filter { it.itemId == item.id }

    // The `!!` relies on getString returning the given default when the key is absent. The
    // defaults in these lines are therefore the first-run settings.
    val readerFont = remember { mutableStateOf(prefs.getString("font", "system")!!) }
    val readerFontSize = remember { mutableStateOf(prefs.getFloat("font_size", 18f)) }
    val readerLineHeight = remember { mutableStateOf(prefs.getFloat("line_height", 1.7f)) }
    val readerFirstIndent = remember { mutableStateOf(prefs.getBoolean("first_indent", true)) }
    val readingMode = remember { mutableStateOf(prefs.getString("reading_mode", "scroll")!!) }
    val readerDark = remember { mutableStateOf(prefs.getBoolean("dark", false)) }
    // Builds a setter callback for the settings panel that updates the state and stores the value
    // under key. The runtime type of the value picks the putter: a String, Float or Boolean is
    // written, and any other type only changes the state in memory.
    fun <T> kept(state: MutableState<T>, key: String): (Any?) -> Unit = { value ->
        @Suppress("UNCHECKED_CAST")
        state.value = value as T
        prefs.edit().apply { when (value) { is String -> putString(key, value); is Float -> putFloat(key, value); is Boolean -> putBoolean(key, value) } }.apply()
    }

    val controlsVisible = remember { mutableStateOf(true) }
    // Null means no panel is open. Otherwise it holds one of the keys "toc", "settings", "search"
    // or "characters".
    val readerPanel = remember { mutableStateOf<String?>(null) }
    // pendingClip and editingClip each open their dialog at the bottom of this function whenever
    // they are non-null.
    val pendingClip = remember { mutableStateOf<PendingReaderClip?>(null) }
    val editingClip = remember { mutableStateOf<Clip?>(null) }
    val suppressNextChromeToggle = remember { mutableStateOf(false) }
    // Keyed on item.id, so opening another item resets the mark. The target is clamped into range:
    // a target of 50 in a 10-paragraph book marks paragraph 9.
    val highlightedParagraphIndex = remember(item.id) { mutableStateOf(targetParagraphIndex?.coerceIn(0, lastIndex)) }
    val readerGuideVisible = remember { mutableStateOf(false) } // no first-use guide is shown
    val lastReaderTapTime = remember { mutableStateOf(0L) }
    // A progress of 1 means no turn is running. The graphicsLayer then applies no shift and full
    // opacity.
    val pageTurnProgress = remember { Animatable(1f) }
    val pageTurnDirection = remember { mutableStateOf(0) }
    // The page number is 1-based. The layout collector below and turnReaderPage both write it.
    val readerPageNumber = remember { mutableStateOf(1) }
    // The page count is kept at least 1, because it is used as a coerceIn upper bound and as a
    // divisor.
    val readerPageCount = remember { mutableStateOf(maxOf(pageTotal, 1)) }
    val searchQuery = remember { mutableStateOf("") }
    // The first visible item index is saved under this key, and its pixel offset under the same
    // key plus "_offset".
    val positionKey = "position_${item.id}"
    // Opens at the target paragraph (from a clip or a search), else where this item was left.
    val listState = remember(item.id) {
        val target = highlightedParagraphIndex.value
        // A target paragraph is shifted by the list offset: paragraph 3 of a text item is list
        // item 4, behind the cover. With no target, the saved index and pixel offset are restored,
        // and a first opening starts at 0.
        if (target != null) LazyListState(target + offset) else LazyListState(prefs.getInt(positionKey, 0), prefs.getInt("${positionKey}_offset", 0))
    }
    // Remembered so that the same lambda instance is handed on in every recomposition rather than
    // a new one each time.
    val onCharacterOpen = remember { { readerPanel.value = "characters" } }

    // Keyed on listState, which is itself keyed on item.id, so the collector restarts for each
    // item. snapshotFlow emits on each layout change.
    LaunchedEffect(listState) {
        snapshotFlow { listState.layoutInfo }.collect { info ->
            val visible = info.visibleItemsInfo
            // Before the first layout there are no visible items. Skipping that pass also skips
            // the save below, so the restored position is not overwritten with 0.
            if (visible.isEmpty()) return@collect
            if (pdf) {
                // For a PDF the page is the first visible item plus one. When the list cannot
                // scroll further, the last page is shown instead, because a short final page may
                // never become the first visible item.
                readerPageNumber.value = if (!listState.canScrollForward) readerPageCount.value else (listState.firstVisibleItemIndex + 1).coerceIn(1, readerPageCount.value)
            } else {
                // The page height is the viewport less the top and bottom content padding, which
                // equal the two bar heights. It is at least 1 so that the divisions below stay
                // finite.
                val pageHeight = (info.viewportSize.height - info.beforeContentPadding - info.afterContentPadding).coerceAtLeast(1)
                val average = visible.sumOf { it.size }.toFloat() / visible.size
                // The page count is estimated from the average size of the visible items. Example:
                // average 300 px, 57 items and a page height of 1680 px give 17100 / 1680 ≈ 10.2,
                // rounded up to 11 pages.
                val count = ceil(average * info.totalItemsCount / pageHeight).toInt().coerceAtLeast(1)
                // The scrolled distance is estimated the same way. First index 20 with offset 100
                // gives 6100 px; 6100 / 1680 ≈ 3.63, which rounds to 4, so this is page 5. Both
                // estimates shift as the visible sizes change.
                val scrolled = listState.firstVisibleItemIndex * average + listState.firstVisibleItemScrollOffset
                readerPageCount.value = count
                readerPageNumber.value = if (!listState.canScrollForward) count else ((scrolled / pageHeight).roundToInt() + 1).coerceIn(1, count)
            }
            // The position is written on every layout emission, including each frame of a scroll,
            // so reopening the item returns to the exact item and pixel offset.
            prefs.edit().putInt(positionKey, listState.firstVisibleItemIndex).putInt("${positionKey}_offset", listState.firstVisibleItemScrollOffset).apply()
        }
    }

    val dark = readerDark.value
    val background = if (dark) Color(0xFF161B19) else ReaderPaper
    val contentColor = if (dark) Color(0xFFDCE3DF) else Color(0xFF17221D)
    val mutedColor = if (dark) Color(0xFF9AA8A1) else Color(0xFF61706A)
    val panelColor = if (dark) Color(0xFF222A27) else Color(0xFFFBFCF9)
    val accent = if (dark) Color(0xFF8ECBB8) else Color(0xFF177863)
    // Page indices 0 to pageTotal - 1. For a text item pageTotal is 0, so this list is empty.
    val pages = remember(pageTotal) { List(pageTotal) { it } }
    // Both item renderers are built on each composition, but the list uses only one of them,
    // chosen by the pdf flag.
    val paragraphItem = ReaderParagraphIndexedItem(item.body, highlightedParagraphIndex, itemClips, contentColor, dark, onCharacterOpen, readerFont,
        readerFontSize, readerLineHeight, readerFirstIndent, controlsVisible, readerPanel, suppressNextChromeToggle, editingClip, pendingClip)
    val pageItem = ReaderParagraphItem(pages, item, itemClips, contentColor, dark, onCharacterOpen, readerFont, readerFontSize, readerLineHeight,
        readerFirstIndent, controlsVisible, readerPanel, suppressNextChromeToggle, editingClip, pendingClip)
    // Binds turnReaderPage to this screen's state for the progress bar's arrows.
    val turn = { direction: Int ->
        turnReaderPage(pdf, listState, context, scope, readingMode, pageTurnProgress, pageTurnDirection, readerPageNumber, readerPageCount, direction)
    }

    Box(Modifier.fillMaxSize().background(background)) {
        // Page mode turns off user scrolling, so only page turns move the list. The content
        // padding keeps the first and last items clear of the 56 dp and 64 dp bars.
        LazyColumn(
            state = listState,
            userScrollEnabled = readingMode.value != "page",
            contentPadding = PaddingValues(top = 56.dp, bottom = 64.dp),
            modifier = Modifier.fillMaxSize()
                .graphicsLayer {
                    // The shift starts at 48 dp in the turn direction and settles to 0. Example:
                    // direction 1 at progress 0.5 gives (1 - 0.5) × 1 × 48 = 24 dp. Opacity rises
                    // from 0.4 to 1 over the same animation.
                    translationX = (1f - pageTurnProgress.value) * pageTurnDirection.value * 48.dp.toPx()
                    alpha = 0.4f + 0.6f * pageTurnProgress.value
                }
                .pointerInput(item.id) {
                    awaitEachGesture {
                        // Sizes reach readerTapGestures already converted to pixels for this
                        // density. The 56 dp and 64 dp values match the top and bottom bar
                        // heights.
                        readerTapGestures(72.dp.toPx(), 56.dp.toPx(), 64.dp.toPx(), 12.dp.toPx(), readerGuideVisible, readingMode, controlsVisible,
                            readerPanel, suppressNextChromeToggle, pdf, listState, context, scope, pageTurnProgress, pageTurnDirection,
                            readerPageNumber, readerPageCount, lastReaderTapTime)
                    }
                },
        ) {
            if (pdf) {
                // Each page gets a stable key "page-N".
                items(pages.size, ReaderItemKeyLookup({ page: Int -> "page-$page" }, pages), ItemsContentTypeLambda(ReaderItemsNullKey, pages)) { pageItem(this, it) }
            } else {
                // The cover is list item 0, which is why text items have an offset of 1.
                this.item(key = "cover") { ReaderCoverItem(item, dark) }
                // Paragraph keys come from their index, so keys stay stable while the body does
                // not change.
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
                // Each bottom button toggles its panel: tapping the button for the panel already
                // open closes it.
                listOf("toc" to "目录", "settings" to "设置", "characters" to "人物").forEach { (key, name) ->
                    TextButton({ readerPanel.value = if (readerPanel.value == key) null else key }) { Text(name, color = contentColor) }
                }
            }
        }

        // The progress bar shows only in page mode, and only while no panel covers it.
        if (readingMode.value == "page" && readerPanel.value == null) {
            val number = readerPageNumber.value
            val count = readerPageCount.value
            // For a text item with the cover on top this is -1. No contents entry matches -1, so
            // the title falls back to the item title.
            val paragraph = listState.firstVisibleItemIndex - offset
            // The chapter shown is the last contents entry that starts at or before the current
            // paragraph (or page, for a PDF).
            val snapshot = ReaderProgressSnapshot(item.toc.lastOrNull { it.paragraphIndex <= paragraph }?.title ?: item.title,
                "第 $number / $count 页", "${number * 100 / count.coerceAtLeast(1)}%")
            // The bar sits above the bottom bar while the chrome is visible, and at the screen
            // edge otherwise.
            Box(Modifier.align(Alignment.BottomCenter).padding(bottom = if (controlsVisible.value) 64.dp else 0.dp)) {
                Compiled(ReaderProgressOverlayContentLambda(item.title, snapshot, contentColor.argb(), mutedColor.argb(),
                    panelColor.argb(), accent.argb(), { turn(-1) }, { panel: Any? -> readerPanel.value = panel as String }, { turn(1) }, 0))
            }
        }

        readerPanel.value?.let { panel ->
            val progress = if (pdf) readerPageNumber.value / readerPageCount.value.toFloat() else (listState.firstVisibleItemIndex - offset + 1).coerceAtLeast(0) / item.body.size.coerceAtLeast(1).toFloat()
            // Used for search hits. The index is cast to Int and clamped, the paragraph is marked,
            // the panel closes, and the list scrolls to the index plus the list offset.
            val jump = { index: Any? ->
                val target = (index as Int).coerceIn(0, lastIndex)
                highlightedParagraphIndex.value = target
                readerPanel.value = null
                scope.launch { listState.scrollToItem(target + offset) }
            }
            Box(Modifier.align(Alignment.BottomCenter).padding(bottom = if (controlsVisible.value) 64.dp else 0.dp)) {
                Compiled(ReaderScreenContentLambda(panel, item, 0.62f, readerFont.value, searchQuery.value, readerFontSize.value,
                    kept(readerFontSize, "font_size"), readerLineHeight.value, kept(readerLineHeight, "line_height"), readerFirstIndent.value,
                    kept(readerFirstIndent, "first_indent"), progress.coerceIn(0f, 1f),
                    { f: Any? -> scope.launch { listState.scrollToItem(((f as Float) * lastIndex).roundToInt() + offset) } },
                    readingMode.value, kept(readingMode, "reading_mode"),
                    dark, kept(readerDark, "dark"), contentColor.argb(), mutedColor.argb(), panelColor.argb(),
                    accent.argb(), autoCharacterProfiles, kept(readerFont, "font"), { q: Any? -> searchQuery.value = q as String },
                    if (autoCharacterProfiles) remember(item.id) { findCharacterProfiles(readerSearchTexts(item, pdf)) } else emptyList(), jump,
                    TocListOnEntryClickLambda(scope, readerPanel, highlightedParagraphIndex, listState, item, controlsVisible, readerPageNumber, readerPageCount),
                    { readerPanel.value = null }, { p: Any? -> readerPanel.value = p as String }, 0, 0, 0))
            }
        }
    }

    // A new clip's id comes from the current time in milliseconds. Its text and paragraph index
    // come from the pending selection, and its note from the dialog.
    pendingClip.value?.let { p ->
        ClipDialog("新建摘录", p.text, "", "保存摘录", { pendingClip.value = null }) { note ->
            onSaveClip(Clip("clip-${System.currentTimeMillis()}", item.id, item.title, p.text, note, p.paragraphIndex))
            onMessage("已保存到摘录")
        }
    }
    // Editing copies the clip with only the note changed. The id is the same, so onSaveClip
    // replaces the stored clip.
    editingClip.value?.let { clip ->
        ClipDialog("编辑摘录", clip.text, clip.note, "保存", { editingClip.value = null }) { onSaveClip(clip.copy(note = it)); onMessage("摘录已更新") }
    }
}

// Shows the clip's text (ReaderClipCreateDialogText) and a note; saving closes it.
@Composable
private fun ClipDialog(title: String, text: String, note: String, save: String, onClose: () -> Unit, onSave: (String) -> Unit) {
    // Keyed on text, so the field resets to the given note when a different clip's text is shown.
    var value by remember(text) { mutableStateOf(note) }
    // Confirming calls onSave with the current field value first and then onClose, which clears
    // the state that opened the dialog.
    AlertDialog(onClose, { TextButton({ onSave(value); onClose() }) { Text(save) } }, dismissButton = { TextButton(onClose) { Text("取消") } },
        title = { Text(title) }, text = { Column { ReaderClipCreateDialogText(text); OutlinedTextField(value, { value = it }, label = { Text("笔记") }) } })
}

// Colours go to the compiled-form lambdas as packed ARGB Longs (as ReaderCoverTagText reads them).
private fun Color.argb(): Long = toArgb().toLong() and 0xFFFFFFFFL

/** Turns one page in page mode (PDF: one page; text: one screen less the bars), or says it is the first or last. */
internal fun turnReaderPage(
    pdfPreviewMode: Boolean, listState: LazyListState, context: Context, coroutineScope: CoroutineScope, readingMode: MutableState<String>,
    pageTurnProgress: Animatable<Float, AnimationVector1D>, pageTurnDirection: MutableState<Int>, readerPageNumber: MutableState<Int>,
    readerPageCount: MutableState<Int>, direction: Int,
) {
    // In scroll mode a turn does nothing.
    if (readingMode.value != "page") return
    // A PDF checks the target page number: page 1 with direction -1 gives 0, which is outside
    // 1..count. Text checks whether the list can still scroll that way.
    val atEdge = if (pdfPreviewMode) readerPageNumber.value + direction !in 1..readerPageCount.value
    else if (direction > 0) !listState.canScrollForward else !listState.canScrollBackward
    if (atEdge) {
        // At an edge the toast is the only effect: there is no scroll and no animation.
        Toast.makeText(context, if (direction > 0) "已经是最后一页" else "已经是第一页", Toast.LENGTH_SHORT).show()
        return
    }
    // The direction is set before the coroutine starts, so the graphicsLayer already has the right
    // sign when progress drops to 0.
    pageTurnDirection.value = direction
    coroutineScope.launch {
        if (pdfPreviewMode) {
            // The page number is 1-based and list indices are 0-based, so a forward turn from page
            // 3 scrolls to item 3, which is page 4. The layout collector then updates the page
            // number.
            listState.scrollToItem(readerPageNumber.value - 1 + direction)
        } else {
            val info = listState.layoutInfo
            // One turn scrolls by the same page height that the layout collector divides by, so
            // each turn moves the estimated page number by one.
            listState.scrollBy(direction * (info.viewportSize.height - info.beforeContentPadding - info.afterContentPadding).toFloat())
        }
        // The snap runs after the scroll. The new content appears shifted and faded, then settles
        // in 220 ms.
        pageTurnProgress.snapTo(0f)
        pageTurnProgress.animateTo(1f, tween(220))
    }
}

/** A table-of-contents entry: closes the panel and the chrome, then jumps to and marks its paragraph. */
@Suppress("UNCHECKED_CAST")
internal fun tocListOnEntryClick(
    scope: CoroutineScope, readerPanel: MutableState<*>, highlightedParagraphIndex: MutableState<*>, listState: LazyListState, item: ContentItem,
    controlsVisible: MutableState<*>, readerPageNumber: MutableState<*>, readerPageCount: MutableState<*>, index: Int,
): Any? {
    (readerPanel as MutableState<String?>).value = null
    (controlsVisible as MutableState<Boolean>).value = false
    // An index outside the contents list still leaves the panel and chrome closed, but nothing is
    // marked and the list does not move.
    val entry = item.toc.getOrNull(index) ?: return Unit
    // An offset of 0 means a PDF, by the same test the reader uses.
    val pdf = readerListOffset(item) == 0
    val count = if (pdf) (readerPageCount as MutableState<Int>).value else item.body.size
    // For a PDF the entry's paragraphIndex is treated as a page index and clamped to the page
    // count. For text it is clamped to the paragraph count.
    val target = entry.paragraphIndex.coerceIn(0, (count - 1).coerceAtLeast(0))
    (highlightedParagraphIndex as MutableState<Int?>).value = target
    // The page number is set directly (target + 1, since it is 1-based) instead of waiting for the
    // layout collector.
    if (pdf) (readerPageNumber as MutableState<Int>).value = target + 1
    // The scroll adds the list offset, so a text entry lands behind the cover.
    scope.launch { listState.scrollToItem(target + readerListOffset(item)) }
    return Unit
}

// The compiled-form lambdas hold their callbacks as Function1<*, *>: these call them with a value.
@Suppress("UNCHECKED_CAST")
internal fun <T> Function1<*, *>.send(value: T) { (this as (T) -> Any?)(value) }

/**
 * Calls a display-name callback and turns its result into text with toString, so a null result
 * becomes "null".
 */
@Suppress("UNCHECKED_CAST")
private fun Function1<*, *>.label(value: Any?): String = (this as (Any?) -> Any?)(value).toString()

// Panels and overlays take their own touches, so the reader's tap gesture underneath does not see them.
internal fun Modifier.takesTouches(): Modifier = pointerInput(Unit) { awaitPointerEventScope { while (true) awaitPointerEvent() } }

/**
 * For a PDF there is one entry per page: the page's extracted text, or the body entry at the same
 * index when that is blank, or empty. Indices therefore always equal page or paragraph indices,
 * which the search hits pass to jump.
 */
internal fun readerSearchTexts(item: ContentItem, pdf: Boolean): List<String> =
    if (!pdf) item.body else List(item.pdfPageCount) { item.pdfPageTexts.getOrNull(it).orEmpty().ifBlank { item.body.getOrNull(it).orEmpty() } }

/** The reader's panel: toc, settings, search or characters. The three Ints are compiled masks, unread. */
internal fun readerScreenContent(
    panel: String, item: ContentItem, panelHeightFraction: Float, readerFont: String, searchQuery: String,
    fontSize: Float, onFontSizeChange: Function1<*, *>, lineHeight: Float, onLineHeightChange: Function1<*, *>,
    firstLineIndent: Boolean, onFirstLineIndentChange: Function1<*, *>, progress: Float, onProgressChange: Function1<*, *>,
    readingMode: String, onReadingModeChange: Function1<*, *>, darkColors: Boolean, onDarkColorsChange: Function1<*, *>,
    contentColor: Long, mutedColor: Long, panelColor: Long, accentColor: Long,
    autoCharacterProfiles: Boolean, onFontChange: Function1<*, *>, onSearchQueryChange: Function1<*, *>,
    characters: List<*>, onParagraphOpen: Function1<*, *>, onTocEntryClick: Function1<*, *>, onClose: Function0<*>,
    onPanelChange: Function1<*, *>, mask0: Int, mask1: Int, mask2: Int, composer: Composer, changed: Int,
): Any? {
    composeWith(composer, changed) {
        val content = Color(contentColor)
        val muted = Color(mutedColor)
        val accent = Color(accentColor)
        // Holds the key of the open settings pill. A single key means opening one pill closes any
        // other.
        var openPill by remember { mutableStateOf<String?>(null) }
        Column(
            Modifier.fillMaxWidth().fillMaxHeight(panelHeightFraction)
                .background(Color(panelColor), RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)).takesTouches().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The tabs switch panels through onPanelChange. The current tab is drawn in the
                // accent colour and semibold.
                listOf("toc" to "目录", "settings" to "设置", "search" to "搜索", "characters" to "人物").forEach { (key, name) ->
                    Text(name, Modifier.clickable { onPanelChange.send(key) }.padding(8.dp), color = if (key == panel) accent else muted,
                        fontWeight = if (key == panel) FontWeight.SemiBold else FontWeight.Normal)
                }
                Spacer(Modifier.weight(1f))
                Text("关闭", Modifier.clickable { onClose() }.padding(8.dp), color = muted)
            }
            // A panel key outside these four shows only the tab row.
            when (panel) {
                "toc" -> {
                    Text("已读 ${(progress * 100).roundToInt()}%", color = muted, fontSize = 12.sp)
                    Slider(progress, { onProgressChange.send(it) })
                    LazyColumn {
                        // Entries are indented 12 dp per level, and a tap sends the entry's list
                        // index, not its paragraph index.
                        itemsIndexed(item.toc) { index, entry ->
                            Text(entry.title, Modifier.fillMaxWidth().clickable { onTocEntryClick.send(index) }
                                .padding(start = (12 * entry.level).dp, top = 10.dp, bottom = 10.dp), color = content, fontSize = 15.sp)
                        }
                    }
                }
                "settings" -> {
                    // Builds one settings pill. Option labels come from the names map, falling
                    // back to the raw key, and a tap on the pill toggles whether it is open.
                    val pill = { key: String, name: String, selected: String, options: List<String>, names: Map<String, String>, onSelect: Function1<*, *> ->
                        PillSelectContentLambda(name, 96, selected, options, "选择$name", 14f, 17f, openPill == key, contentColor, accentColor,
                            darkColors, { openPill = if (openPill == key) null else key }, onSelect, { it: Any? -> names[it] ?: it.toString() }, true, 0, 0, 0)
                    }
                    Compiled(pill("font", "字体", readerFont, ReaderFontNames.keys.toList(), ReaderFontNames, onFontChange))
                    // Font size steps by 1 and stays within 12..32: stepping up from 32 sends 32
                    // again.
                    StepRow("字号", fontSize.roundToInt().toString(), content) { onFontSizeChange.send((fontSize + it).coerceIn(12f, 32f)) }
                    // Line height steps by 0.1 and is rounded to one decimal so float drift does
                    // not build up: 1.7 + 0.1 = 1.8000001, then ×10 = 18.000001, which rounds to
                    // 18, giving 1.8. It stays within 1.2..2.6.
                    StepRow("行距", "%.1f".format(lineHeight), content) { onLineHeightChange.send((((lineHeight + it * 0.1f) * 10).roundToInt() / 10f).coerceIn(1.2f, 2.6f)) }
                    // The whole row is toggleable and the Switch has no handler of its own, so a
                    // tap anywhere on the row flips the setting.
                    Row(Modifier.toggleable(firstLineIndent) { onFirstLineIndentChange.send(it) }, verticalAlignment = Alignment.CenterVertically) {
                        Text("首行缩进", Modifier.width(96.dp), color = content)
                        Switch(firstLineIndent, null)
                    }
                    Compiled(pill("mode", "翻页", readingMode, listOf("scroll", "page"), mapOf("scroll" to "滚动", "page" to "翻页"), onReadingModeChange))
                    // The colour pill works with the strings "light" and "dark" and sends true
                    // only for "dark".
                    Compiled(pill("colors", "颜色", if (darkColors) "dark" else "light", listOf("light", "dark"), mapOf("light" to "浅色", "dark" to "深色"),
                        { it: Any? -> onDarkColorsChange.send(it == "dark") }))
                }
                "search" -> {
                    OutlinedTextField(searchQuery, { onSearchQueryChange.send(it) }, Modifier.fillMaxWidth(), placeholder = { Text("搜索书中文字") }, singleLine = true,
                        textStyle = TextStyle(color = content, fontSize = 16.sp))
                    // Hits are recomputed on each composition as a case-insensitive substring
                    // match. A blank query gives no hits, and each hit keeps its paragraph or page
                    // index.
                    val hits = if (searchQuery.isBlank()) emptyList() else readerSearchTexts(item, !item.localFilePath.isNullOrBlank())
                        .withIndex().filter { it.value.contains(searchQuery, ignoreCase = true) }
                    LazyColumn {
                        items(hits) { hit ->
                            Text(hit.value, Modifier.fillMaxWidth().clickable { onParagraphOpen.send(hit.index) }.padding(vertical = 8.dp),
                                color = content, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
                "characters" -> {
                    // When profiles are off, this message shows above an empty list, because the
                    // caller passes no characters.
                    if (!autoCharacterProfiles) Text("自动识别人物已关闭", color = muted)
                    LazyColumn {
                        // The characters arrive untyped, so only CharacterProfile entries are
                        // shown.
                        items(characters.filterIsInstance<CharacterProfile>()) { profile ->
                            Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                                Text("${profile.name} · ${profile.role}", color = content, fontWeight = FontWeight.SemiBold)
                                Text(profile.description, color = muted, fontSize = 13.sp)
                            }
                        }
                    }
                }
            }
        }
    }
    return Unit
}

/**
 * A labelled value with minus and plus buttons. Each button sends -1 or +1, and the caller applies
 * and clamps the step.
 */
@Composable
private fun StepRow(name: String, value: String, color: Color, onStep: (Int) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(name, Modifier.width(96.dp), color = color)
        Text("－", Modifier.semantics { contentDescription = name + "减小" }.clickable { onStep(-1) }.padding(12.dp), color = color)
        Text(value, Modifier.width(48.dp), color = color)
        Text("＋", Modifier.semantics { contentDescription = name + "增大" }.clickable { onStep(1) }.padding(12.dp), color = color)
    }
}

/** A settings row: name, then a pill (an Android TextView) with the chosen option; a tap opens the options. */
internal fun pillSelectContent(
    label: String, minWidthDp: Int, selected: String, options: List<*>, description: String, textSizeSp: Float, cornerDp: Float,
    expanded: Boolean, contentColor: Long, accentColor: Long, darkColors: Boolean, onToggle: Function0<*>, onSelect: Function1<*, *>,
    displayName: Function1<*, *>, enabled: Boolean, mask0: Int, mask1: Int, mask2: Int, composer: Composer, changed: Int,
): Any? {
    composeWith(composer, changed) {
        val accent = Color(accentColor)
        // The pill tint is stronger in dark colours (alpha 0.28) than in light (0.14).
        val background = accent.copy(alpha = if (darkColors) 0.28f else 0.14f)
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(label, Modifier.width(96.dp), color = Color(contentColor))
                Box(Modifier.widthIn(min = minWidthDp.dp).height(34.dp).background(background, RoundedCornerShape(cornerDp.dp)), contentAlignment = Alignment.Center) {
                    // Drawn under the TextView (which covers it on a phone): the stand-in AndroidView draws nothing.
                    Text(displayName.label(selected) + if (expanded) " ▴" else " ▾", Modifier.padding(horizontal = 14.dp), color = accent, fontSize = textSizeSp.sp)
                    // The update settings are rebuilt on each composition, and AndroidView applies
                    // them to the TextView through its update callback.
                    val update = PillSelectTextViewUpdateLambda(selected, options, accent.toArgb(), background.toArgb(), 28, expanded,
                        textSizeSp, 0.02f, description, 1, enabled, onToggle, onSelect, displayName)
                    // The factory creates the TextView once. Later compositions only rerun update
                    // on that same view.
                    AndroidView({ TextView(it) }, Modifier.matchParentSize(), update = { update(it) })
                }
            }
            // The option row sits below the pill and uses the same onToggle to close itself after
            // a choice.
            Compiled(PillSelectOptionsContentLambda(label, options, selected, textSizeSp, cornerDp, expanded, contentColor, accentColor,
                onToggle, onSelect, displayName, enabled, 0, 0, 0))
        }
    }
    return Unit
}

internal fun pillSelectOptionsContent(
    label: String, options: List<*>, selected: String, textSizeSp: Float, cornerDp: Float, expanded: Boolean, contentColor: Long,
    accentColor: Long, onDismiss: Function0<*>, onSelect: Function1<*, *>, displayName: Function1<*, *>, enabled: Boolean,
    mask0: Int, mask1: Int, mask2: Int, composer: Composer, changed: Int,
): Any? {
    composeWith(composer, changed) {
        // Options show only while the pill is open and enabled.
        if (expanded && enabled) {
            Row(Modifier.padding(start = 96.dp, top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                options.forEach { option ->
                    val chosen = option == selected
                    Text(displayName.label(option), Modifier.background(Color(accentColor).copy(alpha = if (chosen) 0.2f else 0.06f), RoundedCornerShape(cornerDp.dp))
                        .clickable { onSelect.send(option); onDismiss() }.padding(horizontal = 12.dp, vertical = 6.dp),
                        color = if (chosen) Color(accentColor) else Color(contentColor), fontSize = textSizeSp.sp)
                }
            }
        }
    }
    return Unit
}

/** Updates the pill's TextView: chosen option, colours, size; a click opens or closes the options. */
internal fun pillSelectTextViewUpdate(
    selected: String, options: List<*>, textColor: Int, backgroundColor: Int, horizontalPaddingPx: Int, expanded: Boolean, textSizeSp: Float,
    letterSpacing: Float, description: String, maxLines: Int, enabled: Boolean, onToggle: Function0<*>, onSelect: Function1<*, *>,
    displayName: Function1<*, *>, textView: TextView,
): Any? {
    textView.apply {
        // The arrow shows whether the options are open, matching the Compose label drawn under the
        // view.
        text = displayName.label(selected) + if (expanded) " ▴" else " ▾"
        setTextColor(textColor)
        setBackgroundColor(backgroundColor)
        // TextView's textSize setter takes scaled pixels, so the sp value passes through
        // unchanged.
        textSize = textSizeSp
        this.letterSpacing = letterSpacing
        setPadding(horizontalPaddingPx, 0, horizontalPaddingPx, 0)
        gravity = Gravity.CENTER
        this.maxLines = maxLines
        contentDescription = description
        isEnabled = enabled
        // The click handler checks enabled again, besides setting isEnabled.
        setOnClickListener { if (enabled) onToggle() }
    }
    return Unit
}

/**
 * The page-mode progress bar: previous and next arrows, the chapter title (a tap opens the
 * contents panel), and the page and percent labels.
 */
internal fun readerProgressOverlayContent(
    title: String, snapshot: ReaderProgressSnapshot, contentColor: Long, mutedColor: Long, backgroundColor: Long, accentColor: Long,
    onPrevious: Function0<*>, onPanelOpen: Function1<*, *>, onNext: Function0<*>, mask: Int, composer: Composer, changed: Int,
): Any? {
    composeWith(composer, changed) {
        Row(
            Modifier.fillMaxWidth().height(44.dp).background(Color(backgroundColor)).takesTouches().semantics { contentDescription = "$title 阅读进度" }
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("‹", Modifier.clickable { onPrevious() }.padding(horizontal = 10.dp), color = Color(contentColor), fontSize = 22.sp)
            Text(snapshot.chapterTitle, Modifier.weight(1f).clickable { onPanelOpen.send("toc") }, color = Color(mutedColor), fontSize = 12.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(snapshot.pageLabel, color = Color(contentColor), fontSize = 12.sp)
            Text(snapshot.percentLabel, color = Color(accentColor), fontSize = 12.sp)
            Text("›", Modifier.clickable { onNext() }.padding(horizontal = 10.dp), color = Color(contentColor), fontSize = 22.sp)
        }
    }
    return Unit
}

/** Reader font keys (kept in the reader's preferences) and the names the settings pill shows. */
internal val ReaderFontNames = linkedMapOf("system" to "默认", "serif" to "衬线", "noto_serif_sc" to "思源宋体")

// The bundled font is read from res/font once, the first time a paragraph uses it.
private val BundledSerif by lazy { FontFamily(Font(R.font.noto_serif_sc_regular)) }

/**
 * Any unknown key, including a stored key that is no longer listed, falls back to the default
 * family.
 */
internal fun readerFontFamily(key: String): FontFamily = when (key) {
    "serif" -> FontFamily.Serif
    "noto_serif_sc" -> BundledSerif
    else -> FontFamily.Default
}

// The plainest rule that finds the speakers of the bundled book: a name of one to four Han
// characters that opens a clause and is followed directly by "说：".
private val SpeakerPattern = Regex("(?:^|[。！？，；”\\s])(\\p{IsHan}{1,4}?)说：")

/**
 * Group 1 always takes part in a match, so its range is never null. The ranges are inclusive, so
 * callers style them up to last + 1.
 */
internal fun speakerRanges(text: String): List<IntRange> = SpeakerPattern.findAll(text).map { it.groups[1]!!.range }.toList()

/** The book's characters: every speaker found by the rule above, in order of first appearance. */
internal fun findCharacterProfiles(paragraphs: List<String>): List<CharacterProfile> {
    // A linked map keeps speakers in order of first appearance and merges every line from the same
    // name into one list.
    val lines = linkedMapOf<String, MutableList<String>>()
    paragraphs.forEach { p ->
        speakerRanges(p).forEach { r -> lines.getOrPut(p.substring(r)) { mutableListOf() } += p.substring(r.last + 3).trim().trim('“', '”') }
    }
    // said.first() always has an entry, because a name is added to the map only together with a
    // line.
    return lines.map { (name, said) -> CharacterProfile(name, "说话人", "出场对话 ${said.size} 处，首句：${said.first()}") }
}

// The sentence around offset: after the previous 。！？ up to the next (and a closing quote after it).
internal fun sentenceAt(text: String, offset: Int): String {
    // Sentences end at both full-width and ASCII terminators.
    val ends = "。！？!?"
    // The offset is clamped into the text. Empty text gives position 0 and an empty result.
    val at = offset.coerceIn(0, (text.length - 1).coerceAtLeast(0))
    // The scan runs backwards from just before the offset, and the sentence starts after the
    // terminator it finds, or at 0.
    val start = (at - 1 downTo 0).firstOrNull { text[it] in ends }?.plus(1) ?: 0
    // The end includes the terminator. In "甲。乙丙！丁", offset 3 gives a start of 2 and an end of 5,
    // so the sentence is "乙丙！". An offset on a terminator closes the sentence that terminator
    // ends.
    var end = (at until text.length).firstOrNull { text[it] in ends }?.plus(1) ?: text.length
    // A closing quote right after the terminator is kept in the sentence.
    if (end < text.length && text[end] == '”') end++
    return text.substring(start, end).trim()
}

/**
 * One paragraph. Selection is plain on purpose (the screen stand-in cannot drive a SelectionContainer):
 * a long press selects the sentence under the finger; a tap opens a marked clip or, on a speaker, the characters.
 */
@Composable
internal fun ReaderParagraph(
    paragraph: String,
    clips: List<Clip>,
    readerFont: String,
    readerFontSize: Float,
    readerLineHeight: Float,
    firstLineIndent: Boolean,
    readerContentColor: Color,
    readerMutedColor: Color,
    onCharacterOpen: () -> Unit,
    onClipOpen: (Clip) -> Unit,
    onSelectionComplete: (String) -> Unit,
) {
    // Each clip marks only the first place its text occurs in this paragraph. Clips with empty
    // text, or whose text is not found, are left out.
    val clipRanges = clips.mapNotNull { clip ->
        paragraph.indexOf(clip.text).takeIf { clip.text.isNotEmpty() && it >= 0 }?.let { (it until it + clip.text.length) to clip }
    }
    val names = speakerRanges(paragraph)
    val text = buildAnnotatedString {
        append(paragraph)
        // Speaker names are drawn in the muted colour at medium weight.
        names.forEach { addStyle(SpanStyle(color = readerMutedColor, fontWeight = FontWeight.Medium), it.first, it.last + 1) }
        clipRanges.forEach { (r, _) ->
            addStyle(SpanStyle(background = readerMutedColor.copy(alpha = 0.16f), textDecoration = TextDecoration.Underline), r.first, r.last + 1)
        }
    }
    // The last layout maps a touch position to a character offset. Until the first layout it is
    // null, and touches are ignored.
    var layout by remember { mutableStateOf<TextLayoutResult?>(null) }
    Text(
        text = text,
        style = TextStyle(
            color = readerContentColor,
            fontFamily = readerFontFamily(readerFont),
            fontSize = readerFontSize.sp,
            lineHeight = (readerFontSize * readerLineHeight).sp,
            textIndent = if (firstLineIndent) TextIndent(firstLine = (readerFontSize * 2).sp) else TextIndent.None,
        ),
        onTextLayout = { layout = it },
        modifier = Modifier.fillMaxWidth().padding(horizontal = 22.dp, vertical = 8.dp)
            .pointerInput(paragraph, clips, onClipOpen, onCharacterOpen, onSelectionComplete) {
                detectTapGestures(
                    onTap = { position ->
                        val offset = layout?.getOffsetForPosition(position) ?: return@detectTapGestures
                        val clip = clipRanges.firstOrNull { offset in it.first }?.second
                        if (clip != null) onClipOpen(clip) else if (names.any { offset in it }) onCharacterOpen()
                    },
                    onLongPress = { position ->
                        val offset = layout?.getOffsetForPosition(position) ?: return@detectTapGestures
                        sentenceAt(paragraph, offset).takeIf { it.isNotEmpty() }?.let(onSelectionComplete)
                    },
                )
            },
    )
}

// One page drawn by PDFBox at 96 dpi, as a skia-backed ImageBitmap; null if it cannot be read.
internal fun renderPdfPage(path: String, pageIndex: Int): ImageBitmap? = runCatching {
    // Each call loads the whole document, renders the 0-based page, and closes the document
    // through use. Any exception, such as a bad path or a page out of range, becomes null through
    // runCatching.
    Loader.loadPDF(File(path)).use { PDFRenderer(it).renderImageWithDPI(pageIndex, 96f).toComposeImageBitmap() }
}.getOrNull()

/** One PDF page: the page as drawn from the file, then its text, which selects like a paragraph. */
@Composable
internal fun PdfPagePreview(
    localFilePath: String,
    pageIndex: Int,
    pageText: String,
    clips: List<Clip>,
    readerFont: String,
    readerFontSize: Float,
    readerLineHeight: Float,
    firstLineIndent: Boolean,
    readerContentColor: Color,
    readerMutedColor: Color,
    readerUsesDarkColors: Boolean,
    onCharacterOpen: () -> Unit,
    onClipOpen: (Clip) -> Unit,
    onSelectionComplete: (String) -> Unit,
) {
    // The page is rendered the first time this path and index are composed, then reused while the
    // item stays composed.
    val page = remember(localFilePath, pageIndex) { renderPdfPage(localFilePath, pageIndex) }
    Column(Modifier.fillMaxWidth().padding(vertical = 10.dp)) {
        // When rendering fails, the image is left out and the page text is still shown.
        page?.let { Image(it, "PDF 第 ${pageIndex + 1} 页", Modifier.fillMaxWidth().padding(16.dp).background(Color.White), contentScale = ContentScale.FillWidth) }
        // Blank page text shows a notice instead of a selectable paragraph.
        if (pageText.isBlank()) {
            Text("本页没有可选择的文字", Modifier.padding(horizontal = 22.dp), color = readerMutedColor, fontSize = 13.sp)
        } else {
            ReaderParagraph(pageText, clips, readerFont, readerFontSize, readerLineHeight, firstLineIndent, readerContentColor, readerMutedColor, onCharacterOpen, onClipOpen, onSelectionComplete)
        }
    }
}

@Composable
internal fun ReaderCover(item: ContentItem, readerUsesDarkColors: Boolean) {
    val content = if (readerUsesDarkColors) Color(0xFFE2E8E4) else Color(0xFF17221D)
    val muted = if (readerUsesDarkColors) Color(0xFF9AA8A1) else Color(0xFF61706A)
    Column(Modifier.fillMaxWidth().padding(start = 22.dp, end = 22.dp, top = 24.dp, bottom = 20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The cover image, summary and tag row each appear only when the item has them.
        item.cover?.let { Image(it, item.title, Modifier.fillMaxWidth().height(220.dp), contentScale = ContentScale.Fit) }
        Text(item.title, color = content, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
        Text(item.source, color = muted, fontSize = 13.sp)
        if (item.summary.isNotBlank()) Text(item.summary, color = muted, fontSize = 14.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            item.tags.forEach { tag ->
                Column(Modifier.background(muted.copy(alpha = 0.14f), RoundedCornerShape(10.dp))) { ReaderCoverTagText(readerUsesDarkColors, tag) }
            }
        }
    }
}
