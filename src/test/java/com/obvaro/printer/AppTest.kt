package com.obvaro.printer

import android.content.Intent
import android.os.Looper
import com.obvaro.printer.print.PrinterManager
import com.obvaro.printer.stubs.PosServerStub
import com.obvaro.printer.stubs.PrinterStub
import com.obvaro.printer.ui.MainActivity
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Shared frame of the job tests: the POS server and network printer stand-ins on localhost, and
 * MainActivity launched from the manifest's launcher intent as Android starts it.
 */
abstract class AppTest {
    lateinit var server: PosServerStub
    lateinit var printer: PrinterStub
    val app: App get() = RuntimeEnvironment.getApplication() as App
    val prefs: Prefs get() = Prefs.get(app)

    @Before
    fun startStandIns() {
        // Prefs, Bus and PrinterManager are process-wide objects that outlive one test's app.
        Prefs::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        @Suppress("UNCHECKED_CAST")
        (Bus::class.java.getDeclaredField("_log").apply { isAccessible = true }.get(null) as MutableStateFlow<List<String>>).value = emptyList()
        Bus.running.value = false
        Bus.status.value = Status.DISCONNECTED
        PrinterManager.closeQuietly()
        server = PosServerStub.fromFile().start()
        printer = PrinterStub().start()
    }

    @After
    fun stopStandIns() {
        server.stop()
        printer.stop()
    }

    /** Stores a pairing with the server stand-in, as Pair would. */
    fun pair() {
        prefs.serverUrl = server.url
        prefs.token = server.token
        prefs.shopName = server.shopName
    }

    /** Points the app at the network printer stand-in. */
    fun useNetworkPrinter() {
        prefs.connectionType = Prefs.CONN_NETWORK
        prefs.printerHost = "127.0.0.1"
        prefs.printerPort = printer.port
    }

    fun launch(): ActivityController<MainActivity> {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(MainActivity::class.java, intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup()
    }

    /** Runs the main looper until [done] holds: coroutines hop between IO threads and main. */
    fun idleUntil(timeoutMs: Long = 15_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out; log: ${Bus.log.value.takeLast(5)}" }
            Thread.sleep(20)
        }
    }

    fun logged(text: String) = Bus.log.value.any { text in it }
}
