/*
 * Checks the ESC/POS receipt that SlipFormatter builds from an order: its text layout at 32 and 48
 * columns, its GBK or UTF-8 encoding, and the switch of the whole job to a raster image when any
 * text holds wide characters. The order has an empty name, an empty comment and a 45-character
 * item, so both omitted rows and wrapping are exercised.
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
class SlipFormatterTest {
    private val order = Order(7, "2024-01-02 10:00", "bob", "", "x".repeat(45), 1200.0, "", "new", "cash")
    private val esc = "\u001B"
    private val gs = "\u001D"

    /**
     * Builds a non-GBK slip at the given column count and reads it back as UTF-8.
     */
    private fun text(cols: Int) = String(SlipFormatter.slip(order, "Shop", "$", cols, false), Charsets.UTF_8)
    private fun u(b: List<Byte>) = b.map { it.toInt() and 0xFF }

    @Test
    fun textSlipRowsWrapItemTextToTheColumnCount() {
        val s = text(32)
        // The slip opens with init and the shop name centred in bold, then goes back to left
        // alignment and draws an = rule as wide as the columns.
        assertTrue(s.startsWith("$esc@${esc}a\u0001${esc}E\u0001Shop\n${esc}E\u0000${esc}a\u0000" + "=".repeat(32) + "\n"))
        // The order number is zero-padded to four digits and printed at double size, after which
        // the size is reset.
        assertTrue("$gs!\u0011 Order #  : 0007\n$gs!\u0000" in s)
        val pad = " ".repeat(12)
        // Labels take 12 columns, so at 32 columns the value gets 20: the 45 x's wrap to 20, 20
        // and 5, with continuation lines indented by 12. The price 1200 prints as $1,200.
        assertTrue(" Item     : ${"x".repeat(20)}\n$pad${"x".repeat(20)}\n${pad}xxxxx\n Price    : $1,200\n" in s)
        // This order has no buyer number and an empty name, so neither row appears.
        assertFalse("Buyer no" in s || "Name" in s)
        // The comment row stays even when empty, and the slip ends with a rule, three line feeds
        // and the cut.
        assertTrue(s.endsWith("-".repeat(32) + "\n Comment  : \n" + "=".repeat(32) + "\n\n\n\n${gs}V\u0000"))
        val wide = text(48)
        // At 48 columns the value gets 36, so the 45 x's wrap to 36 and 9.
        assertTrue(" Item     : ${"x".repeat(36)}\n$pad${"x".repeat(9)}\n" in wide)
        assertTrue("\n" + "=".repeat(48) + "\n" in wide)
    }

    @Test
    fun textSlipIsEncodedInGbkOrUtf8() {
        val o = order.copy(buyerName = "Дима", payment = "")
        val utf = SlipFormatter.slip(o, "Shop", "$", 32, false)
        val gbk = SlipFormatter.slip(o, "Shop", "$", 32, true)
        // The two encodings give different bytes for the Cyrillic name but decode to the same
        // text.
        assertFalse(utf.contentEquals(gbk))
        val s = String(utf, Charsets.UTF_8)
        assertEquals(s, String(gbk, charset("GBK")))
        assertTrue(" Name     : Дима\n" in s)
        // An empty payment drops the Payment row.
        assertFalse("Payment" in s)
    }

    @Test
    fun wideCharactersSwitchTheWholeJobToOneRaster() {
        // The raster is 12 dots per column: 32 columns give 48 bytes a row, and 48 columns give
        // 72.
        for ((cols, bytesPerRow) in listOf(32 to 48, 48 to 72)) {
            val b = SlipFormatter.slip(order.copy(itemText = "珍珠奶茶"), "Shop", "$", cols, false)
            // After init and left alignment, the job is a GS v 0 band of that width rather than
            // text.
            assertEquals(listOf(0x1B, 0x40, 0x1B, 0x61, 0, 0x1D, 0x76, 0x30, 0, bytesPerRow, 0), u(b.take(11)))
            assertEquals(listOf(10, 10, 10, 0x1D, 0x56, 0), u(b.takeLast(6)))
            // The shop name no longer appears as text because it is drawn into the raster.
            assertFalse("Shop" in String(b, Charsets.ISO_8859_1))
        }
        assertTrue("Hello\nWorld\n" in String(SlipFormatter.rawText("Hello\nWorld", false)))
        // One fullwidth letter is enough to rasterize raw text. Byte 6 is the v of the GS v 0
        // header that follows the six init and alignment bytes.
        assertEquals(0x76, SlipFormatter.rawText("Hello\nＷorld", false)[6].toInt())
    }
}
