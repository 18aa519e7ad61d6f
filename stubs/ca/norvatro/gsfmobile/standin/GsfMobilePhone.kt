/*
 * Stand-in for another phone running this app, on the other side of Wi-Fi Direct, that sends its
 * files. That phone is not rebuilt: this one, made with Apache FtpServer, serves a folder on
 * 127.0.0.1:2121 with one account (GSF/GSF, as ftp/FtpTransfer logs in), records the commands it
 * gets, and says its address with the UDP "GSF" datagram on 51234, as the receiving phone expects.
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

    /** Serves [files] (name to bytes) from the folder. */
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

    /** Says the phone's address to the receiving phone once. */
    fun announce(socket: DatagramSocket) =
        socket.send(DatagramPacket("GSF".toByteArray(), 3, InetAddress.getByName("127.0.0.1"), 51234))

    fun stop() {
        server?.stop()
        server = null
    }
}
