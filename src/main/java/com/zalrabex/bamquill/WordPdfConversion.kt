package com.zalrabex.bamquill

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * The app's own API service (token and Word → PDF conversion). Its address is a setting, the
 * "bamquill.api.url" system property, and defaults to this machine.
 */
private fun bamquillApiUrl(path: String): URL =
    URL(System.getProperty("bamquill.api.url", "http://127.0.0.1:48790").trimEnd('/') + path)

private fun postToBamquillApi(path: String, body: ByteArray, contentType: String, token: String?): ByteArray {
    val connection = bamquillApiUrl(path).openConnection() as HttpURLConnection
    try {
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.connectTimeout = 5000
        // LibreOffice needs a few seconds on its first conversion.
        connection.readTimeout = 180_000
        connection.setRequestProperty("Content-Type", contentType)
        if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
        connection.outputStream.use { it.write(body) }
        if (connection.responseCode != 200) throw IOException("API ${connection.responseCode}")
        return connection.inputStream.use { it.readBytes() }
    } finally {
        connection.disconnect()
    }
}

/**
 * The token for the app's API service, kept in SharedPreferences once obtained; when none is kept
 * yet, fetchIfMissing asks the service for one (else "" comes back).
 */
suspend fun ensureBamquillApiToken(context: Context, fetchIfMissing: Boolean): String = withContext(Dispatchers.IO) {
    val preferences = context.getSharedPreferences("bamquill_api", Context.MODE_PRIVATE)
    val kept = preferences.getString("token", null)
    if (!kept.isNullOrBlank() || !fetchIfMissing) return@withContext kept.orEmpty()
    val token = postToBamquillApi("/v1/token", ByteArray(0), "text/plain", null).toString(Charsets.UTF_8).trim()
    preferences.edit().putString("token", token).apply()
    token
}

/**
 * Sends a .doc/.docx upload to the API service, which answers with the PDF. Null (or a thrown
 * error) means the caller imports the Word file itself.
 */
internal fun convertWordDocumentToPdf(context: Context, fileName: String, mediaType: String, bytes: ByteArray): WordPdfConversionResult? {
    val token = runBlocking { bamquillAppApiToken(context) }
    val pdf = postToBamquillApi(
        "/v1/convert/word-to-pdf?name=${fileName.urlEncoded()}", bytes, mediaType.ifBlank { "application/octet-stream" }, token
    )
    if (!String(pdf, 0, minOf(pdf.size, 5), Charsets.ISO_8859_1).startsWith("%PDF")) return null
    return WordPdfConversionResult(pdf, "${fileName.substringBeforeLast('.')}.pdf")
}
