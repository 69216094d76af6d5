/*
 * Tests the settings screen, the Unpair confirmation and the work done when the activity starts
 * and resumes. Stored prefs are shown in the form. A save is either rejected whole or stored with
 * its values trimmed and clamped. Saving while printing is running restarts PrintService. Unpair
 * clears only the pairing data. Each launch asks once for Nearby devices and handles a denial
 * according to Android's rationale flag.
 */
package com.obvaro.printer.ui

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.obvaro.printer.AppTest
import com.obvaro.printer.Bus
import com.obvaro.printer.Prefs
import com.obvaro.printer.R
import com.obvaro.printer.service.PrintService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Settings, Unpair, and what happens on resume. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest : AppTest() {

    /**
     * Idling the main looper after the click lets the work the handler posted run before the
     * asserts.
     */
    private fun clickDialog(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun settingsShowTheStoredValuesAndSaveCheckedOnes() {
        pair()
        useNetworkPrinter()
        prefs.pollIntervalSec = 7
        prefs.useGbk = true
        val activity = launch().get()
        val b = activity.binding
        val s = b.settings
        b.bottomNav.selectedItemId = R.id.nav_printer
        b.home.settingsButton.performClick()
        assertEquals(server.url, s.settingsServerUrl.text.toString())
        assertEquals("demo••••••••7890", s.maskedToken.text.toString())
        assertEquals("7", s.pollIntervalInput.text.toString())
        assertEquals(printer.port.toString(), s.printerPortInput.text.toString())
        assertTrue(s.connNetwork.isChecked && s.networkFields.isShown && s.gbkSwitch.isChecked && s.paper58.isChecked)

        s.settingsServerUrl.setText("http://pos.example")
        s.pollIntervalInput.setText("1")
        s.settingsSaveButton.performClick()
        // The bad URL rejects the whole save: the poll interval of 1 is not stored either, and the
        // settings screen stays open.
        assertTrue(app.getString(R.string.invalid_server_url) in Bus.log.value.last())
        assertEquals(server.url, prefs.serverUrl)
        assertEquals(7, prefs.pollIntervalSec)
        assertTrue(s.root.isShown)

        // Marks printing as running, so this save must restart the service.
        Bus.running.value = true
        s.settingsServerUrl.setText(" ")
        s.printerPortInput.setText("70000")
        s.printerHostInput.setText(" 10.0.0.5 ")
        s.paper80.isChecked = true
        s.langTspl.isChecked = true
        s.connBluetooth.isChecked = true
        s.gbkSwitch.isChecked = false
        s.keepScreenOnSwitch.isChecked = true
        s.settingsSaveButton.performClick()
        // A blank URL falls back to the default. The poll interval of 1 is raised to 2, and port
        // 70000 is capped at 65535.
        assertEquals(Prefs.DEFAULT_SERVER_URL, prefs.serverUrl)
        assertEquals(2, prefs.pollIntervalSec)
        assertEquals(65535, prefs.printerPort)
        assertEquals("10.0.0.5", prefs.printerHost)
        assertTrue(!prefs.paper58 && prefs.isTspl && !prefs.isNetwork && !prefs.useGbk && prefs.keepScreenOn)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        // The restart shows up as a stop followed by a start of PrintService.
        assertEquals(PrintService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals(PrintService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(b.home.root.isShown)

        b.home.settingsButton.performClick()
        // Back returns to the home screen, and Replace token opens the pairing screen.
        s.settingsBackButton.performClick()
        assertTrue(b.home.root.isShown)
        b.home.settingsButton.performClick()
        s.replaceTokenButton.performClick()
        assertTrue(b.pairing.root.isShown)
    }

    @Test
    fun unpairClearsThePairingButKeepsServerAndPrinter() {
        pair()
        useNetworkPrinter()
        prefs.lastSeq = 9
        prefs.lastJobId = 4
        prefs.lastOrderJson = "{}"
        val b = launch().get().binding
        b.bottomNav.selectedItemId = R.id.nav_printer
        b.home.unpairButton.performClick()
        // Unpair only acts once the dialog's positive button is pressed.
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        assertEquals(PrintService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertNull(prefs.token)
        assertEquals("", prefs.shopName)
        // The seq, job id and last order are reset, but the server URL and printer settings are
        // kept.
        assertEquals(listOf(0L, 0L), listOf(prefs.lastSeq, prefs.lastJobId))
        assertNull(prefs.lastOrderJson)
        assertEquals(server.url, prefs.serverUrl)
        assertEquals("127.0.0.1:${printer.port}", prefs.printerLabel)
        // The dashboard WebView is blanked, and the pairing form is filled in with the kept server
        // URL.
        assertEquals("about:blank", shadowOf(b.dashboard.webView).lastLoadedUrl)
        assertTrue(b.pairing.root.isShown)
        assertEquals(server.url, b.pairing.serverUrlInput.text.toString())
    }

    @Test
    fun resumePullsLabelSizeAndAsksForNearbyDevicesOncePerLaunch() {
        pair()
        prefs.printerLang = Prefs.LANG_TSPL
        // A TSPL printer with a stored address, so the launch pulls the server's label size and
        // asks for Bluetooth access.
        prefs.printerAddress = "00:11:22:33:44:55"
        server.paperSize = "40x30mm"
        server.labelGapMm = 2.0
        val controller = launch()
        // Waits for the gap because the fetch finishes off the main thread.
        idleUntil { prefs.labelGapMm == 2f }
        assertEquals("40x30mm", prefs.paperSize)
        assertTrue(logged("Label size from server: 40x30mm (40x30mm)"))

        val activity = controller.get()
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.BLUETOOTH_CONNECT), asked.requestedPermissions.toList())
        val pm = shadowOf(app.packageManager)
        pm.setShouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT, true)
        // When Android says a rationale should be shown, a denial is only logged.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue("Nearby devices permission denied" in Bus.log.value.last())
        controller.pause().resume()
        // Pausing and resuming asks nothing new: the last request is still the same object.
        assertSame(asked, shadowOf(activity).lastRequestedPermission)

        val again = launch().get()
        val second = shadowOf(again).lastRequestedPermission
        // No rationale after a denial means Android will not ask again. The app then shows a
        // dialog whose positive button opens the app's details page in system settings.
        pm.setShouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT, false)
        again.onRequestPermissionsResult(second.requestCode, second.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text
        assertTrue("Nearby devices" in message)
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        val open = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, open.action)
        assertEquals("package:${app.packageName}", open.data.toString())
    }
}
