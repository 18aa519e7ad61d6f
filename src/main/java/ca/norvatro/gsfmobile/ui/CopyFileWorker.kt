/*
 * Copies a chosen file into the directory at sendData.path, then updates the UI on the main
 * thread. A path whose first segment before the colon is "primary" is resolved against
 * StorageManager.storagePath; any other path goes through FilesHandler.getFileFromUri. A file
 * without an extension is rejected with WrongPathToast. Large apk files are moved rather than
 * copied, and the progress bar is hidden whichever branch runs.
 */
package ca.norvatro.gsfmobile.ui

import android.net.Uri

import ca.norvatro.gsfmobile.StorageManager
import ca.norvatro.gsfmobile.handler.Lists.Files.FilesHandler

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.file.Paths

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CopyFileWorker(private val uri: Uri, private val sendData: SendData) {
    suspend fun run() {
        // For /primary:Download/a.txt, substringBefore gives /primary and split gives ["",
        // "primary"], so index 1 matches.
        val globalFile =
            if (uri.path?.substringBefore(":")?.split("/")?.get(1) == "primary") {
                val globalPath = StorageManager.storagePath
                // For that same path this yields Download/a.txt, which is then joined to the
                // storage root.
                val relPath = File(uri.path).absolutePath.split(":")[1].toString() //relative path
                File(Paths.get(globalPath, relPath).toAbsolutePath().toString())
            } else {
                FilesHandler.getFileFromUri(sendData.applicationContext, uri)!!
            }

        if (globalFile.extension != "") {        //if empty extension -> not a file
            // A last segment such as primary:a.txt becomes a.txt; otherwise the resolved file's
            // own name is used.
            val nameFile =
                if (File(uri.path).name.startsWith("primary")) {
                    File(uri.path).name.split(":")[1].toString() //relative path
                } else {
                    globalFile.name
                }
            val fileSize = globalFile.length()
            // An apk of 5242880 bytes or more is moved, so the source no longer exists afterwards.
            if (globalFile.extension == "apk" && fileSize >= 5242880L) {
                File(
                    Paths.get(
                        sendData.path,
                        nameFile
                    ).toAbsolutePath().toString()
                ).also { destinationFile ->
                    if (!globalFile.renameTo(destinationFile)) {    //move File to inner storage
                        // When renameTo fails, copying with overwrite and then deleting still
                        // moves the file.
                        globalFile.copyTo(destinationFile, overwrite = true)
                        globalFile.delete()
                    }
                }
            } else {
                (FileInputStream(globalFile).use { inp ->
                    (FileOutputStream(
                        File(
                            Paths.get(
                                sendData.path,
                                nameFile
                            ).toAbsolutePath().toString()
                        )
                    ).use { outp ->
                        val buffer = ByteArray(1024)
                        var length: Int?
                        while (inp.read(buffer).also { i -> length = i } > 0) {
                            length?.let { outp.write(buffer, 0, it) }
                        }
                    })
                })
            }

            withContext(Dispatchers.Main) {
                RefreshExportableFiles(sendData).run()
            }
        } else {    //selected path isn't correct
            withContext(Dispatchers.Main) {
                WrongPathToast(sendData).run()
            }
        }
        // Runs after either branch, so the progress bar is hidden both after a copy and after a
        // rejected path.
        withContext(Dispatchers.Main) {
            HideSendProgress(sendData).run()
        }
    }
}
