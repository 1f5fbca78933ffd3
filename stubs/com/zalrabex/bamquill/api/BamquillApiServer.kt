// Stand-in for the app's own API service: it hands out API tokens and converts Word documents to PDF
// for real with LibreOffice (Debian package libreoffice-writer-nogui, `soffice --headless`).
// It listens on loopback only; the app finds it through the "bamquill.api.url" system property.
package com.zalrabex.bamquill.api

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class BamquillApiServer(private val port: Int = 0) {
    // Issued tokens outlive a restart of the service, as the app keeps its token.
    private val tokenFile = File(System.getProperty("java.io.tmpdir"), "bamquill-api-tokens.txt")
    private val tokens = ConcurrentHashMap.newKeySet<String>().apply { if (tokenFile.isFile) addAll(tokenFile.readLines()) }
    private var server: HttpServer? = null
    // One LibreOffice profile for this server; conversions take turns on it.
    private val profile = Files.createTempDirectory("bamquill-api-office").toFile()

    /** Starts listening on 127.0.0.1 and gives the base URL (port 0 picks a free one). */
    fun start(): String {
        val created = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        created.createContext("/v1/token") { exchange ->
            val token = UUID.randomUUID().toString()
            tokens += token
            tokenFile.appendText("$token\n")
            exchange.reply(200, "text/plain", token.toByteArray())
        }
        created.createContext("/v1/convert/word-to-pdf") { exchange ->
            val token = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
            if (token !in tokens) return@createContext exchange.reply(401, "text/plain", "unknown token".toByteArray())
            val name = URLDecoder.decode(exchange.requestURI.rawQuery.orEmpty().substringAfter("name=", ""), "UTF-8")
            val extension = if (name.lowercase().endsWith(".doc")) "doc" else "docx"
            val pdf = convert(exchange.requestBody.readBytes(), extension)
            if (pdf == null) exchange.reply(422, "text/plain", "conversion failed".toByteArray())
            else exchange.reply(200, "application/pdf", pdf)
        }
        created.executor = Executors.newCachedThreadPool()
        created.start()
        server = created
        return "http://127.0.0.1:${created.address.port}"
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    @Synchronized
    private fun convert(bytes: ByteArray, extension: String): ByteArray? {
        val dir = Files.createTempDirectory("bamquill-convert").toFile()
        try {
            val input = File(dir, "upload.$extension").apply { writeBytes(bytes) }
            val process = ProcessBuilder(
                "soffice", "-env:UserInstallation=${profile.toURI()}", "--headless",
                "--convert-to", "pdf", "--outdir", dir.path, input.path
            ).redirectErrorStream(true).redirectOutput(File(dir, "soffice.log")).start()
            if (!process.waitFor(170, TimeUnit.SECONDS)) process.destroyForcibly()
            return File(dir, "upload.pdf").takeIf { it.isFile }?.readBytes()
        } finally {
            dir.deleteRecursively()
        }
    }

    private fun HttpExchange.reply(status: Int, contentType: String, body: ByteArray) {
        responseHeaders.set("Content-Type", contentType)
        sendResponseHeaders(status, body.size.toLong())
        responseBody.use { it.write(body) }
    }
}
