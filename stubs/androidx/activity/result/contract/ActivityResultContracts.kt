// Stand-in for androidx.activity's result contracts (not on Maven Central): the document picker,
// which the host answers (ComposeScreen.deliverResult).
package androidx.activity.result.contract

import android.net.Uri

abstract class ActivityResultContract<I, O>

class ActivityResultContracts {
    /** Picks one document among the given MIME types; the result is its uri, or null when cancelled. */
    class OpenDocument : ActivityResultContract<Array<String>, Uri?>()
}
