/*
 * Stand-in for a GSFLog tablet on the other side of Wi-Fi Direct. The tablet is not rebuilt: this
 * one speaks its side of the exchange with the phone's embedded FTP server (ftp/FtpServer) as the
 * app's code expects. It waits for the phone's UDP "GSF" datagram, connects as GSF/GSF to port
 * 2121 of the address the datagram came from, asks the phone's state with GSFM (always with an
 * argument, here its own name, as the phone's ftplet hands that argument on), then pulls files
 * with RETR, pushes them with STOR, acknowledges a supervisor approaching with GSFA or reports a
 * transfer error with GSFE, and ends a transfer with GSF. The phone sends its datagram to the .255
 * address of each of its networks; on this machine that is 127.0.0.255, where it listens.
 */
package ca.norvatro.gsfmobile.standin

import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import org.apache.commons.net.ftp.FTP
import org.apache.commons.net.ftp.FTPClient

class GsfLogDevice(val name: String = "GSFLOG-Tab7", private val listenAddress: String = "127.0.0.255") {

    /** Waits for the phone's "GSF" datagram on [port] and returns the address it came from. */
    fun awaitPhone(port: Int, timeoutMs: Int = 60_000): InetAddress {
        DatagramSocket(null).use { socket ->
            socket.reuseAddress = true
            socket.soTimeout = timeoutMs
            socket.bind(InetSocketAddress(listenAddress, port))
            val buffer = ByteArray(16)
            while (true) {
                val packet = DatagramPacket(buffer, buffer.size)
                socket.receive(packet)
                if (String(packet.data, 0, packet.length) == "GSF")
                    return packet.address
            }
        }
    }

    /**
     * Connects to the phone announced on [announcePort], checks that GSFM answers [expectedState],
     * runs [work] and closes the session.
     */
    private fun <T> session(announcePort: Int, expectedState: String, work: (FTPClient) -> T): T {
        val phone = awaitPhone(announcePort)
        val ftp = FTPClient()
        ftp.connect(phone, 2121)
        try {
            check(ftp.login("GSF", "GSF")) { "login refused: ${ftp.replyString}" }
            ftp.enterLocalPassiveMode()
            ftp.setFileType(FTP.BINARY_FILE_TYPE)
            ftp.sendCommand("GSFM", name)
            val state = ftp.replyString.trim().substringAfter(' ')
            check(state == expectedState) { "phone state $state, expected $expectedState" }
            return work(ftp)
        } finally {
            runCatching { ftp.logout() }
            ftp.disconnect()
        }
    }

    /** Receive from the phone: pulls every file it serves into [folder]; returns their names. */
    fun pullAll(folder: File): List<String> = session(51234, "NOT_WAITING_FOR_FILES") { ftp ->
        val names = ftp.listNames().orEmpty().map { it.substringAfterLast('/') }
        for (name in names) {
            File(folder, name).outputStream().use { out ->
                check(ftp.retrieveFile(name, out)) { "RETR $name: ${ftp.replyString}" }
            }
        }
        ftp.sendCommand("GSF")
        names
    }

    /** Send to the phone: pushes [files] with STOR. */
    fun push(files: List<File>) = session(51234, "WAITING_FOR_FILES") { ftp ->
        for (file in files) {
            file.inputStream().use { input ->
                check(ftp.storeFile(file.name, input)) { "STOR ${file.name}: ${ftp.replyString}" }
            }
        }
        ftp.sendCommand("GSF")
    }

    /** Supervisor approaching: the tablet shows it and acknowledges with GSFA. */
    fun acknowledgeSupervisor() = session(51235, "SUPERVISOR_APPROACHING") { ftp ->
        ftp.sendCommand("GSFA")
    }

    /** A transfer that fails on the tablet's side: it reports [message] with GSFE. */
    fun reportError(message: String) = session(51234, "NOT_WAITING_FOR_FILES") { ftp ->
        ftp.sendCommand("GSFE", message)
    }
}
