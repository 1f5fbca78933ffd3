// Stand-in for Compose's Android-only AndroidView (not in the desktop artifacts): the view is made
// once by factory and updated on every recomposition; it draws nothing on the off-screen screen
// (a WebView's page counts as loaded at once), and a tap on its area reaches the view as a click.
package androidx.compose.ui.viewinterop

import android.view.View
import android.webkit.WebView
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.platform.LocalContext
import android.content.Context

@Composable
fun <T : View> AndroidView(factory: (Context) -> T, modifier: Modifier = Modifier, update: (T) -> Unit = {}) {
    val context = LocalContext.current
    val view = remember { factory(context) }
    SideEffect { update(view); (view as? WebView)?.run { webViewClient.onPageFinished(this, url) } }
    Box(modifier.pointerInput(view) { detectTapGestures { view.performClick() } })
}
