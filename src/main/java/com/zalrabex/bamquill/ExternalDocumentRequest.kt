/*
 * Carries a document Uri and source, stamped with creation-time milliseconds by default.
 */
package com.zalrabex.bamquill

import android.net.Uri

data class ExternalDocumentRequest(
    val uri: Uri,
    val source: String,
    val token: Long = System.currentTimeMillis()
)
