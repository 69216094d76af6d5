/*
 * Sorts Bluetooth devices by lowercased name, using the address when a device has no name.
 */
package com.obvaro.printer.ui

import android.bluetooth.BluetoothDevice

internal class NameComparator : Comparator<BluetoothDevice> {
    override fun compare(a: BluetoothDevice, b: BluetoothDevice) = compareValues(
        (a.name ?: a.address).lowercase(),
        (b.name ?: b.address).lowercase(),
    )
}
