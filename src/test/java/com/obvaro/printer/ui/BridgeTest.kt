/*
 * Calls the PrinterBridge that MainActivity registers on the dashboard WebView as AndroidPrinter,
 * the way the page's JavaScript would, and checks what reaches the network printer stub and the
 * log. awaitEscPosJob polls until the stub holds a job ending in the cut, then clears the stub so
 * the next job is read on its own.
 */
package com.obvaro.printer.ui

import com.obvaro.printer.AppTest
import com.obvaro.printer.Bus
import com.obvaro.printer.api.Order
import com.obvaro.printer.stubs.PrinterStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Waits for a whole ESC/POS job (it ends with the cut GS V 0), returns it as text and clears it. */
internal fun AppTest.awaitEscPosJob(stub: PrinterStub = printer): String {
    // Waiting for the trailing cut keeps a job from being read while its bytes are still arriving.
    idleUntil { String(stub.received()).endsWith("\u001DV\u0000") }
    return String(stub.received()).also { stub.clear() }
}

/** Bus.log is process-wide and outlives one test, so a test checks its own newest line. */
internal fun lastLogEndsWith(text: String) = Bus.log.value.last().endsWith(text)

/**
 * Fetches the object registered under AndroidPrinter from the shadow WebView, the same object the
 * page calls.
 */
internal fun MainActivity.dashboardBridge() =
    shadowOf(binding.dashboard.webView).getJavascriptInterface("AndroidPrinter") as PrinterBridge

/** The dashboard prints orders and text through window.AndroidPrinter. */
@RunWith(RobolectricTestRunner::class)
class BridgeTest : AppTest() {

    private val mug = Order(42, "2025-01-10 10:15", "jane.doe", "Jane", "Blue mug", 250.0, "gift wrap", "new", "cash")

    @Test
    fun printOrderPrintsTheSlipAndRaisesLastSeq() {
        pair()
        useNetworkPrinter()
        val bridge = launch().get().dashboardBridge()

        // The shop_name and currency in the JSON override the paired shop's values.
        bridge.printOrder(mug.toJson().put("shop_name", "Corner Shop").put("currency", "€").toString())
        val slip = awaitEscPosJob()
        assertTrue(slip, "Corner Shop" in slip && "@jane.doe" in slip && "Blue mug" in slip && "€250" in slip)
        idleUntil { lastLogEndsWith("Printed #0042 — @jane.doe (dashboard)") }
        // Printing order 42 raises lastSeq to its number.
        assertEquals(42L, prefs.lastSeq)
        assertEquals("connected", bridge.printerStatus())

        // Without shop_name or currency, the slip uses the paired shop's name and a currency not
        // taken from the JSON. Order 7 is older, so lastSeq stays at 42.
        bridge.printOrder(mug.copy(seq = 7, buyerHandle = "sam").toJson().toString())
        val older = awaitEscPosJob()
        assertTrue(older, server.shopName in older && "@sam" in older && "NT$250" in older)
        idleUntil { lastLogEndsWith("Printed #0007 — @sam (dashboard)") }
        assertEquals(42L, prefs.lastSeq)
        // Both jobs went over a single printer connection.
        assertEquals(1, printer.connections)
    }

    @Test
    fun printTextBadOrderDataAndAFailedPrint() {
        pair()
        useNetworkPrinter()
        val bridge = launch().get().dashboardBridge()

        // Unparsable JSON is logged and nothing is printed.
        bridge.printOrder("{not json")
        assertTrue(lastLogEndsWith("Dashboard print error: bad order data"))
        bridge.printText("Table 4\nTwo teas")
        val slip = awaitEscPosJob()
        assertTrue(slip, "Table 4\nTwo teas\n" in slip)
        // printText prints the text as given, without the order layout.
        assertFalse(slip, "Order #" in slip)
        idleUntil { lastLogEndsWith("Printed text slip (dashboard)") }

        // With no printer host, the failure is shown to the user as a toast.
        prefs.printerHost = ""
        bridge.printText("Table 5")
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Dashboard print failed: no printer set up", ShadowToast.getTextOfLatestToast())
    }
}
