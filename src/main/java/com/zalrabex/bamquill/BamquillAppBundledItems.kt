/*
 * Returns the bundled book items that loadDevBundledBookItems loads from the application context.
 */
package com.zalrabex.bamquill

import android.content.Context

internal suspend fun bamquillAppBundledItems(context: Context): List<ContentItem> {
    val appContext = context.applicationContext
    return loadDevBundledBookItems(appContext)
}
