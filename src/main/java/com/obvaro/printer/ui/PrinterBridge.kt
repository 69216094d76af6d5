/*
 * Lets JavaScript in a WebView print and query printer state. Print calls check and parse their
 * input on the calling thread, then launch printing on the shared app scope and return at once.
 * Success is logged to Bus, and failure shows the latest log line as a toast on the main thread.
 */
package com.obvaro.printer.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.widget.Toast
import com.obvaro.printer.AppScope
import com.obvaro.printer.Bus
import com.obvaro.printer.Prefs
import com.obvaro.printer.api.Order
import com.obvaro.printer.print.PrintCoordinator
import com.obvaro.printer.print.PrinterManager
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * JavaScript interface that lets the dashboard WebView print on this phone.
 * Calls come from a JS thread — printing runs on the app scope.
 */
class PrinterBridge(private val appContext: Context) {

    private val prefs get() = Prefs.get(appContext)

    private fun explainFailure() {
        // Uses the newest log line minus the text up to its first double space (or the whole line
        // if it has none), or a generic hint when the log is empty.
        val line = Bus.log.value.lastOrNull()?.substringAfter("  ") ?: "Print failed — check the Printer tab"
        // The toast is posted to the main looper because callers run on JS or coroutine threads.
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(appContext, line, Toast.LENGTH_LONG).show()
        }
    }

    /** Print an order as received from the dashboard. */
    @JavascriptInterface
    fun printOrder(json: String?) {
        if (json.isNullOrBlank()) return
        // Any parse failure, including one from Order.fromJson, is logged and the request is
        // dropped.
        val (order, carriedShopName, carriedCurrency) = try {
            val o = JSONObject(json)
            Triple(Order.fromJson(o), o.optString("shop_name"), o.optString("currency"))
        } catch (e: Exception) {
            Bus.log("Dashboard print error: bad order data")
            return
        }
        // A missing or blank shop_name or currency falls back to the saved value.
        val shopName = carriedShopName.ifBlank { prefs.shopName }
        val currency = carriedCurrency.ifBlank { prefs.currency }
        AppScope.scope.launch {
            if (PrintCoordinator.printFromBridge(appContext, prefs, order, shopName, currency)) {
                // %04d zero-pads the sequence, so seq 7 prints as #0007.
                Bus.log("Printed #%04d — @%s (dashboard)".format(order.seq, order.buyerHandle))
            } else {
                explainFailure()
            }
        }
    }

    /** Print a plain-text slip. */
    @JavascriptInterface
    fun printText(text: String?) {
        if (text.isNullOrBlank()) return
        AppScope.scope.launch {
            if (PrintCoordinator.printRawText(appContext, prefs, text)) {
                Bus.log("Printed text slip (dashboard)")
            } else {
                explainFailure()
            }
        }
    }

    /** "connected" / "disconnected" — whether the configured printer is connected. */
    @JavascriptInterface
    fun printerStatus(): String =
        if (PrinterManager.isConnected(prefs.printerTarget())) "connected" else "disconnected"

    /** Whether auto-print is running. */
    @JavascriptInterface
    fun autoPrintEnabled(): Boolean = Bus.running.value

    /**
     * Unconditionally true, unlike printerStatus.
     */
    @JavascriptInterface
    fun isAvailable(): Boolean = true
}
