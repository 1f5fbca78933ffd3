// Stand-in for Compose's Android-only LocalContext (not in the desktop artifacts): setContent
// provides the activity through it.
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("CompositionLocal LocalContext not present") }
