/*
 * Holds the non-UI helpers behind the app composable: showing messages, moving items between live
 * and recycled lists, opening import history rows, turning shared text or picked documents into
 * library items, and saving everything to preferences. Import paths all copy the source bytes into
 * the app's files directory, parse them into a BrowserImportedFile and convert that into a
 * ContentItem, so picked, shared and bundled books share one parser. LibraryStore is the only
 * place that reads or writes the stored JSON; the composable reads from it at startup and hands it
 * full snapshots to save. Helpers that change state only replace list values, which is what the
 * composable's save effect reacts to.
 */
package com.zalrabex.bamquill

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.PictureAsPdf
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.vector.ImageVector
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** The one message call: a snackbar, or a toast over the reader, which covers the snackbar host. */
internal fun BamquillAppShowMessage(
    context: Context,
    scope: CoroutineScope,
    readerItem: MutableState<ContentItem?>,
    snackbarHostState: SnackbarHostState,
    message: String
) {
    if (readerItem.value != null) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        return
    }
    // showSnackbar suspends until the snackbar goes away, so each message runs in its own
    // coroutine and does not block the caller.
    scope.launch {
        // A newer message replaces the one on screen.
        snackbarHostState.currentSnackbarData?.dismiss()
        snackbarHostState.showSnackbar(message)
    }
}

// The same call in the two other forms the code writes it in.
internal fun showMessage(
    context: Context,
    scope: CoroutineScope,
    readerItem: MutableState<ContentItem?>,
    snackbarHostState: SnackbarHostState,
    message: String
) = BamquillAppShowMessage(context, scope, readerItem, snackbarHostState, message)

/**
 * The extension takes the Context as its first JVM parameter, which would give it the same JVM
 * signature as the plain function above; the JvmName keeps the two apart.
 */
@JvmName("showMessageFromContext")
internal fun Context.showMessage(
    scope: CoroutineScope,
    readerItem: MutableState<ContentItem?>,
    snackbarHostState: SnackbarHostState,
    message: String
) = BamquillAppShowMessage(this, scope, readerItem, snackbarHostState, message)

internal fun BamquillAppRestoreContentItem(
    recycled: MutableState<List<ContentItem>>,
    live: MutableState<List<ContentItem>>,
    context: Context,
    scope: CoroutineScope,
    readerItem: MutableState<ContentItem?>,
    snackbarHostState: SnackbarHostState,
    item: ContentItem
) {
    // The item leaves the bin and goes to the front of the live list; any live entry with the same
    // id is dropped first, so a restore never leaves two copies.
    recycled.value = recycled.value.filterNot { it.id == item.id }
    live.value = listOf(item) + live.value.filterNot { it.id == item.id }
    BamquillAppShowMessage(context, scope, readerItem, snackbarHostState, "已恢复：${item.title}")
}

internal fun BamquillAppRestoreClipItem(
    recycled: MutableState<List<Clip>>,
    live: MutableState<List<Clip>>,
    context: Context,
    scope: CoroutineScope,
    readerItem: MutableState<ContentItem?>,
    snackbarHostState: SnackbarHostState,
    item: Clip
) {
    recycled.value = recycled.value.filterNot { it.id == item.id }
    live.value = listOf(item) + live.value.filterNot { it.id == item.id }
    BamquillAppShowMessage(context, scope, readerItem, snackbarHostState, "摘录已恢复")
}

/** Changes one item wherever it is shown: in the list, on its detail page and in the reader. */
internal fun updateContentItem(
    itemsState: MutableState<List<ContentItem>>,
    detailState: MutableState<ContentItem?>,
    readerState: MutableState<ContentItem?>,
    id: String,
    transform: (ContentItem) -> ContentItem
) {
    // Each copy is transformed from its own current value, so a detail or reader copy that differs
    // from the list copy keeps its own other fields.
    itemsState.value = itemsState.value.map { if (it.id == id) transform(it) else it }
    detailState.value?.takeIf { it.id == id }?.let { detailState.value = transform(it) }
    readerState.value?.takeIf { it.id == id }?.let { readerState.value = transform(it) }
}

internal fun updateClipItem(clipsState: MutableState<List<Clip>>, id: String, transform: (Clip) -> Clip) {
    // Only clips with a matching id change; an unknown id leaves the list as it was.
    clipsState.value = clipsState.value.map { if (it.id == id) transform(it) else it }
}

/** Opens a history row's item as its open mode says; one that is gone is searched for in the Library. */
internal fun openImportHistoryItem(
    contentItems: MutableState<List<ContentItem>>,
    currentTab: MutableState<AppTab>,
    query: MutableState<String>,
    readerTargetParagraphIndex: MutableState<Int?>,
    detailItem: MutableState<ContentItem?>,
    readerItem: MutableState<ContentItem?>,
    item: ImportHistoryDisplayItem
) {
    // The row keeps only an id; if that item was deleted or recycled, the title is put into the
    // Library search instead.
    val content = contentItems.value.firstOrNull { it.id == item.contentId }
    when {
        content == null -> {
            query.value = item.title
            currentTab.value = AppTab.Library
        }
        item.openMode == ImportHistoryOpenMode.Reader -> {
            // Opening from history always starts the reader without a target paragraph.
            readerTargetParagraphIndex.value = null
            readerItem.value = content
        }
        else -> detailItem.value = content
    }
}

internal fun importSearchAction(
    contentItems: MutableState<List<ContentItem>>,
    currentTab: MutableState<AppTab>,
    query: MutableState<String>,
    readerTargetParagraphIndex: MutableState<Int?>,
    detailItem: MutableState<ContentItem?>,
    readerItem: MutableState<ContentItem?>
) = OpenImportHistoryItemReference(contentItems, currentTab, query, readerTargetParagraphIndex, detailItem, readerItem)

/** The picker offers what parseReadableUploadFile reads, and Word. */
internal val SUPPORTED_LOCAL_DOCUMENT_MIME_TYPES = arrayOf(
    "text/plain", "text/markdown", "application/epub+zip", "application/pdf", "application/x-mobipocket-ebook",
    "application/vnd.amazon.ebook", "application/x-fictionbook+xml", "application/msword",
    "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "application/octet-stream"
)

/** A document another app opened (VIEW) or shared (SEND, EXTRA_STREAM) with this one. */
internal fun Intent.toExternalDocumentRequest(): ExternalDocumentRequest? {
    // The single-argument getParcelableExtra is deprecated on newer Android but still returns the
    // extra.
    @Suppress("DEPRECATION")
    val uri = when (action) {
        // VIEW carries the document as the intent's data and SEND as EXTRA_STREAM; any other
        // action, or a missing or non-Uri value, gives null.
        Intent.ACTION_VIEW -> data
        Intent.ACTION_SEND -> getParcelableExtra(Intent.EXTRA_STREAM) as? Uri
        else -> null
    } ?: return null
    // The label records whether the document was opened or shared and becomes the import's source
    // label.
    return ExternalDocumentRequest(uri, if (action == Intent.ACTION_VIEW) "其他应用打开" else "其他应用分享")
}

/**
 * Month, day, hour and minute in the device's time zone, with no year; Locale.ROOT keeps the
 * digits the same on every device language.
 */
internal fun nowLabel(): String = SimpleDateFormat("MM-dd HH:mm", Locale.ROOT).format(Date())

/**
 * Only the exact type string "PDF" gets the PDF icon; every other type gets the generic document
 * icon.
 */
internal fun importIcon(type: String): ImageVector = if (type == "PDF") Icons.Rounded.PictureAsPdf else Icons.Rounded.Description

/** The history row for an imported item; text-less items open on their detail page. */
internal fun importHistoryRow(item: ContentItem, detail: String) = ImportHistoryDisplayItem(
    title = item.title,
    type = item.type,
    detail = detail,
    createdAt = nowLabel(),
    state = item.tags.lastOrNull() ?: "已导入",
    icon = importIcon(item.type),
    canView = true,
    contentId = item.id,
    openMode = if (item.body.isNotEmpty() || item.pdfPageCount > 0) ImportHistoryOpenMode.Reader else ImportHistoryOpenMode.Detail
)

internal fun ImportedContentSeed.toContentItem() =
    ContentItem("import-${System.nanoTime()}", title, type, source, 0, summary, body, tags)

/** Text shared from another app: its first line is the title, blank lines split paragraphs. */
internal fun sharedTextSeed(text: String, source: String = "其他应用分享", type: String = "文本"): ImportedContentSeed {
    // For example, "A\nB\n\nC" gives the paragraphs "A\nB" and "C"; each paragraph is trimmed and
    // blank ones are dropped.
    val body = text.split(Regex("""\n\s*\n""")).map { it.trim() }.filter { it.isNotBlank() }
    // The title is the first line only, cut to 30 characters; text that is only whitespace gives
    // the fallback title.
    val title = text.trim().lineSequence().first().take(30).ifBlank { "未命名文本" }
    // The summary is the first paragraph cut to 60 characters, or empty when there is none; the
    // source and type also make up the first two tags.
    return ImportedContentSeed(type, source, listOf(source, type, "可阅读"), title, body.firstOrNull().orEmpty().take(60), body)
}

/** A picked or shared document, parsed as a browser upload is (Word through PDF); null if unreadable. */
internal suspend fun importDocumentUri(context: Context, uri: Uri, sourceLabel: String, sourceTag: String): ContentItem? =
    withContext(Dispatchers.IO) {
        // Any exception inside, including a null input stream failing the !! check, makes the
        // whole import return null.
        runCatching {
            val resolver = context.contentResolver
            // The name falls back from the provider's display name to the last path segment and
            // then to a fixed name.
            val name = runCatching {
                resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { if (it.moveToFirst()) it.getString(0) else null }
            }.getOrNull() ?: uri.lastPathSegment?.substringAfterLast('/') ?: "document"
            val mimeType = resolver.getType(uri).orEmpty()
            val bytes = resolver.openInputStream(uri)!!.use { it.readBytes() }
            val dir = File(context.filesDir, "local-imports").apply { mkdirs() }
            // The timestamp prefix keeps two imports with the same name from overwriting each
            // other's copy.
            var file = File(dir, "${System.currentTimeMillis()}-${sanitizeUploadFileName(name).ifBlank { "document" }}")
            file.writeBytes(bytes)
            var converted = false
            val extension = name.substringAfterLast('.', "").lowercase(Locale.ROOT)
            var parsedBytes = bytes
            // The extension comes from the display name, not the MIME type; a name with no dot
            // gives an empty extension and skips conversion.
            if (extension in setOf("doc", "docx")) {
                // If conversion fails, the original Word bytes are parsed instead and the item is
                // marked as not converted.
                runCatching { convertWordDocumentToPdf(context, name, mimeType, bytes) }.getOrNull()?.let {
                    file = File(dir, "${System.currentTimeMillis()}-${sanitizeUploadFileName(it.fileName)}").apply { writeBytes(it.pdfBytes) }
                    parsedBytes = it.pdfBytes
                    converted = true
                }
            }
            val parsed = parseReadableUploadFile(file, parsedBytes)
            BrowserImportedFile(
                name, mimeType, bytes.size.toLong(), file, extension, converted, parsed.text, parsed.status, parsed.cover,
                parsed.toc, parsed.pdfPageCount, parsed.pdfPageTexts,
                sourceLabel = sourceLabel, summaryPrefix = "已从$sourceLabel", sourceTag = sourceTag, idPrefix = "local"
            ).toContentItem()
        }.getOrNull()
    }

private val DEV_BUNDLED_BOOKS = listOf(DevBundledBookAsset("books/bamboo-shadow.epub", "bamboo-shadow.epub", "竹影", "bamboo-shadow"))

/** The sample books in the assets, parsed as uploads are, with ids that stay across starts. */
internal suspend fun loadDevBundledBookItems(context: Context): List<ContentItem> = withContext(Dispatchers.IO) {
    // A failed asset is dropped by mapNotNull, so the other books still load.
    DEV_BUNDLED_BOOKS.mapNotNull { asset ->
        runCatching {
            val bytes = context.assets.open(asset.assetName).use { it.readBytes() }
            // Written to the same file name on every start, so the copy is overwritten rather than
            // piling up.
            val file = File(File(context.filesDir, "bundled").apply { mkdirs() }, asset.fileName)
            file.writeBytes(bytes)
            val parsed = parseReadableUploadFile(file, bytes)
            BrowserImportedFile(
                asset.displayName, "application/epub+zip", bytes.size.toLong(), file, file.extension, false,
                parsed.text, parsed.status, parsed.cover, parsed.toc, parsed.pdfPageCount, parsed.pdfPageTexts,
                sourceLabel = "内置示例", summaryPrefix = "内置示例书", sourceTag = "内置", idPrefix = "dev"
            ).toContentItem().copy(id = "dev-${asset.idSuffix}")
        }.getOrNull()
    }
}

/** The library, clips, recycle bin and import history, kept as JSON in the app's own preferences. */
internal class LibraryStore(context: Context) {
    /**
     * Every list is one JSON string under its own key in a private preferences file.
     */
    private val prefs = context.getSharedPreferences("bamquill_library", Context.MODE_PRIVATE)

    /** Nothing stored yet: this start adds the bundled books. */
    val firstRun: Boolean get() = !prefs.contains(CONTENT)

    /**
     * Used for both the live and recycled lists by passing the key; id, title, type, source and
     * summary are read with getString, which throws when one is missing, while the other fields
     * fall back to defaults.
     */
    fun contents(key: String = CONTENT) = array(key).map { o ->
        ContentItem(
            o.getString("id"), o.getString("title"), o.getString("type"), o.getString("source"), o.optInt("progress"),
            o.getString("summary"), o.optJSONArray("body").strings(), o.optJSONArray("tags").strings(),
            toc = o.optJSONArray("toc").objects().map { BookTocEntry(it.getString("title"), it.getInt("paragraphIndex"), it.optInt("level")) },
            localFilePath = o.optString("localFilePath").ifBlank { null },
            pdfPageCount = o.optInt("pdfPageCount"),
            pdfPageTexts = o.optJSONArray("pdfPageTexts").strings(),
            updated = o.optString("updated", "刚刚"),
            pinned = o.optBoolean("pinned")
        )
    }

    fun clips(key: String = CLIPS) = array(key).map {
        Clip(it.getString("id"), it.getString("itemId"), it.getString("source"), it.getString("text"), it.getString("note"), it.optInt("paragraphIndex"), it.optBoolean("pinned"))
    }

    fun history() = array(HISTORY).map {
        val type = it.getString("type")
        ImportHistoryDisplayItem(
            it.getString("title"), type, it.getString("detail"), it.getString("createdAt"), it.getString("state"),
            importIcon(type), it.getBoolean("canView"), it.optString("contentId").ifBlank { null },
            ImportHistoryOpenMode.valueOf(it.getString("openMode"))
        )
    }

    fun save(contents: List<ContentItem>, clips: List<Clip>, recycledContents: List<ContentItem>, recycledClips: List<Clip>, history: List<ImportHistoryDisplayItem>) {
        // List values are wrapped in JSONArray; a null value makes JSONObject.put drop the key,
        // which is why the readers use opt methods for nullable fields.
        fun json(vararg fields: Pair<String, Any?>) = JSONObject().apply { fields.forEach { (k, v) -> put(k, if (v is List<*>) JSONArray(v) else v) } }
        fun contentJson(items: List<ContentItem>) = JSONArray(items.map {
            json(
                "id" to it.id, "title" to it.title, "type" to it.type, "source" to it.source, "progress" to it.progress,
                "summary" to it.summary, "body" to it.body, "tags" to it.tags, "localFilePath" to it.localFilePath,
                "toc" to it.toc.map { e -> json("title" to e.title, "paragraphIndex" to e.paragraphIndex, "level" to e.level) },
                "pdfPageCount" to it.pdfPageCount, "pdfPageTexts" to it.pdfPageTexts, "updated" to it.updated, "pinned" to it.pinned
            )
        }).toString()
        fun clipJson(items: List<Clip>) = JSONArray(items.map {
            json("id" to it.id, "itemId" to it.itemId, "source" to it.source, "text" to it.text, "note" to it.note, "paragraphIndex" to it.paragraphIndex, "pinned" to it.pinned)
        }).toString()
        val historyJson = JSONArray(history.map {
            json(
                "title" to it.title, "type" to it.type, "detail" to it.detail, "createdAt" to it.createdAt, "state" to it.state,
                "canView" to it.canView, "contentId" to it.contentId, "openMode" to it.openMode.name
            )
        }).toString()
        // All five keys go in one edit, so they are replaced together; apply writes to disk in the
        // background.
        prefs.edit().putString(CONTENT, contentJson(contents)).putString(CLIPS, clipJson(clips))
            .putString(RECYCLED_CONTENT, contentJson(recycledContents)).putString(RECYCLED_CLIPS, clipJson(recycledClips))
            .putString(HISTORY, historyJson).apply()
    }

    /**
     * A missing key reads as an empty list, which is what a first run sees.
     */
    private fun array(key: String) = prefs.getString(key, null)?.let { JSONArray(it) }.objects()
    private fun JSONArray?.objects() = if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }
    private fun JSONArray?.strings() = if (this == null) emptyList() else (0 until length()).map { getString(it) }

    companion object {
        const val CONTENT = "content_items"
        const val CLIPS = "clip_items"
        const val RECYCLED_CONTENT = "recycled_content_items"
        const val RECYCLED_CLIPS = "recycled_clip_items"
        const val HISTORY = "import_history"
    }
}
