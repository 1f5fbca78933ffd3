/*
 * Two modes, Reader and Detail, selecting how an import-history entry opens.
 */
package com.zalrabex.bamquill

internal enum class ImportHistoryOpenMode {
    Reader,
    Detail
}
