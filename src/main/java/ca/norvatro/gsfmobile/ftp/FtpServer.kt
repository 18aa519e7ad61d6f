/*
 * Runs an embedded Apache FtpServer on port 2121 and turns the commands clients send into
 * callbacks for the app. Each start call stops any earlier server, copies a raw keystore resource
 * into app storage, and builds a new server whose file system view and GSFM reply depend on the
 * chosen transfer type. One shared ftplet reads each finished command and calls the matching
 * listener. A GSF command only sets a flag, and the transfer-completed listener fires at the next
 * disconnect. Listener fields are read when each event happens, so a listener set while a server
 * runs takes effect from the next event.
 */
package ca.norvatro.gsfmobile.ftp

import android.content.Context
import android.util.Log
import ca.norvatro.gsfmobile.R
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale
import org.apache.ftpserver.FtpServerFactory
import org.apache.ftpserver.command.AbstractCommand
import org.apache.ftpserver.command.CommandFactoryFactory
import org.apache.ftpserver.ftplet.DefaultFtpReply
import org.apache.ftpserver.ftplet.DefaultFtplet
import org.apache.ftpserver.ftplet.FtpReply
import org.apache.ftpserver.ftplet.FtpRequest
import org.apache.ftpserver.ftplet.FtpSession
import org.apache.ftpserver.ftplet.FtpletResult
import org.apache.ftpserver.impl.DefaultConnectionConfig
import org.apache.ftpserver.impl.FtpIoSession
import org.apache.ftpserver.impl.FtpServerContext
import org.apache.ftpserver.listener.ListenerFactory
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory

class FtpServer private constructor(private val _context: Context)
{
    companion object
    {
        fun create(context: Context): FtpServer
        {
            return FtpServer(context)
        }

        // Chooses the file system view that start builds and the text of the GSFM reply.
        enum class TransferType
        { Send, Receive, SupervisorApproaching }
    }

    /**
     * Server from the latest start call, kept so that the next start or stop can halt it.
     */
    private var _server: org.apache.ftpserver.FtpServer? = null
    private var _onConnectedListener: (() -> Any)? = null
    private var _transferCompletedListener: (() -> Any)? = null
    private var _onErrorListener: ((String) -> Any)? = null
    private var _fileSentListener: ((String) -> Any)? = null
    private var _fileReceivedListener: ((String) -> Any)? = null
    private var _supervisorApproachingAcknowledgeListener: (() -> Any)? = null
    private var _onUnsupportedCommandListener: (() -> Any)? = null

    private val _ftplet = object: DefaultFtplet()
    {
        // Set by GSF and cleared once the transfer-completed listener has run, so one GSF gives
        // one callback. This object is shared by every start, so the flag carries over a restart.
        private var _stopServerOnNextDisconnect = false

        override fun onConnect(session: FtpSession?): FtpletResult
        {
            _onConnectedListener?.invoke()
            return FtpletResult.DEFAULT
        }

        override fun beforeCommand(session: FtpSession?, request: FtpRequest?): FtpletResult
        {
            return FtpletResult.DEFAULT
        }

        override fun afterCommand(session: FtpSession?, request: FtpRequest?, reply: FtpReply?): FtpletResult
        {
            // Logs an empty string when the request or its command is null.
            Log.i("GSFLOG", request?.command ?: "")

            // Locale.ROOT makes the match independent of the device language, so "stor" becomes
            // "STOR". The reply is not checked, so listeners fire whatever reply code the command
            // produced. GSFM and RETR both report a sent file, and commands not listed are
            // ignored.
            when (request?.command?.uppercase(Locale.ROOT))
            {
                "GSFE" -> _onErrorListener?.invoke(request.argument)
                "GSFU" -> _onUnsupportedCommandListener?.invoke()
                "GSF" -> _stopServerOnNextDisconnect = true
                "GSFM" -> _fileSentListener?.invoke(request.argument)
                "STOR" -> _fileReceivedListener?.invoke(request.argument)
                "RETR" -> _fileSentListener?.invoke(request.argument)
                "GSFA" -> _supervisorApproachingAcknowledgeListener?.invoke()
            }

            return FtpletResult.DEFAULT
        }

        override fun onDisconnect(session: FtpSession?): FtpletResult
        {
            if (_stopServerOnNextDisconnect)
            {
                _transferCompletedListener?.invoke()
                _stopServerOnNextDisconnect = false
            }
            return FtpletResult.DEFAULT
        }
    }

    fun startSend(fileNamesToSend: List<String>)
    {
        start(TransferType.Send, fileNamesToSend)
    }

    fun startReceive()
    {
        start(TransferType.Receive)
    }

    fun startSupervisorApproaching()
    {
        start(TransferType.SupervisorApproaching)
    }

    private fun start(transferType: TransferType, fileNamesToSend: List<String> = listOf())
    {
        // Stops the earlier server first so the new listener can bind port 2121.
        _server?.stop()

        val serverFactory = FtpServerFactory()
        val listenerFactory = ListenerFactory()
        listenerFactory.port = 2121

        // Copied on every start, replacing any earlier copy. An IOException ends the copy, and
        // startup continues.
        val keystoreFilePath = _context.filesDir.toString() + File.separator + "ftp_key_store"
        try
        {
            val stream = _context.resources.openRawResource(R.raw.ftp_key_store)
            val outputStream = FileOutputStream(File(keystoreFilePath))
            val buffer = ByteArray(1024)
            var length: Int = -1

            // read returns the byte count, or -1 at the end. The also block stores it before the >
            // 0 test, so each pass writes only the bytes read. For example, 2500 bytes are written
            // as 1024, 1024 and 452.
            while (stream.read(buffer).also {
                    length = it
                } > 0) {
                outputStream.write(buffer, 0, length)
            }

            outputStream.close()
            stream.close()
        }
        catch (_: IOException)
        {

        }

        serverFactory.addListener("default", listenerFactory.createListener())

        val userManagerFactory = PropertiesUserManagerFactory()
        userManagerFactory.setFile(File("myusers.properties"))
        // The FtpUserManager instance decides logins and authorization.
        serverFactory.userManager = FtpUserManager()
        // Called with the logged-in user. It passes the files to offer and the transfer type, plus
        // a flag that is true only for Send.
        serverFactory.setFileSystem {
            FtpFileSystemView(it, fileNamesToSend, transferType, transferType == TransferType.Send)
        }

        val ftplets = serverFactory.ftplets
        // Registered under "gsf". The same ftplet object is reused by every start.
        ftplets["gsf"] = _ftplet

        // Disables anonymous login and adds no delay after a failed login. The login, failure and
        // thread limits are set to Int.MAX_VALUE.
        val config = DefaultConnectionConfig(false, 0, Int.MAX_VALUE, Int.MAX_VALUE, Int.MAX_VALUE, Int.MAX_VALUE)
        serverFactory.connectionConfig = config

        val commandFactoryFactory = CommandFactoryFactory()
        // Replies to GSFM with the current transfer state
        commandFactoryFactory.addCommand("GSFM", object : AbstractCommand()
        {
            override fun execute(session: FtpIoSession?, context: FtpServerContext?, request: FtpRequest?)
            {
                // Clears leftover session state before replying, as the built-in commands do.
                session?.resetState()
                val message = when (transferType) {
                    TransferType.Send -> "NOT_WAITING_FOR_FILES"
                    TransferType.Receive -> "WAITING_FOR_FILES"
                    TransferType.SupervisorApproaching -> "SUPERVISOR_APPROACHING"
                }

                Log.i("GSFLOG_REPLY", message)
                // A 200 reply whose text tells the client which mode the server was started in.
                session?.write(DefaultFtpReply(200, message))
            }
        })
        // GSFM is added alongside the default command set.
        serverFactory.commandFactory = commandFactoryFactory.createCommandFactory()

        val server = serverFactory.createServer()
        server.start()
        _server = server
    }

    /**
     * The server stays referenced after stopping, so a later start stops it again before building
     * a new one.
     */
    fun stop()
    {
        _server?.stop()
    }

    /**
     * Each setter replaces the earlier listener for its event. Return values of listeners are
     * ignored.
     */
    fun setOnConnectedListener(listener: () -> Any)
    {
        _onConnectedListener = listener
    }

    fun setOnTransferCompletedListener(listener: () -> Any)
    {
        _transferCompletedListener = listener
    }

    fun setOnErrorListener(listener: (String) -> Any)
    {
        _onErrorListener = listener
    }

    fun setOnFileSentListener(listener: (String) -> Any)
    {
        _fileSentListener = listener
    }

    fun setOnFileReceivedListener(listener: (String) -> Any)
    {
        _fileReceivedListener = listener
    }

    fun setOnSupervisorApproachingAcknowledgeListener(listener: () -> Any)
    {
        _supervisorApproachingAcknowledgeListener = listener
    }

    fun setOnUnsupportedCommandListener(listener: () -> Any)
    {
        _onUnsupportedCommandListener = listener
    }
}
