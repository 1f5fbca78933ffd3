/*
 * Signals through a shared Compose state flag when the WebView finishes loading a page.
 */
package com.zalrabex.bamquill

import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableState

class AgreementWebViewClient(private val pageLoaded: MutableState<Boolean>) : WebViewClient() {
    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
        // Writing the state recomposes anything reading it.
        pageLoaded.value = true
    }
}
