/*
 * Drives PrintService against the stub POS server and the printer stub, either through the
 * auto-print switch in MainActivity or by starting the service directly. The tests follow the
 * order cursor prefs.lastSeq and the job ids the server sees acknowledged. Along the way the poll
 * loop prints new orders and jobs, keeps its place when printing fails, handles order numbers that
 * go backwards, acknowledges orders in manual flow, and stops polling on rejected credentials.
 * Every started service is tracked so that @After can destroy it.
 */
package com.obvaro.printer.service

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import com.obvaro.printer.AppTest
import com.obvaro.printer.Bus
import com.obvaro.printer.R
import com.obvaro.printer.stubs.PosServerStub
import com.obvaro.printer.ui.MainActivity
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog

/** The auto-print switch and PrintService's poll loop. */
@RunWith(RobolectricTestRunner::class)
class PrintServiceTest : AppTest() {

    private val services = ArrayList<ServiceController<PrintService>>()

    @Before
    fun pairWithPrinter() {
        pair()
        useNetworkPrinter()
        // A short poll interval lets new orders be picked up well within the idleUntil timeout.
        prefs.pollIntervalSec = 2
    }

    @After
    fun stopServices() = services.forEach { it.destroy() }

    /**
     * Creates the service and delivers one start command, as the system would after startService,
     * then records it for teardown.
     */
    private fun startService(intent: Intent = Intent(app, PrintService::class.java)) =
        Robolectric.buildService(PrintService::class.java, intent).create().startCommand(0, 1).also { services += it }

    /**
     * Stopping through here also removes the controller from the teardown list, so it is not
     * destroyed twice.
     */
    private fun stopService(c: ServiceController<PrintService>) = c.destroy().also { services -= c }

    private fun printed() = printer.received().toString(Charsets.UTF_8)

    /**
     * Counts the log lines that hold the text; used to prove a message was logged once rather than
     * on every poll.
     */
    private fun count(text: String) = Bus.log.value.count { text in it }

    @Test
    fun switchRunsTheServiceThatPrintsNewOrdersAndJobsUntilSwitchedOff() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val b = launch().get().binding
        // Waits until the paper size has been synced from the server before the test opens the
        // printer tab.
        idleUntil { prefs.paperSize == "58mm" }
        b.bottomNav.selectedItemId = R.id.nav_printer
        b.home.autoPrintSwitch.isChecked = true
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { shadowOf(app).peekNextStartedService() != null }
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).nextStartedActivity.action)

        // Robolectric only records the start request, so the test runs the recorded intent through
        // a real service controller.
        val service = startService(shadowOf(app).nextStartedService)
        val open = shadowOf(service.get()).lastForegroundNotification.contentIntent
        // Tapping the foreground notification opens MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(open).savedIntent.component!!.className)
        // The stub's existing orders end at 2, and the service starts from there without printing
        // them.
        idleUntil { prefs.lastSeq == 2L }
        server.shopName = "Tea House"
        server.currency = "US$"
        server.paperSize = "40x30mm"
        server.labelGapMm = 2.5
        // The server's settings change alongside two new orders and a job, and the next poll picks
        // up all of them.
        server.addOrder(3, "cat", "Cake", 80.0)
        server.addOrder(4, "dan", "Tea", 50.0)
        server.addJob(1, "Kitchen note", "No ice")
        idleUntil { server.ackedJobIds == listOf(1L) && b.home.statusText.text == app.getString(R.string.status_printing) }
        val out = printed()
        // Orders print in number order with the job after them, and the earlier order for amy.lin
        // is never printed.
        assertTrue(out.indexOf("@cat") in 0 until out.indexOf("@dan"))
        assertTrue(out.indexOf("No ice") > out.indexOf("@dan"))
        assertTrue("US$80" in out && "@amy.lin" !in out)
        assertEquals(4L, prefs.lastSeq)
        assertEquals("Tea House", prefs.shopName)
        assertEquals("40x30mm", prefs.paperSize)
        assertEquals(2.5f, prefs.labelGapMm)
        // A label paper size while ESC/POS is set is warned about once, not on every poll.
        assertEquals(1, count("(labels) but this app is set to ESC/POS"))

        // Switching off stops the service, and destroying it logs Auto-print OFF and clears
        // Bus.running.
        b.home.autoPrintSwitch.isChecked = false
        assertEquals(PrintService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        stopService(service)
        assertTrue("Auto-print OFF" in Bus.log.value.last())
        assertFalse(Bus.running.value)
    }

    @Test
    fun batteryQuestionDismissedWithBackStillStartsTheService() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val b = launch().get().binding
        b.bottomNav.selectedItemId = R.id.nav_printer
        b.home.autoPrintSwitch.isChecked = true
        // Backing out of the battery question still starts the service.
        ShadowDialog.getLatestDialog().onBackPressed()
        idleUntil { shadowOf(app).peekNextStartedService() != null }
        assertEquals(PrintService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun cursorStartsAnEmptyShopAtItsFirstOrderAndFollowsNumbersGoingBack() {
        server.stop()
        // Replaces the stub with one built from the default shop file with its orders emptied,
        // then pairs with it again.
        val shop = JSONObject(File(PosServerStub.DEFAULT_FILE).readText()).put("orders", JSONArray())
        server = PosServerStub(shop.toString()).start()
        pair()
        val first = startService()
        // With no orders the cursor is -1, so the first order to appear, number 1, gets printed.
        idleUntil { prefs.lastSeq == -1L }
        server.addOrder(1, "amy", "Tea", 50.0)
        idleUntil { prefs.lastSeq == 1L }
        stopService(first)

        printer.clear()
        // A cursor of 50 above the newest order 1 counts as numbers going back, and order 1 is
        // printed again from the start.
        prefs.lastSeq = 50
        stopService(startService().also { idleUntil { prefs.lastSeq == 1L } })
        assertTrue(logged("Order numbers went back — printing this live from the start"))
        assertTrue("@amy" in printed())

        printer.clear()
        server.addOrder(30, "eve", "Cake", 80.0)
        // With the cursor at 100 and orders 1 and 30 on the server, the service jumps to order 30
        // without printing anything.
        prefs.lastSeq = 100
        startService()
        idleUntil { logged("Order numbers went back — starting from order #0030") }
        assertEquals(30L, prefs.lastSeq)
        assertEquals("", printed())
    }

    @Test
    fun failedPrintKeepsTheCursorAndHoldsBackLaterOrdersAndJobs() {
        // An empty host makes every print fail with No printer set up.
        prefs.printerHost = ""
        prefs.lastSeq = 2
        server.addOrder(3, "cat", "Cake", 80.0)
        server.addOrder(4, "dan", "Tea", 50.0)
        server.addJob(7, "", "No ice")
        startService()
        idleUntil { logged("No printer set up") }
        // The failed order 3 leaves the cursor at 2, and order 4 and job 7 wait behind it.
        assertEquals(2L, prefs.lastSeq)

        // Once a printer is set, the held orders and the job print in order, and the error still
        // appears only once in the log.
        useNetworkPrinter()
        idleUntil { server.ackedJobIds == listOf(7L) }
        val out = printed()
        assertTrue(out.indexOf("@cat") in 0 until out.indexOf("@dan"))
        assertTrue(out.indexOf("No ice") > out.indexOf("@dan"))
        assertEquals(4L, prefs.lastSeq)
        assertEquals(1, count("No printer set up"))
        assertEquals(0, count("Dashboard print failed"))
    }

    @Test
    fun manualFlowPrintsTheQueueOnceAndSkipsBlankJobs() {
        // In manual flow the service acknowledges each order it prints: first the two existing
        // ones, then order 3.
        server.flow = "manual"
        server.addJob(5, "", " ")
        startService()
        idleUntil { server.ackedSeqs.size == 2 }
        server.addOrder(3, "cat", "Cake", 80.0)
        idleUntil { server.ackedSeqs.size == 3 }
        assertEquals(listOf(1L, 2L, 3L), server.ackedSeqs)
        val out = printed()
        assertTrue(out.indexOf("@amy.lin") in 0 until out.indexOf("@bob_wu"))
        // The existing orders print once each and are not printed again on later polls.
        assertEquals(1, Regex("@amy.lin").findAll(out).count())
        // The blank job is skipped: its id still advances lastJobId, but it is never acknowledged.
        assertEquals(5L, prefs.lastJobId)
        assertEquals(emptyList<Long>(), server.ackedJobIds)
    }

    @Test
    fun rejectedTokenLogsOnceAndPausesInsteadOfBackingOff() {
        // A 401 and a 403 each get their own message, and each is logged once.
        server.ordersStatus = 401
        startService()
        idleUntil { logged("Pairing rejected — open the app and pair again") }
        server.ordersStatus = 403
        startService()
        idleUntil { logged("Server refused this app: refused (HTTP 403)") }
        // Three seconds spans more than one 2-second poll, yet each service asked for orders only
        // once, so both stopped rather than retrying.
        Thread.sleep(3_000)
        assertEquals(2, server.requests.count { it == "GET /api/app/orders" })
        assertEquals(listOf(1, 1), listOf(count("Pairing rejected"), count("Server refused")))
    }
}
