/*
 * Holds a text string with its x and y position, width and font size.
 */
package com.zalrabex.bamquill

data class PdfTextPosition(
    val text: String,
    val x: Float,
    val y: Float,
    val width: Float,
    val fontSize: Float,
)
