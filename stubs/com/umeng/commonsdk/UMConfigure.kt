// Stand-in for the Umeng analytics SDK's UMConfigure: it records each call and sends nothing.
package com.umeng.commonsdk

import android.content.Context

object UMConfigure {
    const val DEVICE_TYPE_PHONE = 1

    val calls: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    private var initialized = false

    fun preInit(context: Context, appKey: String, channel: String) {
        calls += "preInit:$appKey/$channel"
    }

    /**
     * pushSecret is ignored here, while Umeng's SDK uses it for its push service.
     */
    fun init(context: Context, appKey: String, channel: String, deviceType: Int, pushSecret: String?) {
        calls += "init:$appKey/$channel/$deviceType"
        initialized = true
    }

    fun submitPolicyGrantResult(context: Context, granted: Boolean) {
        calls += "submitPolicyGrantResult:$granted"
    }

    fun setLogEnabled(enabled: Boolean) {
        calls += "setLogEnabled:$enabled"
    }

    fun getInitStatus(): Boolean = initialized
}
