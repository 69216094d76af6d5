/*
 * Checks TsplFormatter's label jobs: paper size parsing, the command head, text rendered into one
 * trimmed BITMAP and one PRINT per page, font fallback on narrow paper, dropping optional rows on
 * short labels, escaping and encoding, and raw-text reflow and paging. bitmaps() finds each BITMAP
 * header and reads its y, bytes per row and row count.
 */
package com.obvaro.printer.print

import com.obvaro.printer.api.Order
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TsplFormatterTest {
    private val order = Order(7, "2024-01-02 10:00", "bob", "Bob", "Tea", 1200.0, "extra hot", "new", "cash", 3, true)

    /**
     * ISO-8859-1 maps each byte to exactly one char, so binary raster data keeps the regex match
     * offsets equal to byte offsets.
     */
    private fun latin(b: ByteArray) = String(b, Charsets.ISO_8859_1)
    private fun bitmaps(b: ByteArray) = Regex("""BITMAP 0,(\d+),(\d+),(\d+),0,""").findAll(latin(b)).toList()
    /**
     * Rows in the job's only bitmap, used as a measure of how tall the rendered text came out.
     */
    private fun inkRows(b: ByteArray) = bitmaps(b).single().groupValues[3].toInt()

    // TsplBitmap declines labels wider than 500 mm, so these jobs keep their TEXT/BAR commands.
    private fun slipText(o: Order, heightMm: Int, gbk: Boolean = false) =
        TsplFormatter.slip(o, "Shop", "$", 501, heightMm, gbk)

    @Test
    fun paperMmResolvesNamesAndCustomSizesElseFallsBackToLabel() {
        // Paper names are matched after trimming and without regard to case.
        assertEquals(210 to 297, TsplFormatter.paperMm(" A4 "))
        // Custom WxHmm sizes also accept an upper-case X.
        assertEquals(80 to 50, TsplFormatter.paperMm("80X50mm"))
        assertEquals(210 to 297, TsplFormatter.paperMm("210x297mm"))
        // A size that is too wide, too short or too narrow, one without the mm suffix, an unknown
        // name and empty text all fall back to 100x150.
        for (bad in listOf("211x100mm", "80x19mm", "8x50mm", "80x50", "roll", ""))
            assertEquals(bad, 100 to 150, TsplFormatter.paperMm(bad))
    }

    @Test
    fun jobIsHeadThenOneTrimmedBitmapAndPrintPerPage() {
        val slip = TsplFormatter.slip(order, "Shop", "$", 58, 100, false, gapMm = 2.5)
        val m = bitmaps(slip).single()
        assertTrue(latin(slip).startsWith("SIZE 58 mm,100 mm\r\nGAP 2.5 mm,0 mm\r\nDIRECTION 0,0\r\nREFERENCE 0,0\r\nCLS\r\nBITMAP"))
        val (y, bytesPerRow, rows) = m.groupValues.drop(1).map(String::toInt)
        // 58 mm is 464 dots, which is 58 bytes a row.
        assertEquals(58, bytesPerRow)
        // 100 mm is 800 dots, and the bitmap keeps at least a 24-dot top margin and a 20-dot
        // bottom margin.
        assertTrue(y >= 24 && y + rows <= 800 - 20)
        // The job ends right after the raster with a single PRINT, so exactly one page was
        // printed.
        assertEquals(m.range.last + 1 + bytesPerRow * rows + "\r\nPRINT 1,1\r\n".length, slip.size)
        // 40 lines on 58x40: font 2, 8 rows a page less one for "(n/N)" -> 6 pages.
        val long = TsplFormatter.rawText((1..40).joinToString("\n") { "line $it" }, 58, 40, false)
        // Without a gapMm argument, the head sends a 3 mm gap.
        assertTrue("GAP 3 mm,0 mm" in latin(long))
        // Each page is its own bitmap, followed by its own PRINT.
        assertEquals(6, bitmaps(long).size)
        assertEquals(6, Regex("PRINT 1,1").findAll(latin(long)).count())
        // Empty text still prints one (blank) label; a negative gap is sent as 0.
        val blank = latin(TsplFormatter.rawText("\n\n", 58, 40, false, gapMm = -1.0))
        // Blank text still gives one label, with no BITMAP between CLS and PRINT, and the negative
        // gap is clamped to 0.
        assertTrue(blank.endsWith("GAP 0 mm,0 mm\r\nDIRECTION 0,0\r\nREFERENCE 0,0\r\nCLS\r\nPRINT 1,1\r\n"))
    }

    @Test
    fun narrowPaperFallsToSmallerFonts() {
        // 8 CJK cells at font 5 x2 need 512 dots; 58 mm leaves 432, so profile 2 is used.
        fun slipRows(shop: String) = inkRows(TsplFormatter.slip(order, shop, "$", 58, 150, false))
        // The CJK shop name forces the smaller profile, so the whole slip comes out more than 50
        // rows shorter than with a Latin name.
        assertTrue(slipRows("茶店茶店") < slipRows("Shop") - 50)
        // Raw text: font 4 gives 17 columns on 58 mm (< 22, unreadable) but 30 on 100 mm.
        fun textRows(w: Int) = inkRows(TsplFormatter.rawText("Hello", w, 100, false))
        // On 58 mm, raw text drops to a smaller font and gives fewer ink rows for the same word
        // than on 100 mm.
        assertTrue(textRows(58) < textRows(100))
    }

    @Test
    fun shortLabelShedsOptionalRowsByRankButKeepsRequiredOnes() {
        val tall = latin(slipText(order, 100))
        val short = latin(slipText(order, 40))
        // The tall label draws the shop name in font 5 at double size, while the short one falls
        // back to font 3 at single size.
        assertTrue("\"5\",0,2,2,\"Shop\"" in tall)
        assertTrue("\"3\",0,1,1,\"Shop\"" in short)
        // These optional rows, the bar rule among them, are dropped on the 40 mm label.
        for (row in listOf("BAR ", "Name: Bob", "Buyer info: ON FILE", "2024-01-02", "Comment: extra hot")) {
            assertTrue(row, row in tall)
            assertFalse(row, row in short)
        }
        // The required rows all survive on the short label.
        for (row in listOf("ORDER #0007", "Buyer no: #3", "ID: @bob", "Item: Tea", "Price: $1,200", "PAYMENT: CASH"))
            assertTrue(row, row in short)
    }

    @Test
    fun textCommandsAreEscapedAndEncodedInGbkOrUtf8() {
        // Covers a quote and a backslash in the handle, a CJK name, emoji in the item and a zero
        // price.
        val o = order.copy(buyerHandle = "a\"b\\c", buyerName = "茶", itemText = "Tea ☕🍵", price = 0.0)
        val utf = slipText(o, 100)
        val gbk = slipText(o, 100, gbk = true)
        assertFalse(utf.contentEquals(gbk))
        val text = String(utf, Charsets.UTF_8)
        assertEquals(text, String(gbk, charset("GBK")))
        // Inside TEXT strings, quotes become apostrophes and backslashes become slashes. The emoji
        // are removed together with the space before them, and a zero price shows as a dash.
        for (cmd in listOf("\"ID: @a'b/c\"", "\"Name: 茶\"", "\"Item: Tea\"", "\"Price: -\"")) assertTrue(cmd, cmd in text)
    }

    @Test
    fun rawTextReflowsLinesToTheColumnsAndPagesWithIndicators() {
        // 501 mm, font 4: 163 columns.
        val body = "   Title\n---\nTotal     1,200\n" + "word ".repeat(40) + "\n\n\n"
        // With 163 columns, an indented line is centred with (163 - 5) / 2 = 79 spaces, and a dash
        // line becomes a full-width rule. A label and an amount split by spaces are pushed to both
        // edges (5 + 153 + 5). The 40 words wrap after 32, which is 159 characters where 33 would
        // need 164, and the rest is indented by two spaces.
        val s = latin(TsplFormatter.rawText(body, 501, 100, false))
        for (line in listOf(" ".repeat(79) + "Title", "-".repeat(163), "Total" + " ".repeat(153) + "1,200",
            "word ".repeat(32).trim(), "  " + "word ".repeat(8).trim()))
            assertTrue(line, "\"$line\"" in s)
        // The trailing blank lines produce no TEXT, leaving exactly five.
        assertEquals(5, Regex("TEXT ").findAll(s).count())
        // 12 lines on a 30 mm label: font 2, 5 rows a page, 4 after the indicator -> 3 pages.
        val paged = latin(TsplFormatter.rawText((1..12).joinToString("\n"), 501, 30, false))
        // Each page carries its own (n/N) indicator.
        for (p in 1..3) assertTrue("\"($p/3)\"" in paged)
        assertEquals(3, Regex("PRINT 1,1").findAll(paged).count())
    }
}
