/*
 * Tests the home screen's Reprint button. An order sent through the dashboard bridge is printed
 * and stored as the last order, and Reprint sends that order again. With no stored order, or one
 * that cannot be parsed, only a log line results.
 */
package com.obvaro.printer.ui

import android.Manifest
import com.obvaro.printer.AppTest
import com.obvaro.printer.api.Order
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Reprint prints the last printed order again. */
@RunWith(RobolectricTestRunner::class)
class ReprintTest : AppTest() {

    @Test
    fun reprintPrintsTheLastPrintedOrderAgain() {
        pair()
        useNetworkPrinter()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val activity = launch().get()
        activity.dashboardBridge()
            .printOrder(Order(9, "2025-01-10 10:20", "kim", "Kim", "Green tea", 80.0, "", "new", "").toJson().toString())
        val printed = awaitEscPosJob()
        idleUntil { lastLogEndsWith("Printed #0009 — @kim (dashboard)") }

        activity.binding.home.reprintButton.performClick()
        // The reprint must send exactly the bytes of the first job.
        assertEquals(printed, awaitEscPosJob())
        idleUntil { lastLogEndsWith("Reprint #0009 sent to 127.0.0.1:${printer.port}") }
    }

    @Test
    fun noOrUnreadableLastOrderIsLogged() {
        pair()
        useNetworkPrinter()
        val reprint = launch().get().binding.home.reprintButton

        reprint.performClick()
        assertTrue(lastLogEndsWith("No order to reprint yet"))
        prefs.lastOrderJson = "{broken"
        reprint.performClick()
        assertTrue(lastLogEndsWith("Could not read the last order — reprint it from the dashboard"))
        // Zero connections shows that neither failed reprint reached the printer.
        assertEquals(0, printer.connections)
    }
}
