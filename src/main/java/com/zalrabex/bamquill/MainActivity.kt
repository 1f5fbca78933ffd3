/*
 * Reads shared text and an external document request from the launching intent, and from any later
 * one, into Compose state, then hosts BamquillApp, which recomposes whenever either value changes.
 * Once the app reports the request processed, the activity finishes and removes its task. Resume
 * and pause are reported to the application object only when it is a BamquillApplication.
 */
package com.zalrabex.bamquill

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf

class MainActivity : ComponentActivity() {
    private val sharedTextState = mutableStateOf<String?>(null)
    private val sharedDocumentRequestState = mutableStateOf<ExternalDocumentRequest?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sharedTextState.value = intent?.getStringExtra(Intent.EXTRA_TEXT)
        sharedDocumentRequestState.value = intent?.toExternalDocumentRequest()
        setContent {
            BamquillTheme {
                BamquillApp(
                    sharedText = sharedTextState.value,
                    sharedDocumentRequest = sharedDocumentRequestState.value,
                    onRequestProcessed = ::finishAndRemoveTask
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so later getIntent calls see this share rather than the launching
        // one.
        setIntent(intent)
        sharedTextState.value = intent.getStringExtra(Intent.EXTRA_TEXT)
        sharedDocumentRequestState.value = intent.toExternalDocumentRequest()
    }

    override fun onResume() {
        super.onResume()
        (application as? BamquillApplication)?.trackActivityResume(this)
    }

    override fun onPause() {
        (application as? BamquillApplication)?.trackActivityPause(this)
        super.onPause()
    }
}
