/*
 * Hosts the whole app UI in one composable that owns every piece of shared state as remembered
 * MutableState holders and passes those holders to the screens, effects and dialogs. Lists are
 * loaded from LibraryStore once, changed only by replacing the whole list, and written back by one
 * effect whenever any of them changes. That effect is held back until the bundled books are merged
 * in, and shared content waits for the same moment. Side effects (share sheet, browser import
 * server, document picker) are driven by state changes rather than called directly. Rendering goes
 * in priority order: consent gate, then reader, then the scaffold with an overlay page or the
 * current tab, then any open dialogs.
 */
package com.zalrabex.bamquill

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Book
import androidx.compose.material.icons.rounded.FileUpload
import androidx.compose.material.icons.rounded.FormatQuote
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The app: consent on first launch, then the four tabs, with the reader, recycle bin, settings
 * pages, detail page and dialogs that the state opens over them. Shares from other apps are
 * imported and then reported through onRequestProcessed.
 */
@Composable
fun BamquillApp(sharedText: String?, sharedDocumentRequest: ExternalDocumentRequest?, onRequestProcessed: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val application = context.applicationContext as Application
    val store = remember { LibraryStore(context) }
    val settingsPreferences = remember { context.getSharedPreferences("bamquill_settings", Context.MODE_PRIVATE) }
    val snackbarHostState = remember { SnackbarHostState() }
    // Wraps mutableStateOf so each holder below reads as one line; every call is inside remember,
    // so values survive recomposition but not the activity being recreated.
    fun <T> state(initial: T): MutableState<T> = mutableStateOf(initial)

    // Read once from the application; accepting flips this holder directly, so the gate below
    // opens without asking the application again.
    val privacyAccepted = remember { state(BamquillApplication.hasPrivacyAgreement(application)) }
    val agreementPage = remember { state("") }
    val queryState = remember { state("") }
    val readerTargetParagraphIndexState = remember { state<Int?>(null) }
    val browserImportEnabledState = remember { state(false) }
    val currentTabState = remember { state(AppTab.Library) }
    val autoCharacterProfilesState = remember { state(settingsPreferences.getBoolean("auto_character_profiles", false)) }
    val settingsDetailPageState = remember { state<String?>(null) }
    val devBundledBooksLoadedState = remember { state(false) }
    // Loaded synchronously from preferences during the first composition; the recycle-bin lists
    // use the same loaders with their own keys.
    val contentItemsState = remember { state(store.contents()) }
    val detailItemState = remember { state<ContentItem?>(null) }
    val readerItemState = remember { state<ContentItem?>(null) }
    val deleteContentConfirmState = remember { state<ContentItem?>(null) }
    val shareTargetTitleState = remember { state<String?>(null) }
    val shareTargetKindState = remember { state("内容") }
    val clipItemsState = remember { state(store.clips()) }
    val clipEditorItemState = remember { state<Clip?>(null) }
    val deleteClipConfirmState = remember { state<Clip?>(null) }
    val browserImportAddressState = remember { state<String?>(null) }
    val browserImportErrorState = remember { state<String?>(null) }
    val importHistoryItemsState = remember { state(store.history()) }
    val importDialogState = remember { state("") }
    val recycledContentItemsState = remember { state(store.contents(LibraryStore.RECYCLED_CONTENT)) }
    val recycledClipItemsState = remember { state(store.clips(LibraryStore.RECYCLED_CLIPS)) }
    val recycleBinPageOpenState = remember { state(false) }
    val deleteRecycleContentConfirmState = remember { state<ContentItem?>(null) }
    val deleteRecycleClipConfirmState = remember { state<Clip?>(null) }
    val message = remember { ShowMessageReference(context, scope, readerItemState, snackbarHostState) }

    // New items and their history rows are prepended, so both lists stay newest-first.
    fun addImported(item: ContentItem, detail: String) {
        contentItemsState.value = listOf(item) + contentItemsState.value
        importHistoryItemsState.value = listOf(importHistoryRow(item, detail)) + importHistoryItemsState.value
        message("已导入：${item.title}")
    }
    // Moves an item from the live list to the front of the recycle bin; an unknown id does
    // nothing. A detail page showing that item is closed so it does not stay on a removed item.
    fun recycleContent(id: String) {
        val item = contentItemsState.value.firstOrNull { it.id == id } ?: return
        contentItemsState.value -= item
        recycledContentItemsState.value = listOf(item) + recycledContentItemsState.value
        if (detailItemState.value?.id == id) detailItemState.value = null
    }
    fun recycleClip(id: String) {
        val clip = clipItemsState.value.firstOrNull { it.id == id } ?: return
        clipItemsState.value -= clip
        recycledClipItemsState.value = listOf(clip) + recycledClipItemsState.value
    }
    fun restoreContent(item: ContentItem) = BamquillAppRestoreContentItem(recycledContentItemsState, contentItemsState, context, scope, readerItemState, snackbarHostState, item)
    fun restoreClip(clip: Clip) = BamquillAppRestoreClipItem(recycledClipItemsState, clipItemsState, context, scope, readerItemState, snackbarHostState, clip)
    // A null result from the import covers every failure, so the user sees one read-failure
    // message whatever went wrong.
    suspend fun importDocument(uri: android.net.Uri, sourceLabel: String, sourceTag: String) {
        importDocumentUri(context, uri, sourceLabel, sourceTag)?.let { addImported(it, sourceLabel) } ?: message("文件读取失败")
    }

    // The bundled books come in once; later starts take only their covers (not stored) from them.
    LaunchedEffect(Unit) {
        // Items are matched by id, which only works because the bundled loader gives each book a
        // fixed id across starts.
        val bundled = bamquillAppBundledItems(context)
        // The first-run check must happen before anything is saved: any save writes the content
        // key and would make firstRun false for good.
        if (store.firstRun) {
            contentItemsState.value += bundled
        } else {
            contentItemsState.value = contentItemsState.value.map { item -> bundled.firstOrNull { it.id == item.id }?.let { item.copy(cover = it.cover) } ?: item }
        }
        // Until this flag is set, nothing is written, so an early save cannot store an empty
        // library and cancel the first-run merge.
        devBundledBooksLoadedState.value = true
    }
    fun persist() = store.save(contentItemsState.value, clipItemsState.value, recycledContentItemsState.value, recycledClipItemsState.value, importHistoryItemsState.value)
    // Keyed on every saved list, so replacing any of them restarts the effect and writes the full
    // snapshot; a replacement equal to the old list does not restart it.
    LaunchedEffect(contentItemsState.value, clipItemsState.value, recycledContentItemsState.value, recycledClipItemsState.value, importHistoryItemsState.value, devBundledBooksLoadedState.value) {
        if (devBundledBooksLoadedState.value) persist()
    }

    // Shares from other apps are imported once the library is in, saved, then reported done.
    LaunchedEffect(sharedText, sharedDocumentRequest) {
        // Runs again for each new shared text or document; when both are null it returns before
        // waiting or saving.
        if (sharedText == null && sharedDocumentRequest == null) return@LaunchedEffect
        // Suspends until the bundled books are in, so the explicit save below writes the merged
        // library rather than running ahead of the first-run merge.
        snapshotFlow { devBundledBooksLoadedState.value }.first { it }
        // Blank text is skipped; a text and a document in the same request are both imported, text
        // first.
        if (!sharedText.isNullOrBlank()) addImported(sharedTextSeed(sharedText).toContentItem(), "其他应用分享的文字")
        if (sharedDocumentRequest != null) importDocument(sharedDocumentRequest.uri, sharedDocumentRequest.source, "外部打开")
        // Saves directly instead of waiting for the save effect, so the import is stored before
        // the caller is told the request is done.
        persist()
        onRequestProcessed()
    }

    LaunchedEffect(shareTargetTitleState.value) {
        // A null title means no share is pending; the kind must already be set when the title
        // changes, since it is read only here.
        val title = shareTargetTitleState.value ?: return@LaunchedEffect
        val kind = shareTargetKindState.value
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, title)
            .putExtra(Intent.EXTRA_TEXT, "【$kind】$title —— 来自 Bamquill")
        val chooser = Intent.createChooser(send, "分享$kind")
        // Starting an activity from a context that is not an Activity requires a new task on
        // Android.
        if (context !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // A failure to start the chooser is ignored.
        runCatching { context.startActivity(chooser) }
        // Clearing the title lets the same title be shared again later, because the key then
        // changes from null back to that title.
        shareTargetTitleState.value = null
    }

    // The server lives exactly as long as the switch is on: turning it off, or leaving
    // composition, runs onDispose and stops it.
    DisposableEffect(browserImportEnabledState.value) {
        if (!browserImportEnabledState.value) return@DisposableEffect onDispose { }
        // A lambda rather than a snapshot, so each server request reads the lists as they are at
        // that moment.
        val stateProvider = {
            BrowserManagerState(contentItemsState.value, clipItemsState.value, recycledContentItemsState.value, recycledClipItemsState.value)
        }
        val onImport = { file: BrowserImportedFile -> addImported(file.toContentItem(), "浏览器上传") }
        // Restore actions do nothing when the id is no longer in the recycle bin; permanent
        // deletes only filter the bin and never touch live lists.
        val onAction = { action: BrowserManagerAction ->
            when (action) {
                is BrowserManagerAction.DeleteContent -> recycleContent(action.id)
                is BrowserManagerAction.DeleteClip -> recycleClip(action.id)
                is BrowserManagerAction.RestoreContent -> recycledContentItemsState.value.firstOrNull { it.id == action.id }?.let(::restoreContent)
                is BrowserManagerAction.RestoreClip -> recycledClipItemsState.value.firstOrNull { it.id == action.id }?.let(::restoreClip)
                is BrowserManagerAction.PermanentlyDeleteContent -> recycledContentItemsState.value = recycledContentItemsState.value.filterNot { it.id == action.id }
                is BrowserManagerAction.PermanentlyDeleteClip -> recycledClipItemsState.value = recycledClipItemsState.value.filterNot { it.id == action.id }
            }
            Unit
        }
        val onError = { error: String ->
            browserImportErrorState.value = error
            message(error)
        }
        // A stored "browser_import_port" moves the server off its own default port.
        val port = settingsPreferences.getInt("browser_import_port", 0)
        // For example, a stored port of 8080 uses the first constructor; the default 0, or any
        // value up to 0, uses the constructor's own default port.
        val server = if (port > 0) BrowserImportServer(context, port, stateProvider, onImport, onAction, onError)
        else BrowserImportServer(context, stateProvider = stateProvider, onImport = onImport, onAction = onAction, onError = onError)
        runCatching { server.start() }
            .onSuccess {
                // The value returned by start() is shown as the address on the import tab.
                browserImportAddressState.value = it
                browserImportErrorState.value = null
            }
            .onFailure {
                browserImportErrorState.value = "浏览器导入无法启动：${it.message}"
                // Switching the flag off re-keys this effect, so onDispose stops the server and
                // clears the address; the error text stays on screen.
                browserImportEnabledState.value = false
            }
        onDispose {
            server.stop()
            browserImportAddressState.value = null
        }
    }

    // A cancelled picker returns null and nothing is imported; the import itself runs in the
    // composition scope.
    val fileImportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch { importDocument(uri, "本地文件导入", "文件导入") }
    }
    // Built from the same holders on every composition; it is invoked only when no overlay page is
    // open.
    val tabContent = BamquillAppTabContent(
        queryState, readerTargetParagraphIndexState, context, scope, browserImportEnabledState, fileImportLauncher,
        currentTabState, autoCharacterProfilesState, settingsPreferences, settingsDetailPageState, devBundledBooksLoadedState,
        contentItemsState, detailItemState, readerItemState, snackbarHostState, deleteContentConfirmState, shareTargetTitleState,
        shareTargetKindState, clipItemsState, clipEditorItemState, deleteClipConfirmState, browserImportAddressState,
        browserImportErrorState, importHistoryItemsState, importDialogState, recycledContentItemsState, recycledClipItemsState,
        recycleBinPageOpenState
    )

    val readerItem = readerItemState.value
    // Before consent only the consent screen is composed; the return also keeps the scaffold and
    // every dialog below from appearing.
    if (!privacyAccepted.value) {
        PrivacyConsentScreen(agreementPage, onAccept = {
            (application as? BamquillApplication)?.acceptPrivacyAgreement()
            privacyAccepted.value = true
        }, onDecline = { (context as? Activity)?.finish() })
        return
    }
    // The reader replaces the whole screen; returning here means the tab scaffold and the dialogs
    // are not composed while reading.
    if (readerItem != null) {
        BamquillReader(
            item = readerItem,
            clips = clipItemsState.value,
            targetParagraphIndex = readerTargetParagraphIndexState.value,
            autoCharacterProfiles = autoCharacterProfilesState.value,
            onBack = { readerItemState.value = null },
            onSaveClip = { clip ->
                val clips = clipItemsState.value
                clipItemsState.value = if (clips.any { it.id == clip.id }) clips.map { if (it.id == clip.id) clip else it } else listOf(clip) + clips
            },
            onShare = {
                shareTargetKindState.value = "内容"
                shareTargetTitleState.value = it.title
            },
            onMessage = message
        )
        return
    }
    // The bottom bar shows only when none of the overlay pages is open.
    val onMainTabs = !recycleBinPageOpenState.value && settingsDetailPageState.value == null && detailItemState.value == null
    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
        bottomBar = {
            if (onMainTabs) NavigationBar {
                AppTab.entries.forEach { tab ->
                    NavigationBarItem(
                        selected = currentTabState.value == tab,
                        onClick = { currentTabState.value = tab },
                        icon = { Icon(TAB_ICONS.getValue(tab), contentDescription = null) },
                        label = { Text(tab.title) }
                    )
                }
            }
        }
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
            val detailItem = detailItemState.value
            // Overlays are checked in a fixed order: recycle bin, then a settings page, then an
            // item's detail page, then the current tab.
            when {
                recycleBinPageOpenState.value -> Compiled(
                    RecycleBinPageContent(
                        context, scope, recycledContentItemsState, recycledClipItemsState, contentItemsState, readerItemState,
                        snackbarHostState, deleteRecycleContentConfirmState, clipItemsState, deleteRecycleClipConfirmState, recycleBinPageOpenState
                    )
                )
                settingsDetailPageState.value != null -> Compiled(
                    SettingsDetailPageContent(settingsDetailPageState, context, scope, readerItemState, snackbarHostState)
                )
                detailItem != null -> ContentDetailScreen(detailItem, onBack = { detailItemState.value = null }) {
                    // Clearing the target makes the reader open normally instead of jumping to a
                    // paragraph left over from an earlier open.
                    readerTargetParagraphIndexState.value = null
                    readerItemState.value = it
                }
                else -> tabContent()
            }
        }
    }

    // Each dialog shows only while its holder is non-null; the dialog clears the holder before
    // running the action.
    ConfirmDialog(deleteContentConfirmState, "删除内容", { "「${it.title}」将移到回收站，可在设置中恢复。" }) {
        recycleContent(it.id)
        message("已移到回收站")
    }
    ConfirmDialog(deleteClipConfirmState, "删除摘录", { "这条摘录将移到回收站，可在设置中恢复。" }) {
        recycleClip(it.id)
        message("摘录已移到回收站")
    }
    // Permanent delete only filters the recycle bin; the live list is not checked.
    ConfirmDialog(deleteRecycleContentConfirmState, "彻底删除", { "「${it.title}」将被彻底删除，无法恢复。" }) { item ->
        recycledContentItemsState.value = recycledContentItemsState.value.filterNot { it.id == item.id }
        message("已彻底删除")
    }
    ConfirmDialog(deleteRecycleClipConfirmState, "彻底删除", { "这条摘录将被彻底删除，无法恢复。" }) { clip ->
        recycledClipItemsState.value = recycledClipItemsState.value.filterNot { it.id == clip.id }
        message("已彻底删除")
    }
    clipEditorItemState.value?.let { clip ->
        TextInputDialog("编辑笔记", listOf("笔记" to clip.note), onDismiss = { clipEditorItemState.value = null }) { (note) ->
            updateClipItem(clipItemsState, clip.id) { it.copy(note = note) }
            message("摘录已更新")
        }
    }
    // An empty string means the dialog is closed; otherwise the method name is both the dialog
    // title and the imported item's source.
    if (importDialogState.value.isNotEmpty()) {
        val method = importDialogState.value
        TextInputDialog(method, listOf("标题" to "", "正文" to ""), onDismiss = { importDialogState.value = "" }) { (title, body) ->
            val seed = sharedTextSeed(body, source = method).let { if (title.isBlank()) it else it.copy(title = title) }
            addImported(seed.toContentItem(), method)
        }
    }
}

/**
 * The bottom bar looks up each tab with getValue, which throws for a missing key, so every AppTab
 * entry needs an icon here.
 */
private val TAB_ICONS = mapOf(
    AppTab.Library to Icons.Rounded.Book,
    AppTab.Clips to Icons.Rounded.FormatQuote,
    AppTab.Import to Icons.Rounded.FileUpload,
    AppTab.Settings to Icons.Rounded.Settings
)
