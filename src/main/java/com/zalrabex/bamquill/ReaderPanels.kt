package com.zalrabex.bamquill

import android.view.Gravity
import android.widget.TextView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlin.math.roundToInt

// The compiled-form lambdas hold their callbacks as Function1<*, *>: these call them with a value.
@Suppress("UNCHECKED_CAST")
internal fun <T> Function1<*, *>.send(value: T) { (this as (T) -> Any?)(value) }

@Suppress("UNCHECKED_CAST")
private fun Function1<*, *>.label(value: Any?): String = (this as (Any?) -> Any?)(value).toString()

// Panels and overlays sit above the page: this makes them take their own touches, so the reader's
// tap gesture underneath does not also see them.
internal fun Modifier.takesTouches(): Modifier = pointerInput(Unit) { awaitPointerEventScope { while (true) awaitPointerEvent() } }

/** The paragraphs (text) or page texts (PDF) that search in the book runs over. */
internal fun readerSearchTexts(item: ContentItem, pdf: Boolean): List<String> =
    if (!pdf) item.body else List(maxOf(item.pdfPageTexts.size, item.body.size)) { i ->
        item.pdfPageTexts.getOrNull(i).orEmpty().ifBlank { item.body.getOrNull(i).orEmpty() }
    }

/**
 * The reader's panel: table of contents, settings, search in the book and characters, chosen by
 * panel. The trailing three Ints are compiled Compose masks and go unread.
 */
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
        var openPill by remember { mutableStateOf<String?>(null) }
        Column(
            Modifier.fillMaxWidth().fillMaxHeight(panelHeightFraction)
                .background(Color(panelColor), RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)).takesTouches().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                listOf("toc" to "目录", "settings" to "设置", "search" to "搜索", "characters" to "人物").forEach { (key, name) ->
                    Text(name, Modifier.clickable { onPanelChange.send(key) }.padding(8.dp), color = if (key == panel) accent else muted,
                        fontWeight = if (key == panel) FontWeight.SemiBold else FontWeight.Normal)
                }
                Spacer(Modifier.weight(1f))
                Text("关闭", Modifier.clickable { onClose() }.padding(8.dp), color = muted)
            }
            when (panel) {
                "toc" -> {
                    Text("已读 ${(progress * 100).roundToInt()}%", color = muted, fontSize = 12.sp)
                    Slider(progress, { onProgressChange.send(it) })
                    if (item.toc.isEmpty()) Text("这本书没有目录", color = muted)
                    LazyColumn {
                        itemsIndexed(item.toc) { index, entry ->
                            Text(entry.title, Modifier.fillMaxWidth().clickable { onTocEntryClick.send(index) }
                                .padding(start = (12 * entry.level).dp, top = 10.dp, bottom = 10.dp), color = content, fontSize = 15.sp)
                        }
                    }
                }
                "settings" -> {
                    val pill = { key: String, name: String, selected: String, options: List<String>, names: Map<String, String>, onSelect: Function1<*, *> ->
                        MainActivityKtExternalSyntheticLambda147(name, 96, selected, options, "选择$name", 14f, 17f, openPill == key, contentColor, accentColor,
                            darkColors, { openPill = if (openPill == key) null else key }, onSelect, { it: Any? -> names[it] ?: it.toString() }, true, 0, 0, 0)
                    }
                    Compiled(pill("font", "字体", readerFont, ReaderFontNames.keys.toList(), ReaderFontNames, onFontChange))
                    StepRow("字号", fontSize.roundToInt().toString(), content) { onFontSizeChange.send((fontSize + it).coerceIn(12f, 32f)) }
                    StepRow("行距", "%.1f".format(lineHeight), content) { onLineHeightChange.send((((lineHeight + it * 0.1f) * 10).roundToInt() / 10f).coerceIn(1.2f, 2.6f)) }
                    Row(Modifier.toggleable(firstLineIndent) { onFirstLineIndentChange.send(it) }, verticalAlignment = Alignment.CenterVertically) {
                        Text("首行缩进", Modifier.width(96.dp), color = content)
                        Switch(firstLineIndent, null)
                    }
                    Compiled(pill("mode", "翻页", readingMode, listOf("scroll", "page"), mapOf("scroll" to "滚动", "page" to "翻页"), onReadingModeChange))
                    Compiled(pill("colors", "颜色", if (darkColors) "dark" else "light", listOf("light", "dark"), mapOf("light" to "浅色", "dark" to "深色"),
                        { it: Any? -> onDarkColorsChange.send(it == "dark") }))
                }
                "search" -> {
                    OutlinedTextField(searchQuery, { onSearchQueryChange.send(it) }, Modifier.fillMaxWidth(), placeholder = { Text("搜索书中文字") }, singleLine = true)
                    val hits = if (searchQuery.isBlank()) emptyList() else readerSearchTexts(item, !item.localFilePath.isNullOrBlank())
                        .withIndex().filter { it.value.contains(searchQuery, ignoreCase = true) }
                    if (searchQuery.isNotBlank()) Text("找到 ${hits.size} 处", color = muted, fontSize = 12.sp)
                    LazyColumn {
                        items(hits) { hit ->
                            Text(hit.value, Modifier.fillMaxWidth().clickable { onParagraphOpen.send(hit.index) }.padding(vertical = 8.dp),
                                color = content, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
                "characters" -> {
                    if (!autoCharacterProfiles) Text("自动识别人物已关闭，可在设置中开启", color = muted)
                    else if (characters.isEmpty()) Text("书中没有找到人物", color = muted)
                    LazyColumn {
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

@androidx.compose.runtime.Composable
private fun StepRow(name: String, value: String, color: Color, onStep: (Int) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(name, Modifier.width(96.dp), color = color)
        Text("－", Modifier.semantics { contentDescription = name + "减小" }.clickable { onStep(-1) }.padding(12.dp), color = color)
        Text(value, Modifier.width(48.dp), color = color)
        Text("＋", Modifier.semantics { contentDescription = name + "增大" }.clickable { onStep(1) }.padding(12.dp), color = color)
    }
}

/**
 * One option pill of the settings: its name, then the pill (an Android TextView) showing the chosen
 * option; a tap on it opens the options below. The trailing Ints are compiled Compose masks.
 */
internal fun pillSelectContent(
    label: String, minWidthDp: Int, selected: String, options: List<*>, description: String, textSizeSp: Float, cornerDp: Float,
    expanded: Boolean, contentColor: Long, accentColor: Long, darkColors: Boolean, onToggle: Function0<*>, onSelect: Function1<*, *>,
    displayName: Function1<*, *>, enabled: Boolean, mask0: Int, mask1: Int, mask2: Int, composer: Composer, changed: Int,
): Any? {
    composeWith(composer, changed) {
        val accent = Color(accentColor)
        val background = accent.copy(alpha = if (darkColors) 0.28f else 0.14f)
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(label, Modifier.width(96.dp), color = Color(contentColor))
                Box(Modifier.widthIn(min = minWidthDp.dp).height(34.dp).background(background, RoundedCornerShape(cornerDp.dp)), contentAlignment = Alignment.Center) {
                    // The screen stand-in's AndroidView draws nothing, so the pill's text is also
                    // drawn here, under the TextView that covers it on a phone.
                    Text(displayName.label(selected) + if (expanded) " ▴" else " ▾", Modifier.padding(horizontal = 14.dp), color = accent, fontSize = textSizeSp.sp)
                    val update = MainActivityKtExternalSyntheticLambda170(selected, options, accent.toArgb(), background.toArgb(), 28, expanded,
                        textSizeSp, 0.02f, description, 1, enabled, onToggle, onSelect, displayName)
                    AndroidView({ TextView(it) }, Modifier.matchParentSize(), update = { update(it) })
                }
            }
            Compiled(MainActivityKtExternalSyntheticLambda171(label, options, selected, textSizeSp, cornerDp, expanded, contentColor, accentColor,
                onToggle, onSelect, displayName, enabled, 0, 0, 0))
        }
    }
    return Unit
}

/** The options of an open pill; choosing one selects it and closes the pill. */
internal fun pillSelectOptionsContent(
    label: String, options: List<*>, selected: String, textSizeSp: Float, cornerDp: Float, expanded: Boolean, contentColor: Long,
    accentColor: Long, onDismiss: Function0<*>, onSelect: Function1<*, *>, displayName: Function1<*, *>, enabled: Boolean,
    mask0: Int, mask1: Int, mask2: Int, composer: Composer, changed: Int,
): Any? {
    composeWith(composer, changed) {
        if (expanded && enabled) {
            Row(Modifier.padding(start = 96.dp, top = 6.dp).semantics { contentDescription = label + "选项" }, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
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
    textView.text = displayName.label(selected) + if (expanded) " ▴" else " ▾"
    textView.setTextColor(textColor)
    textView.setBackgroundColor(backgroundColor)
    textView.textSize = textSizeSp
    textView.letterSpacing = letterSpacing
    textView.setPadding(horizontalPaddingPx, 0, horizontalPaddingPx, 0)
    textView.gravity = Gravity.CENTER
    textView.maxLines = maxLines
    textView.contentDescription = description
    textView.isEnabled = enabled
    textView.setOnClickListener { if (enabled) onToggle() }
    return Unit
}

/**
 * The page-mode footer: previous page, chapter (a tap opens the table of contents), page, percent,
 * next page. The Int is a compiled Compose mask.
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
