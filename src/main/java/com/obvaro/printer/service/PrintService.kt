package com.obvaro.printer.service

import android.Manifest
import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.obvaro.printer.App
import com.obvaro.printer.R
import com.obvaro.printer.Bus
import com.obvaro.printer.Prefs
import com.obvaro.printer.Status
import com.obvaro.printer.api.Api
import com.obvaro.printer.api.ApiException
import com.obvaro.printer.api.OrdersResponse
import com.obvaro.printer.print.PollPrintResult
import com.obvaro.printer.print.PrintCoordinator
import com.obvaro.printer.print.PrinterManager
import com.obvaro.printer.ui.MainActivity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Foreground service. Polls the server every few seconds and prints new paid orders,
 * oldest first, with no one touching anything.
 */
class PrintService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var pollJob: Job? = null

    // Seqs of orders printed from a "manual" shop's queue, so one order is only printed once.
    private val queuedPrinted = mutableSetOf<Long>()
    private var warnedPaper = false

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val prefs = Prefs.get(this)

        if (!goForeground(prefs)) {
            stopSelf()
            return START_NOT_STICKY
        }

        // A repeated start command reuses the running loop instead of starting a second one.
        if (pollJob?.isActive != true) pollJob = scope.launch { pollLoop(prefs) }

        // START_STICKY: if the OS kills the service, bring it back.
        return START_STICKY
    }

    /** Promote to a foreground service. On Android 12+ without the Bluetooth-Connect
     *  permission the dataSync type is used instead of connectedDevice. If Android refuses,
     *  tell the person why instead of dying silently. */
    private fun goForeground(prefs: Prefs): Boolean {
        // Without BLUETOOTH_CONNECT on Android 12+, the connectedDevice type is refused.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(
                this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        else ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
        // Returning false makes onStartCommand stop with START_NOT_STICKY, so the OS does not keep
        // retrying a refused start.
        return try {
            ServiceCompat.startForeground(this, NOTIF_ID, buildNotification(prefs.shopName), type)
            true
        } catch (e: Exception) {
            Bus.log("Android would not start background printing — open the app and turn auto-print on again")
            false
        }
    }

    override fun onDestroy() {
        // Cancel the loop before closing the printer so it stops starting new prints.
        scope.cancel()
        PrinterManager.closeQuietly()
        Bus.running.value = false
        Bus.status.value = Status.DISCONNECTED
        Bus.log("Auto-print OFF")
        super.onDestroy()
    }

    // ---------------------------------------------------------------- poll loop

    private suspend fun pollLoop(prefs: Prefs) {
        Bus.running.value = true
        Bus.status.value = Status.CONNECTING
        Bus.log("Auto-print ON — every ${prefs.pollIntervalSec}s, ${
            if (prefs.isTspl) "TSPL labels" else "ESC/POS ${prefs.charsPerLine} cols"
        }, ${prefs.printerLabel.ifBlank { "NO PRINTER CHOSEN" }}")

        var consecutiveFailures = 0

        while (currentCoroutineContext().isActive) {
            try {
                // Pin the poll interval and token for this iteration. Once the token is gone
                // (logout) the loop stops itself.
                val pollIntervalSec = prefs.pollIntervalSec
                // A missing token means logged out, so the service ends instead of polling.
                val token = prefs.token ?: run {
                    Bus.log("Not paired — stopping")
                    stopSelf()
                    return
                }

                val resp = Api.orders(prefs.serverUrl, token, prefs.lastSeq)

                // Mirror what the portal knows.
                if (resp.shopName.isNotBlank() && resp.shopName != prefs.shopName) {
                    prefs.shopName = resp.shopName
                }
                if (resp.currency.isNotBlank() && resp.currency != prefs.currency) {
                    prefs.currency = resp.currency
                }
                // The portal's paper size wins over the local one when it sends one.
                if (resp.paperSize.isNotBlank() && resp.paperSize != prefs.paperSize) {
                    prefs.paperSize = resp.paperSize
                }
                // Mirrored on every poll, zero included, unlike the text fields, which are kept
                // when blank.
                if (resp.labelGapMm.toFloat() != prefs.labelGapMm) {
                    prefs.labelGapMm = resp.labelGapMm.toFloat()
                }
                // Falls back to the stored currency when the server sends none.
                val currency = resp.currency.ifBlank { prefs.currency }

                warnPaperMismatch(prefs, resp)

                var failed = false
                if (resp.flow == "manual") {
                    // Paperless shop: newly-paid QRs from the shop's own queue.
                    failed = printQueued(prefs, resp, currency, token)
                } else {
                    // First poll on a fresh install: start from the newest order instead of
                    // replaying every order the shop has ever had.
                    // -1 means "seeded against an empty shop": adopt numbers from THIS poll on.
                    if (prefs.lastSeq == 0L) {
                        if (resp.maxSeq > 0) {
                            prefs.lastSeq = resp.maxSeq
                            Bus.log("Starting from order #${"%04d".format(resp.maxSeq)} — earlier orders will not be printed")
                            // Orders in this response are not printed; the next poll asks from the
                            // new watermark.
                            delay(prefs.pollIntervalSec * 1000L)
                            continue
                        }
                        // An empty shop gets the same sentinel as a reset, so its first order will
                        // print.
                        prefs.lastSeq = -1L
                    }
                    // Order numbers went below the watermark (the shop's orders were reset);
                    // without this nothing would print again.
                    if (resp.maxSeq < prefs.lastSeq) {
                        // Above 20, resume from the new maximum; otherwise print the new run
                        // from the start.
                        if (resp.maxSeq > 20) {
                            prefs.lastSeq = resp.maxSeq
                            Bus.log("Order numbers went back — starting from order #${"%04d".format(resp.maxSeq)}")
                            delay(prefs.pollIntervalSec * 1000L)
                            continue
                        }
                        // -1 rather than 0, because 0 would run the first-poll seeding again and
                        // skip the new run. The next poll then asks from -1 and gets every order
                        // of the new run.
                        prefs.lastSeq = -1L
                        Bus.log("Order numbers went back — printing this live from the start")
                        delay(prefs.pollIntervalSec * 1000L)
                        continue
                    }

                    for (order in resp.orders.sortedBy { it.seq }) {
                        // Stop at the first failure so later orders are not printed ahead of the
                        // failed one.
                        if (failed) break
                        when (PrintCoordinator.printFromPoll(this, prefs, order, currency)) {
                            PollPrintResult.PRINTED ->
                                Bus.log("Printed #${"%04d".format(order.seq)} — @${order.buyerHandle}")
                            PollPrintResult.SKIPPED_ALREADY_COVERED -> { /* nothing to do */ }
                            PollPrintResult.FAILED -> {
                                Bus.status.value = Status.CONNECTING
                                failed = true
                            }
                        }
                    }
                }

                // Print-button jobs from the portal, printed in both flows.
                if (!failed) {
                    for (job in resp.jobs.sortedBy { it.id }) {
                        if (job.id <= prefs.lastJobId) continue
                        // A blank job is marked done without printing so it cannot block later
                        // jobs.
                        if (job.body.isBlank()) { prefs.lastJobId = job.id; continue }
                        val ok = PrintCoordinator.printRawText(this, prefs, job.body)
                        if (!ok) {
                            Bus.status.value = Status.CONNECTING
                            failed = true
                            break
                        }
                        // Advanced only after a successful print; a failed job keeps the watermark
                        // and is tried again.
                        prefs.lastJobId = job.id
                        Bus.log(job.title.ifBlank { "Printed document #${job.id}" })
                        // Best-effort ack; lastJobId is already saved, so a failed ack never
                        // reprints.
                        try { Api.printedJob(prefs.serverUrl, token, job.id) }
                        catch (_: Exception) { Bus.log("Printed, but could not confirm to server") }
                    }
                }

                if (!failed) {
                    Bus.status.value = Status.PRINTING
                }
                // Reset after any completed poll, even if a print failed, so a printer fault never
                // causes server backoff.
                consecutiveFailures = 0

                // Uses the interval pinned at the top of this iteration, not a value changed
                // mid-poll.
                delay(pollIntervalSec * 1000L)
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiException) {
                Bus.status.value = Status.DISCONNECTED
                consecutiveFailures++
                // A dead device token won't heal — say so once and back off hard instead of
                // hammering the server every few seconds forever.
                if (e.code == 401 || e.code == 403) {
                    // Logs only on the first of a run of failures, so the message is not repeated
                    // every minute.
                    if (consecutiveFailures == 1) Bus.log(
                        if (e.code == 401) "Pairing rejected — open the app and pair again"
                        else "Server refused this app: ${e.message}")
                    delay(DEAD_TOKEN_PAUSE_SEC * 1000L)
                } else {
                    // Only the first three errors in a row are logged, to keep the log readable
                    // during an outage.
                    if (consecutiveFailures <= 3) Bus.log("Server error: ${e.message}")
                    delay(backoffSec(prefs, consecutiveFailures) * 1000L)
                }
            } catch (e: Exception) {
                Bus.status.value = Status.DISCONNECTED
                consecutiveFailures++
                if (consecutiveFailures <= 3) Bus.log("Network error: ${e.message ?: e.javaClass.simpleName}")
                delay(backoffSec(prefs, consecutiveFailures) * 1000L)
            }
        }
        return // cancelled
    }

    /**
     * Print a manual shop's queued orders, oldest first, skipping seqs already handled.
     * Returns true if a print failed; that order is retried on the next poll.
     */
    private suspend fun printQueued(
        prefs: Prefs, resp: OrdersResponse, currency: String, token: String,
    ): Boolean {
        for (order in resp.orders.sortedBy { it.seq }) {
            if (order.seq !in queuedPrinted) {
                // Marked before printing, so the same seq appearing twice in one response prints
                // once. The set lives in memory, so a service restart forgets unacknowledged seqs.
                queuedPrinted += order.seq
                if (PrintCoordinator.printFromQueue(this, prefs, order, currency)) {
                    Bus.log("Printed #${"%04d".format(order.seq)} — @${order.buyerHandle}")
                    // Best-effort ack. The seq is forgotten only once the server knows; until
                    // then it is not printed again.
                    try {
                        Api.printedOrder(prefs.serverUrl, token, order.seq)
                        queuedPrinted.remove(order.seq)
                    } catch (_: Exception) {
                        Bus.log("Printed, but could not confirm to server")
                    }
                } else {
                    queuedPrinted.remove(order.seq)   // not confirmed = not printed; retry it
                    Bus.status.value = Status.CONNECTING
                    return true
                }
            }
        }
        return false
    }

    /** Once-only nudge: the shop runs label paper but this app is on ESC/POS. Not blocking. */
    private fun warnPaperMismatch(prefs: Prefs, resp: OrdersResponse) {
        // warnedPaper is per service instance, so the nudge returns after a restart.
        if (warnedPaper || prefs.isTspl) return
        val size = resp.paperSize.trim().lowercase()
        // For example, "label" or "40mmx30mm" warns, but "80mm" does not.
        if (size == "label" || (size.endsWith("mm") && "x" in size)) {
            warnedPaper = true
            Bus.log("Shop paper is \"$size\" (labels) but this app is set to ESC/POS — if nothing prints, switch to TSPL in Settings")
        }
    }

    private fun backoffSec(prefs: Prefs, failures: Int): Int {
        // Doubles per failure, capped at MAX_BACKOFF_SEC.
        if (failures <= 1) return prefs.pollIntervalSec
        // Doubles per failure with the shift capped at 5, so the factor tops out at 32. With a 5 s
        // interval: 2 failures give 10 s, 3 give 20, 4 give 40, and 5 or more give 80 or 160,
        // which the cap cuts to 60.
        return (prefs.pollIntervalSec * (1 shl minOf(failures - 1, 5))).coerceAtMost(MAX_BACKOFF_SEC)
    }

    // ---------------------------------------------------------------- notification

    private fun buildNotification(shopName: String): Notification {
        // Android 12+ requires a mutability flag on PendingIntents.
        val open = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(this, App.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.notif_title))
            .setContentText(getString(R.string.notif_text, shopName.ifBlank { "your shop" }))
            .setOngoing(true)
            .setContentIntent(open)
            .build()
    }

    /**
     * Started only; binding is not supported.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val NOTIF_ID = 1
        /**
         * Fixed pause for 401/403, which backoff doubling would not reach on its own.
         */
        private const val DEAD_TOKEN_PAUSE_SEC = 60
        private const val MAX_BACKOFF_SEC = 60

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, PrintService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, PrintService::class.java))
        }
    }
}
