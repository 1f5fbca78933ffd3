package com.zalrabex.bamquill

import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.URLDecoder
import java.net.URLEncoder

/** The address a desktop browser on the same network reaches the phone at; loopback when there is none. */
internal fun localIpv4Address(): String = runCatching {
    NetworkInterface.getNetworkInterfaces().toList()
        .filter { it.isUp && !it.isLoopback }
        .flatMap { it.inetAddresses.toList() }
        .filterIsInstance<Inet4Address>()
        .firstOrNull { it.isSiteLocalAddress }
        ?.hostAddress
}.getOrNull() ?: "127.0.0.1"

/**
 * Reads until the blank line that ends the HTTP headers (or limit bytes, or the end of the stream).
 * Whatever part of the body came in the same reads is kept at the end: the caller reads the rest.
 */
internal fun readUntilHeaderEnd(input: InputStream, limit: Int): ByteArray {
    val out = ByteArrayOutputStream()
    val buffer = ByteArray(8192)
    val end = "\r\n\r\n".toByteArray(Charsets.ISO_8859_1)
    while (out.size() < limit) {
        val count = input.read(buffer, 0, minOf(buffer.size, limit - out.size()))
        if (count < 0) break
        out.write(buffer, 0, count)
        if (out.toByteArray().indexOfBytes(end) >= 0) break
    }
    return out.toByteArray()
}

internal fun OutputStream.writeHttp(status: Int, contentType: String, bytes: ByteArray, contentDisposition: String? = null) {
    val reason = when (status) {
        200 -> "OK"
        400 -> "Bad Request"
        404 -> "Not Found"
        else -> "Error"
    }
    val head = buildString {
        append("HTTP/1.1 $status $reason\r\n")
        append("Content-Type: $contentType\r\n")
        append("Content-Length: ${bytes.size}\r\n")
        if (contentDisposition != null) append("Content-Disposition: $contentDisposition\r\n")
        append("Connection: close\r\n\r\n")
    }
    // Header values are ASCII (file names are urlEncoded).
    write(head.toByteArray(Charsets.UTF_8))
    write(bytes)
    flush()
}

private fun String.html(): String =
    replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

private fun page(title: String, body: String): String =
    "<!DOCTYPE html><html lang=\"zh\"><head><meta charset=\"utf-8\"><title>${title.html()}</title>" +
        "<style>body{font-family:sans-serif;max-width:760px;margin:24px auto;padding:0 12px}" +
        "li{margin:6px 0}form{display:inline}</style></head><body>$body</body></html>"

private fun button(path: String, label: String) =
    "<form method=\"post\" action=\"$path\"><button type=\"submit\">$label</button></form>"

/** The page a desktop browser opens: the upload form, then the live and recycled lists with their actions. */
internal fun browserManagerPage(state: BrowserManagerState): String {
    fun section(title: String, rows: List<String>) =
        "<h2>${title.html()}（${rows.size}）</h2><ul>${rows.joinToString("")}</ul>"
    // kind is "content" or "clip", as in the paths that handleClient serves.
    fun row(kind: String, id: String, label: String, detail: String, recycled: Boolean): String {
        val path = id.urlEncoded()
        val actions = if (recycled) {
            button("/restore/$kind/$path", "恢复") + button("/purge/$kind/$path", "彻底删除")
        } else {
            "<a href=\"/export/$kind/$path\">导出</a> " + button("/delete/$kind/$path", "删除")
        }
        return "<li>${label.html()} <small>${detail.html()}</small> $actions</li>"
    }
    fun contentRow(item: ContentItem, recycled: Boolean) = row("content", item.id, item.title, item.type, recycled)
    fun clipRow(clip: Clip, recycled: Boolean) = row("clip", clip.id, clip.text.take(80), clip.source, recycled)
    return page(
        "Bamquill 浏览器导入",
        "<h1>Bamquill 浏览器导入</h1>" +
            "<form method=\"post\" action=\"/import\" enctype=\"multipart/form-data\">" +
            "<input type=\"file\" name=\"file\"> <button type=\"submit\">上传到手机</button></form>" +
            section("内容", state.contentItems.map { contentRow(it, false) }) +
            section("摘要", state.clips.map { clipRow(it, false) }) +
            section("回收站 · 内容", state.recycledContentItems.map { contentRow(it, true) }) +
            section("回收站 · 摘要", state.recycledClipItems.map { clipRow(it, true) })
    )
}

internal fun browserManagerResultPage(message: String): String =
    page(message, "<p>${message.html()}</p><p><a href=\"/\">返回管理页</a></p>")

internal fun uploadResultPage(success: Boolean, message: String): String =
    page(if (success) "上传成功" else "上传失败",
        "<h1>${if (success) "上传成功" else "上传失败"}</h1><p>${message.html()}</p><p><a href=\"/\">继续上传</a></p>")

internal fun String.urlDecoded(): String = runCatching { URLDecoder.decode(this, "UTF-8") }.getOrDefault(this)

// %20 rather than "+": the result also goes into filename*=UTF-8'' where "+" stays a plus.
internal fun String.urlEncoded(): String = URLEncoder.encode(this, "UTF-8").replace("+", "%20")

/** Keeps Chinese and other letters; drops what a desktop file system refuses in a name. */
internal fun safeDownloadFileName(name: String): String =
    name.replace(Regex("""[\\/:*?"<>|\p{Cntrl}]"""), "_").trim().take(120).ifBlank { "bamquill.txt" }

internal fun toExportText(item: ContentItem): String = buildString {
    append(item.title).append("\n")
    append("${item.type} · ${item.source}\n")
    if (item.tags.isNotEmpty()) append(item.tags.joinToString(" ", prefix = "标签：")).append("\n")
    append(item.summary).append("\n\n")
    append(item.body.joinToString("\n\n")).append("\n")
}

internal fun toExportText(clip: Clip): String = buildString {
    append("来源：${clip.source}\n\n")
    append(clip.text).append("\n")
    if (clip.note.isNotBlank()) append("\n笔记：${clip.note}\n")
}

internal fun copyExactlyTo(input: InputStream, output: OutputStream, count: Int) {
    val buffer = ByteArray(8192)
    var left = count
    while (left > 0) {
        val read = input.read(buffer, 0, minOf(buffer.size, left))
        if (read < 0) throw EOFException()
        output.write(buffer, 0, read)
        left -= read
    }
}

internal fun ByteArray.indexOfBytes(pattern: ByteArray, from: Int = 0): Int {
    outer@ for (i in from..size - pattern.size) {
        for (j in pattern.indices) if (this[i + j] != pattern[j]) continue@outer
        return i
    }
    return -1
}

internal fun ByteArray.endsWith(suffix: ByteArray): Boolean =
    size >= suffix.size && suffix.indices.all { this[size - suffix.size + it] == suffix[it] }

/** The pieces between the markers, in order (the preamble and the closing "--" piece included). */
internal fun ByteArray.splitByMarker(marker: ByteArray): List<ByteArray> {
    val parts = mutableListOf<ByteArray>()
    var start = 0
    while (true) {
        val index = indexOfBytes(marker, start)
        if (index < 0) break
        parts += copyOfRange(start, index)
        start = index + marker.size
    }
    parts += copyOfRange(start, size)
    return parts
}

/**
 * The file name from a part's headers: RFC 5987 filename* first, else filename="…", whose raw bytes
 * browsers send as UTF-8 (the headers were read as Latin-1). Only the last path segment is kept.
 */
internal fun decodeMultipartFileName(headers: String): String {
    val extended = Regex("""filename\*\s*=\s*(?:UTF-8|utf-8)''([^;\r\n]+)""").find(headers)?.groupValues?.get(1)
    val name = extended?.trim()?.urlDecoded()
        ?: Regex("""filename\s*=\s*"([^"]*)"""").find(headers)?.groupValues?.get(1)
            ?.let { String(it.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8) }
        ?: return ""
    return name.substringAfterLast('/').substringAfterLast('\\').trim()
}

/** A name safe to store under filesDir: letters (Chinese too), digits, '.', '-' and '_'. */
internal fun sanitizeUploadFileName(name: String): String =
    name.replace(Regex("""[^\p{L}\p{N}._-]+"""), "_").trimStart('.').take(120)
