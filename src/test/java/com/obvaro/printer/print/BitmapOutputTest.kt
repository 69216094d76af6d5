/*
 * Checks the byte output of the ESC/POS builder and of the two raster renderers. EscPosBitmap
 * output is split back into GS v 0 bands by bands(), so the tests can check band sizes and where
 * ink falls without comparing whole rasters. TsplBitmap output is compared byte for byte, or
 * searched for its BITMAP header, and that raster is read with zero bits as ink.
 */
package com.obvaro.printer.print

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BitmapOutputTest {
    /**
     * Widens signed bytes to 0..255 so they compare with the hex literals in the expected lists.
     */
    private fun u(b: ByteArray) = b.map { it.toInt() and 0xFF }

    /** GS v 0 bands as (bytes per row, rows, set-bit x positions). */
    private fun bands(b: ByteArray): List<Triple<Int, Int, Set<Int>>> {
        val out = mutableListOf<Triple<Int, Int, Set<Int>>>()
        var i = 0
        while (i < b.size) {
            assertEquals(listOf(0x1D, 0x76, 0x30, 0), u(b.copyOfRange(i, i + 4)))
            // Width and height are little-endian 16-bit pairs, low byte first; a 49-byte width is
            // read as 49 + (0 shl 8) = 49.
            val bw = u(b)[i + 4] + (u(b)[i + 5] shl 8)
            val h = u(b)[i + 6] + (u(b)[i + 7] shl 8)
            // Bit number it of the band sits in byte it / 8, most significant bit first. Taking it
            // % (bw * 8) turns that index into an x position, so a set bit at index 49 * 8 + 3
            // reports x 3.
            val xs = (0 until bw * 8 * h).filter { b[i + 8 + it / 8].toInt() shr (7 - it % 8) and 1 == 1 }
            out.add(Triple(bw, h, xs.map { it % (bw * 8) }.toSet()))
            // Skips the 8-byte header and the bw * h raster bytes, so the next band's header must
            // start exactly there.
            i += 8 + bw * h
        }
        return out
    }

    @Test
    fun escPosCommandBytesAndCharsetFallback() {
        // The expected list follows the builder calls in order, with the CJK character sent as its
        // two GBK bytes.
        val p = EscPos("GBK").init().alignCenter().boldOn().doubleSize().line("中").normalSize()
            .boldOff().alignLeft().feed(0).feed(2).cut()
        assertEquals(listOf(0x1B, 0x40, 0x1B, 0x61, 1, 0x1B, 0x45, 1, 0x1D, 0x21, 0x11, 0xD6, 0xD0, 0x0A,
            0x1D, 0x21, 0, 0x1B, 0x45, 0, 0x1B, 0x61, 0, 0x0A, 0x0A, 0x1D, 0x56, 0), u(p.bytes()))
        // With an unknown charset name, text is written as the UTF-8 bytes that
        // String.toByteArray() gives.
        assertArrayEquals("中".toByteArray(), EscPos("no-such-charset").text("中").bytes())
    }

    @Test
    fun escPosBitmapRastersInBandsWithWideCharsTakingTwoCells() {
        // 385 dots pad to 49 bytes a row; 32 columns make 12-dot cells.
        val left = bands(EscPosBitmap.render(List(12) { EscPosBitmap.Line("中M") }, 385, 32))
        // Twelve lines are cut into bands of 128 rows, and only the last band may be shorter.
        assertTrue(left.size > 1 && left.dropLast(1).all { it.second == 128 } && left.last().second <= 128)
        assertTrue(left.all { it.first == 49 })
        val ink = left.flatMap { it.third }
        // The wide character fills the first two 12-dot cells (dots 0 to 23), so M starts in the
        // third cell at dot 24 and its ink ends by dot 36.
        assertTrue(ink.max() in 25..36)
        val centred = bands(EscPosBitmap.render(listOf(EscPosBitmap.Line("M", center = true)), 385, 32)).single().third
        // One 12-dot cell centred on 385 dots starts at (385 - 12) / 2 = 186, so its ink must stay
        // within 186..198.
        assertTrue(centred.min() >= 186 && centred.max() < 199)
        // Rendering no lines still yields one blank band: full width, a single row.
        assertEquals(listOf(Triple(49, 1, emptySet<Int>())), bands(EscPosBitmap.render(emptyList(), 385, 32)))
    }

    @Test
    fun tsplBitmapReplaysPagesAsTrimmedBitmaps() {
        // 4 mm = 32 dots = 4 bytes a row. CLS drops the full bar, the 0-high bar is drawn 2 high,
        // the malformed TEXT is skipped, the second PRINT is a blank page and the last BAR is dropped.
        val job = "SIZE 4 mm,4 mm\r\nGAP 3 mm,0 mm\r\nGAP 3 mm,0 mm\r\nBAR 0,0,32,32\r\nCLS\r\n" +
            "TEXT a,b,\"3\",0,1,1,\"Z\"\r\nBAR 8,10,9,0\r\nPRINT 1,1\r\nPRINT 1,1\r\nBAR 0,0,1,1\r\n"
        // Only the bar's rows survive: BITMAP 0,10,4,2 places a raster 4 bytes wide and 2 rows
        // high at y 10, and both rows are the same.
        val row = listOf(0xFF, 0x00, 0x7F, 0xFF)
        // The repeated GAP is sent once, the head lines keep their order, and each page gets its
        // own CLS before its PRINT.
        val expected = "SIZE 4 mm,4 mm\r\nGAP 3 mm,0 mm\r\nCLS\r\nBITMAP 0,10,4,2,0,".toByteArray() +
            (row + row).map { it.toByte() } + "\r\nPRINT 1,1\r\nCLS\r\nPRINT 1,1\r\n".toByteArray()
        assertEquals(u(expected), u(TsplBitmap.render(job)!!))
        // Font 3 at x2 is a 32-dot cell and the comma stays in the text: glyphs at 0, 32 and 64.
        val s = String(TsplBitmap.render("SIZE 20 mm,10 mm\r\nTEXT 0,0,\"3\",0,2,1,\"M,M\"\r\nPRINT 1,1\r\n")!!, Charsets.ISO_8859_1)
        val m = Regex("""BITMAP 0,\d+,(\d+),(\d+),0,""").find(s)!!
        val (bw, h) = m.groupValues.drop(1).map(String::toInt)
        val d = m.range.last + 1
        // Reads the raster with zero bits as ink and keeps each x position within its row.
        val xs = (0 until bw * 8 * h).filter { s[d + it / 8].code shr (7 - it % 8) and 1 == 0 }.map { it % (bw * 8) }
        // Ink in 64..95 is the third glyph, and ink in 32..47 shows the comma was drawn in the
        // second cell.
        assertTrue(xs.max() in 64..95 && xs.any { it in 32..47 })
        // render returns null when there is no SIZE, when the label is wider than 500 mm, or when
        // no PRINT ever comes.
        assertNull(TsplBitmap.render("CLS\r\nPRINT 1,1\r\n"))
        assertNull(TsplBitmap.render("SIZE 501 mm,10 mm\r\nPRINT 1,1\r\n"))
        assertNull(TsplBitmap.render("SIZE 10 mm,10 mm\r\nBAR 0,0,8,8\r\n"))
    }
}
