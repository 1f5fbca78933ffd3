// Stand-in for androidx.activity's ComponentActivity (not served on Maven Central): a plain
// Activity that holds the off-screen Compose screen that setContent makes.
package androidx.activity

import android.app.Activity
import androidx.activity.compose.ComposeScreen

open class ComponentActivity : Activity() {
    /** The screen that setContent made; the host renders it and sends it taps and keys. */
    var composeScreen: ComposeScreen? = null

    override fun onDestroy() {
        composeScreen?.close()
        composeScreen = null
        super.onDestroy()
    }
}
