package com.obvaro.printer.print

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import androidx.core.content.ContextCompat
import com.obvaro.printer.Bus
import com.obvaro.printer.Prefs
import com.obvaro.printer.PrinterTarget
import com.obvaro.printer.Status
import com.obvaro.printer.api.Order
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * Baut den Bon und druckt ihn — gemeinsamer Pfad für Abfrage, Warteschlange und Dashboard.
 * Die Wiederholungs-Kadenz steckt in [attemptPrint] (Pausen 1s, 2s bei höchstens 3 Versuchen).
 */
object PrintCoordinator {

    private const val MAX_ATTEMPTS = 3

    private fun slipBytes(prefs: Prefs, order: Order, shopName: String, currency: String): ByteArray =
        if (prefs.isTspl) {
            val (w, h) = TsplFormatter.paperMm(prefs.paperSize)
            TsplFormatter.slip(order, shopName, currency, w, h, prefs.useGbk, prefs.labelGapMm.toDouble())
        } else {
            SlipFormatter.slip(order, shopName, currency, prefs.charsPerLine, prefs.useGbk)
        }

    /**
     * Drucke eine vom Brückendienst abgefragte Bestellung und schreibe den
     * Wiederaufnahmepunkt NUR bei Erfolg.
     *
     * Eine Bestellung, deren seq höchstens `lastSeq` erreicht, wird übersprungen. Ein
     * fehlgeschlagener Druck schreibt den Wiederaufnahmepunkt NICHT. `lastOrderJson` wird
     * ebenfalls nur bei Erfolg geschrieben.
     */
    suspend fun printFromPoll(
        context: Context,
        prefs: Prefs,
        order: Order,
        currency: String,
    ): PollPrintResult {
        // Duplicates and older orders are skipped before the printer lookup, so they count as
        // covered even when no printer is set up.
        if (order.seq <= prefs.lastSeq) return PollPrintResult.SKIPPED_ALREADY_COVERED

        val target = prefs.printerTarget()
        if (target == null) {
            Bus.log("No printer set up — open the app and choose one")
            return PollPrintResult.FAILED
        }

        val bytes = slipBytes(prefs, order, prefs.shopName, currency)
        // On failure lastSeq stays unchanged, so the same order comes back on the next poll.
        if (!attemptPrint(context, target, bytes)) return PollPrintResult.FAILED

        // maxOf keeps lastSeq from moving backwards if another print path raised it while this
        // suspend call was waiting on the printer.
        prefs.lastSeq = maxOf(prefs.lastSeq, order.seq)
        prefs.lastOrderJson = order.toJson().toString()
        return PollPrintResult.PRINTED
    }

    /** Drucke eine Bestellung aus der Warteschlange. Schreibt lastOrderJson nur bei Erfolg. */
    suspend fun printFromQueue(
        context: Context,
        prefs: Prefs,
        order: Order,
        currency: String,
    ): Boolean {
        val target = prefs.printerTarget()
        if (target == null) {
            Bus.log("No printer set up — open the app and choose one")
            return false
        }
        val bytes = slipBytes(prefs, order, prefs.shopName, currency)
        if (!attemptPrint(context, target, bytes)) return false
        prefs.lastOrderJson = order.toJson().toString()
        return true
    }

    /**
     * Drucke eine vom Dashboard weitergereichte Bestellung. Ein leerer [shopName] fällt auf den
     * gespeicherten zurück. Schreibt lastOrderJson/lastSeq nur bei Erfolg; lastSeq wird nur erhöht.
     */
    suspend fun printFromBridge(
        context: Context,
        prefs: Prefs,
        order: Order,
        shopName: String,
        currency: String,
    ): Boolean {
        val target = prefs.printerTarget()
        if (target == null) {
            Bus.log("Dashboard print failed: no printer set up")
            return false
        }
        // Whitespace-only names also fall back to the stored shop name.
        val name = if (shopName.isBlank()) prefs.shopName else shopName
        val bytes = slipBytes(prefs, order, name, currency)
        if (!attemptPrint(context, target, bytes)) return false
        prefs.lastOrderJson = order.toJson().toString()
        // Unlike the poll path, an older seq still prints but never lowers lastSeq.
        if (order.seq > prefs.lastSeq) prefs.lastSeq = order.seq
        return true
    }

    /** Drucke freien Text als Bon. */
    suspend fun printRawText(context: Context, prefs: Prefs, text: String): Boolean {
        val target = prefs.printerTarget()
        if (target == null) {
            Bus.log("Dashboard print failed: no printer set up")
            return false
        }
        val bytes = if (prefs.isTspl) {
            val (w, h) = TsplFormatter.paperMm(prefs.paperSize)
            TsplFormatter.rawText(text, w, h, prefs.useGbk, prefs.labelGapMm.toDouble())
        } else {
            SlipFormatter.rawText(text, prefs.useGbk, prefs.charsPerLine)
        }
        return attemptPrint(context, target, bytes)
    }

    /** Druckt [bytes] direkt an [target]. Wickelt die Wiederverbindungs-Kadenz ein. */
    suspend fun printBytes(context: Context, target: PrinterTarget, bytes: ByteArray): Boolean =
        attemptPrint(context, target, bytes)

    /**
     * Uebertrage [bytes] mit [PrinterManager] und wiederhole (Pausen 1s/2s, hoechstens
     * [MAX_ATTEMPTS] Versuche) bei [IOException]. Bricht bei einer [SecurityException] sofort ab.
     * Setzt waehrend der Wiederverbindung [Bus.status] auf CONNECTING und meldet Fehler ueber
     * [Bus.log]. Gibt `true` bei Erfolg.
     */
    private suspend fun attemptPrint(context: Context, target: PrinterTarget, bytes: ByteArray): Boolean {
        // Partielle (nur CPU) Wake-Sperre fuer den gesamten Druckvorgang inklusive Wartezeiten;
        // sie laeuft nach 60 s von selbst ab.
        var wakeLock: PowerManager.WakeLock? = null
        try {
            try {
                // getSystemService may return null, and any failure here only means printing goes
                // ahead without a wake lock.
                wakeLock = context.getSystemService(PowerManager::class.java)
                    ?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "obvaro:print")
                    ?.apply { acquire(60_000L) }
            } catch (_: Exception) { /* ohne Wake-Sperre weiterdrucken */ }

            // Wiederverbindungs-Kadenz: Pausen von 1s, dann 2s, bei hoechstens 3 Versuchen.
            var intervalMs = 1_000L
            var attempt = 1
            while (attempt <= MAX_ATTEMPTS) {
                try {
                    PrinterManager.print(context, target, bytes)
                    return true
                } catch (e: SecurityException) {
                    // Android verweigert den Zugriff — Wiederholen ist sinnlos.
                    val denied = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                        ContextCompat.checkSelfPermission(
                            context, Manifest.permission.BLUETOOTH_CONNECT
                        ) != PackageManager.PERMISSION_GRANTED
                    if (denied) Bus.log("Nearby devices permission missing — open the app and allow it when asked")
                    else Bus.log("Printer refused by Android: ${e.message ?: e.javaClass.simpleName}")
                    return false
                } catch (e: CancellationException) {
                    // This catch must stay ahead of the IOException and Exception catches so that
                    // a cancelled coroutine is rethrown instead of being logged as a printer error
                    // or retried.
                    throw e // Die Koroutine wurde abgebrochen — nicht wiederholen.
                } catch (e: IOException) {
                    // The last attempt fails without waiting. With three attempts the waits total
                    // 1 s + 2 s = 3 s.
                    if (attempt == MAX_ATTEMPTS) {
                        Bus.log("Printer error: ${e.message ?: "connection failed"}")
                        return false
                    }
                    // Status is set to CONNECTING only before a retry. This method never resets
                    // it.
                    Bus.status.value = Status.CONNECTING
                    Bus.log("Printer reconnecting (try $attempt)…")
                    delay(intervalMs)
                    // The interval goes 1000 to 2000 ms. A third wait of 4000 ms is never reached.
                    intervalMs *= 2
                    attempt++
                } catch (e: Exception) {
                    Bus.log("Printer error: ${e.message ?: e.javaClass.simpleName}")
                    return false
                }
            }
            // Every path inside the loop returns first. This line only satisfies the Boolean
            // return type.
            return false
        } finally {
            // The lock is null when acquisition failed, and its 60 s timeout may already have
            // released it. Releasing a lock that is no longer held would throw inside finally.
            if (wakeLock != null && wakeLock.isHeld) {
                wakeLock.release()
            }
        }
    }
}
