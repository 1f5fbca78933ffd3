/*
 * Turns an uploaded book's bytes into ParsedUploadText. Plain text is decoded by trying UTF-8 and
 * falling back to GB18030. EPUB, MOBI and FB2 all pass through splitParagraphs, which cuts markup
 * into paragraphs at block tags and records every tag as a Mark with its byte offset and the
 * paragraph index it precedes. Each format then maps its own table of contents onto those
 * paragraph indexes. PDF text is rebuilt from PDFBox glyph positions, one string per page. Any
 * exception inside a parser ends in the same "待解析" result as an unknown extension.
 */
package com.zalrabex.bamquill

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.apache.pdfbox.text.TextPosition
import org.jetbrains.skia.Image
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.util.Base64
import java.util.Locale
import java.util.zip.ZipInputStream

/**
 * Reads an uploaded (or bundled) file into paragraphs joined by blank lines, which is how
 * BrowserImportedFile.toContentItem() splits them again; toc indexes count those paragraphs.
 * A format that is not read here, or a file that fails to parse, gives no text ("待解析").
 */
internal fun parseReadableUploadFile(file: File, bytes: ByteArray): ParsedUploadText = runCatching {
    // Lowercasing with Locale.ROOT lets "BOOK.EPUB" match "epub" whatever the device locale is.
    // The else branch's null reaches the same fallback as a thrown error.
    when (file.extension.lowercase(Locale.ROOT)) {
        "txt", "md", "markdown" -> {
            val (text, charsetName) = decodePlainText(bytes)
            // CRLF is turned into LF so that a blank line between paragraphs reads as "\n\n",
            // which is how the text is split again later. Whitespace-only text becomes null.
            ParsedUploadText(text.replace("\r\n", "\n").ifBlank { null }, "已识别 $charsetName 文本", null)
        }
        "epub" -> parseEpub(bytes)
        "mobi", "azw", "azw3" -> parseMobi(bytes)
        "fb2" -> parseFb2(bytes)
        "pdf" -> parsePdf(bytes)
        else -> null
    }
}.getOrNull() ?: ParsedUploadText(null, "待解析", null)

/** UTF-8 when the bytes are valid UTF-8 (or carry its BOM), else GB18030, which covers GBK Chinese text. */
private fun decodePlainText(bytes: ByteArray): Pair<String, String> {
    // With the BOM present, its three bytes are skipped so the text does not start with U+FEFF.
    if (bytes.size >= 3 && bytes[0] == 0xEF.toByte() && bytes[1] == 0xBB.toByte() && bytes[2] == 0xBF.toByte()) {
        return String(bytes, 3, bytes.size - 3, Charsets.UTF_8) to "UTF-8"
    }
    // A decoder set to REPORT throws on the first malformed or unmappable sequence, so any invalid
    // byte yields null here. String(bytes, UTF_8) would instead quietly insert replacement
    // characters.
    val utf8 = runCatching {
        Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString()
    }.getOrNull()
    // The label says "GBK" even though the decoding is GB18030.
    return if (utf8 != null) utf8 to "UTF-8" else String(bytes, Charset.forName("GB18030")) to "GBK"
}

/**
 * Null bytes and bytes that Skia cannot decode both give null, so a bad cover never fails the
 * import.
 */
private fun decodeImage(bytes: ByteArray?): ImageBitmap? =
    bytes?.let { runCatching { Image.makeFromEncoded(it).toComposeImageBitmap() }.getOrNull() }

/**
 * Only the first match counts, and its value cannot contain a quote. The lookbehind keeps "id"
 * from matching inside "xml:id" or "data-id". The name is placed into the regex unescaped.
 */
private fun String.attr(name: String): String? =
    Regex("""(?<![\w:-])$name\s*=\s*["']([^"']*)["']""").find(this)?.groupValues?.get(1)

/**
 * Tags become a space rather than nothing, so "a<br>b" gives "a b". Entities are decoded after
 * stripping, so "&lt;b&gt;" stays as the literal text "<b>".
 */
private fun plainText(html: String): String =
    decodeEntities(html.replace(Regex("<[^>]*>"), " ")).replace(Regex("""\s+"""), " ").trim()

/**
 * Only numeric references and these six named entities are replaced. Any other "&name;" stays as
 * written.
 */
private fun decodeEntities(text: String): String =
    Regex("""&(#x[0-9a-fA-F]+|#\d+|amp|lt|gt|quot|apos|nbsp);""").replace(text) {
        val code = it.groupValues[1]
        when {
            // A number that is too large for a code point throws here, and the whole parse then
            // falls back to "待解析".
            code.startsWith("#x") -> String(Character.toChars(code.drop(2).toInt(16)))
            code.startsWith("#") -> String(Character.toChars(code.drop(1).toInt()))
            else -> mapOf("amp" to "&", "lt" to "<", "gt" to ">", "quot" to "\"", "apos" to "'", "nbsp" to " ")[code]!!
        }
    }

/** A tag met while splitting markup: its byte offset and the index of the paragraph it stands in. */
private class Mark(val tag: String, val attrs: String, val offset: Int, val paragraph: Int)

/**
 * texts and ends run in parallel: ends[i] is the byte offset of the tag that closed paragraph i,
 * or the input size for the last one.
 */
private class Paragraphs(val texts: List<String>, val ends: List<Int>, val marks: List<Mark>)

/**
 * Each block tag, opening or closing, ends the current paragraph. The list holds both HTML tags
 * and FB2/MOBI ones.
 */
private val blockTags = setOf(
    "p", "div", "br", "li", "tr", "td", "h1", "h2", "h3", "h4", "h5", "h6", "blockquote", "pre", "dt", "dd",
    "section", "title", "subtitle", "v", "empty-line", "epigraph", "text-author", "mbp:pagebreak", "body"
)
/**
 * Everything between one of these tags and its next closing tag of the same name is left out of
 * the text and produces no marks.
 */
private val skippedTags = setOf("head", "script", "style", "binary", "description")
/**
 * Comments and <!...>/<?...> constructs leave group 2 empty, so they are cut from the text but
 * never become marks.
 */
private val tagPattern = Regex("""<(/?)([A-Za-z][\w:.-]*)([^>]*)>|<!--.*?-->|<[!?][^>]*>""", RegexOption.DOT_MATCHES_ALL)

/**
 * Splits HTML/XHTML/FB2 markup into paragraphs at block tags. It works on the raw bytes (read as
 * Latin-1, one char per byte) so that offsets stay byte offsets, as MOBI filepos values are; each
 * paragraph's bytes are decoded with the document's charset.
 */
private fun splitParagraphs(bytes: ByteArray, charset: Charset): Paragraphs {
    /**
     * Latin-1 maps each byte to exactly one char, so the regex match ranges are also indexes into
     * bytes.
     */
    val raw = String(bytes, Charsets.ISO_8859_1)
    val texts = mutableListOf<String>()
    val ends = mutableListOf<Int>()
    val marks = mutableListOf<Mark>()
    val buffer = ByteArrayOutputStream()
    /**
     * Paragraphs whose plain text is empty are dropped, so paragraph indexes count only non-empty
     * ones.
     */
    fun flush(at: Int) {
        val text = plainText(String(buffer.toByteArray(), charset))
        buffer.reset()
        if (text.isNotEmpty()) {
            texts += text
            ends += at
        }
    }
    var skipping: String? = null
    var position = 0
    for (match in tagPattern.findAll(raw)) {
        // Copies the bytes between the previous tag and this one, leaving out the tag itself.
        if (skipping == null) buffer.write(bytes, position, match.range.first - position)
        position = match.range.last + 1
        val name = match.groupValues[2].lowercase(Locale.ROOT)
        if (name.isEmpty()) continue
        val closing = match.groupValues[1] == "/"
        if (skipping != null) {
            // Skipping ends at the first matching closing tag. A nested opening tag of the same
            // name is not counted.
            if (closing && name == skipping) skipping = null
            continue
        }
        val attrs = match.groupValues[3]
        // A self-closing tag such as <binary .../> has no closing tag, so skipping it would
        // swallow the rest of the document.
        if (!closing && name in skippedTags && !attrs.endsWith("/")) {
            skipping = name
            continue
        }
        // Flushing happens before the mark is added, so a mark's paragraph is the next one to
        // come. In "<p>A</p><p id="x">B</p>", the "</p>" flushes "A", and the second <p> gets
        // paragraph 1, which is "B".
        if (name in blockTags) flush(match.range.first)
        marks += Mark(if (closing) "/$name" else name, attrs, match.range.first, texts.size)
    }
    /**
     * Text after the last tag is kept too, unless the document ended while a skipped tag was still
     * open.
     */
    if (skipping == null) buffer.write(bytes, position, bytes.size - position)
    flush(bytes.size)
    return Paragraphs(texts, ends, marks)
}

/**
 * With baseDir "OEBPS/text" and href "../img/c.jpg" the result is "OEBPS/img/c.jpg". A ".." above
 * the root is dropped, and a "#fragment" stays in the last part.
 */
private fun resolvePath(baseDir: String, href: String): String {
    val parts = mutableListOf<String>()
    ("$baseDir/" + href.urlDecoded()).split('/').forEach {
        when (it) {
            "", "." -> Unit
            ".." -> parts.removeLastOrNull()
            else -> parts += it
        }
    }
    return parts.joinToString("/")
}

private fun parseEpub(bytes: ByteArray): ParsedUploadText {
    // The whole archive is held in memory, keyed by entry name. If an entry name repeats, the
    // later one wins.
    val files = mutableMapOf<String, ByteArray>()
    ZipInputStream(bytes.inputStream()).use { zip ->
        generateSequence { zip.nextEntry }.forEach { files[it.name] = zip.readBytes() }
    }
    fun text(path: String) = files[path]?.toString(Charsets.UTF_8).orEmpty()
    // Without container.xml or its full-path attribute, the OPF cannot be found and no text comes
    // back.
    val opfPath = text("META-INF/container.xml").attr("full-path") ?: return ParsedUploadText(null, "待解析", null)
    val opf = text(opfPath)
    val opfDir = opfPath.substringBeforeLast('/', "")
    // id -> (full path, item tag)
    val manifest = Regex("""<(?:opf:)?item\s[^>]*>""").findAll(opf).associate {
        it.value.attr("id").orEmpty() to (resolvePath(opfDir, it.value.attr("href").orEmpty()) to it.value)
    }
    val paragraphs = mutableListOf<String>()
    // "path" and "path#id" -> index of the paragraph where it begins
    val anchors = mutableMapOf<String, Int>()
    // Chapters follow spine order. An idref that is missing from the manifest or from the archive
    // is skipped.
    Regex("""<(?:opf:)?itemref\s[^>]*>""").findAll(opf).mapNotNull { manifest[it.value.attr("idref")]?.first }.forEach { path ->
        val chapter = splitParagraphs(files[path] ?: return@forEach, Charsets.UTF_8)
        // putIfAbsent keeps the first position of a chapter that appears twice in the spine. A
        // chapter with no text points at the next chapter's first paragraph.
        anchors.putIfAbsent(path, paragraphs.size)
        // mark.paragraph counts within the chapter, so the paragraphs already collected are added
        // to it.
        chapter.marks.forEach { mark -> mark.attrs.attr("id")?.let { anchors.putIfAbsent("$path#$it", paragraphs.size + mark.paragraph) } }
        paragraphs += chapter.texts
    }
    // An EPUB3 nav document is used first. The NCX is read only when no nav file exists.
    val nav = manifest.values.firstOrNull { it.second.attr("properties")?.split(' ')?.contains("nav") == true }?.first
    val ncx = manifest.values.firstOrNull { it.second.attr("media-type") == "application/x-dtbncx+xml" }?.first
    val sources = mutableListOf<EpubTocSource>()
    if (nav != null && files[nav] != null) {
        // The first <nav> whose opening tag contains "toc" anywhere is used. If there is none, the
        // whole file is scanned.
        val navText = text(nav).let { Regex("""<nav\b[^>]*toc[^>]*>(.*?)</nav>""", RegexOption.DOT_MATCHES_ALL).find(it)?.value ?: it }
        var depth = 0
        // depth counts the open <ol> lists. Top-level links sit inside one list, so depth - 1
        // gives level 0.
        Regex("""<(/?)ol\b[^>]*>|<a\b([^>]*)>(.*?)</a>""", RegexOption.DOT_MATCHES_ALL).findAll(navText).forEach {
            when {
                it.value.startsWith("<ol") -> depth++
                it.value.startsWith("</ol") -> depth--
                else -> it.groupValues[2].attr("href")?.let { href ->
                    sources += EpubTocSource(plainText(it.groupValues[3]), resolvePath(nav.substringBeforeLast('/', ""), href), maxOf(0, depth - 1))
                }
            }
        }
    } else if (ncx != null) {
        var depth = 0
        var title = ""
        // Each <text> sets the title used by the next <content src>. navPoint nesting gives the
        // level.
        Regex("""<(/?)navPoint\b[^>]*>|<text>(.*?)</text>|<content\b([^>]*)>""", RegexOption.DOT_MATCHES_ALL).findAll(text(ncx)).forEach {
            when {
                it.value.startsWith("<navPoint") -> depth++
                it.value.startsWith("</navPoint") -> depth--
                it.value.startsWith("<text") -> title = plainText(it.groupValues[2])
                else -> it.groupValues[3].attr("src")?.let { src ->
                    sources += EpubTocSource(title, resolvePath(ncx.substringBeforeLast('/', ""), src), maxOf(0, depth - 1))
                }
            }
        }
    }
    // The exact "path#id" is tried first, then the bare path. Entries that still do not resolve
    // are dropped. For a book with no paragraphs the index clamps to 0.
    val toc = sources.mapNotNull { source ->
        val index = anchors[source.href] ?: anchors[source.href.substringBefore('#')] ?: return@mapNotNull null
        BookTocEntry(source.title, index.coerceAtMost(paragraphs.size - 1).coerceAtLeast(0), source.level)
    }
    // The cover is the manifest item whose properties contain "cover-image". Failing that, it is
    // the item whose id the <meta name="cover"> content names.
    val coverId = Regex("""<meta\s[^>]*name=["']cover["'][^>]*>""").find(opf)?.value?.attr("content")
    val coverPath = manifest.values.firstOrNull { it.second.attr("properties")?.contains("cover-image") == true }?.first
        ?: manifest[coverId]?.first
    return ParsedUploadText(
        paragraphs.joinToString("\n\n").ifBlank { null }, "已解析 EPUB 正文", decodeImage(coverPath?.let { files[it] }), toc
    )
}

/**
 * Reads the file with big-endian helpers. Appending b.size to offsets lets record(i) end where the
 * next record starts, and the last record end at the end of the file.
 */
private fun parseMobi(b: ByteArray): ParsedUploadText {
    fun u16(o: Int) = ((b[o].toInt() and 0xFF) shl 8) or (b[o + 1].toInt() and 0xFF)
    fun u32(o: Int) = (u16(o) shl 16) or u16(o + 2)
    // The count at 76 gives the number of 8-byte entries that start at 78, and each entry begins
    // with a 4-byte record offset.
    val offsets = (0 until u16(76)).map { u32(78 + it * 8) } + b.size
    fun record(i: Int) = b.copyOfRange(offsets[i], offsets[i + 1])
    val r0 = offsets[0]
    val compression = u16(r0)
    // A non-zero value at r0 + 12 gives "待解析", and so does any compression other than 1 (stored)
    // or 2 (unpacked with palmDocDecompress below).
    if (u16(r0 + 12) != 0 || compression !in setOf(1, 2)) return ParsedUploadText(null, "待解析", null)
    val isMobi = String(b, r0 + 16, 4, Charsets.ISO_8859_1) == "MOBI"
    val headerLength = if (isMobi) u32(r0 + 20) else 0
    // Only the value 1252 selects windows-1252. Every other value is read as UTF-8.
    val charset = if (isMobi && u32(r0 + 28) == 1252) Charset.forName("windows-1252") else Charsets.UTF_8
    // The extra flags are read only when the header reaches far enough. Otherwise they are 0 and
    // no trailing bytes are cut.
    val extraFlags = if (headerLength >= 0xE4) u16(r0 + 0xF2) else 0
    val raw = ByteArrayOutputStream()
    for (i in 1..u16(r0 + 8)) {
        val rec = record(i)
        // Trailing entries are cut from each record before it is decompressed.
        val body = rec.copyOf(rec.size - trailingEntriesSize(rec, extraFlags))
        raw.write(if (compression == 2) palmDocDecompress(body) else body)
    }
    val text = raw.toByteArray()
    val split = splitParagraphs(text, charset)
    // The guide (in <head>, which splitting skips) names the filepos of the book's own toc page.
    val latin = String(text, Charsets.ISO_8859_1)
    // The first <reference> with type="toc" supplies the start. Its filepos digits may or may not
    // be quoted.
    val tocStart = Regex("""<reference\b[^>]*>""").findAll(latin).firstOrNull { it.value.attr("type") == "toc" }
        ?.value?.let { Regex("""filepos\s*=\s*["']?(\d+)""").find(it)?.groupValues?.get(1)?.toInt() }
    val sources = mutableListOf<MobiTocSource>()
    if (tocStart != null) {
        var depth = 0
        // Mark offsets and filepos are both byte offsets into the decompressed text, so they
        // compare directly.
        val marks = split.marks.filter { it.offset >= tocStart }
        for ((i, mark) in marks.withIndex()) {
            // A page break ends the scan only once an entry has been found, so a break before the
            // first link does not stop it.
            if (mark.tag == "mbp:pagebreak" && sources.isNotEmpty()) break
            if (mark.tag in setOf("ul", "ol", "blockquote")) depth++
            if (mark.tag in setOf("/ul", "/ol", "/blockquote")) depth--
            val filepos = Regex("""filepos\s*=\s*["']?(\d+)""").find(mark.attrs)?.groupValues?.get(1)?.toInt()
            if (mark.tag != "a" || filepos == null) continue
            // A link's title is the raw bytes up to its next "</a>", decoded with the book's
            // charset. A link with no closing tag is skipped.
            val end = marks.drop(i + 1).firstOrNull { it.tag == "/a" }?.offset ?: continue
            val title = plainText(String(text.copyOfRange(mark.offset, end), charset))
            // filepos is kept raw and mapped below. With ends [10, 40, 90] and filepos 40, two
            // ends are ≤ 40, so the entry gets paragraph 2.
            if (title.isNotEmpty()) sources += MobiTocSource(title, filepos, maxOf(0, depth - 1))
        }
    }
    // A filepos points into the raw text; its paragraph is the first one that ends after it.
    val toc = sources.map { source ->
        BookTocEntry(source.title, split.ends.count { it <= source.filepos }.coerceAtMost(split.texts.size - 1), source.level)
    }
    var cover: ImageBitmap? = null
    // EXTH records are walked only when bit 0x40 is set at r0 + 0x80.
    if (isMobi && (u32(r0 + 0x80) and 0x40) != 0) {
        val exth = r0 + 16 + headerLength
        // Records start 12 bytes into the EXTH block. Each record's length at p + 4 moves p to the
        // next record.
        var p = exth + 12
        repeat(u32(exth + 8)) {
            // A type-201 record's value is added to the number at r0 + 0x6C to pick the image
            // record. An index out of range just leaves the cover null.
            if (u32(p) == 201) cover = decodeImage(runCatching { record(u32(r0 + 0x6C) + u32(p + 8)) }.getOrNull())
            p += u32(p + 4)
        }
    }
    return ParsedUploadText(split.texts.joinToString("\n\n").ifBlank { null }, "已解析 MOBI 正文", cover, toc)
}

/** Bytes at a text record's end that are not text: flagged trailing entries, then multibyte overlap. */
private fun trailingEntriesSize(rec: ByteArray, flags: Int): Int {
    // Each set bit above bit 0 stands for one trailing entry. The entries are removed from the end
    // of the record backwards.
    var total = 0
    var bits = flags shr 1
    while (bits != 0) {
        if (bits and 1 != 0) {
            // Each entry ends with its own size, written backwards in 7-bit groups.
            var size = 0
            var shift = 0
            var p = rec.size - total
            while (p > 0) {
                // The byte nearest the end is the least significant one. Bytes ...0x81, 0x05 give
                // 5 + (1 << 7) = 133, and the loop stops at 0x81 because its high bit is set.
                val v = rec[--p].toInt() and 0xFF
                size = size or ((v and 0x7F) shl shift)
                shift += 7
                if (v and 0x80 != 0 || shift >= 28) break
            }
            total += size
        }
        bits = bits shr 1
    }
    // With bit 0 set, the low two bits of the byte just before the removed entries, plus one, give
    // the multibyte overlap. For example, 0x02 removes 3 more bytes.
    if (flags and 1 != 0 && rec.size > total) total += (rec[rec.size - total - 1].toInt() and 3) + 1
    // The clamp keeps copyOf from getting a negative size when the sizes exceed the record.
    return total.coerceAtMost(rec.size)
}

/** PalmDOC's LZ77: literals, literal runs, space+char pairs and back references. */
private fun palmDocDecompress(input: ByteArray): ByteArray {
    // The output buffer doubles whenever it fills.
    var out = ByteArray(input.size * 2 + 16)
    var size = 0
    fun put(byte: Int) {
        if (size == out.size) out = out.copyOf(size * 2)
        out[size++] = byte.toByte()
    }
    var i = 0
    while (i < input.size) {
        val c = input[i++].toInt() and 0xFF
        // Byte values 1–8 copy that many literal bytes. 0 and 0x09–0x7F are themselves. 0x80–0xBF
        // start a back reference. 0xC0–0xFF stand for a space followed by the byte XOR 0x80.
        when (c) {
            in 1..8 -> repeat(c) { if (i < input.size) put(input[i++].toInt()) }
            in 0..0x7F -> put(c)
            in 0x80..0xBF -> {
                // The 14 bits hold the distance in the upper 11 and the length minus 3 in the low
                // 3. For 0x80 0x19, pair is 25, which gives distance 3 and length 4, so "abc"
                // becomes "abcabca".
                val pair = ((c shl 8) or (input[i++].toInt() and 0xFF)) and 0x3FFF
                // Copying one byte at a time lets a reference overlap the bytes it is writing.
                repeat((pair and 7) + 3) { put(out[size - (pair shr 3)].toInt()) }
            }
            else -> {
                put(' '.code)
                put(c xor 0x80)
            }
        }
    }
    return out.copyOf(size)
}

private fun parseFb2(bytes: ByteArray): ParsedUploadText {
    // The encoding comes from the XML declaration in the first 200 bytes. A missing or unknown
    // name falls back to UTF-8.
    val head = String(bytes, 0, minOf(bytes.size, 200), Charsets.ISO_8859_1)
    val charset = runCatching { Charset.forName(head.attr("encoding")) }.getOrDefault(Charsets.UTF_8)
    val split = splitParagraphs(bytes, charset)
    var depth = 0
    val toc = mutableListOf<BookTocEntry>()
    split.marks.forEach { mark ->
        when (mark.tag) {
            "section" -> depth++
            "/section" -> depth--
            "title" -> if (depth > 0 && mark.paragraph < split.texts.size) {
                toc += BookTocEntry(split.texts[mark.paragraph], mark.paragraph, depth - 1)
            }
        }
    }
    val latin = String(bytes, Charsets.ISO_8859_1)
    // <binary> content is left out of the text by skippedTags, so the cover is found in the raw
    // Latin-1 string and base64-decoded. The MIME decoder accepts line breaks.
    val coverId = Regex("""<coverpage>.*?href\s*=\s*["']#([^"']+)""", RegexOption.DOT_MATCHES_ALL).find(latin)?.groupValues?.get(1)
    val cover = coverId?.let { id ->
        Regex("""<binary\b[^>]*id=["']${Regex.escape(id)}["'][^>]*>(.*?)</binary>""", RegexOption.DOT_MATCHES_ALL).find(latin)
            ?.groupValues?.get(1)?.let { runCatching { Base64.getMimeDecoder().decode(it.trim()) }.getOrNull() }
    }
    return ParsedUploadText(split.texts.joinToString("\n\n").ifBlank { null }, "已解析 FB2 正文", decodeImage(cover), toc)
}

// A page's text from its glyph positions: a line break where a glyph starts lower, a space after a gap.
private fun pdfPageText(glyphs: List<PdfTextPosition>): String = buildString {
    // A glyph that sits more than half of the previous font size lower starts a new line. For
    // example, at 12 pt that means 6 units. A gap wider than a fifth of the next font size adds a
    // space.
    glyphs.zipWithNext().forEach { (a, b) ->
        if (isEmpty()) append(a.text)
        if (b.y > a.y + a.fontSize / 2) append('\n') else if (b.x > a.x + a.width + b.fontSize / 5) append(' ')
        append(b.text)
    }
    // A page with a single glyph has no pairs, so its text is added here.
    if (isEmpty()) glyphs.forEach { append(it.text) }
}.trim()

private fun parsePdf(bytes: ByteArray): ParsedUploadText = Loader.loadPDF(bytes).use { document ->
    val pages = List(document.numberOfPages) { mutableListOf<PdfTextPosition>() }
    object : PDFTextStripper() {
        override fun writeString(text: String, positions: MutableList<TextPosition>) {
            positions.mapTo(pages[currentPageNo - 1]) { PdfTextPosition(it.unicode, it.xDirAdj, it.yDirAdj, it.widthDirAdj, it.fontSizeInPt) }
        }
    }.getText(document)
    val pageTexts = pages.map(::pdfPageText)
    // Blank pages are left out of the joined text but kept in pageTexts and in the page count.
    ParsedUploadText(
        pageTexts.filter { it.isNotBlank() }.joinToString("\n\n").ifBlank { null },
        "PDF 共 ${pageTexts.size} 页", null, emptyList(), pageTexts.size, pageTexts
    )
}
