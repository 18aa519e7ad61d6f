/*
 * Stand-in for GSFNAV Windows, the PC program that trades files and the supervisor message with
 * the app over the LAN (transfer/Windows: LanTransferSend, LanTransferReceive, LanTransferMessage).
 * That program is not rebuilt: this one speaks each exchange as the app's code writes and reads
 * it, on the loopback address. It hears the app's UDP "gsfnav" broadcast (sent to the .255 address
 * of the phone's Wi-Fi address: 127.0.0.255 when that address is 127.0.0.1), connects back to the
 * sender, then:
 * - takeFiles (the app sends, broadcast on 62307): connects to the phone's TCP 62309, takes the
 *   files on its TCP 62310 (8-byte big-endian length, the name in 256 NUL-padded bytes, the
 *   content) until the 8 zero bytes, and answers 0xFF;
 * - giveFiles (the app receives, broadcast on 62308): connects to the phone's TCP 62310 and sends
 *   its files framed the same way but with a little-endian length, then the 8 zero bytes;
 * - takeMessage (supervisor approaching, broadcast on 62311): connects to the phone's TCP 62309,
 *   takes the text on its TCP 62312 (8-byte big-endian length, the text) and answers 0xFF.
 */
package ca.norvatro.gsfmobile.standin

import java.io.Closeable
import java.io.DataInputStream
import java.io.File
import java.net.ConnectException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

class GsfNavPc(
    val address: String = "127.0.0.1",
    val broadcastAddress: String = "127.0.0.255"
) {
    /** Files taken from the app, by name. */
    val files: MutableMap<String, ByteArray> = ConcurrentHashMap()
    /** Texts taken from the app. */
    val messages: MutableList<String> = Collections.synchronizedList(mutableListOf())
    /** True once an exchange has ended as the app's code ends it (0xFF sent, or the end marker). */
    @Volatile var done = false
        private set
    @Volatile var error: Throwable? = null
        private set

    private val open: MutableList<Closeable> = Collections.synchronizedList(mutableListOf())

    fun takeFiles(): GsfNavPc = run {
        val server = listen(TCP_FILES)
        answerBroadcast(UDP_SEND, TCP_REPLY).close()
        server.accept().use { app ->
            val input = DataInputStream(app.getInputStream())
            while (true) {
                val length = ByteBuffer.wrap(ByteArray(8).also { input.readFully(it) }).order(ByteOrder.BIG_ENDIAN).long
                if (length == 0L) break
                val name = String(ByteArray(NAME_LENGTH).also { input.readFully(it) }, Charsets.UTF_8).substringBefore('\u0000')
                files[name] = ByteArray(length.toInt()).also { input.readFully(it) }
            }
            app.getOutputStream().apply { write(0xFF); flush() }
        }
    }

    fun giveFiles(toGive: List<File>): GsfNavPc = run {
        answerBroadcast(UDP_RECEIVE, TCP_FILES).use { app ->
            val out = app.getOutputStream()
            for (file in toGive) {
                out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(file.length()).array())
                out.write(file.name.toByteArray(Charsets.UTF_8).copyOf(NAME_LENGTH))
                out.write(file.readBytes())
            }
            out.write(ByteArray(8))
            out.flush()
            // the app closes once it has read the end marker
            app.getInputStream().read()
        }
    }

    fun takeMessage(): GsfNavPc = run {
        val server = listen(TCP_MESSAGE)
        answerBroadcast(UDP_MESSAGE, TCP_REPLY).close()
        server.accept().use { app ->
            val input = DataInputStream(app.getInputStream())
            val length = ByteBuffer.wrap(ByteArray(8).also { input.readFully(it) }).order(ByteOrder.BIG_ENDIAN).long
            messages.add(String(ByteArray(length.toInt()).also { input.readFully(it) }))
            app.getOutputStream().apply { write(0xFF); flush() }
        }
    }

    fun stop() {
        synchronized(open) { open.forEach { runCatching { it.close() } } }
    }

    private fun run(exchange: () -> Unit): GsfNavPc {
        Thread {
            try {
                exchange()
                done = true
            } catch (e: Throwable) {
                error = e
            } finally {
                stop()
            }
        }.apply { isDaemon = true }.start()
        return this
    }

    private fun listen(port: Int) =
        ServerSocket(port, 1, InetAddress.getByName(address)).also { open.add(it) }

    /** Waits for the app's "gsfnav" datagram on [port], then connects to its sender on [replyPort]. */
    private fun answerBroadcast(port: Int, replyPort: Int): Socket {
        val udp = DatagramSocket(InetSocketAddress(broadcastAddress, port)).also { open.add(it) }
        udp.use {
            val packet = DatagramPacket(ByteArray(64), 64)
            while (true) {
                udp.receive(packet)
                if (String(packet.data, 0, packet.length) != "gsfnav") continue
                try {
                    return Socket(packet.address, replyPort).also { open.add(it) }
                } catch (e: ConnectException) {
                    // the app listens a moment after its first broadcast: wait for the next one
                }
            }
        }
    }

    companion object {
        const val UDP_SEND = 62307
        const val UDP_RECEIVE = 62308
        const val TCP_REPLY = 62309
        const val TCP_FILES = 62310
        const val UDP_MESSAGE = 62311
        const val TCP_MESSAGE = 62312
        const val NAME_LENGTH = 256
    }
}
