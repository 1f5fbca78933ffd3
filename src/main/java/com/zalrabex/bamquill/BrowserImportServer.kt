/*
 * Runs a small HTTP server on a fixed port so that a browser on the same network can open a
 * management page, download content items and clips as text, queue delete, restore and purge
 * actions, and upload a file. start binds the socket and runs a daemon accept loop, and each
 * connection gets its own daemon thread running handleClient, which routes the request by method
 * and target. Uploads are saved under filesDir/browser-imports, Word files are tried through PDF
 * conversion, and the parsed result goes to onImport. onImport, onAction and onError are posted to
 * the main looper, while stateProvider is called on the client thread.
 */
package com.zalrabex.bamquill

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.Locale

/**
 * stateProvider is read again on each page or export request, so every response reflects the state
 * the app holds at that moment.
 */
class BrowserImportServer(
    private val context: Context,
    private val port: Int = 48721,
    private val stateProvider: () -> BrowserManagerState,
    private val onImport: (BrowserImportedFile) -> Unit,
    private val onAction: (BrowserManagerAction) -> Unit,
    private val onError: (String) -> Unit
) {
    /**
     * A non-null serverSocket means the server is running: start checks it to return early and
     * stop clears it.
     */
    private var serverSocket: ServerSocket? = null
    private var thread: Thread? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    fun start(): String {
        // A second start call returns the same address without binding a second socket.
        if (serverSocket != null) return address()
        // If the port is already bound, the constructor throws an IOException out of start to its
        // caller.
        val socket = ServerSocket(port).apply {
            reuseAddress = true
            soTimeout = 900
        }
        serverSocket = socket
        thread = Thread({
            while (!socket.isClosed) {
                try {
                    val client = socket.accept()
                    // Each read may block for at most 4000 ms, which bounds how long a silent
                    // connection holds its thread.
                    client.soTimeout = 4000
                    Thread({
                        try {
                            // use closes the client socket after the response, whether
                            // handleClient returns or throws.
                            client.use { handleClient(it) }
                        } catch (_: IOException) {
                            // The client went away or stopped sending; nothing is imported.
                        }
                    }, "BamquillBrowserImportClient").apply {
                        isDaemon = true
                    }.start()
                } catch (_: SocketTimeoutException) {
                    // Accept timed out; the loop re-checks whether the socket has been closed.
                } catch (_: IOException) {
                    // After stop closes the socket, a pending accept fails, and that expected
                    // failure is not reported.
                    if (!socket.isClosed) postError("浏览器导入连接异常")
                } catch (_: Throwable) {
                    // Catching Throwable keeps one bad connection from ending the accept loop.
                    if (!socket.isClosed) postError("浏览器导入处理失败")
                }
            }
        }, "BamquillBrowserImportServer").also {
            it.isDaemon = true
            it.start()
        }
        return address()
    }

    fun stop() {
        // Closing the socket ends the accept loop on its next check, but client threads already
        // started run to completion.
        runCatching { serverSocket?.close() }
        serverSocket = null
        thread = null
    }

    private fun address(): String = "http://${localIpv4Address()}:$port/import"

    private fun handleClient(socket: Socket) {
        val input = socket.getInputStream()
        val output = socket.getOutputStream()
        // A client that times out before sending complete headers is dropped with no response.
        val request = try {
            readUntilHeaderEnd(input, 98304)
        } catch (_: SocketTimeoutException) {
            return
        }
        if (request.isEmpty()) return

        // ISO-8859-1 maps each byte to exactly one char, so string indices equal byte offsets, and
        // headerEnd + 4 can later index the raw request bytes.
        val requestText = String(request, Charsets.ISO_8859_1)
        val headerEnd = requestText.indexOf("\r\n\r\n")
        if (headerEnd < 0) {
            output.writeHttp(400, "text/plain; charset=utf-8", "请求格式不完整".toByteArray(Charsets.UTF_8))
            return
        }

        val headerText = requestText.substring(0, headerEnd)
        val headerLines = headerText.split("\r\n")
        val requestLine = headerLines.firstOrNull().orEmpty()
        val method = requestLine.substringBefore(" ")
        // For "POST /delete/clip/a%20b HTTP/1.1", method is POST and target is /delete/clip/a%20b.
        // A request line with no space yields target "/".
        val target = requestLine.substringAfter(" ", "/").substringBefore(" ")
        // Header names are lowercased for lookup. Lines with no colon or a leading colon are
        // dropped, and toMap keeps the last value of a repeated header.
        val headers = headerLines.drop(1).mapNotNull {
            val index = it.indexOf(':')
            if (index <= 0) null else it.substring(0, index).trim().lowercase(Locale.ROOT) to it.substring(index + 1).trim()
        }.toMap()

        // A browser names the page that posts: only the manager page may.
        val origin = headers["origin"]
        if (method == "POST" && origin != null && origin != "http://${socket.localAddress.hostAddress}:$port") {
            output.writeHttp(403, "text/plain; charset=utf-8", "请在管理页中操作".toByteArray(Charsets.UTF_8))
            return
        }

        if (method == "GET" && (target == "/" || target == "/import")) {
            output.writeHttp(200, "text/html; charset=utf-8", browserManagerPage(stateProvider()).toByteArray(Charsets.UTF_8))
            return
        }

        if (method == "GET" && target.startsWith("/export/content/")) {
            // The id is the URL-decoded text after the last slash, so /export/content/a%2Fb looks
            // up id "a/b".
            val contentId = target.substringAfterLast('/').urlDecoded()
            val item = stateProvider().contentItems.firstOrNull { it.id == contentId }
            if (item == null) {
                output.writeHttp(404, "text/plain; charset=utf-8", "内容不存在".toByteArray(Charsets.UTF_8))
                return
            }
            // A blank title falls back to content.txt. filename* carries the UTF-8 name
            // percent-encoded so that non-ASCII titles survive in the header.
            val fileName = safeDownloadFileName("${item.title.ifBlank { "content" }}.txt")
            val body = toExportText(item)
            val bytes = body.toByteArray(Charsets.UTF_8)
            output.writeHttp(200, "text/plain; charset=utf-8", bytes, "attachment; filename*=UTF-8''${fileName.urlEncoded()}")
            return
        }

        if (method == "GET" && target.startsWith("/export/clip/")) {
            val clipId = target.substringAfterLast('/').urlDecoded()
            val clip = stateProvider().clips.firstOrNull { it.id == clipId }
            if (clip == null) {
                output.writeHttp(404, "text/plain; charset=utf-8", "摘要不存在".toByteArray(Charsets.UTF_8))
                return
            }
            // A blank source gives the name clip-摘要.txt.
            val fileName = safeDownloadFileName("${clip.source.ifBlank { "clip" }}-摘要.txt")
            val body = toExportText(clip)
            val bytes = body.toByteArray(Charsets.UTF_8)
            output.writeHttp(200, "text/plain; charset=utf-8", bytes, "attachment; filename*=UTF-8''${fileName.urlEncoded()}")
            return
        }

        if (method == "POST" && target.startsWith("/delete/content/")) {
            val contentId = target.substringAfterLast('/').urlDecoded()
            // The action is only queued on the main thread. The success page is sent at once,
            // whether or not the app finds that id.
            mainHandler.post { onAction(BrowserManagerAction.DeleteContent(contentId)) }
            output.writeHttp(200, "text/html; charset=utf-8", browserManagerResultPage("内容已删除").toByteArray(Charsets.UTF_8))
            return
        }

        if (method == "POST" && target.startsWith("/delete/clip/")) {
            val clipId = target.substringAfterLast('/').urlDecoded()
            mainHandler.post { onAction(BrowserManagerAction.DeleteClip(clipId)) }
            output.writeHttp(200, "text/html; charset=utf-8", browserManagerResultPage("摘要已删除").toByteArray(Charsets.UTF_8))
            return
        }

        if (method == "POST" && target.startsWith("/restore/content/")) {
            val contentId = target.substringAfterLast('/').urlDecoded()
            mainHandler.post { onAction(BrowserManagerAction.RestoreContent(contentId)) }
            output.writeHttp(200, "text/html; charset=utf-8", browserManagerResultPage("内容已恢复").toByteArray(Charsets.UTF_8))
            return
        }

        if (method == "POST" && target.startsWith("/restore/clip/")) {
            val clipId = target.substringAfterLast('/').urlDecoded()
            mainHandler.post { onAction(BrowserManagerAction.RestoreClip(clipId)) }
            output.writeHttp(200, "text/html; charset=utf-8", browserManagerResultPage("摘要已恢复").toByteArray(Charsets.UTF_8))
            return
        }

        // purge targets map to the PermanentlyDelete actions, which are distinct from the delete
        // actions above.
        if (method == "POST" && target.startsWith("/purge/content/")) {
            val contentId = target.substringAfterLast('/').urlDecoded()
            mainHandler.post { onAction(BrowserManagerAction.PermanentlyDeleteContent(contentId)) }
            output.writeHttp(200, "text/html; charset=utf-8", browserManagerResultPage("内容已彻底删除").toByteArray(Charsets.UTF_8))
            return
        }

        if (method == "POST" && target.startsWith("/purge/clip/")) {
            val clipId = target.substringAfterLast('/').urlDecoded()
            mainHandler.post { onAction(BrowserManagerAction.PermanentlyDeleteClip(clipId)) }
            output.writeHttp(200, "text/html; charset=utf-8", browserManagerResultPage("摘要已彻底删除").toByteArray(Charsets.UTF_8))
            return
        }

        // Anything not routed above gets a 404, including GETs to unknown paths and POSTs to any
        // target other than /import.
        if (method != "POST" || target != "/import") {
            output.writeHttp(404, "text/plain; charset=utf-8", "Not found".toByteArray(Charsets.UTF_8))
            return
        }

        // A missing or non-numeric Content-Length counts as 0, so the body is only the bytes that
        // arrived along with the headers.
        val contentLength = headers["content-length"]?.toIntOrNull() ?: 0
        val initialBody = request.copyOfRange(headerEnd + 4, request.size)
        // The initial capacity is clamped between the bytes already held and 1 MiB. Content-Length
        // 5000 with 1200 bytes already read allocates 5000 and copies 3800 more.
        val body = ByteArrayOutputStream(contentLength.coerceIn(initialBody.size, 1 shl 20)).apply {
            write(initialBody)
            val remaining = contentLength - initialBody.size
            if (remaining > 0) copyExactlyTo(input, this, remaining)
        }.toByteArray()
        val contentType = headers["content-type"].orEmpty()

        // null means there was no boundary, no part named file, or an empty file.
        val uploaded = parseMultipartUpload(contentType, body)
        if (uploaded == null) {
            output.writeHttp(400, "text/html; charset=utf-8", uploadResultPage(false, "没有识别到上传文件").toByteArray(Charsets.UTF_8))
            return
        }

        // The file is already written to disk before onImport runs on the main thread.
        mainHandler.post { onImport(uploaded) }
        output.writeHttp(200, "text/html; charset=utf-8", uploadResultPage(true, "${uploaded.fileName} 已发送到手机").toByteArray(Charsets.UTF_8))
    }

    private fun parseMultipartUpload(contentType: String, body: ByteArray): BrowserImportedFile? {
        // Given multipart/form-data; boundary="abc", this yields abc, and the parts are then split
        // on --abc.
        val boundary = contentType.substringAfter("boundary=", "").trim().trim('"')
        if (boundary.isBlank()) return null
        val marker = "--$boundary".toByteArray(Charsets.ISO_8859_1)
        body.splitByMarker(marker).forEach { rawPart ->
            val separatorIndex = rawPart.indexOfBytes("\r\n\r\n".toByteArray(Charsets.ISO_8859_1))
            // Pieces with no header block, such as the preamble or the closing "--" tail, are
            // skipped.
            if (separatorIndex <= 0) return@forEach
            val headerText = String(rawPart.copyOfRange(0, separatorIndex), Charsets.ISO_8859_1)
            // Only a part whose headers name it "file" is used, and the first such part ends the
            // loop by returning.
            if (!headerText.contains("name=\"file\"")) return@forEach
            val originalName = decodeMultipartFileName(headerText).ifBlank { "browser-upload-${System.currentTimeMillis()}.txt" }
            val mediaType = Regex("""Content-Type:\s*([^\r\n]+)""", RegexOption.IGNORE_CASE)
                .find(headerText)
                ?.groupValues
                ?.getOrNull(1)
                ?.trim()
                .orEmpty()
            val partBody = rawPart.copyOfRange(separatorIndex + 4, rawPart.size)
            // This drops the CRLF that precedes the next boundary delimiter, so it is not stored
            // as file content.
            val cleanBody = if (partBody.endsWith("\r\n".toByteArray(Charsets.ISO_8859_1))) {
                partBody.copyOfRange(0, partBody.size - 2)
            } else {
                partBody
            }
            // An empty file part ends parsing with null immediately, without checking later parts.
            if (cleanBody.isEmpty()) return null
            val dir = File(context.filesDir, "browser-imports").apply { mkdirs() }
            val storedFile = File(
                dir,
                "${System.currentTimeMillis()}-${sanitizeUploadFileName(originalName).ifBlank { "browser-upload.txt" }}"
            )
            // The original bytes are stored even for Word files that are converted afterwards.
            storedFile.writeBytes(cleanBody)
            // For "Report.DOCX" this gives "docx". A name without a dot gives "".
            val extension = originalName.substringAfterLast('.', "").lowercase(Locale.ROOT)
            if (extension in setOf("doc", "docx")) {
                // A conversion that throws or returns null falls through to the plain import of
                // the stored original.
                val converted = runCatching {
                    convertWordDocumentToPdf(context, originalName, mediaType, cleanBody)
                }.getOrNull()
                if (converted != null) {
                    val pdfName = sanitizeUploadFileName(converted.fileName).ifBlank {
                        "${storedFile.nameWithoutExtension}.pdf"
                    }
                    val pdfFile = File(dir, "${System.currentTimeMillis()}-$pdfName")
                    pdfFile.writeBytes(converted.pdfBytes)
                    // The result points at the PDF, but the reported size stays the size of the
                    // uploaded Word file, and the flag marks it as converted.
                    val parsed = parseReadableUploadFile(pdfFile, converted.pdfBytes)
                    return BrowserImportedFile(
                        originalName,
                        mediaType,
                        cleanBody.size.toLong(),
                        pdfFile,
                        extension,
                        true,
                        parsed.text,
                        parsed.status,
                        parsed.cover,
                        parsed.toc,
                        parsed.pdfPageCount,
                        parsed.pdfPageTexts
                    )
                }
            }
            val parsed = parseReadableUploadFile(storedFile, cleanBody)
            return BrowserImportedFile(
                originalName,
                mediaType,
                cleanBody.size.toLong(),
                storedFile,
                extension,
                false,
                parsed.text,
                parsed.status,
                parsed.cover,
                parsed.toc,
                parsed.pdfPageCount,
                parsed.pdfPageTexts
            )
        }
        // Reached when no part has both a header block and the name file.
        return null
    }

    private fun postError(message: String) {
        // Errors go through the same main-thread handler as the other callbacks.
        mainHandler.post { onError(message) }
    }
}
