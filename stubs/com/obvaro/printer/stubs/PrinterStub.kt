// Stand-in for a network thermal printer, used by tests and the start; not part of the app.
package com.obvaro.printer.stubs

import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket

/**
 * A raw TCP printer (like port 9100) on 127.0.0.1 that keeps every byte it is sent, from all
 * connections, in one growing buffer. It never answers.
 */
class PrinterStub {

    private val lock = Object()
    private val buffer = ByteArrayOutputStream()
    private val sockets = ArrayList<Socket>()
    private var server: ServerSocket? = null
    private var accepted = 0

    /** The port it listens on; only after [start]. */
    val port: Int get() = checkNotNull(server) { "not started" }.localPort

    /** How many connections were accepted so far. */
    val connections: Int get() = synchronized(lock) { accepted }

    /** Listens on a free port of 127.0.0.1 and accepts on a daemon thread. */
    fun start(): PrinterStub {
        val s = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        server = s
        daemon("printer-stub-accept") {
            while (!s.isClosed) {
                val socket = try { s.accept() } catch (e: Exception) { break }
                synchronized(lock) { accepted++; sockets.add(socket) }
                daemon("printer-stub-read") { read(socket) }
            }
        }
        return this
    }

    /** Closes the listener and every open connection. */
    fun stop() {
        server?.close()
        server = null
        synchronized(lock) {
            sockets.forEach { runCatching { it.close() } }
            sockets.clear()
        }
    }

    /** A copy of all bytes received so far. */
    fun received(): ByteArray = synchronized(lock) { buffer.toByteArray() }

    /** Forgets the bytes received so far. */
    fun clear() = synchronized(lock) { buffer.reset() }

    /** Waits until at least [min] bytes have arrived; at timeout returns what there is. */
    fun awaitBytes(min: Int = 1, timeoutMs: Long = 10_000): ByteArray = synchronized(lock) {
        val end = System.currentTimeMillis() + timeoutMs
        while (buffer.size() < min) {
            val left = end - System.currentTimeMillis()
            if (left <= 0) break
            lock.wait(left)
        }
        buffer.toByteArray()
    }

    private fun read(socket: Socket) {
        val chunk = ByteArray(8192)
        try {
            val input = socket.getInputStream()
            while (true) {
                val n = input.read(chunk)
                if (n < 0) break
                synchronized(lock) {
                    buffer.write(chunk, 0, n)
                    lock.notifyAll()
                }
            }
        } catch (e: Exception) {
            // Closed by stop() or by the app; the bytes so far are kept.
        } finally {
            runCatching { socket.close() }
        }
    }

    private fun daemon(name: String, body: () -> Unit) =
        Thread(body, name).apply { isDaemon = true }.start()
}
