/*
 * Returns the API token from ensureBamquillApiToken, called with the application context and true.
 */
package com.zalrabex.bamquill

import android.content.Context

internal suspend fun bamquillAppApiToken(context: Context): String {
    val appContext = context.applicationContext
    return ensureBamquillApiToken(appContext, true)
}
