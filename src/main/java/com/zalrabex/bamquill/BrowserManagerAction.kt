/*
 * Closed set of commands, each carrying a single id string and aimed at either a content item or a
 * clip; because the class is sealed, a when over it can be exhaustive.
 */
package com.zalrabex.bamquill

sealed class BrowserManagerAction {
    data class DeleteContent(val id: String) : BrowserManagerAction()
    data class DeleteClip(val id: String) : BrowserManagerAction()
    data class RestoreContent(val id: String) : BrowserManagerAction()
    data class RestoreClip(val id: String) : BrowserManagerAction()
    data class PermanentlyDeleteContent(val id: String) : BrowserManagerAction()
    data class PermanentlyDeleteClip(val id: String) : BrowserManagerAction()
}
