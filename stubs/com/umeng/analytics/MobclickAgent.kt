// Stand-in for the Umeng analytics SDK's MobclickAgent: it records what it is sent and sends nothing.
package com.umeng.analytics

import android.content.Context

object MobclickAgent {
    enum class PageMode { LEGACY_MANUAL }
    enum class EScenarioType { E_UM_NORMAL }

    val calls: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    fun onPageStart(page: String) {
        calls += "onPageStart:$page"
    }

    fun onPageEnd(page: String) {
        calls += "onPageEnd:$page"
    }

    fun onResume(context: Context) {
        calls += "onResume:${context.javaClass.simpleName}"
    }

    fun onPause(context: Context) {
        calls += "onPause:${context.javaClass.simpleName}"
    }

    /**
     * Only the event id is recorded and the context is ignored; Umeng's SDK reports the event for
     * that context.
     */
    fun onEvent(context: Context, eventId: String) {
        calls += "onEvent:$eventId"
    }

    fun setPageCollectionMode(mode: PageMode) {
        calls += "setPageCollectionMode:$mode"
    }

    fun setScenarioType(context: Context, type: EScenarioType) {
        calls += "setScenarioType:$type"
    }
}
