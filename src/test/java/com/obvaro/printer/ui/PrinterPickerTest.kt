/*
 * Tests the printer picker dialog, which opens from the printer tab. A shared helper puts bonded
 * Bluetooth devices on Robolectric's adapter. The tests read the dialog's rows as strings and tap
 * rows by position. Each row is the device's name, or Unknown when it has none, then a newline and
 * the address. Devices judged not to be printers get a suffix, and some of them stay behind a
 * final Show all row.
 */
package com.obvaro.printer.ui

import android.Manifest
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.os.Parcel
import androidx.appcompat.app.AlertDialog
import com.obvaro.printer.AppTest
import com.obvaro.printer.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Bluetooth on, Nearby devices and notifications granted, and these devices bonded, given as
 * (address, name, Bluetooth class or 0 for none).
 */
internal fun AppTest.bondBluetoothDevices(vararg specs: Triple<String, String?, Int>): List<BluetoothDevice> {
    // Each call grants both permissions and turns Bluetooth on before it bonds anything.
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS)
    val adapter = app.getSystemService(BluetoothManager::class.java).adapter
    shadowOf(adapter).setEnabled(true)
    val devices = specs.map { (address, name, cls) ->
        adapter.getRemoteDevice(address).also {
            shadowOf(it).setName(name)
            shadowOf(it).setBondState(BluetoothDevice.BOND_BONDED)
            if (cls != 0) {
                // BluetoothClass is read back from a Parcel that holds the int, and
                // setDataPosition(0) rewinds so createFromParcel reads the value just written. A
                // class of 0 skips this, so the device has no class.
                val p = Parcel.obtain().apply { writeInt(cls); setDataPosition(0) }
                shadowOf(it).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(p))
            }
        }
    }
    // This replaces the whole bonded set, so a later call with fewer specs, or none, drops the
    // earlier devices.
    shadowOf(adapter).setBondedDevices(devices.toSet())
    return devices
}

/**
 * Casts the newest dialog, so callers use it right after the click that opened the picker.
 */
internal fun latestPicker() = ShadowDialog.getLatestDialog() as AlertDialog

/** Change printer lists the paired devices, likely printers first, and stores the choice. */
@RunWith(RobolectricTestRunner::class)
class PrinterPickerTest : AppTest() {

    private fun pickerRows(): List<String> =
        latestPicker().listView.adapter.let { a -> (0 until a.count).map { a.getItem(it).toString() } }

    /**
     * Fires the list's item click for position row, with no view and id 0.
     */
    private fun pick(row: Int) = latestPicker().listView.performItemClick(null, row, 0)

    @Test
    fun pickerListsLikelyPrintersFirstAndStoresTheChoice() {
        pair()
        bondBluetoothDevices(
            Triple("AA:00:00:00:00:01", "Headphones", 0x0404),
            Triple("AA:00:00:00:00:02", "beacon", 0),
            Triple("AA:00:00:00:00:03", "Thermal", 0),
            Triple("AA:00:00:00:00:04", null, 0),
            Triple("AA:00:00:00:00:05", "Kitchen", 0x0680),
            Triple("AA:00:00:00:00:06", "Watch", 0x0704),
            Triple("AA:00:00:00:00:07", "label maker", 0x0404),
        )
        val b = launch().get().binding
        b.bottomNav.selectedItemId = R.id.nav_printer
        b.home.changePrinterButton.performClick()
        val likely = listOf("Kitchen\nAA:00:00:00:00:05", "label maker\nAA:00:00:00:00:07", "Thermal\nAA:00:00:00:00:03")
        val unknown = listOf("Unknown   (not a printer?)\nAA:00:00:00:00:04", "beacon   (not a printer?)\nAA:00:00:00:00:02")
        // Three rows count as likely printers, in this order: Kitchen (class 0x0680), label maker
        // (class 0x0404) and Thermal (no class). The nameless device and beacon follow them.
        // Headphones and Watch stay hidden behind the last row.
        assertEquals(likely + unknown + "Show all paired devices (2 more)", pickerRows())

        // Rows 0 to 4 are the five devices shown, so row 5 is Show all. Clicking it puts the two
        // hidden devices in its place.
        pick(5)
        val hidden = listOf("Headphones   (not a printer?)\nAA:00:00:00:00:01", "Watch   (not a printer?)\nAA:00:00:00:00:06")
        assertEquals(likely + unknown + hidden, pickerRows())
        // Row 3 is the device with no name, so the stored name and the home screen fall back to
        // its address.
        pick(3)
        assertEquals("AA:00:00:00:00:04", prefs.printerAddress)
        assertEquals("AA:00:00:00:00:04", prefs.printerName)
        assertEquals("AA:00:00:00:00:04", b.home.printerName.text.toString())
        b.home.changePrinterButton.performClick()
        assertEquals("✓  Unknown   (not a printer?)\nAA:00:00:00:00:04", pickerRows()[3])
    }

    @Test
    fun bluetoothOffNonePairedOrOnlyNonPrinters() {
        pair()
        // With no specs, the permissions and Bluetooth are set but the bonded set is empty, so a
        // log line appears instead of a picker.
        bondBluetoothDevices()
        val change = launch().get().binding.home.changePrinterButton
        change.performClick()
        assertTrue(lastLogEndsWith("No paired Bluetooth devices — pair the printer in system settings first"))

        // Only devices that the first test hides are bonded here. Since none looks like a printer,
        // all of them are listed with no Show all row, Headphones before Watch.
        bondBluetoothDevices(Triple("AA:00:00:00:00:06", "Watch", 0x0704), Triple("AA:00:00:00:00:01", "Headphones", 0x0404))
        change.performClick()
        val all = listOf("Headphones   (not a printer?)\nAA:00:00:00:00:01", "Watch   (not a printer?)\nAA:00:00:00:00:06")
        assertEquals(all, pickerRows())

        // Bluetooth is now off while both devices stay bonded, and the off message wins.
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(false)
        change.performClick()
        assertTrue(lastLogEndsWith("Bluetooth is off — turn it on and try again"))
    }
}
