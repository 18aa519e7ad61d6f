/*
 * Stand-in for another phone running this app that sends its files over Wi-Fi Direct (not
 * rebuilt): Apache FtpServer serving a folder on 127.0.0.1:2121 as GSF/GSF, as ftp/FtpTransfer
 * logs in, and the UDP "GSF" datagram on 51234 that says its address.
 */
package ca.norvatro.gsfmobile.standin

import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.Collections
import org.apache.ftpserver.FtpServer
import org.apache.ftpserver.FtpServerFactory
import org.apache.ftpserver.ftplet.DefaultFtplet
import org.apache.ftpserver.ftplet.FtpRequest
import org.apache.ftpserver.ftplet.FtpSession
import org.apache.ftpserver.ftplet.FtpletResult
import org.apache.ftpserver.listener.ListenerFactory
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory
import org.apache.ftpserver.usermanager.impl.BaseUser

class GsfMobilePhone(private val folder: File, val account: String = "GSF") {
    private var server: FtpServer? = null

    /** The FTP commands received, in order, upper case. */
    val commands: MutableList<String> = Collections.synchronizedList(mutableListOf())

    fun start(files: Map<String, ByteArray>): GsfMobilePhone {
        files.forEach { (name, bytes) -> File(folder, name).writeBytes(bytes) }
        val users = PropertiesUserManagerFactory().createUserManager()
        users.save(BaseUser().apply { name = account; password = account; homeDirectory = folder.absolutePath })
        val factory = FtpServerFactory().apply {
            addListener("default", ListenerFactory().apply { serverAddress = "127.0.0.1"; port = 2121 }.createListener())
            userManager = users
            ftplets["peer"] = object : DefaultFtplet() {
                override fun beforeCommand(session: FtpSession?, request: FtpRequest?): FtpletResult {
                    commands.add(request!!.command.uppercase())
                    return FtpletResult.DEFAULT
                }
            }
        }
        server = factory.createServer().also { it.start() }
        return this
    }

    fun announce(socket: DatagramSocket) =
        socket.send(DatagramPacket("GSF".toByteArray(), 3, InetAddress.getByName("127.0.0.1"), 51234))

    fun stop() {
        server?.stop()
        server = null
    }
}
