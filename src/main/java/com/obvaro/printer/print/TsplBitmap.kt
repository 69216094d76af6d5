package com.obvaro.printer.print

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import com.obvaro.printer.Bus
import java.io.ByteArrayOutputStream

/**
 * Replays a TSPL job as a label bitmap: the TEXT and BAR commands of each page
 * are drawn here with a system font and sent as a TSPL BITMAP command, after
 * the job's head lines (SIZE / GAP / CODEPAGE / DIRECTION / REFERENCE).
 */
object TsplBitmap {
    /**
     * TSPL font name to character cell (width, height) in dots; unknown fonts fall back to 16x24.
     */
    private val CELL = mapOf("1" to (8 to 12), "2" to (12 to 20), "3" to (16 to 24),
        "4" to (24 to 32), "5" to (32 to 48))
    /**
     * Only the first SIZE match sets the bitmap size.
     */
    private val SIZE_RE = Regex("""SIZE (\d+) mm,(\d+) mm""")
    private fun isWide(ch: Char) = when (ch.code) {
        in 0x1100..0x115F,
        in 0x2E80..0xA4CF, in 0xAC00..0xD7A3, in 0xF900..0xFAFF,
        in 0xFE30..0xFE6F, in 0xFF00..0xFF60 -> true
        else -> false
    }

    /** Job setup lines (SIZE/GAP/CODEPAGE/DIRECTION/REFERENCE), copied once each
     *  ahead of the bitmap commands. */
    private val HEAD_PREFIXES = listOf("SIZE", "GAP", "CODEPAGE", "DIRECTION", "REFERENCE")

    /** TSPL job → bitmap TSPL job, or null if the label size is missing or out of
     *  range, or the job has no printed page. */
    fun render(tspl: String): ByteArray? {
        val m = SIZE_RE.find(tspl) ?: return null
        // Millimetres to dots at 8 dots per mm; 50 mm gives 400 dots.
        val labelW = m.groupValues[1].toInt() * 8
        val labelH = m.groupValues[2].toInt() * 8
        // Caps the ARGB bitmap at 4000x8000 dots, which is about 128 MB at 4 bytes per pixel.
        if (labelW <= 0 || labelH <= 0 || labelW > 4000 || labelH > 8000) return null

        val head = mutableListOf<String>()
        val pages = mutableListOf<List<String>>()
        var cur = mutableListOf<String>()
        for (raw in tspl.replace("\r", "").split("\n")) {
            val line = raw.trim()
            when {
                // Exact duplicates are kept once, but lines with the same prefix and different
                // values are all kept.
                HEAD_PREFIXES.any { line.startsWith(it) } -> { if (line !in head) head.add(line) }
                // CLS discards TEXT/BAR lines gathered since the last page break.
                line.startsWith("CLS") -> cur = mutableListOf()
                // Every PRINT closes a page, even an empty one. Commands after the last PRINT are
                // dropped.
                line.startsWith("PRINT") -> { pages.add(cur); cur = mutableListOf() }
                line.startsWith("TEXT ") || line.startsWith("BAR ") -> cur.add(line)
            }
        }
        if (pages.isEmpty()) return null

        val out = ByteArrayOutputStream()
        // The original job head goes first.
        out.write((head.joinToString("\r\n") + "\r\n").toByteArray(Charsets.US_ASCII))
        for (pg in pages) {
            // A page whose bitmap cannot be allocated is skipped, so the output holds fewer
            // labels.
            val bmp = draw(pg, labelW, labelH) ?: continue
            try { out.write(bitmapCommand(bmp, labelW)) } finally { bmp.recycle() }
        }
        return out.toByteArray()
    }

    private val paintCache = HashMap<Int, Paint>()
    private fun paintFor(px: Int): Paint = paintCache.getOrPut(px) {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.MONOSPACE
            textSize = px.toFloat()
            color = Color.BLACK
            // With hard edges, every pixel is pure black or white for the 128 threshold in
            // bitmapCommand.
            isAntiAlias = false
        }
    }

    private fun draw(page: List<String>, labelW: Int, labelH: Int): Bitmap? {
        val bmp = try {
            Bitmap.createBitmap(labelW, labelH, Bitmap.Config.ARGB_8888)
        } catch (e: OutOfMemoryError) { return null }
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.WHITE)

        for (line in page) {
            try {
                if (line.startsWith("BAR ")) drawBar(canvas, line) else drawText(canvas, line)
            } catch (e: Exception) {
                // One malformed command must not sink the rest of the label.
            }
        }
        return bmp
    }

    private fun drawBar(canvas: Canvas, line: String) {
        val p = line.substring(4).split(",")
        if (p.size < 4) return
        val x = p[0].trim().toInt(); val y = p[1].trim().toInt()
        // Bars are drawn at least 2 dots high.
        val w = p[2].trim().toInt(); val h = maxOf(p[3].trim().toInt(), 2)
        val paint = Paint().apply { color = Color.BLACK }
        canvas.drawRect(x.toFloat(), y.toFloat(), (x + w).toFloat(), (y + h).toFloat(), paint)
    }

    private fun drawText(canvas: Canvas, line: String) {
        val body = line.substring(5)   // drop "TEXT "
        val c1 = body.indexOf(',')
        val c2 = body.indexOf(',', c1 + 1)
        if (c1 < 0 || c2 < 0) return
        val x = body.substring(0, c1).trim().toInt()
        val y = body.substring(c1 + 1, c2).trim().toInt()
        // limit = 5 keeps commas inside the quoted text. The fields are font, rotation, x and y
        // multipliers, then text.
        val f = body.substring(c2 + 1).split(",", limit = 5)
        if (f.size < 5) return
        val font = f[0].trim().trim('"')
        val xm = f[2].trim().toIntOrNull() ?: 1
        val ym = f[3].trim().toIntOrNull() ?: 1
        val text = f[4].trim().removeSurrounding("\"")
        val (cw, ch) = CELL[font] ?: (16 to 24)
        // Font "3" with x multiplier 2 advances 32 dots per character, and 64 for wide characters.
        val cellX = cw * xm
        val paint = paintFor(ch * ym)
        // TSPL TEXT y is the top of the glyph cell; shift down to the baseline.
        val baseline = y - paint.fontMetrics.top
        var cx = x.toFloat()
        // Each character is drawn separately so it occupies a fixed cell, whatever the font's own
        // advance.
        for (ch in text) {
            canvas.drawText(ch.toString(), cx, baseline, paint)
            cx += (if (isWide(ch)) 2 * cellX else cellX).toFloat()
        }
    }

    /** Compact 1-bit BITMAP command; blank rows above and below the content are
     *  trimmed, the full width is kept. */
    private fun bitmapCommand(bmp: Bitmap, labelWidth: Int): ByteArray {
        val w = bmp.width; val h = bmp.height
        val pixels = IntArray(w * h)
        bmp.getPixels(pixels, 0, w, 0, 0, w, h)
        var minX = w; var maxX = -1; var minY = h; var maxY = -1
        for (y in 0 until h) {
            val row = y * w
            for (x in 0 until w) {
                // Only the low (blue) byte is tested; values below 128 count as ink.
                if (pixels[row + x] and 0xFF < 128) {
                    if (x < minX) minX = x
                    if (x > maxX) maxX = x
                    if (y < minY) minY = y
                    if (y > maxY) maxY = y
                }
            }
        }
        // A page with no ink still prints one blank label.
        if (maxX < 0) return "CLS\r\nPRINT 1,1\r\n".toByteArray(Charsets.US_ASCII)
        // Row width rounds up to whole bytes: 400 dots gives 50 bytes, 401 gives 51.
        val bw = (w + 7) / 8
        val lines = maxY - minY + 1
        // Starts all white (set bits); ink clears bits.
        val data = ByteArray(bw * lines) { 0xFF.toByte() }
        for (y in 0 until lines) {
            val row = (minY + y) * w
            val off = y * bw
            for (x in 0 until w) if (pixels[row + x] and 0xFF < 128)
                // Most significant bit first: x = 0 maps to bit 7 of the row's first byte.
                data[off + (x shr 3)] = (data[off + (x shr 3)].toInt() and (1 shl (7 - (x and 7))).inv()).toByte()
        }
        Bus.log("Label bitmap ${w}x$lines dots, $bw bytes/row, ${data.size} bytes at y=$minY")
        // One full-width BITMAP placed at the first inked row; cleared bits print black.
        val out = ByteArrayOutputStream()
        out.write("CLS\r\nBITMAP 0,$minY,$bw,$lines,0,".toByteArray(Charsets.US_ASCII))
        out.write(data)
        out.write("\r\nPRINT 1,1\r\n".toByteArray(Charsets.US_ASCII))
        return out.toByteArray()
    }
}
