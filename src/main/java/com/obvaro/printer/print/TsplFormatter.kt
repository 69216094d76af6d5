/*
 * Builds TSPL printer command text for two kinds of job, an order slip and a free-text body, both
 * sized in dots from millimetre dimensions at 8 dots per mm. slip builds candidate rows under each
 * font profile, keeps the first profile whose required rows fit, and then removes rows by shed
 * rank until the slip fits. rawText word-wraps and paginates the body under three font candidates
 * and keeps the layout with the fewest pages. Both paths share esc, cells and clipCells to
 * sanitize and measure text, start from head, and end in finish. finish returns
 * TsplBitmap.render's bytes when it gives a result, and otherwise encodes the text.
 */
package com.obvaro.printer.print

import com.obvaro.printer.api.Order
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/**
 * Converts order data / raw text into TSPL bytes sized to the chosen paper.
 */
object TsplFormatter {

    /**
     * Every dot value below is millimetres times this factor; for example, 100 mm paper becomes W
     * = 800 dots.
     */
    private const val DPMM = 8  // 203 dpi ≈ 8 dots/mm

    /** Named paper sizes → (width_mm, height_mm) portrait. */
    private val PAPER_MM: Map<String, Pair<Int, Int>> = mapOf(
        "58mm" to (58 to 100),
        "80mm" to (80 to 120),
        "label" to (100 to 150),
        "a5" to (148 to 210),
        "a4" to (210 to 297),
    )

    /**
     * Matches strings like "70x50mm" with two or three digits per side, so "5x5mm" never matches;
     * paperMm range-checks any match.
     */
    private val CUSTOM_RE = Regex("""^(\d{2,3})x(\d{2,3})mm$""")

    /** Slip font profiles, largest first; the first that fits wins. */
    private val PROFILES: List<List<String>> = listOf(
        // [big font, medium font, small font, banner scale]
        listOf("5", "4", "3", "2"),
        listOf("4", "3", "2", "2"),
        listOf("4", "3", "2", "1"),
        listOf("3", "3", "2", "1"),
        listOf("2", "2", "1", "1"),
    )

    /** Resolve a paper-size string to (W,H) mm. Falls back to label 100×150. */
    fun paperMm(paperSize: String): Pair<Int, Int> {
        // Normalizing first makes " A4 " resolve the same as "a4".
        val s = paperSize.trim().lowercase()
        PAPER_MM[s]?.let { return it }
        // For example, "70x50mm" returns 70 to 50, but "300x50mm" matches with a width outside
        // 20..210 and falls through to the default.
        val m = CUSTOM_RE.find(s)
        if (m != null) {
            val w = m.groupValues[1].toInt()
            val h = m.groupValues[2].toInt()
            if (w in 20..210 && h in 20..297) return w to h
        }
        return 100 to 150
    }

    private fun finish(cmds: List<String>, useGbk: Boolean): ByteArray {
        // Commands are joined with CRLF plus a trailing CRLF, so the final PRINT line is
        // terminated too.
        val text = cmds.joinToString("\r\n") + "\r\n"
        // Prefer rasterizing the job; fall back to plain text if rendering
        // returns nothing.
        return TsplBitmap.render(text) ?: text.toByteArray(charsetFor(useGbk))
    }

    /**
     * Returns UTF-8 unless GBK is both requested and available, so useGbk = true can still produce
     * UTF-8 bytes.
     */
    private fun charsetFor(useGbk: Boolean): Charset =
        if (!useGbk) Charsets.UTF_8
        else try { Charset.forName("GBK") } catch (e: Exception) { Charsets.UTF_8 }

    // ---------------------------------------------------------------- escape

    /** Drop pictographic codepoints, replace quotes/backslashes (TSPL syntax)
     *  and trim trailing whitespace. */
    private fun esc(s: String): String {
        // Walks the string by code point rather than by char, so a character above U+FFFF is
        // tested and dropped whole; i advances by 1 or 2.
        val kept = StringBuilder()
        var i = 0
        while (i < s.length) {
            val cp = Character.codePointAt(s, i)
            val drop =
                cp in 0x1F000..0x1FAFF ||  // mahjong, dominoes, symbols ext-A/B
                cp in 0x2600..0x27BF ||    // misc symbols, dingbats
                cp in 0x2190..0x21FF ||    // arrows
                cp in 0x2B00..0x2BFF ||    // misc symbols & arrows
                cp in 0xFE00..0xFE0F ||    // variation selectors
                cp == 0x200D               // zero-width joiner
            if (!drop) kept.appendCodePoint(cp)
            i += Character.charCount(cp)
        }
        val cleaned = kept.toString()
        // These characters would break the quoted TEXT argument: `say "hi"\` becomes `say 'hi'/`.
        return cleaned.replace('"', '\'').replace('\\', '/').trimEnd()
    }

    /** Wide (CJK, Hangul, fullwidth) chars count as 2 columns; everything
     *  else as 1. */
    private fun cells(s: String): Int {
        // Counts per UTF-16 char, so a surrogate pair counts as 2. For example, "Ab中" gives 1 + 1
        // + 2 = 4.
        var total = 0
        for (c in s) {
            val wide =
                (c in '\u1100'..'\u115F') ||  // Hangul Jamo
                (c in '\u2E80'..'\uA4CF') ||  // CJK radicals … Yi
                (c in '\uAC00'..'\uD7A3') ||  // Hangul syllables
                (c in '\uF900'..'\uFAFF') ||  // CJK compatibility ideographs
                (c in '\uFE30'..'\uFE6F') ||  // CJK compat / small forms
                (c in '\uFF00'..'\uFF60') ||  // Fullwidth forms
                (c in '\uFFE0'..'\uFFE6')     // Fullwidth signs
            total += if (wide) 2 else 1
        }
        return total
    }

    /** Hard-clip to maxCells columns, dropping chars one by one. */
    private fun clipCells(s: String, maxCells: Int): String {
        // Stops at the first char that would overflow, so the result never exceeds maxCells. For
        // example, "ab中" with maxCells 3 gives "ab", and maxCells 0 gives "".
        val out = StringBuilder()
        var used = 0
        for (c in s) {
            used += cells(c.toString())
            if (used > maxCells) break
            out.append(c)
        }
        return out.toString()
    }

    /**
     * Dot width of one cell per font at scale 1; it is used both to check slip widths and to
     * center text. Unknown fonts count as 16.
     */
    private fun fontWidth(font: String): Int = when (font) {
        "1" -> 8; "2" -> 12; "3" -> 16; "4" -> 24; "5" -> 32; else -> 16
    }

    /**
     * Vertical advance per slip row at scale 1, in dots; unknown fonts fall back to 42.
     */
    private fun lineHeight(font: String): Int = when (font) {
        "1" -> 26; "2" -> 32; "3" -> 42; "4" -> 54; "5" -> 66; else -> 42
    }

    // ------------------------------------------------------------------ base

    private fun head(widthMm: Int, heightMm: Int, gapMm: Double): MutableList<String> {
        // A whole gap prints without a decimal (3.0 gives "3", 2.5 gives "2.5"); zero or a
        // negative gap gives "0".
        val gapStr = if (gapMm > 0) formatAmount(gapMm) else "0"
        // Every job starts with these commands; rawText repeats only CLS before each later page.
        return mutableListOf(
            "SIZE $widthMm mm,$heightMm mm",
            "GAP $gapStr mm,0 mm",
            "DIRECTION 0,0",
            "REFERENCE 0,0",
            "CLS",
        )
    }

    /**
     * For example, 3.0 gives "3" and 2.25 gives "2.25".
     */
    private fun formatAmount(v: Double): String =
        if (v == Math.floor(v)) v.toLong().toString() else v.toString()

    // ------------------------------------------------------------ order slip

    private data class Row(
        val font: String,
        val scale: Int,
        val text: String,
        val center: Boolean,
        val required: Boolean,
        val wide: Boolean,
        val shed: Int = 0,   // larger = dropped first when clipping height; 0 = never dropped
    )

    // Order slip: tries each font profile until the required rows fit the
    // label, then sheds optional rows by rank until the whole slip fits.
    fun slip(
        order: Order,
        shopName: String,
        currency: String,
        widthMm: Int,
        heightMm: Int,
        useGbk: Boolean,
        gapMm: Double = 3.0,
    ): ByteArray {
        // Slip layout: on paper 60 mm or wider (480 dots or more) the margin is 60 dots, otherwise
        // 16. For example, 58 mm gives W = 464, m = 16, contentW = 432.
        val W = widthMm * DPMM
        val H = heightMm * DPMM
        val m = if (W >= 480) 60 else 16
        // The floor of 40 keeps a positive content width on very narrow paper.
        val contentW = max(40, W - m * 2)

        // A zero price prints "-" instead of a currency amount.
        val price = if (order.price == 0.0) "-" else "$currency${money(order.price)}"
        val payUp = order.payment.uppercase()
        val comment = esc(order.rawComment)

        var chosen = slipPlan(shopName, order, price, payUp, comment,
            PROFILES.last()[0], PROFILES.last()[1], PROFILES.last()[2], PROFILES.last()[3].toInt())
        // A profile fits when its required rows plus the 24-dot top and 20-dot bottom margins fit
        // within H, and every wide row fits contentW. chosen is set before the check, so if no
        // profile fits, the last and smallest one is used.
        for (prof in PROFILES) {
            val rows = slipPlan(shopName, order, price, payUp, comment,
                prof[0], prof[1], prof[2], prof[3].toInt())
            val fits = slipHeightOf(24, 20, rows, allRequired = true) <= H && slipWidthOk(contentW, rows)
            chosen = rows
            if (fits) break
        }
        // slipFit then counts all rows, optional ones included, and removes rows by shed rank.
        val rows = slipFit(H, 24, 20, chosen)

        val cmds = head(widthMm, heightMm, gapMm)
        // Any row that would cross the bottom margin is skipped without advancing y, so a later,
        // shorter row such as a 14-dot rule can still be drawn.
        var y = 24
        for (r in rows) {
            val lh = slipRowHeight(r)
            if (y + lh > H - 20) continue
            if (r.font == "rule") {
                // Draws a horizontal rule 2 dots thick across the content width.
                cmds.add("BAR $m,$y,$contentW,2")
            } else {
                val fw = fontWidth(r.font)
                // For example, font "4" at scale 1 with contentW 432 allows 432 / 24 = 18 cells;
                // never fewer than 4.
                val maxCells = max(4, contentW / (fw * r.scale))
                val text = clipCells(esc(r.text), maxCells)
                // A row that is empty after escaping and clipping takes no vertical space.
                if (text.isEmpty()) continue
                val textW = cells(text) * fw * r.scale
                // For example, with W = 464 and 10 cells of font "3" (160 dots), x = (464 - 160) /
                // 2 = 152; x never falls left of the margin.
                val x = if (r.center) maxOf(m, (W - textW) / 2) else m
                cmds.add("TEXT $x,$y,\"${r.font}\",0,${r.scale},${r.scale},\"$text\"")
            }
            y += lh
        }
        // Ends the slip as a single label.
        cmds.add("PRINT 1,1")
        return finish(cmds, useGbk)
    }

    private fun slipPlan(
        shopName: String,
        order: Order,
        price: String,
        payUp: String,
        comment: String,
        bigFont: String,
        mdFont: String,
        smFont: String,
        scaleUp: Int,
    ): MutableList<Row> {
        // shed sets the removal order in slipFit: the comment rule and comment go first (10, rule
        // first), then time (9), info (8), the first rule (7), name (6), shop (5), buyer no (4),
        // ID (3), payment (2). Order number, item and price have shed 0 and are never removed.
        // shed is independent of required.
        val rows = mutableListOf<Row>()
        // The shop name is cut to 20 chars before escaping and clipping.
        rows.add(Row(bigFont, scaleUp, shopName.take(20), center = true, required = true, wide = true, shed = 5))
        rows.add(Row("rule", 0, "", center = false, required = true, wide = false, shed = 7))
        // For example, seq 7 gives "ORDER #0007"; a longer seq prints all its digits.
        rows.add(Row(bigFont, 1, String.format("ORDER #%04d", order.seq), center = true, required = true, wide = true))
        if (order.buyerNo > 0) {
            rows.add(Row(mdFont, 1, "Buyer no: #${order.buyerNo}", center = true, required = true, wide = true, shed = 4))
        }
        rows.add(Row("rule", 0, "", center = false, required = true, wide = false, shed = 7))
        rows.add(Row(smFont, 1, "ID: @${order.buyerHandle}", center = false, required = true, wide = false, shed = 3))
        if (order.buyerName.isNotBlank()) {
            rows.add(Row(smFont, 1, "Name: ${order.buyerName}", center = false, required = false, wide = false, shed = 6))
        }
        rows.add(Row(smFont, 1, "Item: ${order.itemText}", center = false, required = true, wide = false))
        rows.add(Row(mdFont, 1, "Price: $price", center = false, required = true, wide = true))
        if (payUp.isNotBlank()) rows.add(Row(mdFont, 1, "PAYMENT: $payUp", center = false, required = false, wide = false, shed = 2))
        rows.add(Row(smFont, 1, "Buyer info: ${if (order.hasInfo) "ON FILE" else "** NO INFO **"}", center = false, required = false, wide = false, shed = 8))
        rows.add(Row(smFont, 1, order.createdAt, center = false, required = false, wide = false, shed = 9))

        if (comment.isNotEmpty()) {
            rows.add(Row("rule", 0, "", center = false, required = false, wide = false, shed = 10))  // comment frame
            // The comment stays on one line in the smallest font; slip clips it rather than
            // wrapping it.
            rows.add(Row("1", 1, "Comment: $comment", center = false, required = false, wide = false, shed = 10))
        }
        return rows
    }

    /**
     * For example, font "5" at scale 2 takes 2 × 66 = 132 dots.
     */
    private fun slipRowHeight(r: Row): Int = if (r.font == "rule") 14 else r.scale * lineHeight(r.font)

    /**
     * With allRequired = true, only required rows are counted, which is how profiles are compared;
     * slipFit passes false to count every row.
     */
    private fun slipHeightOf(topMargin: Int, bottomMargin: Int, rows: List<Row>, allRequired: Boolean): Int {
        var y = topMargin + bottomMargin
        for (r in rows) {
            if (allRequired && !r.required) continue
            y += slipRowHeight(r)
        }
        return y
    }

    /**
     * Only rows flagged wide are checked here; other rows are simply clipped when drawn.
     */
    private fun slipWidthOk(contentW: Int, rows: List<Row>): Boolean {
        for (r in rows) {
            if (!r.wide || r.font == "rule") continue
            val need = cells(esc(r.text)) * fontWidth(r.font) * r.scale
            if (need > contentW) return false
        }
        return true
    }

    /** Shed the largest-shed row (ties: first encountered) until it fits. */
    private fun slipFit(H: Int, topMargin: Int, bottomMargin: Int, rows: List<Row>): MutableList<Row> {
        // Each pass removes one row with shed above 0, so the loop ends when the rows fit or only
        // shed-0 rows remain. Those rows may still exceed H, and slip's drawing loop then skips
        // whatever overflows.
        val out = rows.toMutableList()
        while (slipHeightOf(topMargin, bottomMargin, out, allRequired = false) > H) {
            val rank = out.maxOfOrNull { it.shed } ?: 0
            if (rank == 0) break
            val idx = out.indexOfFirst { it.shed == rank }
            out.removeAt(idx)
        }
        return out
    }

    /**
     * For example, 1234567.0 gives "1,234,567".
     */
    private fun money(price: Double): String =
        // Comma thousands separators, no decimals.
        String.format(Locale.US, "%,.0f", price)

    // -------------------------------------------------------------- raw text

    /** Plain-text job: word-wraps to fit the width with an auto-chosen font.
     *  Preserves blank lines; doesn't abbreviate. */
    fun rawText(
        body: String,
        widthMm: Int,
        heightMm: Int,
        useGbk: Boolean,
        gapMm: Double = 3.0,
    ): ByteArray {
        // Raw-text layout: the side margin is W / 25 clamped to 16..40. For example, 58 mm gives W
        // = 464 and m = 18; 100 mm gives m = 32.
        val W = widthMm * DPMM
        val H = heightMm * DPMM
        // Top and bottom padding: 24 (narrow) / 40 (wide).
        val topPad = if (W < 480) 24 else 40
        val m = max(16, min(40, W / 25))

        // Each entry is (font, line height in dots, average cell width in dots); the width sets
        // the column count.
        val candidates = listOf(  // largest-first fallback
            Triple("4", 54, 24),
            Triple("3", 42, 16),
            Triple("2", 32, 12),
        )
        // trimEnd also strips a trailing '\r', so CRLF input splits cleanly.
        val sourceLines = body.split("\n").map { it.trimEnd() }.toMutableList()
        // Drop trailing empty lines
        while (sourceLines.isNotEmpty() && sourceLines.last().isEmpty()) sourceLines.removeAt(sourceLines.size - 1)

        // Every candidate is laid out in full so their page counts can be compared.
        val layouts = candidates.map { (font, lh, avg) ->
            val (cols, pages) = rawTextLayout(W, m, sourceLines, H, topPad, topPad, lh, avg)
            JobLayout(font, lh, cols, pages)
        }
        // Layouts under 22 columns are ignored unless all fall short. On 58 mm paper, 428 / 24 =
        // 17 columns rules out font "4", leaving 26 and 35.
        val readable = layouts.filter { it.cols >= 22 }.ifEmpty { layouts }
        // Pick: fewest pages first, biggest font as tie-break.
        val chosen = readable.minWithOrNull(
            compareBy({ it.pages.size }, { -it.font.toInt() })
        )!!

        val cmds = head(widthMm, heightMm, gapMm)
        // The first page skips CLS because head already issued one.
        var first = true
        var idx = 0
        for (page in chosen.pages) {
            idx++
            if (!first) cmds.add("CLS")
            var y = topPad
            // The "(n/N)" line occupies the first row, so content starts one line lower; this
            // matches the row rawTextLayout reserves for multi-page jobs.
            if (chosen.pages.size > 1) {
                cmds.add("TEXT $m,$topPad,\"${chosen.font}\",0,1,1,\"($idx/${chosen.pages.size})\"")
                y = topPad + chosen.lh
            }
            for (ln in page) {
                // A blank line emits no TEXT but still advances y, so vertical spacing is kept.
                val safe = clipCells(esc(ln), chosen.cols)
                if (safe.isNotEmpty()) cmds.add("TEXT $m,$y,\"${chosen.font}\",0,1,1,\"$safe\"")
                y += chosen.lh
            }
            // Each page ends with its own PRINT, so a multi-page job prints consecutive labels.
            cmds.add("PRINT 1,1")
            first = false
        }
        return finish(cmds, useGbk)
    }

    private data class JobLayout(
        val font: String,
        val lh: Int,
        val cols: Int,
        val pages: List<List<String>>,
    )

    /** Word-wrap a single source line into N column-clipped lines. Preserves:
     *  - ASCII-art border rows (only one repeated structural char), expanded to full width
     *  - center-aligned text (≥3 leading spaces, fits in one line)
     *  - label : value rows joined by 3+ spaces (pulled apart, not word-wrapped)
     *  - leading 2-space indent on continuation
     */
    private fun rawTextReflow(s: String, cols: Int): List<String> {
        /**
         * An all-whitespace line stays a single blank row.
         */
        val stripped = s.trim()
        if (stripped.isEmpty()) return listOf("")
        /**
         * A row made of one repeated border char is stretched to the full width. For example,
         * "-----" at 26 columns becomes 26 dashes; "=-=" uses two chars and falls through.
         */
        if (stripped.toSet().size == 1 && stripped[0] in "=-_*.") return listOf(stripped[0].toString().repeat(cols))
        /**
         * Counts leading spaces only; tabs are not counted.
         */
        val leading = s.length - s.trimStart(' ').length
        if (leading > 2) {
            // For example, "    Total" at 26 columns gets (26 - 5) / 2 = 10 spaces of padding. A
            // line with a 3+ space run inside goes to label/value handling instead.
            if (cells(stripped) <= cols && !Regex("""\s{3,}""").containsMatchIn(stripped)) {
                val pad = (cols - cells(stripped)) / 2
                return listOf(" ".repeat(pad) + stripped)
            }
        }
        /**
         * The lazy group splits at the first run of 3 or more spaces. For example, "Total
         * 1,200" at 26 columns gives a 16-space gap. When the gap would be below 1, the line is
         * word-wrapped instead.
         */
        val m = Regex("""^(\S.*?)\s{3,}(\S.*)$""").find(stripped)
        if (m != null) {
            val label = m.groupValues[1].trimEnd()
            val value = m.groupValues[2].trim()
            val gap = cols - cells(label) - cells(value)
            if (gap >= 1) return listOf(label + " ".repeat(gap) + value)
        }
        /**
         * The first output line also starts with this prefix, because cur is initialized to it.
         */
        val contPrefix = if (s.startsWith(" ")) "  " else ""
        val out = mutableListOf<String>()
        var cur = contPrefix
        /**
         * Splitting on whitespace runs collapses the internal spacing of wrapped text.
         */
        val tokens = stripped.split(Regex("\\s+"))
        for (token0 in tokens) {
            var token = token0
            while (true) {
                // isBlank covers both "" and the "  " prefix, so the first token on a line gets no
                // extra separating space.
                val cand = if (cur.isBlank()) cur + token else "$cur $token"
                if (cells(cand) <= cols) { cur = cand; break }
                // An overflowing candidate flushes the current line, and the same token is retried
                // on a new line indented by two spaces.
                if (cur.isNotBlank()) {
                    out.add(cur)
                } else {
                    // token alone doesn't fit — hard slice
                    val avail = cols - cells(cur)
                    // Taking one char when nothing fits guarantees progress. For example, at 8
                    // columns "abcdefghijkl" emits "abcdefgh" and continues as "  ijkl", which
                    // fits.
                    val fit = clipCells(token, avail).ifEmpty { token.substring(0, 1) }
                    out.add(cur + fit)
                    token = token.substring(fit.length)
                    if (token.isEmpty()) { cur = "  "; break }
                }
                cur = "  "
            }
        }
        /**
         * A pending line holding only the indent is dropped.
         */
        if (cur.isNotBlank()) out.add(cur)
        return out
    }

    /** Greedy paginator: pack into pages of `rowsPerPage`, keeping each
     *  paragraph (a line plus its indented / blank continuation lines) on one
     *  page when it fits. */
    private fun rawTextPaginate(lines: List<String>, rowsPerPage: Int): List<List<String>> {
        // A line starting with a space, or a blank line, joins the previous paragraph. For
        // example, ["Item", "  more", "", "Next"] gives [["Item", "  more", ""], ["Next"]].
        val paras = mutableListOf<MutableList<String>>()
        var cur: MutableList<String>? = null
        for (ln in lines) {
            if (cur != null && (ln.startsWith(" ") || ln.isBlank())) cur.add(ln)
            else { if (cur != null) paras.add(cur); cur = mutableListOf(ln) }
        }
        if (cur != null) paras.add(cur)
        val pages = mutableListOf<MutableList<String>>()
        var page = mutableListOf<String>()
        // A paragraph is cut into page-sized chunks. A chunk that doesn't fit the remaining space
        // starts a new page; for example, with 10 rows per page and 7 used, a 4-line paragraph
        // moves to the next page.
        for (p in paras) {
            var i = 0
            while (i < p.size) {
                val chunkEnd = i + rowsPerPage
                val chunk = p.subList(i, min(chunkEnd, p.size))
                if (page.isNotEmpty() && page.size + chunk.size > rowsPerPage) {
                    pages.add(page)
                    page = mutableListOf()
                }
                page.addAll(chunk)
                i += rowsPerPage
            }
        }
        if (page.isNotEmpty()) pages.add(page)
        // Empty input still yields one empty page, so rawText emits one PRINT.
        return if (pages.isEmpty()) listOf(emptyList()) else pages
    }

    /** One (font, lh, avg-width) candidate: word-wraps every source line at
     *  that font's column count, then paginates. Returns (cols, pages). */
    private fun rawTextLayout(
        W: Int, m: Int, sourceLines: List<String>,
        H: Int, topPad: Int, botPad: Int, lh: Int, avg: Int,
    ): Pair<Int, List<List<String>>> {
        // For example, W = 800, m = 32 and avg 16 give 736 / 16 = 46 columns; never fewer than 8.
        val cols = max(8, (W - m * 2) / avg)
        val wrapped = sourceLines.flatMap { rawTextReflow(it, cols) }
        // topPad is used for both top and bottom padding; at least one row per page is kept.
        val rowsPerPage = max(1, (H - topPad - botPad) / lh)
        var pages: List<List<String>> = rawTextPaginate(wrapped, rowsPerPage)
        if (pages.size > 1) {
            // Multi-page reserves a row for the "(n/N)" indicator; re-flow.
            pages = rawTextPaginate(wrapped, max(1, rowsPerPage - 1))
        }
        return cols to pages
    }

    // ---------------------------------------------------------------- test

    fun testSlip(
        shopName: String,
        currency: String,
        widthMm: Int,
        heightMm: Int,
        useGbk: Boolean,
        gapMm: Double = 3.0,
    ): ByteArray {
        // The sample order gets the current local time in a fixed format as its timestamp.
        val nowTs = SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss", Locale.US,
        ).format(Date())
        val order = Order(
            0L, nowTs, "test.buyer",
            "Test",
            "[T01] Test print \u2014 printer OK",
            123.0, "test print",
            "printed",
            "", 1,
        )
        // A blank shop name is replaced with a default heading so the slip's first row is not
        // empty.
        return slip(
            order = order,
            shopName = shopName.ifBlank { "ObvaRo Printer" },
            currency = currency,
            widthMm = widthMm,
            heightMm = heightMm,
            useGbk = useGbk,
            gapMm = gapMm,
        )
    }
}
