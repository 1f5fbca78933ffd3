// Stand-in for androidx.activity.compose's rememberLauncherForActivityResult and
// ManagedActivityResultLauncher: launch() hands the request to the activity's ComposeScreen, where
// the host (a test or the start command) answers it with a result, as the picked app would.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

class ManagedActivityResultLauncher<I, O> internal constructor(
    private val activity: ComponentActivity?,
    private val onResult: State<(O) -> Unit>
) {
    @Suppress("UNCHECKED_CAST")
    fun launch(input: I) {
        val screen = activity?.composeScreen ?: return
        screen.launchedInput = input
        screen.pendingResult = { result -> onResult.value(result as O) }
    }
}

@Composable
fun <I, O> rememberLauncherForActivityResult(
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit
): ManagedActivityResultLauncher<I, O> {
    val activity = LocalContext.current as? ComponentActivity
    val currentOnResult = rememberUpdatedState(onResult)
    return remember(contract::class, activity) { ManagedActivityResultLauncher(activity, currentOnResult) }
}
