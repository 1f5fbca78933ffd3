package com.zalrabex.bamquill

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextIndent
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.apache.pdfbox.Loader
import org.apache.pdfbox.rendering.PDFRenderer
import java.io.File

/** Reader font keys (kept in the reader's preferences) and the names the settings pill shows. */
internal val ReaderFontNames = linkedMapOf("system" to "默认", "serif" to "衬线", "noto_serif_sc" to "思源宋体")

// The bundled font is read from res/font once, the first time a paragraph uses it.
private val BundledSerif by lazy { FontFamily(Font(R.font.noto_serif_sc_regular)) }

internal fun readerFontFamily(key: String): FontFamily = when (key) {
    "serif" -> FontFamily.Serif
    "noto_serif_sc" -> BundledSerif
    else -> FontFamily.Default
}

// The plainest rule that finds the speakers of the bundled book: a name of one to four Han
// characters that opens a clause and is followed directly by "说：".
private val SpeakerPattern = Regex("(?:^|[。！？，；”\\s])(\\p{IsHan}{1,4}?)说：")

internal fun speakerRanges(text: String): List<IntRange> = SpeakerPattern.findAll(text).map { it.groups[1]!!.range }.toList()

/** The book's characters: every speaker found by the rule above, in order of first appearance. */
internal fun findCharacterProfiles(paragraphs: List<String>): List<CharacterProfile> {
    val lines = linkedMapOf<String, MutableList<String>>()
    paragraphs.forEach { p ->
        speakerRanges(p).forEach { r -> lines.getOrPut(p.substring(r)) { mutableListOf() } += p.substring(r.last + 3).trim().trim('“', '”') }
    }
    return lines.map { (name, said) -> CharacterProfile(name, "说话人", "出场对话 ${said.size} 处，首句：${said.first()}") }
}

// A long press selects the sentence under the finger: from after the previous 。！？ up to and
// including the next one (and a closing quote right after it).
internal fun sentenceAt(text: String, offset: Int): String {
    val ends = "。！？!?"
    val at = offset.coerceIn(0, (text.length - 1).coerceAtLeast(0))
    val start = (at - 1 downTo 0).firstOrNull { text[it] in ends }?.plus(1) ?: 0
    var end = (at until text.length).firstOrNull { text[it] in ends }?.plus(1) ?: text.length
    if (end < text.length && text[end] == '”') end++
    return text.substring(start, end).trim()
}

/**
 * One paragraph of the reader. Text selection is plain on purpose (a Compose SelectionContainer
 * cannot be driven by the screen stand-in): a long press selects the sentence under the finger and
 * hands it to onSelectionComplete; a tap on a marked clip opens it, a tap on a speaker's name opens
 * the character panel.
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
    val clipRanges = clips.mapNotNull { clip ->
        paragraph.indexOf(clip.text).takeIf { clip.text.isNotEmpty() && it >= 0 }?.let { (it until it + clip.text.length) to clip }
    }
    val names = speakerRanges(paragraph)
    val text = buildAnnotatedString {
        append(paragraph)
        names.forEach { addStyle(SpanStyle(color = readerMutedColor, fontWeight = FontWeight.Medium), it.first, it.last + 1) }
        clipRanges.forEach { (r, _) ->
            addStyle(SpanStyle(background = readerMutedColor.copy(alpha = 0.16f), textDecoration = TextDecoration.Underline), r.first, r.last + 1)
        }
    }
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

// Draws one page with PDFBox at 96 dpi and hands it to Compose as a skia-backed ImageBitmap; null
// when the file or the page cannot be read.
internal fun renderPdfPage(path: String, pageIndex: Int): ImageBitmap? = runCatching {
    Loader.loadPDF(File(path)).use { PDFRenderer(it).renderImageWithDPI(pageIndex, 96f).toComposeImageBitmap() }
}.getOrNull()

internal fun pdfFilePageCount(path: String): Int = runCatching { Loader.loadPDF(File(path)).use { it.numberOfPages } }.getOrDefault(0)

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
    val page = remember(localFilePath, pageIndex) { renderPdfPage(localFilePath, pageIndex) }
    Column(Modifier.fillMaxWidth().padding(vertical = 10.dp)) {
        Text("第 ${pageIndex + 1} 页", Modifier.padding(horizontal = 22.dp), color = readerMutedColor, fontSize = 12.sp)
        if (page != null) {
            Image(page, "PDF 第 ${pageIndex + 1} 页", Modifier.fillMaxWidth().padding(16.dp).background(Color.White), contentScale = ContentScale.FillWidth)
        } else {
            Text("无法显示此页", Modifier.padding(22.dp), color = readerMutedColor)
        }
        if (pageText.isBlank()) {
            Text("本页没有可选择的文字", Modifier.padding(horizontal = 22.dp), color = readerMutedColor, fontSize = 13.sp)
        } else {
            ReaderParagraph(pageText, clips, readerFont, readerFontSize, readerLineHeight, firstLineIndent, readerContentColor, readerMutedColor, onCharacterOpen, onClipOpen, onSelectionComplete)
        }
    }
}

/** The top of a text item: its cover picture if it has one, title, source, summary and tags. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ReaderCover(item: ContentItem, readerUsesDarkColors: Boolean) {
    val content = if (readerUsesDarkColors) Color(0xFFE2E8E4) else Color(0xFF17221D)
    val muted = if (readerUsesDarkColors) Color(0xFF9AA8A1) else Color(0xFF61706A)
    Column(Modifier.fillMaxWidth().padding(start = 22.dp, end = 22.dp, top = 24.dp, bottom = 20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item.cover?.let { Image(it, item.title, Modifier.fillMaxWidth().height(220.dp), contentScale = ContentScale.Fit) }
        Text(item.title, color = content, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
        Text(item.source, color = muted, fontSize = 13.sp)
        if (item.summary.isNotBlank()) Text(item.summary, color = muted, fontSize = 14.sp)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            item.tags.forEach { tag ->
                Column(Modifier.background(muted.copy(alpha = 0.14f), RoundedCornerShape(10.dp))) { ReaderCoverTagText(readerUsesDarkColors, tag) }
            }
        }
    }
}
