package com.obvaro.printer.print

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import java.io.ByteArrayOutputStream
import kotlin.math.ceil

/**
 * Renders text lines to a 1-bit image printed with GS v 0 raster commands,
 * giving wide (double-cell) characters two monospace cells.
 */
object EscPosBitmap {

    private const val BAND_ROWS = 128

    /** Whether any line contains a character that needs a full-width cell. */
    fun needsRaster(lines: List<Line>): Boolean =
        lines.any { line -> line.text.any { isWide(it) } }

    /** Number of monospace cells the string occupies. */
    private fun cells(s: String): Int {
        var n = 0
        for (ch in s) n += if (isWide(ch)) 2 else 1
        return n
    }

    /** Build a single ESC/POS byte chunk: bit-image raster (GS v 0). */
    fun render(lines: List<Line>, widthDots: Int, cols: Int): ByteArray {
        val cellDots = widthDots.toFloat() / cols           // device dots per monospace cell

        val paint = Paint().apply {
            typeface = Typeface.MONOSPACE
            color = Color.BLACK
            isAntiAlias = false
        }
        // Derive the reference glyph width once; the "M" is our one-cell baseline.
        paint.textSize = 24f
        // The font size is scaled so that "M" spans exactly one cell. For example, 384 dots over
        // 32 columns gives 12 dots per cell; if "M" measures 14.4 at size 24, the base size is 20.
        // The 1f fallback avoids dividing by zero.
        val m = paint.measureText("M").takeIf { it > 0f } ?: 1f
        val baseSize = cellDots / m * 24f
        paint.textSize = baseSize

        val lineBase = paint.textSize * 1.32f
        var totalF = 0f
        for (line in lines) totalF += if (line.double) 2 * lineBase else lineBase
        // At least one row, so an empty line list still yields a valid bitmap.
        val totalH = ceil(totalF).toInt().coerceAtLeast(1)

        val bmp = try { Bitmap.createBitmap(widthDots, totalH, Bitmap.Config.ARGB_8888) }
        catch (e: OutOfMemoryError) { return ByteArray(0) }
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.WHITE)

        var y = 0f
        for (line in lines) {
            val s = if (line.double) 2f else 1f
            paint.textSize = baseSize * s
            paint.isFakeBoldText = line.bold
            val adv = cellDots * s
            val textCells = cells(line.text)
            // Clamped to zero, so lines wider than the paper start at the left edge.
            val startX = if (line.center) ((widthDots - textCells * adv) / 2f).coerceAtLeast(0f) else 0f
            var x = startX
            // fontMetrics.top is negative, so the tallest glyph's top lands at y.
            val baseline = y - paint.fontMetrics.top
            for (ch in line.text) {
                canvas.drawText(ch.toString(), x, baseline, paint)
                // Wide characters advance two cells, keeping columns aligned.
                x += if (isWide(ch)) adv * 2 else adv
            }
            y += lineBase * s
        }
        paint.isFakeBoldText = false

        // Threshold into 1-bit MSB-first bitmap, emitting GS v 0 in bands of BAND_ROWS rows.
        val out = ByteArrayOutputStream()
        // Rows are padded to whole bytes; 384 dots gives 48 bytes and 385 gives 49.
        val bytesPerRow = (widthDots + 7) / 8
        val pixels = IntArray(widthDots * totalH)
        bmp.getPixels(pixels, 0, widthDots, 0, 0, widthDots, totalH)
        bmp.recycle()

        var bandStart = 0
        while (bandStart < totalH) {
            // Image height is sent in bands of at most 128 rows; for example, 300 rows go out as
            // 128, 128 and 44.
            val bandH = Math.min(BAND_ROWS, totalH - bandStart)
            val data = ByteArray(bytesPerRow * bandH)
            for (by in 0 until bandH) {
                val yy = bandStart + by
                val rowStart = yy * widthDots
                val db = by * bytesPerRow
                for (x in 0 until widthDots) {
                    val r = pixels[rowStart + x] and 0xFF
                    // The low byte of each pixel is tested, and anything under 128 becomes a
                    // printed dot. Bit 7 is the leftmost pixel of each byte.
                    if (r < 128) {
                        val idx = db + (x ushr 3)
                        data[idx] = (data[idx].toInt() or (0x80 shr (x and 7))).toByte()
                    }
                }
            }
            // GS v 0 m xL xH yL yH d…  with m=0 (normal density).
            out.write(byteArrayOf(0x1D, 0x76, 0x30, 0x00))
            // Width in bytes and height in rows are sent low byte first.
            out.write(bytesPerRow and 0xFF)
            out.write((bytesPerRow ushr 8) and 0xFF)
            out.write(bandH and 0xFF)
            out.write((bandH ushr 8) and 0xFF)
            out.write(data)
            bandStart += bandH
        }
        return out.toByteArray()
    }

    /**
     * CJK + full-width punctuation = 2 cells.
     */
    private fun isWide(ch: Char): Boolean {
        val c = ch.code
        return (c in 0x1100..0x115F) || (c in 0x2E80..0xA4CF) || (c in 0xAC00..0xD7A3) ||
            (c in 0xF900..0xFAFF) || (c in 0xFE30..0xFE6F) || (c in 0xFF00..0xFF60)
    }

    data class Line(
        val text: String,
        val center: Boolean = false,
        val bold: Boolean = false,
        val double: Boolean = false
    )
}
