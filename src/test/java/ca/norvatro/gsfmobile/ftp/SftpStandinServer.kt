/*
 * Stand-in for the cloud SFTP server (the storage account the ftp* settings name): Apache MINA
 * SSHD serving a local folder as the SFTP root on the loopback address, with one password user.
 */
package ca.norvatro.gsfmobile.ftp

import java.io.File
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.auth.password.PasswordAuthenticator
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.sftp.server.SftpSubsystemFactory

class SftpStandinServer(
    private val folder: File,
    val user: String = "gsfcloud",
    val password: String = "cloudpass",
    val address: String = "127.0.0.1"
) {
    private var server: SshServer? = null

    /** Port the server listens on, known once started (a free one). */
    var port = 0
        private set

    fun start(): SftpStandinServer {
        // the build turns MINA's security registrars off for the JVM (see pom.xml's argLine);
        // this server, loaded in the test's sandbox, takes its defaults again
        System.clearProperty("org.apache.sshd.security.registrars")
        val sshd = SshServer.setUpDefaultServer()
        sshd.host = address
        sshd.port = 0
        sshd.keyPairProvider = SimpleGeneratorHostKeyProvider()
        sshd.passwordAuthenticator = PasswordAuthenticator { u, p, _ -> u == user && p == password }
        sshd.subsystemFactories = listOf(SftpSubsystemFactory())
        sshd.fileSystemFactory = VirtualFileSystemFactory(folder.toPath())
        sshd.start()
        server = sshd
        port = sshd.port
        return this
    }

    fun stop() {
        server?.stop(true)
        server = null
    }
}
