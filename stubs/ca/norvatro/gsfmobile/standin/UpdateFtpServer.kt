/*
 * Stand-in for the GSF update FTP server (the fileshare holding the GSF_Mobile_x.y.z.apk and
 * "GsfLog x.y.z.apk" files that Settings/UpdateManager looks for). That server is not rebuilt:
 * this one, made with Apache FtpServer, serves a local folder on the loopback address with one
 * read-only account. The app's ftp settings (AppSettings ftpAddress, ftpPort, ftpUser,
 * ftpPassword) point at it.
 */
package ca.norvatro.gsfmobile.standin

import java.io.File
import org.apache.ftpserver.FtpServer
import org.apache.ftpserver.FtpServerFactory
import org.apache.ftpserver.listener.ListenerFactory
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory
import org.apache.ftpserver.usermanager.impl.BaseUser

class UpdateFtpServer(
    private val folder: File,
    val user: String = "gsf",
    val password: String = "gsf",
    val address: String = "127.0.0.1"
) {
    private var server: FtpServer? = null

    /** Port the server listens on, known once started (0 asks for a free one). */
    var port = 0
        private set

    fun start(port: Int = 0): UpdateFtpServer {
        val listenerFactory = ListenerFactory().apply {
            serverAddress = address
            this.port = port
        }
        val userManager = PropertiesUserManagerFactory().createUserManager()
        userManager.save(BaseUser().apply {
            name = user
            password = this@UpdateFtpServer.password
            homeDirectory = folder.absolutePath
        })
        val factory = FtpServerFactory().apply {
            addListener("default", listenerFactory.createListener())
            this.userManager = userManager
        }
        val ftpServer = factory.createServer()
        ftpServer.start()
        server = ftpServer
        this.port = factory.getListener("default").port
        return this
    }

    fun stop() {
        server?.stop()
        server = null
    }
}
