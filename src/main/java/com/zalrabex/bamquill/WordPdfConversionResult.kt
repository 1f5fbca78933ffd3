/*
 * Carries a byte array of PDF content together with a file name.
 */
package com.zalrabex.bamquill

data class WordPdfConversionResult(
    val pdfBytes: ByteArray,
    val fileName: String,
)
