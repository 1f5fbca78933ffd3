/*
 * Picks the screen for the selected tab and connects each screen's callbacks to MutableState
 * holders supplied by the caller. invoke() reads those holders through property delegates, so
 * assigning a delegated var such as detailItem writes straight into the caller's state and
 * recomposes every other reader of it. Library, Clips, Import and Settings each map to one screen,
 * and Library stays on a loading screen until the bundled-books flag turns true. Two private
 * helpers do the non-UI work: copying the browser import address to the clipboard, and saving the
 * auto character profile switch to both its state and SharedPreferences.
 */
package com.zalrabex.bamquill

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope

/** Renders the screen that belongs to the currently selected tab. */
internal class BamquillAppTabContent(
    private val queryState: MutableState<String>,
    private val readerTargetParagraphIndexState: MutableState<Int?>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val browserImportEnabledState: MutableState<Boolean>,
    private val fileImportLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val currentTabState: MutableState<AppTab>,
    private val autoCharacterProfilesState: MutableState<Boolean>,
    private val settingsPreferences: SharedPreferences,
    private val settingsDetailPageState: MutableState<String?>,
    private val devBundledBooksLoadedState: MutableState<Boolean>,
    private val contentItemsState: MutableState<List<ContentItem>>,
    private val detailItemState: MutableState<ContentItem?>,
    private val readerItemState: MutableState<ContentItem?>,
    private val snackbarHostState: SnackbarHostState,
    private val deleteContentConfirmState: MutableState<ContentItem?>,
    private val shareTargetTitleState: MutableState<String?>,
    private val shareTargetKindState: MutableState<String>,
    private val clipItemsState: MutableState<List<Clip>>,
    private val clipEditorItemState: MutableState<Clip?>,
    private val deleteClipConfirmState: MutableState<Clip?>,
    private val browserImportAddressState: MutableState<String?>,
    private val browserImportErrorState: MutableState<String?>,
    private val importHistoryItemsState: MutableState<List<ImportHistoryDisplayItem>>,
    private val importDialogState: MutableState<String>,
    private val recycledContentItemsState: MutableState<List<ContentItem>>,
    private val recycledClipItemsState: MutableState<List<Clip>>,
    private val recycleBinPageOpenState: MutableState<Boolean>
) {
    // Declared as an operator so an instance can be called like a composable function, for example
    // tabContent(), from the parent layout.
    @Composable
    operator fun invoke() {
        // Reading each state by delegation inside the composable subscribes this composition to
        // it, so a change to any of these holders re-runs invoke; the var delegates assign back
        // into the same holder objects the caller owns.
        val query by queryState
        val currentTab by currentTabState
        val devBundledBooksLoaded by devBundledBooksLoadedState
        val contentItems by contentItemsState
        var detailItem by detailItemState
        var readerItem by readerItemState
        var readerTargetParagraphIndex by readerTargetParagraphIndexState
        var deleteContentConfirm by deleteContentConfirmState
        var shareTargetTitle by shareTargetTitleState
        var shareTargetKind by shareTargetKindState
        val clipItems by clipItemsState
        var clipEditorItem by clipEditorItemState
        var deleteClipConfirm by deleteClipConfirmState
        var browserImportEnabled by browserImportEnabledState
        val browserImportAddress by browserImportAddressState
        val browserImportError by browserImportErrorState
        val importHistoryItems by importHistoryItemsState
        var importDialog by importDialogState
        val autoCharacterProfiles by autoCharacterProfilesState
        val recycledContentItems by recycledContentItemsState
        val recycledClipItems by recycledClipItemsState
        var recycleBinPageOpen by recycleBinPageOpenState
        var settingsDetailPage by settingsDetailPageState
        when (currentTab) {
            AppTab.Library -> {
                // The early return leaves invoke with only the loading screen drawn; because the
                // when is the last statement, nothing else is skipped, and the library appears on
                // the next recomposition after the flag flips.
                if (!devBundledBooksLoaded) {
                    LibraryLoadingScreen()
                    return
                }
                // onOpenReader resets the target paragraph to null so the reader does not reuse a
                // paragraph index left by an earlier clip jump; onDelete looks the id up in the
                // current list, and an id with no match sets the confirm state to null.
                LibraryScreen(
                    items = contentItems,
                    query = query,
                    onQueryChange = { queryState.value = it },
                    onOpenDetail = { detailItem = it },
                    onOpenReader = {
                        readerItem = it
                        readerTargetParagraphIndex = null
                    },
                    onPin = { id -> updateContentItem(contentItemsState, detailItemState, readerItemState, id) { it.copy(pinned = !it.pinned) }; context.showMessage(scope, readerItemState, snackbarHostState, "置顶状态已更新") },
                    onDelete = { id -> deleteContentConfirm = contentItems.firstOrNull { it.id == id } },
                    onShare = {
                        shareTargetTitle = it.title
                        shareTargetKind = "内容"
                    },
                    onMessage = { message: String -> context.showMessage(scope, readerItemState, snackbarHostState, message) }
                )
            }
            // onOpenSource sets the reader to the content item whose id equals clip.itemId and
            // aims it at clip.paragraphIndex; if no item matches, readerItem becomes null while
            // the paragraph index is still written.
            AppTab.Clips -> ClipsScreen(
                items = clipItems,
                query = query,
                onQueryChange = { queryState.value = it },
                onOpenSource = { clip ->
                    readerItem = contentItems.firstOrNull { it.id == clip.itemId }
                    readerTargetParagraphIndex = clip.paragraphIndex
                },
                onEdit = { clipEditorItem = it },
                onPin = { id -> updateClipItem(clipItemsState, id) { it.copy(pinned = !it.pinned) }; context.showMessage(scope, readerItemState, snackbarHostState, "摘录置顶状态已更新") },
                onDelete = { id -> deleteClipConfirm = clipItems.firstOrNull { it.id == id } },
                onShare = {
                    shareTargetTitle = it.source
                    shareTargetKind = "摘录"
                },
                onMessage = { message: String -> context.showMessage(scope, readerItemState, snackbarHostState, message) }
            )
            AppTab.Import -> ImportScreen(
                enabled = browserImportEnabled,
                address = browserImportAddress,
                error = browserImportError,
                history = importHistoryItems,
                onEnabledChange = { browserImportEnabled = it },
                onCopy = {
                    copyBrowserImportAddress(context, browserImportAddressState, scope, readerItemState, snackbarHostState)
                },
                onImportMethod = { method ->
                    if (method == "文件导入") {
                        // The MIME type array limits the system document picker, and the chosen
                        // Uri, or null on cancel, goes to the callback the caller registered with
                        // this launcher.
                        fileImportLauncher.launch(SUPPORTED_LOCAL_DOCUMENT_MIME_TYPES)
                    } else {
                        // Any other method label is stored as-is in importDialog, which the caller
                        // reads to decide which import dialog to show.
                        importDialog = method
                    }
                },
                onSearch = importSearchAction(contentItemsState, currentTabState, queryState, readerTargetParagraphIndexState, detailItemState, readerItemState)
            )
            // The recycle bin counts are the current sizes of the recycled lists, so the settings
            // badges update whenever those states change.
            AppTab.Settings -> SettingsScreen(
                autoCharacterProfiles = autoCharacterProfiles,
                onAutoCharacterProfilesChange = { enabled -> saveAutoCharacterProfiles(settingsPreferences, autoCharacterProfilesState, enabled) },
                recycleContentCount = recycledContentItems.size,
                recycleClipCount = recycledClipItems.size,
                onOpenRecycleBin = { recycleBinPageOpen = true },
                onOpenDetail = { settingsDetailPage = it }
            )
        }
    }

    // Takes its state and messaging dependencies as parameters even though the class holds the
    // same objects, and invoke passes in exactly those.
    private fun copyBrowserImportAddress(
        context: Context,
        addressState: MutableState<String?>,
        scope: CoroutineScope,
        messageReaderState: MutableState<ContentItem?>,
        messageSnackbarHostState: SnackbarHostState
    ) {
        val address = addressState.value
        // A null or blank address falls back to a prompt through showMessage and copies nothing.
        if (address.isNullOrBlank()) {
            context.showMessage(scope, messageReaderState, messageSnackbarHostState, "请先开启浏览器文件导入")
            return
        }
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // ClipData.newPlainText pairs a user-visible label with the text, and setPrimaryClip
        // replaces whatever the clipboard held.
        clipboard.setPrimaryClip(ClipData.newPlainText("Bamquill import address", address))
        // Success is reported with a Toast, while the failure path above uses showMessage.
        Toast.makeText(context, "浏览器导入地址已复制", Toast.LENGTH_SHORT).show()
    }

    // Keeps the in-memory state and the stored preference in step for the auto character profile
    // switch.
    private fun saveAutoCharacterProfiles(
        preferences: SharedPreferences,
        profilesState: MutableState<Boolean>,
        enabled: Boolean
    ) {
        // The state is set first so the switch reflects the new value on the next recomposition,
        // without waiting for the disk write.
        profilesState.value = enabled
        // apply() commits to memory at once and writes to disk in the background without blocking
        // the caller; the key "auto_character_profiles" must match wherever the value is read
        // back.
        preferences.edit().putBoolean("auto_character_profiles", enabled).apply()
    }
}
