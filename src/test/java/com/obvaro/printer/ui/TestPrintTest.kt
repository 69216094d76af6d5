/*
 * Tests the home screen's Test print button. Over the network it prints an ESC/POS slip as wide as
 * the paper setting, or a TSPL label when that language is chosen. It also prints to a bonded
 * Bluetooth printer. With no printer set, only a log line results.
 */
package com.obvaro.printer.ui

import android.Manifest
import com.obvaro.printer.AppTest
import com.obvaro.printer.Prefs
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Test print to the chosen printer, ESC/POS by paper width or a TSPL label. */
@RunWith(RobolectricTestRunner::class)
class TestPrintTest : AppTest() {

    @Test
    fun testPrintToTheNetworkPrinterAsEscPosAndTspl() {
        pair()
        useNetworkPrinter()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val testPrint = launch().get().binding.home.testPrintButton

        testPrint.performClick()
        val slip58 = awaitEscPosJob()
        assertTrue(slip58, "\n${"=".repeat(32)}\n" in slip58 && "@test.buyer" in slip58)
        prefs.paper58 = false
        testPrint.performClick()
        val slip80 = awaitEscPosJob()
        assertTrue(slip80, "\n${"=".repeat(48)}\n" in slip80)

        prefs.printerLang = Prefs.LANG_TSPL
        // The stand-in shop's size, so the resume refresh from the server keeps it.
        prefs.paperSize = "58mm"
        testPrint.performClick()
        // A TSPL job ends with PRINT 1,1, so the wait lasts until the whole label has arrived.
        idleUntil { String(printer.received(), Charsets.ISO_8859_1).endsWith("PRINT 1,1\r\n") }
        val label = String(printer.received(), Charsets.ISO_8859_1)
        // A 58mm paper size gives a 58 by 100 mm label with a 3 mm gap.
        assertTrue(label, label.startsWith("SIZE 58 mm,100 mm\r\nGAP 3 mm,0 mm\r\n"))
        idleUntil { lastLogEndsWith("Test print sent to 127.0.0.1:${printer.port}") }
    }

    @Test
    fun testPrintToTheChosenBluetoothPrinter() {
        pair()
        val device = bondBluetoothDevices(Triple("AA:00:00:00:00:03", "Thermal", 0x0680)).single()
        // A stored address selects this bonded device, and its name is what the log shows.
        prefs.printerAddress = device.address
        prefs.printerName = "Thermal"
        launch().get().binding.home.testPrintButton.performClick()
        idleUntil { lastLogEndsWith("Test print sent to Thermal") }

        // Robolectric hands out one shared RFCOMM socket; its sink holds what the app wrote.
        val sink = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID())).outputStreamSink
        // Reads everything buffered so far. The checks on the end bytes and the 32-column rule
        // show that the whole 58 mm slip was written.
        val slip = String(sink.readNBytes(sink.available()))
        assertTrue(slip, slip.endsWith("\u001DV\u0000") && "@test.buyer" in slip && "=".repeat(32) in slip)
    }

    @Test
    fun withNoPrinterItLogsAndPrintsNothing() {
        pair()
        bondBluetoothDevices(Triple("AA:00:00:00:00:03", "Thermal", 0x0680))
        val testPrint = launch().get().binding.home.testPrintButton

        // No printer is stored, so Test print logs and opens the picker. Thermal is listed as a
        // likely printer, with no suffix.
        testPrint.performClick()
        assertTrue(lastLogEndsWith("No printer selected"))
        assertEquals("Thermal\nAA:00:00:00:00:03", latestPicker().listView.adapter.getItem(0))
        // On the network with no host set, the log names the missing IP instead, and nothing is
        // sent.
        prefs.connectionType = Prefs.CONN_NETWORK
        testPrint.performClick()
        assertTrue(lastLogEndsWith("Enter the printer's IP address in Settings first"))
        assertEquals(0, printer.connections)
    }
}
