/*
 * Maps the paths sent by an FTP peer onto real files under one root folder, and hands them to the
 * embedded Apache FTP server as FtpFile objects. Every path goes through resolve, which gives an
 * absolute virtual path, and GsfFtpFile joins that path onto _rootFolder; permissions and streams
 * all work from that pair. The only changing state is the working directory, which
 * changeWorkingDirectory sets and resolve uses for relative paths. Existence passes through
 * isVisible, so in send mode any unchosen file looks missing when listing, reading, deleting or
 * moving.
 */
package ca.norvatro.gsfmobile.ftp

import ca.norvatro.gsfmobile.StorageManager
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.nio.channels.Channels
import org.apache.ftpserver.ftplet.FileSystemView
import org.apache.ftpserver.ftplet.FtpFile
import org.apache.ftpserver.ftplet.User

/**
 * File system seen by a peer connected to the embedded FTP server. In send mode the root is the
 * SendToGSFLOG export folder and only the files named in [_fileNames] can be seen. In the other
 * modes the root is the user's home folder (the export folder) and every file is visible. With
 * [_readOnly] nothing can be written, moved or deleted.
 */
class FtpFileSystemView(
    private val _user: User,
    private val _fileNames: List<String>,
    private val _transferType: FtpServer.Companion.TransferType,
    private val _readOnly: Boolean
) : FileSystemView
{
    private val _rootFolder: File = File(
        when (_transferType)
        {
            // The root is worked out once, when the view is built, so it stays the same for the
            // whole session.
            FtpServer.Companion.TransferType.Send -> StorageManager.exportEndPath
            else -> _user.homeDirectory
        }
    )

    // Always an absolute virtual path with "/" separators, because it is only ever set from the
    // output of resolve.
    private var _workingDirectory = "/"

    // Home is the virtual root, whatever the working directory is.
    override fun getHomeDirectory(): FtpFile = GsfFtpFile("/")

    override fun getWorkingDirectory(): FtpFile = GsfFtpFile(_workingDirectory)

    override fun changeWorkingDirectory(dir: String?): Boolean
    {
        val directory = GsfFtpFile(resolve(dir))
        // A missing path, a plain file or a folder hidden by isVisible is refused, and the working
        // directory stays as it was.
        if (!directory.isDirectory())
            return false

        _workingDirectory = directory.getAbsolutePath()
        return true
    }

    // Existence is not checked, so the result can stand for a file that is not there yet, such as
    // the target of an upload.
    override fun getFile(file: String?): FtpFile = GsfFtpFile(resolve(file))

    override fun isRandomAccessible() = true

    override fun dispose()
    {
    }

    /**
     * Turns a path given by the peer, absolute or relative to the working directory, into an
     * absolute virtual path that never goes above the root.
     */
    private fun resolve(path: String?): String
    {
        // A null or blank path resolves to the working directory itself.
        val requested = path?.trim() ?: ""
        // "~" counts as absolute, like "/", so "~/a" resolves to "/a".
        val start = if (requested.startsWith("/") || requested.startsWith("\\") || requested.startsWith("~"))
            mutableListOf()
        else
            _workingDirectory.split("/").filter { it.isNotEmpty() }.toMutableList()

        // Both separators are accepted. With a working directory of "/x/y", the path "../z/./w"
        // goes [x,y] → [x] → [x,z] → [x,z,w] and gives "/x/z/w". A ".." at the root is dropped, so
        // "/../../a" gives "/a".
        for (part in requested.removePrefix("~").split("/", "\\"))
        {
            when (part)
            {
                "", "." -> {}
                ".." -> if (start.isNotEmpty()) start.removeAt(start.size - 1)
                else -> start.add(part)
            }
        }

        // An empty list gives "/".
        return "/" + start.joinToString("/")
    }

    private fun isVisible(virtualPath: String, file: File): Boolean
    {
        // The root itself is always visible, even in send mode.
        if (virtualPath == "/" || _transferType != FtpServer.Companion.TransferType.Send)
            return true

        // In send mode only the files chosen for the transfer, at the root, are served.
        return file.parentFile == _rootFolder && _fileNames.contains(file.name)
    }

    private inner class GsfFtpFile(private val _virtualPath: String) : FtpFile
    {
        // For example, "/a/b" maps to the file a/b under _rootFolder.
        private val _file: File =
            if (_virtualPath == "/") _rootFolder else File(_rootFolder, _virtualPath.removePrefix("/"))

        override fun getAbsolutePath() = _virtualPath

        override fun getName() = if (_virtualPath == "/") "/" else _virtualPath.substringAfterLast("/")

        override fun isHidden() = false

        // isDirectory, isFile and isReadable all go through doesExist, so a hidden entry looks
        // missing.
        override fun isDirectory() = doesExist() && _file.isDirectory

        override fun isFile() = doesExist() && _file.isFile

        override fun doesExist() = _file.exists() && isVisible(_virtualPath, _file)

        override fun isReadable() = doesExist() && _file.canRead()

        override fun isWritable(): Boolean
        {
            if (_readOnly)
                return false

            // For a file that is not there yet, write permission on its parent folder decides. A
            // file with no parent gives false.
            return if (_file.exists()) _file.canWrite() else _file.parentFile?.canWrite() == true
        }

        // The root can never be removed.
        override fun isRemovable() = !_readOnly && _virtualPath != "/" && doesExist() && _file.canWrite()

        override fun getOwnerName() = _user.name

        override fun getGroupName() = _user.name

        override fun getLinkCount() = if (_file.isDirectory) 3 else 1

        override fun getLastModified() = _file.lastModified()

        override fun setLastModified(time: Long) = !_readOnly && _file.setLastModified(time)

        // A folder, or a file that is not there, reports size 0.
        override fun getSize() = if (_file.isFile) _file.length() else 0L

        override fun getPhysicalFile(): Any = _file

        override fun mkdir() = !_readOnly && _file.mkdir()

        override fun delete() = isRemovable() && _file.delete()

        override fun move(destination: FtpFile?): Boolean
        {
            // Only GsfFtpFile destinations are accepted. The result is whatever renameTo returns.
            if (_readOnly || destination !is GsfFtpFile || !doesExist())
                return false

            return _file.renameTo(destination.getPhysicalFile() as File)
        }

        override fun listFiles(): List<FtpFile>?
        {
            // Gives null for plain files, and for folders that are missing or hidden.
            if (!isDirectory())
                return null

            // The prefix keeps the children of the root as "/name" rather than "//name".
            val prefix = if (_virtualPath == "/") "/" else "$_virtualPath/"
            // A null listing is treated as empty. The doesExist filter drops hidden entries, so in
            // send mode the root lists only the chosen files.
            return (_file.listFiles() ?: arrayOf())
                .sortedBy { it.name }
                .map { GsfFtpFile(prefix + it.name) }
                .filter { it.doesExist() }
        }

        override fun createOutputStream(offset: Long): OutputStream
        {
            if (!isWritable())
                throw IOException("No write permission: $_virtualPath")

            // Resumed uploads keep the first offset bytes and write from there.
            val randomAccessFile = RandomAccessFile(_file, "rw")
            // setLength cuts the file at the offset. An offset of 0 empties the file. With an
            // offset of 1000 on a 5000-byte file, the first 1000 bytes are kept and writing starts
            // there.
            randomAccessFile.setLength(offset)
            randomAccessFile.seek(offset)
            return Channels.newOutputStream(randomAccessFile.channel)
        }

        override fun createInputStream(offset: Long): InputStream
        {
            if (!isReadable())
                throw IOException("No read permission: $_virtualPath")

            val stream = FileInputStream(_file)
            // The first offset bytes are skipped, so a resumed download carries on from that
            // point.
            stream.channel.position(offset)
            return stream
        }

        // Equality and hashCode both use the physical file, so they agree.
        override fun equals(other: Any?) = other is GsfFtpFile && other._file == _file

        override fun hashCode() = _file.hashCode()
    }
}
