package com.obvaro.printer.print

import java.io.ByteArrayOutputStream
import java.nio.charset.Charset

/**
 * Minimal ESC/POS byte builder. Handles init, bold, center align,
 * double-size text, feed, and cut. Text is encoded in the supplied charset,
 * falling back to UTF-8 when the charset is unknown.
 */
class EscPos(charsetName: String) {
    private val out = ByteArrayOutputStream()
    /**
     * An unknown or unsupported charset name falls back to UTF-8 instead of throwing.
     */
    private val charset = try {
        Charset.forName(charsetName)
    } catch (e: Exception) {
        Charsets.UTF_8
    }

    /**
     * Only the low 8 bits of each Int reach the stream.
     */
    private fun raw(vararg bytes: Int): EscPos {
        for (b in bytes) out.write(b)
        return this
    }

    fun init(): EscPos = raw(0x1B, 0x40)                            // ESC @

    fun alignCenter(): EscPos = raw(0x1B, 0x61, 0x01)               // ESC a 1
    fun alignLeft(): EscPos = raw(0x1B, 0x61, 0x00)                 // ESC a 0

    fun boldOn(): EscPos = raw(0x1B, 0x45, 0x01)                    // ESC E 1
    fun boldOff(): EscPos = raw(0x1B, 0x45, 0x00)

    /**
     * 0x11 doubles both character width and height.
     */
    fun doubleSize(): EscPos = raw(0x1D, 0x21, 0x11)                // GS ! 0x11
    fun normalSize(): EscPos = raw(0x1D, 0x21, 0x00)

    fun cut(): EscPos = raw(0x1D, 0x56, 0x00)                       // GS V 0  (full cut)

    fun text(s: String): EscPos {
        val bytes = s.toByteArray(charset)
        out.write(bytes)
        return this
    }

    fun line(s: String): EscPos {
        text(s); raw(0x0A); return this
    }

    /**
     * Zero or a negative n adds no line feeds.
     */
    fun feed(n: Int): EscPos {
        repeat(n) { raw(0x0A) }; return this
    }

    fun rawBytes(b: ByteArray): EscPos { out.write(b); return this }

    /**
     * Returns a copy, so the builder can keep appending after this call.
     */
    fun bytes(): ByteArray = out.toByteArray()
}
