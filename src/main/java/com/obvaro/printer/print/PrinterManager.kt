package com.obvaro.printer.print

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import com.obvaro.printer.Bus
import com.obvaro.printer.PrinterTarget
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Writes raw printer bytes to a thermal printer.
 *
 *  - Classic Bluetooth via RFCOMM (SPP), using the printer's Bluetooth MAC address.
 *  - Network printers over a TCP socket to their address and port.
 *
 * The connection is kept open between prints and reused — but only while targeted at
 * the same printer. A different target, an error, or the link dropping closes it, and
 * the next print reconnects on demand.
 */
object PrinterManager {

    /** Every print is serialized through this lock, so prints never share the connection concurrently. */
    private val mutex = Mutex()

    private var connectedKey: String? = null    // the PrinterTarget.key of the live connection
    private var btSocket: BluetoothSocket? = null
    private var tcpSocket: Socket? = null

    /** Serial Port Profile UUID. */
    private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    /**
     * RFCOMM ways to open a socket, tried in order until one connects: secure SPP,
     * insecure SPP, then RFCOMM channel 1 directly.
     */
    private val RFCOMM_WAYS: List<Pair<String, (BluetoothDevice) -> BluetoothSocket>> = listOf(
        "secure SPP" to { d: BluetoothDevice -> d.createRfcommSocketToServiceRecord(SPP_UUID) },
        "insecure SPP" to { d: BluetoothDevice -> d.createInsecureRfcommSocketToServiceRecord(SPP_UUID) },
        "channel 1" to { d: BluetoothDevice -> d.javaClass.getMethod("createRfcommSocket", Int::class.java).invoke(d, 1) as BluetoothSocket },
    )

    /**
     * Sends [data] to [target]. Throws [java.io.IOException] on failure so the caller
     * can show a human-readable reason. Serialized so concurrent prints queue instead
     * of trampling each other.
     */
    suspend fun print(context: Context, target: PrinterTarget, data: ByteArray) = mutex.withLock {
        withContext(Dispatchers.IO) {
            val out: OutputStream = ensureConnected(context, target)
            // A write into a broken socket can block. This timer closes the socket after
            // WRITE_TIMEOUT_MS, so a dead printer becomes a catchable error.
            val timedOut = AtomicBoolean(false)
            // The watchdog runs for the whole job, including chunk pauses and the closing delay.
            // Closing the socket from here makes a blocked write throw, which the catch below
            // reports.
            val watchdog = launch {
                delay(WRITE_TIMEOUT_MS)
                timedOut.set(true)
                closeQuietly()
            }
            try {
                try {
                    if (target.isNetwork) {
                        out.write(data)
                    } else {
                        // Jobs starting with "SIZE " are streamed in big chunks and flushed
                        // once at the end. Any other job is slow-fed: a flush after every
                        // small chunk, then a short pause.
                        val streamed = data.size >= 5 &&
                            data[0].toInt() == 0x53 && data[1].toInt() == 0x49 &&
                            data[2].toInt() == 0x5A && data[3].toInt() == 0x45 &&
                            data[4].toInt() == 0x20          // "SIZE "
                        // Example: a 1300-byte slow-fed job is written as 512, 512 and 276 bytes,
                        // with three flushes and two 20 ms pauses. A streamed job under 4096 bytes
                        // is a single write.
                        val chunk = if (streamed) BT_STREAM_CHUNK else BT_CHUNK
                        var offset = 0
                        while (offset < data.size) {
                            val len = minOf(chunk, data.size - offset)
                            out.write(data, offset, len)
                            offset += len
                            if (!streamed) {
                                out.flush()
                                // No pause after the last chunk.
                                if (offset < data.size) delay(BT_CHUNK_PAUSE_MS)
                            }
                        }
                        if (streamed) out.flush()
                    }
                    out.flush()
                    // flush() hands bytes to the OS, not the printer — keep the link open
                    // briefly so the job isn't cut off at the tail.
                    delay(200)
                } catch (e: java.io.IOException) {
                    // Dropping the connection here makes the next print reconnect instead of
                    // reusing a broken socket.
                    closeQuietly()
                    // The flag tells a watchdog-forced close apart from an ordinary I/O error, so
                    // only a timeout gets the paper-and-power message.
                    throw if (timedOut.get())
                        java.io.IOException("Printer stopped responding — check its paper and power")
                    else e
                }
            } finally {
                // The watchdog is a child of this withContext scope, so without this cancel the
                // print would not return until the full WRITE_TIMEOUT_MS delay had run out.
                watchdog.cancel()
            }
        }
    }

    private fun ensureConnected(context: Context, target: PrinterTarget): OutputStream {
        // Reuse only when the key matches and the socket still looks live. Socket.isConnected
        // stays true after close, so the TCP check also tests isClosed.
        if (connectedKey == target.key) {
            if (target.isNetwork) tcpSocket?.takeIf { it.isConnected && !it.isClosed }?.let { return it.outputStream }
            else btSocket?.takeIf { it.isConnected }?.let { return it.outputStream }
        }
        // Any other link is closed first, so at most one socket is ever held.
        closeQuietly()
        return if (target.isNetwork) connectNetwork(target) else connectBluetooth(context, target)
    }

    private fun connectNetwork(target: PrinterTarget): OutputStream {
        // Connect with a short timeout so an unreachable printer fails fast, with advice
        // on what to check.
        val socket = Socket()
        try {
            socket.connect(InetSocketAddress(target.address, target.port), CONNECT_TIMEOUT_MS)
            socket.tcpNoDelay = true     // send each job immediately, not Nagle-buffered
            socket.keepAlive = true      // surface a dead link so the next write fails clean
        } catch (e: java.io.IOException) {
            // Close the half-open socket so its descriptor is not leaked. The original exception
            // is replaced by the advice message.
            runCatching { socket.close() }
            throw java.io.IOException("Cannot reach ${target.label} — check the printer's IP and that this phone is on the same WiFi")
        }
        tcpSocket = socket
        connectedKey = target.key
        return socket.outputStream
    }

    private fun connectBluetooth(context: Context, target: PrinterTarget): OutputStream {
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
            ?: throw java.io.IOException("Bluetooth not available on this device")
        if (!adapter.isEnabled) throw java.io.IOException("Bluetooth is turned off")
        val device = try {
            // getRemoteDevice throws IllegalArgumentException for a malformed MAC address.
            adapter.getRemoteDevice(target.address)
        } catch (e: IllegalArgumentException) {
            throw java.io.IOException("Invalid printer address")
        }
        // An unpaired printer gets a clear message instead of a cryptic RFCOMM error below.
        if (device.bondState != BluetoothDevice.BOND_BONDED) {
            throw java.io.IOException(
                "This printer is no longer paired with the phone — pair it again in " +
                "Android's Bluetooth settings, then pick it here"
            )
        }
        // Discovery competes with the RFCOMM connect.
        try { adapter.cancelDiscovery() } catch (_: Exception) {}

        var lastError: Exception? = null
        for ((way, open) in RFCOMM_WAYS) {
            // If a way cannot even create its socket, that way is skipped and its error is kept as
            // the last one.
            val socket = try { open(device) } catch (e: Exception) { lastError = e; continue }
            try {
                socket.connect()
                btSocket = socket
                connectedKey = target.key
                Bus.log("Printer connected over Bluetooth ($way)")
                return socket.outputStream
            } catch (e: Exception) {
                // Each failed attempt's socket is closed before the next way is tried.
                runCatching { socket.close() }
                lastError = e
            }
        }
        // Every way failed: report the last error.
        throw java.io.IOException(
            "Could not open the printer ${target.label} — switched on, in range, " +
            "and not connected to another phone? (${lastError?.message ?: "no reason given"})"
        )
    }

    /**
     * Resets connectedKey along with the sockets, so any later print reconnects. The watchdog also
     * calls this to unblock a stuck write.
     */
    fun closeQuietly() {
        try { btSocket?.close() } catch (_: Exception) {}
        try { tcpSocket?.close() } catch (_: Exception) {}
        btSocket = null
        tcpSocket = null
        connectedKey = null
    }

    /** True if we currently hold an open link to exactly this printer. */
    fun isConnected(target: PrinterTarget?): Boolean {
        // A null target is never connected.
        target ?: return false
        if (connectedKey != target.key) return false
        return if (target.isNetwork) tcpSocket?.isConnected == true && tcpSocket?.isClosed == false
        else btSocket?.isConnected == true
    }

    // --- robustness tuning ---
    /** Connect timeout for network printers, so an unreachable printer fails fast. */
    private const val CONNECT_TIMEOUT_MS = 6_000
    /** Whole-job watchdog: a print still blocked after this is treated as a dead pipe. */
    private const val WRITE_TIMEOUT_MS = 20_000L
    /** Per-write chunk for slow-fed Bluetooth jobs. */
    private const val BT_CHUNK = 512
    /**
     * Pause between slow-fed chunks, after each flush.
     */
    private const val BT_CHUNK_PAUSE_MS = 20L
    /** Per-write chunk for streamed "SIZE " jobs. */
    private const val BT_STREAM_CHUNK = 4096
}
