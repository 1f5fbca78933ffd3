/*
 * Draws the app's pages as stateless composables: the Library and Clips lists with search, item
 * detail, the Import tab, Settings with its sub-pages, the recycle bin, the consent screen and the
 * shared dialogs. App data comes in as plain values and leaves through callbacks, so these screens
 * never change the lists themselves; the app composable owns that state. The only state kept here
 * is local to the UI: a card's menu, a dialog's field texts and whether an agreement page has
 * loaded. ConfirmDialog and TextInputDialog are opened and closed through holders owned by their
 * callers.
 */
package com.zalrabex.bamquill

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.webkit.WebView
import androidx.compose.foundation.clickable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.PushPin
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.Card
import androidx.compose.material3.Button
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import java.util.Locale

@Composable
internal fun PageHeader(title: String, onBack: (() -> Unit)? = null) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The back arrow appears only when a handler is given, so the top-level tabs get a
        // title-only header.
        if (onBack != null) IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "返回") }
        Text(title, style = MaterialTheme.typography.headlineMedium, modifier = Modifier.padding(horizontal = 8.dp))
    }
}

@Composable
private fun SearchField(query: String, onQueryChange: (String) -> Unit, hint: String) {
    OutlinedTextField(
        value = query, onValueChange = onQueryChange, singleLine = true, placeholder = { Text(hint) },
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)
    )
}

@Composable
private fun EmptyText(text: String) {
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(24.dp))
}

/**
 * The query is trimmed and lowercased but the receiver is compared as it is; a blank query matches
 * everything.
 */
private fun String.matchesQuery(query: String) = query.isBlank() || contains(query.trim().lowercase(Locale.ROOT))

@Composable
internal fun LibraryLoadingScreen() {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        CircularProgressIndicator()
        Text("正在载入内容库…", modifier = Modifier.padding(16.dp))
    }
}

@Composable
internal fun LibraryScreen(
    items: List<ContentItem>,
    query: String,
    onQueryChange: (String) -> Unit,
    onOpenDetail: (ContentItem) -> Unit,
    onOpenReader: (ContentItem) -> Unit,
    onPin: (String) -> Unit,
    onDelete: (String) -> Unit,
    onShare: (ContentItem) -> Unit,
    onMessage: (String) -> Unit
) {
    // sortedByDescending is stable, so pinned items come first and each group keeps the incoming
    // order.
    val shown = items.filter { it.searchIndex.matchesQuery(query) }.sortedByDescending { it.pinned }
    Column {
        PageHeader(AppTab.Library.title)
        SearchField(query, onQueryChange, "搜索标题、正文、标签")
        // The empty library and a search with no hits get different messages.
        if (shown.isEmpty()) EmptyText(if (items.isEmpty()) "内容库是空的，去导入一本书吧" else "没有找到匹配的内容")
        LazyColumn {
            items(shown, key = { it.id }) { item ->
                Card(onClick = { onOpenReader(item) }, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
                    Column(Modifier.padding(12.dp)) {
                        Text((if (item.pinned) "📌 " else "") + item.title, style = MaterialTheme.typography.titleMedium)
                        Text("${item.type} · ${item.source} · ${item.updated}", style = MaterialTheme.typography.bodySmall)
                        Text(item.summary, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
                        Row {
                            IconButton(onClick = { onOpenDetail(item) }) { Icon(Icons.Rounded.Info, contentDescription = "详情") }
                            IconButton(onClick = { onPin(item.id) }) { Icon(Icons.Rounded.PushPin, contentDescription = if (item.pinned) "取消置顶" else "置顶") }
                            IconButton(onClick = { onShare(item) }) { Icon(Icons.Rounded.Share, contentDescription = "分享") }
                            IconButton(onClick = { onDelete(item.id) }) { Icon(Icons.Rounded.Delete, contentDescription = "删除") }
                        }
                    }
                }
            }
        }
    }
}

@Composable
internal fun ContentDetailScreen(item: ContentItem, onBack: () -> Unit, onOpenReader: (ContentItem) -> Unit) {
    Column(Modifier.verticalScroll(rememberScrollState())) {
        PageHeader("详情", onBack)
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(item.title, style = MaterialTheme.typography.titleLarge)
            Text("${item.type} · ${item.source} · ${item.updated}", style = MaterialTheme.typography.bodySmall)
            Text(item.summary)
            OutlinedButton(onClick = { onOpenReader(item) }) { Text("开始阅读") }
            // Each level of indentation is one full-width space, so level 0 entries are not
            // indented.
            item.toc.forEach { Text("　".repeat(it.level) + it.title) }
        }
    }
}

@Composable
internal fun ClipsScreen(
    items: List<Clip>,
    query: String,
    onQueryChange: (String) -> Unit,
    onOpenSource: (Clip) -> Unit,
    onEdit: (Clip) -> Unit,
    onPin: (String) -> Unit,
    onDelete: (String) -> Unit,
    onShare: (Clip) -> Unit,
    onMessage: (String) -> Unit
) {
    val context = LocalContext.current
    // Clips are matched against a search index built from their source, note and text.
    val shown = items.filter { buildContentSearchIndex(it.source, it.note, emptyList(), listOf(it.text), it.source).matchesQuery(query) }.sortedByDescending { it.pinned }
    // The copy action goes in as the last lambda: it puts the clip text on the clipboard and then
    // reports it.
    val content = ClipsScreenItemContent(shown, onOpenSource, onEdit, onPin, onDelete, onShare) { clip ->
        copyText(context, "Bamquill clip", clip.text)
        onMessage("摘录已复制")
    }
    Column {
        PageHeader(AppTab.Clips.title)
        SearchField(query, onQueryChange, "搜索摘录、笔记、出处")
        if (shown.isEmpty()) EmptyText(if (items.isEmpty()) "还没有摘录，阅读时选中文字即可摘录" else "没有找到匹配的摘录")
        LazyColumn {
            items(
                count = shown.size,
                key = ClipsScreenItemKey({ it.id }, shown),
                contentType = ClipsScreenItemContentType(ClipsScreenItemKeyDefault, shown)
            ) { index -> content(this, index) }
        }
    }
}

/**
 * Replaces whatever is on the clipboard with a plain-text clip under the given label.
 */
internal fun copyText(context: Context, label: String, text: String) {
    (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText(label, text))
}

@Composable
internal fun ClipCard(
    clip: Clip,
    onOpen: () -> Unit,
    onEdit: () -> Unit,
    onTogglePin: () -> Unit,
    onDelete: () -> Unit,
    onShare: () -> Unit,
    onMessage: (Clip) -> Unit
) {
    // Each card remembers its own menu state, so opening one card's menu does not open another's.
    val menuOpen = remember { mutableStateOf(false) }
    Card(onClick = onOpen, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
        Column(Modifier.padding(start = 12.dp, top = 12.dp, end = 4.dp)) {
            Text(clip.text, maxLines = 4, overflow = TextOverflow.Ellipsis)
            if (clip.note.isNotBlank()) Text("笔记：${clip.note}", style = MaterialTheme.typography.bodySmall)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text((if (clip.pinned) "📌 " else "") + "《${clip.source}》", style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
                // The copy button hands the clip to the parent's copy action instead of copying
                // here.
                IconButton(onClick = { onMessage(clip) }) { Icon(Icons.Rounded.ContentCopy, contentDescription = "复制") }
                Box {
                    IconButton(onClick = { menuOpen.value = true }) { Icon(Icons.Rounded.MoreVert, contentDescription = "更多") }
                    val dropdown = ClipCardDropdownContent(onShare, onEdit, onTogglePin, onDelete, menuOpen, clip)
                    DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) { dropdown(this) }
                }
            }
        }
    }
}

@Composable
internal fun ClipPinText(clip: Clip) {
    Text(if (clip.pinned) "取消置頂" else "置頂")
}

@Composable
internal fun ImportScreen(
    enabled: Boolean,
    address: String?,
    error: String?,
    history: List<ImportHistoryDisplayItem>,
    onEnabledChange: (Boolean) -> Unit,
    onCopy: () -> Unit,
    onImportMethod: (String) -> Unit,
    onSearch: (ImportHistoryDisplayItem) -> Unit
) {
    LazyColumn {
        item {
            PageHeader(AppTab.Import.title)
            Card(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
                Column(Modifier.padding(12.dp)) {
                    // The whole row is the toggle; the switch has no handler of its own, so a tap
                    // anywhere on the row, the switch included, goes through onEnabledChange.
                    Row(Modifier.toggleable(enabled, onValueChange = onEnabledChange), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text("浏览器文件导入", style = MaterialTheme.typography.titleMedium)
                            Text("电脑浏览器打开下面的地址，即可上传书籍和管理内容", style = MaterialTheme.typography.bodySmall)
                        }
                        Switch(checked = enabled, onCheckedChange = null)
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The address is null while the server is off, so the fallback text shows.
                        Text(address ?: "未开启", modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.primary)
                        TextButton(onClick = onCopy) { Text("复制地址") }
                    }
                    if (error != null) Text(error, color = MaterialTheme.colorScheme.error)
                }
            }
            Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                IMPORT_METHODS.forEach { OutlinedButton(onClick = { onImportMethod(it) }) { Text(it) } }
            }
            Text("导入记录", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(16.dp))
            if (history.isEmpty()) EmptyText("还没有导入记录")
        }
        items(history) { row ->
            ListItem(
                headlineContent = { Text(row.title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                supportingContent = { Text("${row.type} · ${row.detail} · ${row.createdAt}", maxLines = 1, overflow = TextOverflow.Ellipsis) },
                leadingContent = { Icon(row.icon, contentDescription = null) },
                trailingContent = { Text(row.state) },
                modifier = Modifier.clickable(enabled = row.canView) { onSearch(row) }
            )
        }
    }
}

/** "文件导入" opens the document picker, the others their dialog. */
internal val IMPORT_METHODS = listOf("文件导入", "粘贴文本")

@Composable
internal fun SettingsScreen(
    autoCharacterProfiles: Boolean,
    onAutoCharacterProfilesChange: (Boolean) -> Unit,
    recycleContentCount: Int,
    recycleClipCount: Int,
    onOpenRecycleBin: () -> Unit,
    onOpenDetail: (String) -> Unit
) {
    Column(Modifier.verticalScroll(rememberScrollState())) {
        PageHeader(AppTab.Settings.title)
        // Same pattern as the import switch: the list item toggles and the switch only shows the
        // value.
        ListItem(
            headlineContent = { Text("自动生成人物档案") },
            supportingContent = { Text("阅读时从书中整理出场人物") },
            trailingContent = { Switch(checked = autoCharacterProfiles, onCheckedChange = null) },
            modifier = Modifier.toggleable(autoCharacterProfiles, onValueChange = onAutoCharacterProfilesChange)
        )
        HorizontalDivider()
        ListItem(
            headlineContent = { Text("回收站") },
            supportingContent = { Text("内容 $recycleContentCount 项 · 摘录 $recycleClipCount 条") },
            modifier = Modifier.clickable(onClick = onOpenRecycleBin)
        )
        HorizontalDivider()
        // Each entry passes its page key, not its title, to onOpenDetail.
        SETTINGS_DETAIL_PAGES.forEach { (page, title) ->
            ListItem(headlineContent = { Text(title) }, modifier = Modifier.clickable { onOpenDetail(page) })
        }
    }
}

private val SETTINGS_DETAIL_PAGES = listOf("privacy" to "隐私政策", "terms" to "用户协议", "about" to "关于 Bamquill")

/** A settings page, shown from compiled form (SettingsDetailPageContent). */
internal fun SettingsDetailScreen(page: String, onBack: () -> Unit, onMessage: (String) -> Unit, composer: Composer, changed: Int) =
    composeWith(composer, changed) {
        // Privacy and terms show their asset page; any other key gets the version page.
        if (page == "privacy" || page == "terms") {
            AgreementPage(page, onBack)
            return@composeWith
        }
        val context = LocalContext.current
        val version = "Bamquill ${BuildConfig.VERSION_NAME}（${BuildConfig.VERSION_CODE}）"
        Column {
            // The title is looked up by key and falls back to the key itself when the page is not
            // listed.
            PageHeader(SETTINGS_DETAIL_PAGES.firstOrNull { it.first == page }?.second ?: page, onBack)
            ListItem(headlineContent = { Text(version) })
            TextButton(onClick = { copyText(context, "Bamquill version", version); onMessage("版本信息已复制") }, modifier = Modifier.padding(horizontal = 8.dp)) {
                Text("复制版本信息")
            }
        }
    }

/** The privacy policy or terms page ("privacy" / "terms"), loaded from the app's assets. */
@Composable
internal fun AgreementPage(page: String, onBack: () -> Unit) {
    // Keyed on the page, so switching pages resets the flag and the progress bar shows again.
    val pageLoaded = remember(page) { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        PageHeader(if (page == "privacy") "隐私政策" else "用户协议", onBack)
        if (!pageLoaded.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        AndroidView(
            factory = { WebView(it).apply { webViewClient = AgreementWebViewClient(pageLoaded) } },
            update = { if (it.url != agreementUrl(page)) it.loadUrl(agreementUrl(page)) },
            modifier = Modifier.fillMaxSize()
        )
    }
}

internal fun agreementUrl(page: String) = "file:///android_asset/agreements/$page.html"

@Composable
internal fun PrivacyAgreementLinkRow(title: String, subtitle: String, onClick: () -> Unit) {
    ListItem(
        headlineContent = { Text(title, color = MaterialTheme.colorScheme.primary) },
        supportingContent = { Text(subtitle) },
        modifier = Modifier.clickable(onClick = onClick)
    )
}

/** The recycle bin page, shown from compiled form (RecycleBinPageContent). */
internal fun RecycleBinScreen(
    contents: List<ContentItem>,
    clips: List<Clip>,
    onRestoreContent: (ContentItem) -> Unit,
    onConfirmDeleteContent: (ContentItem) -> Unit,
    onRestoreClip: (Clip) -> Unit,
    onConfirmDeleteClip: (Clip) -> Unit,
    onBack: () -> Unit,
    onOpenDetail: (String) -> Unit,
    composer: Composer,
    changed: Int
) = composeWith(composer, changed) {
    LazyColumn {
        item {
            PageHeader("回收站", onBack)
            if (contents.isEmpty() && clips.isEmpty()) EmptyText("回收站是空的")
            if (contents.isNotEmpty()) RecycleSection("内容（${contents.size}）")
        }
        // The "c-" and "k-" prefixes keep a content id and a clip id with the same value from
        // clashing, since keys in one LazyColumn must be unique.
        items(contents, key = { "c-" + it.id }) { item ->
            RecycleRow(item.title, "${item.type} · ${item.source}", { onOpenDetail("恢复后才能阅读「${item.title}」") }, { onRestoreContent(item) }, { onConfirmDeleteContent(item) })
        }
        item { if (clips.isNotEmpty()) RecycleSection("摘录（${clips.size}）") }
        items(clips, key = { "k-" + it.id }) { clip ->
            RecycleRow(clip.text, "《${clip.source}》", { onOpenDetail("恢复后才能查看这条摘录") }, { onRestoreClip(clip) }, { onConfirmDeleteClip(clip) })
        }
    }
}

@Composable
private fun RecycleSection(title: String) {
    Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(start = 16.dp, top = 12.dp))
}

@Composable
private fun RecycleRow(title: String, subtitle: String, onOpen: () -> Unit, onRestore: () -> Unit, onDelete: () -> Unit) {
    ListItem(
        headlineContent = { Text(title, maxLines = 2, overflow = TextOverflow.Ellipsis) },
        supportingContent = { Text(subtitle, maxLines = 1) },
        trailingContent = {
            Row {
                TextButton(onClick = onRestore) { Text("恢复") }
                TextButton(onClick = onDelete) { Text("彻底删除", color = MaterialTheme.colorScheme.error) }
            }
        },
        modifier = Modifier.clickable(onClick = onOpen)
    )
}

/** Asks before a delete; closing the dialog any other way keeps the item. */
@Composable
internal fun <T : Any> ConfirmDialog(state: MutableState<T?>, title: String, text: (T) -> String, onConfirm: (T) -> Unit) {
    // A null holder means no dialog; the target is captured so the confirm action gets this value
    // even though the holder is cleared first.
    val target = state.value ?: return
    AlertDialog(
        onDismissRequest = { state.value = null },
        title = { Text(title) },
        text = { Text(text(target)) },
        confirmButton = { TextButton(onClick = { state.value = null; onConfirm(target) }) { Text("确定") } },
        dismissButton = { TextButton(onClick = { state.value = null }) { Text("取消") } }
    )
}

/** A dialog of labelled text fields; confirming hands their texts over in order. */
@Composable
internal fun TextInputDialog(title: String, fields: List<Pair<String, String>>, onDismiss: () -> Unit, onConfirm: (List<String>) -> Unit) {
    // Field texts start from the given values and are remembered per title, so later changes to
    // fields do not reset what the user typed.
    val values = remember(title) { fields.map { mutableStateOf(it.second) } }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                fields.forEachIndexed { i, (label, _) ->
                    OutlinedTextField(values[i].value, { values[i].value = it }, label = { Text(label) }, modifier = Modifier.fillMaxWidth())
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onDismiss(); onConfirm(values.map { it.value }) }, enabled = values.last().value.isNotBlank()) { Text("确定") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}

/** First launch: the consent text, the agreement links, and accept or leave. */
@Composable
internal fun PrivacyConsentScreen(agreementPage: MutableState<String>, onAccept: () -> Unit, onDecline: () -> Unit) {
    // A non-empty page key shows that agreement in place of the consent text; its back action
    // clears the key and returns here.
    if (agreementPage.value.isNotEmpty()) {
        AgreementPage(agreementPage.value) { agreementPage.value = "" }
        return
    }
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("欢迎使用 Bamquill", style = MaterialTheme.typography.headlineMedium)
        Text("使用前请阅读并同意《隐私政策》和《用户协议》。你的书籍和摘录只保存在本机；同意后我们会启用统计服务，用于改进体验。")
        PrivacyAgreementColumnContent(agreementPage)
        Button(onClick = onAccept, modifier = Modifier.fillMaxWidth()) { Text("同意并继续") }
        TextButton(onClick = onDecline, modifier = Modifier.fillMaxWidth()) { Text("不同意并退出") }
    }
}
