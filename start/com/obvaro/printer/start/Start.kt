/*
 * Runs the app interactively inside one Robolectric test, which main starts through JUnit. After
 * setup, a loop reads a command line, acts on the activity, the dialog, the Bluetooth shadow, the
 * WebView bridge or the POS server, then calls idle. Idle runs the main looper, plays Android's
 * part in starting and stopping PrintService, and prints only the log lines, toasts and printer
 * bytes that are new since the last call. The counters shown, toasts and printed hold that
 * progress between calls.
 */
package com.obvaro.printer.start

import android.app.Activity
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.Parcel
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.obvaro.printer.Bus
import com.obvaro.printer.service.PrintService
import com.obvaro.printer.stubs.PosServerStub
import com.obvaro.printer.stubs.PrinterStub
import com.obvaro.printer.ui.MainActivity
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The start: runs the app in Robolectric as Android starts it (App, then the manifest's launcher
 * activity), with the POS server and network printer stand-ins on localhost. It does the host's
 * part only: it shows the window as target/start.png, starts and stops the services the app asks
 * for, and passes on what a person, the phone and the dashboard page do, read as lines from
 * standard input (see [COMMANDS]). Orders and print jobs reach the POS server stand-in through
 * its own calls.
 */
const val COMMANDS = """commands:
  type <view id> <text>     click <view id>     back     shot     quit
  resume                    the app leaves the screen and comes back
  dialog <row | yes | no>   answers the open dialog (back dismisses it)
  allow | deny              answers the open permission request
  bond <address> <name>     a Bluetooth device paired with the phone (printer class)
  js <method> [argument]    the dashboard page calls window.AndroidPrinter.<method>
  order <seq> <handle> <item text> | job <id> <body>   added on the POS server"""

/**
 * Exits with 0 only when the Host test passes; otherwise every failure's trace is printed first.
 */
fun main() {
    val result = JUnitCore.runClasses(Host::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Host {
    @Test
    fun run() {
        val server = PosServerStub.fromFile().start()
        val printer = PrinterStub().start()
        println("POS server:  ${server.url}")
        println("Device token: ${server.token}")
        println("Printer:     127.0.0.1:${printer.port}")
        val app = RuntimeEnvironment.getApplication()
        // The manifest's launcher intent, so the activity starts as it would from the home screen.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val activity = controller.get()
        val bluetooth = app.getSystemService(BluetoothManager::class.java).adapter
        shadowOf(bluetooth).setEnabled(true)
        // These sets and counters live across commands. bonded grows with each bond command, and
        // denied records the permissions denied once.
        val bonded = mutableSetOf<BluetoothDevice>()
        val denied = mutableSetOf<String>()
        var service: ServiceController<PrintService>? = null
        var shown = 0
        var toasts = 0
        var printed = 0
        fun idle() {
            // The app's coroutines hop between IO threads and the main looper.
            repeat(25) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40)); Thread.sleep(40) }
            // Android's part: stop and start the service the app asks for. The app's restart is a
            // stop followed by a start, and it never asks for a start and then a stop in one step.
            shadowOf(app).nextStoppedService?.let { service?.destroy(); service = null }
            shadowOf(app).nextStartedService?.let {
                if (service == null) service = Robolectric.buildService(PrintService::class.java, it).create()
                // The controller is created once and kept. Each later start request only delivers
                // startCommand with flags 0 and startId 1.
                service!!.startCommand(0, 1)
            }
            // Prints log lines past index shown. A toast prints only its latest text, even if
            // several appeared since the last step.
            Bus.log.value.drop(shown).forEach { println("log: $it") }
            shown = Bus.log.value.size
            if (ShadowToast.shownToastCount() > toasts) println("toast: ${ShadowToast.getTextOfLatestToast()}")
            toasts = ShadowToast.shownToastCount()
            val bytes = printer.received()
            // Only the bytes received since the last step are printed, decoded as UTF-8. Control
            // bytes other than newline become dots.
            if (bytes.size > printed) println("printer got ${bytes.size - printed} bytes:\n" +
                String(bytes, printed, bytes.size - printed, Charsets.UTF_8).replace(Regex("[\\x00-\\x09\\x0B-\\x1F]"), "."))
            printed = bytes.size
        }
        fun answerPermissions(granted: Boolean) {
            // Without a pending request, or when the system screen is not among the activities
            // started for a result, nothing happens. Draining that queue discards the other
            // entries.
            val request = shadowOf(activity).lastRequestedPermission ?: return
            // The system's permission screen, which the activity started for its result.
            val asked = generateSequence { shadowOf(activity).nextStartedActivityForResult }
                .firstOrNull { it.intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS } ?: return
            if (granted) shadowOf(app).grantPermissions(*request.requestedPermissions)
            // Android gives a rationale after a first denial and none after a second.
            else request.requestedPermissions.forEach {
                // denied.add is true only the first time, so the first denial sets the rationale
                // and a second clears it.
                shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, denied.add(it))
            }
            val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            // Every requested permission gets the same result in the returned arrays.
            shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(request.requestedPermissions.size) { result }))
        }
        fun answerDialog(answer: String) {
            // Dialogs that are not AlertDialogs are ignored. Any answer other than yes or no must
            // be a row number, or toInt throws and ends the run.
            val dialog = ShadowDialog.getLatestDialog() as? AlertDialog ?: return
            when (answer) {
                "yes" -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
                "no" -> dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
                else -> dialog.listView.performItemClick(null, answer.toInt(), 0)
            }
        }
        fun bond(address: String, name: String) {
            val device = bluetooth.getRemoteDevice(address)
            shadowOf(device).setName(name)
            shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
            // Every bonded device gets class 0x0680, the class the picker lists among likely
            // printers.
            val imaging = Parcel.obtain().apply { writeInt(0x0680); setDataPosition(0) }
            shadowOf(device).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(imaging))
            bonded += device
            // The same growing set is passed each time, so earlier devices stay bonded.
            shadowOf(bluetooth).setBondedDevices(bonded)
        }
        fun view(name: String): View? =
            activity.findViewById(activity.resources.getIdentifier(name, "id", activity.packageName))
        fun js(method: String, argument: String?) {
            val bridge = shadowOf(view("webView") as WebView)
                .getJavascriptInterface("AndroidPrinter") ?: return println("no AndroidPrinter on the page")
            // Picks the first public method with that name, so an unknown name throws. A method
            // without parameters is called with no argument, and any other with the text, or null
            // when none was given. A void method prints js: null.
            val m = bridge.javaClass.methods.first { it.name == method }
            println("js: " + (if (m.parameterCount == 0) m.invoke(bridge) else m.invoke(bridge, argument)))
        }
        fun shot() {
            val root = activity.window.decorView
            // Takes at least 1 by 1 pixels, since a window not yet laid out has zero size.
            val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            root.draw(canvas)
            // A showing dialog is a window of its own: drawn over the dimmed activity, centred.
            val dialog = ShadowDialog.getLatestDialog()
            if (dialog?.isShowing == true) {
                val top = dialog.window!!.decorView
                canvas.drawColor(0x99000000.toInt())
                // Centres the dialog. For example, a 1080-wide root and an 800-wide dialog give an
                // x offset of 140.
                canvas.translate((root.width - top.width) / 2f, (root.height - top.height) / 2f)
                top.draw(canvas)
            }
            // Each shot overwrites the same file.
            File("target/start.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("window: target/start.png")
        }
        // Settles startup and writes a first picture before any input is read.
        idle()
        shot()
        while (true) {
            // End of input ends the loop just as quit does.
            val line = readlnOrNull()?.trim() ?: break
            // With limit 3 the last word keeps its spaces. "order 12 kim Green tea" gives seq 12,
            // handle kim and item "Green tea". With no space in the last word, substringBefore and
            // substringAfter both return the whole word. An empty line prints the command list.
            val words = line.split(" ", limit = 3)
            when (words[0]) {
                "type" -> (view(words[1]) as? TextView)?.text = words.getOrElse(2) { "" }
                "click" -> view(words[1])?.performClick()
                "back" -> ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.onBackPressed()
                    ?: activity.onBackPressedDispatcher.onBackPressed()
                "resume" -> controller.pause().resume()
                "shot" -> shot()
                "dialog" -> answerDialog(words[1])
                "allow", "deny" -> answerPermissions(words[0] == "allow")
                "bond" -> bond(words[1], words.getOrElse(2) { "Printer" })
                "js" -> js(words[1], words.getOrNull(2))
                "order" -> server.addOrder(words[1].toLong(), words[2].substringBefore(' '), words[2].substringAfter(' '), 100.0)
                "job" -> server.addJob(words[1].toLong(), "", words.getOrElse(2) { "" })
                "quit" -> break
                else -> println(COMMANDS)
            }
            // Every command, even an unknown one, is followed by an idle step.
            idle()
        }
        // The service is destroyed before the server and printer stop.
        service?.destroy()
        server.stop()
        printer.stop()
    }
}
