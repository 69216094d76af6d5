/*
 * Builds printer byte jobs for order slips, test slips and free text. slip lays out labelled rows
 * as EscPosBitmap.Line values, and emit turns that list into bytes through EscPos. The output is
 * either one raster image from EscPosBitmap.render or text commands. Every job starts with init
 * and ends with a three-line feed and a cut, and cols sets both rule width and wrap width.
 */
package com.obvaro.printer.print

import com.obvaro.printer.api.Order
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object SlipFormatter {

    fun slip(order: Order, shopName: String, currency: String, cols: Int, useGbk: Boolean): ByteArray {
        val lines = ArrayList<EscPosBitmap.Line>()

        lines.add(EscPosBitmap.Line(shopName, true, true))
        lines.add(EscPosBitmap.Line("=".repeat(cols)))

        // Pads seq to at least four digits, so 7 becomes 0007; longer numbers are kept whole.
        val orderNo = "%04d".format(order.seq)
        lines.add(EscPosBitmap.Line(row("Order #", orderNo), false, false, true))
        lines.add(EscPosBitmap.Line(row("Time", order.createdAt)))
        lines.add(EscPosBitmap.Line(row("Buyer", "@${order.buyerHandle}")))
        if (order.buyerNo > 0) lines.add(EscPosBitmap.Line(row("Buyer no", "#${order.buyerNo}")))
        if (order.buyerName.isNotBlank()) lines.add(EscPosBitmap.Line(row("Name", order.buyerName)))
        // Long item text is wrapped over several rows, not truncated.
        for (l in wrapRow("Item", order.itemText, cols)) lines.add(EscPosBitmap.Line(l))
        // A price of exactly 0.0 prints "-" with no currency prefix.
        val price = if (order.price == 0.0) "-" else currency + money(order.price)
        lines.add(EscPosBitmap.Line(row("Price", price)))
        if (order.payment.isNotBlank()) lines.add(EscPosBitmap.Line(row("Payment", order.payment)))

        lines.add(EscPosBitmap.Line("-".repeat(cols)))
        for (l in wrapRow("Comment", order.rawComment, cols)) lines.add(EscPosBitmap.Line(l))
        lines.add(EscPosBitmap.Line("=".repeat(cols)))

        return emit(lines, cols, useGbk)
    }

    // Prints the slip as one raster image when EscPosBitmap says the lines need it;
    // otherwise (or if rendering yields nothing) as text commands. Either way the
    // job ends with a paper feed and a cut.
    private fun emit(lines: List<EscPosBitmap.Line>, cols: Int, useGbk: Boolean): ByteArray {
        val b = EscPos(if (useGbk) "GBK" else "UTF-8")
        b.init()
        if (EscPosBitmap.needsRaster(lines)) {
            // The render width is cols * 12, so 32 columns gives 384.
            val bytes = EscPosBitmap.render(lines, cols * 12, cols)
            if (bytes.isNotEmpty()) {
                b.alignLeft()
                b.rawBytes(bytes)
                b.feed(3); b.cut(); return b.bytes()
            }
        }
        var center = false
        for (l in lines) {
            if (l.center != center) {
                if (l.center) b.alignCenter() else b.alignLeft(); center = l.center
            }
            if (l.bold) b.boldOn()
            if (l.double) b.doubleSize()
            b.line(l.text)
            if (l.double) b.normalSize()
            if (l.bold) b.boldOff()
        }
        if (center) b.alignLeft()
        b.feed(3); b.cut()
        return b.bytes()
    }

    /**
     * Fills a fixed sample Order stamped with the current local time, and uses a default shop name
     * when the given one is blank.
     */
    fun testSlip(shopName: String, currency: String, cols: Int, useGbk: Boolean): ByteArray {
        val fake = Order(
            0L, SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date()),
            "test.buyer", "Test",
            "[T01] Test print — printer OK", 123.0, "test print",
            "printed", "", 1,
        )
        return slip(fake, shopName.ifBlank { "ObvaRo Printer" }, currency, cols, useGbk)
    }

    /**
     * Each "\n"-separated piece becomes one plain line with default styling.
     */
    fun rawText(text: String, useGbk: Boolean, cols: Int = 32): ByteArray {
        val lines = text.split("\n").map { EscPosBitmap.Line(it) }
        return emit(lines, cols, useGbk)
    }

    /**
     * One space plus a 9-wide label plus ": " makes values start at column 12; a label longer than
     * 9 pushes its value right.
     */
    private fun row(label: String, value: String) = " %-9s: %s".format(label, value)
    private fun wrapRow(label: String, value: String, cols: Int): List<String> {
        // Value width is cols - 12, at least 8: at 32 cols a 45-char comment splits into 20, 20
        // and 5. Continuation rows get 12 spaces so they line up under the first value, and an
        // empty value still yields one labelled row.
        val w = (cols - 12).coerceAtLeast(8)
        val parts = if (value.isEmpty()) listOf("") else value.chunked(w)
        return parts.mapIndexed { i, s -> if (i == 0) row(label, s) else " ".repeat(12) + s }
    }
    /**
     * Groups thousands with commas and drops decimals, e.g. 123456.0 becomes "123,456".
     */
    private fun money(price: Double) = String.format(Locale.US, "%,.0f", price)
}
