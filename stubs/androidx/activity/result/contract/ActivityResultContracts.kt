// Stand-in for androidx.activity's result contracts (not served on Maven Central): only the
// document picker the app uses. There is no picker app under Robolectric; the host answers the
// launch itself (ComposeScreen.deliverResult).
package androidx.activity.result.contract

import android.net.Uri

abstract class ActivityResultContract<I, O>

class ActivityResultContracts {
    /** Picks one document among the given MIME types; the result is its uri, or null when cancelled. */
    class OpenDocument : ActivityResultContract<Array<String>, Uri?>()
}
