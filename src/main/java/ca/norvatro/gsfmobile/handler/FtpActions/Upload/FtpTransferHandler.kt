/*
 * Uploads a selection of exported files to an SFTP server, grouped by destination folder, then
 * deletes the local copies that were renamed. ftpTransfer checks that a server address is
 * configured and starts execute in the activity's lifecycle scope under ExceptionHandler. execute
 * filters the files by machine and groups them by their pwd key. It asks SftpTransfer which files
 * each folder already holds and keeps only new or larger ones. For each group it renames files,
 * writes a .gsfmobilelog summary, copies metadata into matching .gsfmobile databases, registers
 * the device with the portal and uploads. Renamed files collect in filesonFTP and go to
 * cleanUpFolder after all groups finish.
 */
package ca.norvatro.gsfmobile.handler.FtpActions.Upload

import android.app.ProgressDialog
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.icu.util.Calendar
import android.os.Build

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import ca.norvatro.gsfmobile.Metadata.MetadataDatabaseLite
import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.StorageManager
import ca.norvatro.gsfmobile.dataClass.File2Send
import ca.norvatro.gsfmobile.dataClass.File2SendCloud
import ca.norvatro.gsfmobile.ftp.SftpTransfer
import ca.norvatro.gsfmobile.handler.Exceptions.ExceptionHandler
import ca.norvatro.gsfmobile.handler.Lists.Files.FilesHandler
import ca.norvatro.gsfmobile.handler.MessageDialogHandler.Interface.IMessageDialogActions
import ca.norvatro.gsfmobile.log.ApplicationException
import ca.norvatro.gsfmobile.log.ExceptionManager
import ca.norvatro.gsfmobile.log.MessageDialog
import ca.norvatro.gsfmobile.settings.AppSettings
import ca.norvatro.gsfmobile.settings.CloudConnectionAndDownload

import java.io.File
import java.nio.file.Paths
import java.text.SimpleDateFormat
import java.time.ZoneId
import java.time.temporal.ChronoUnit

import kotlin.io.FileAlreadyExistsException
import kotlin.io.NoSuchFileException

import kotlinx.coroutines.launch

/**
 * The list passed at construction is kept by reference and read only when execute runs, so it sees
 * the list's contents at that moment.
 */
class FtpTransferHandler(files2ftp: ArrayList<File2SendCloud>) : AppCompatActivity() {
    private val _files2ftp = files2ftp
    /**
     * Day offset added to today's date in cleanUpFolder; because it is negative, it moves the age
     * cutoff into the past.
     */
    private var TIME_TO_KEEP_FILES = -30

    /**
     * Returns as soon as the coroutine is launched, so the transfer is not finished when the call
     * returns. selectedMachine is compared with the localized "all" string and with each file's
     * machineName.
     */
    fun ftpTransfer(selectedMachine: String, ctx : Context){

        /*
            1) On fetch la liste des fichiers sur le sftp
            2) on extrait la liste de fichiers non existants ou plus gros que celui déjà envoyé
            3) On génère le fichier de log et on l'ajoute à la liste des fichiers à envoyer
            4) On envoie la totalité des fichiers
            5) on nettoie le dossier d'exports

        */

        if (AppSettings.instance.ftpAddress == ""){
            // An empty address means no server is configured, so the dialog is shown and no
            // coroutine is started.
            MessageDialog.show(ctx, ctx.getString(R.string.ftp_unable_connect) + ":\n\n" +
                    ctx.getString(R.string.ftp_no_config), ctx.getString(R.string.ftp_transfer), ctx.getString(R.string.close))
            return
        }

        // Errors thrown by execute, including the ApplicationException from a failed upload, are
        // handled by ExceptionHandler under the transfer title.
        lifecycleScope.launch {
            ExceptionHandler.executeWithExceptionHandling(ctx.getString(R.string.ftp_transfer), ctx) {

                execute(selectedMachine, ctx)

            }
        }
    }

    private suspend fun execute(
        selectedMachine: String,
        ctx: Context,
    ){
        // 1
        val files2ftp = arrayListOf<File2SendCloud>()
        val filesonFTP = arrayListOf<File2Send>()
        // The list is sorted by title before filtering. With selectedMachine "M1", only entries
        // whose machineName is "M1" are kept, unless "all" is chosen.
        val filesToSend = _files2ftp.sortedBy { it.file.title }
        filesToSend.forEach {
            if (selectedMachine == ctx.getString(R.string.all) || it.machineName == selectedMachine) {
                files2ftp.add(it)
            }
        }

        // Indeterminate dialog shown while the server listings are fetched; it is dismissed before
        // uploads start.
        val progressDialogExport = ProgressDialog(ctx)

        progressDialogExport.setTitle(ctx.getString(R.string.searchFile))
        progressDialogExport.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        progressDialogExport.setProgressNumberFormat(null)
        progressDialogExport.setProgressPercentFormat(null)
        progressDialogExport.setCancelable(false)
        progressDialogExport.isIndeterminate = true
        progressDialogExport.show()

        // Upload dialog on a 0..100 scale; it switches to determinate only when the first group
        // begins uploading.
        val uploadDialogExport = ProgressDialog(ctx)

        uploadDialogExport.setTitle(ctx.getString(R.string.ftp_transfer))
        uploadDialogExport.max = 100
        uploadDialogExport.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        uploadDialogExport.setCancelable(false)
        uploadDialogExport.isIndeterminate = true

        // The finally block dismisses both dialogs on every exit path, including the early return
        // when nothing needs sending.
        try {
        // On récup la liste des fichiers à envoyer, par dossier
            val uMap = mutableMapOf<String?, MutableList<String>>()
            // Groups local paths by pwd, which also selects the server settings passed to
            // SftpTransfer for that group; a null pwd forms its own group.
            files2ftp.forEach { file ->
                uMap.getOrPut(file.pwd) { mutableListOf() }.add(file.file.path)
            }

        // 2 Extraction de la liste des fichiers à envoyer
            val sortedMap = mutableMapOf<String?, List<String>>()

            uMap.keys.forEach {
                val files = uMap[it]!!

                // The server listing is fetched once per group and reused for every file in that
                // group.
                val filesOnCurrentFTP = SftpTransfer.getFilesOnSFTPAsync(it)
                val filteredFiles = files.filter { it ->
                    val currentFile = File(it)
                    // A name with an 8-character first segment ending in .geogsf is compared under
                    // its post-rename name: first segment, username, second segment, plus a
                    // -Waypoint, -Tracklog or -Android suffix, in the export folder. For example,
                    // "12345678_A_x.geogsf" with username "u" becomes
                    // "12345678_u_A-Android.geogsf".
                    val title = if (currentFile.name.split("_")[0].length == 8 && currentFile.name.endsWith(".geogsf")) {
                        if (currentFile.name.endsWith("Waypoint.geogsf")) {
                            File(Paths.get(
                                StorageManager.exportPath,
                                currentFile.name.split("_")[0] + "_" + AppSettings.instance.username + "_" + currentFile.name.split("_")[1] + "-Waypoint.geogsf",
                            ).toAbsolutePath().toString())
                        } else if (currentFile.name.endsWith("Tracklog.geogsf")) {
                            File(Paths.get(
                                StorageManager.exportPath,
                                currentFile.name.split("_")[0] + "_" + AppSettings.instance.username + "_" + currentFile.name.split("_")[1] + "-Tracklog.geogsf",
                            ).toAbsolutePath().toString())
                        } else {
                            File(Paths.get(
                                StorageManager.exportPath,
                                currentFile.name.split("_")[0] + "_" + AppSettings.instance.username + "_" + currentFile.name.split("_")[1] + "-Android.geogsf",
                            ).toAbsolutePath().toString())
                        }
                    } else {
                        currentFile
                    }

                    // Si le fichier n'existe pas ou est plus gros, on l'envoie
                    val serverFile = filesOnCurrentFTP.find { file -> file.fileName.equals(title.name, ignoreCase = true) }

                    // A file is sent when it is absent on the server. Waypoint, log and .device
                    // files are always resent. Other files are resent only when the local length
                    // exceeds the server size: 2048 bytes against 1024 sends, equal sizes skip.
                    // File.length returns 0 for a missing predicted path.
                    val shouldSend = if (serverFile == null) true else {
                        when {
                            serverFile.fileName.endsWith("_waypoint.geogsf", ignoreCase = true) -> true
                            serverFile.fileName.endsWith(".gsfmobilelog", ignoreCase = true) -> true
                            serverFile.fileName.endsWith(".device", ignoreCase = true) -> true
                            title.length() > serverFile.fileSize -> true
                            else -> false
                        }
                    }
                    shouldSend
                }
                // Each group keeps its surviving paths in lexicographic order.
                sortedMap[it] = filteredFiles.sorted()
            }

        // Si aucun fichiers à envoyer
            var filesCount = 0
            sortedMap.forEach { entry ->
                filesCount += entry.value.count()
            }

            // The count covers every group. Zero means nothing is new, so the user is told and the
            // method returns before the metadata store or portal is touched and before
            // cleanUpFolder.
            if (filesCount == 0) {
                progressDialogExport.dismiss()
                MessageDialog.show(ctx, ctx.getString(R.string.nothing_to_send), ctx.getString(R.string.ftp_transfer), ctx.getString(R.string.close))
                return
            }

            progressDialogExport.dismiss()

            uploadDialogExport.show()

            var i = 0

        // Envoie des fichiers !
            val database = MetadataDatabaseLite.getInstance(ctx, Paths.get(StorageManager.exportPath, "metadata").toString())
            val metadata = database.getValues()
            val device = Build.MANUFACTURER + " " + Build.MODEL

            database.insertValues(AppSettings.instance.portalUser, AppSettings.instance.username, device, "1.2.14")

            // Groups are processed one after another; an upload failure throws and stops the
            // remaining groups.
            sortedMap.forEach { entry ->
                val stringList = entry.value
                // Paths ending in "journal" are excluded from renaming, logging and upload.
                val fichiersCouranteNetoyage = stringList.filter { !it.endsWith("journal") }
                val fichiersCouranteLog = mutableListOf<File2Send>()

                fichiersCouranteNetoyage.forEach {
                    val fCurrent = File(it)
                    try {
                        // renameGSFFile returns the File2Send for the renamed file. Only files
                        // that reach here go into the log, the upload list and filesonFTP for
                        // later cleanup.
                        val currentFile = FilesHandler.renameGSFFile(fCurrent)

                        fichiersCouranteLog.add(currentFile)
                        filesonFTP.add(currentFile)
                    } catch (_: FileAlreadyExistsException) {
                        // If renaming throws FileAlreadyExistsException, the existing target path
                        // is rebuilt with the same naming rule used for the server comparison, and
                        // that file is deleted. The current file is then neither logged nor
                        // uploaded in this run.
                        val exportName = if (fCurrent.name.endsWith("Waypoint.geogsf")) {
                            Paths.get(
                                StorageManager.exportPath,
                                fCurrent.name.split("_")[0] + "_" + AppSettings.instance.username + "_" + fCurrent.name.split("_")[1] + "-Waypoint.geogsf",
                            ).toAbsolutePath().toString()
                        } else if (fCurrent.name.endsWith("Tracklog.geogsf")) {
                            Paths.get(
                                StorageManager.exportPath,
                                fCurrent.name.split("_")[0] + "_" + AppSettings.instance.username + "_" + fCurrent.name.split("_")[1] + "-Tracklog.geogsf",
                            ).toAbsolutePath().toString()
                        } else {
                            Paths.get(
                                StorageManager.exportPath,
                                fCurrent.name.split("_")[0] + "_" + AppSettings.instance.username + "_" + fCurrent.name.split("_")[1] + "-Android.geogsf",
                            ).toAbsolutePath().toString()
                        }
                        File(exportName).delete()
                    }catch (_: NoSuchFileException) {
                    }
                }

                // 3) On construit le fichier de log
                val sdf = SimpleDateFormat("yyyy_MM_dd_HH_mm_ss")
                val uploadFileList = mutableListOf<File2Send>()
                // Each group gets its own log file, named from the app name, a timestamp to the
                // second and the username.
                val path = Paths.get(StorageManager.exportPath, ctx.getString(R.string.app_name) + "_" + sdf.format(Calendar.getInstance().time) + "_" + AppSettings.instance.username + ".gsfmobilelog")
                val logFile = File(path.toAbsolutePath().toString())
                fichiersCouranteLog.forEach {
                    // One line per renamed file: its title and size separated by "; ".
                    logFile.appendText(it.title + "; " + it.size.toString() + "\n")
                }
                // A null key falls back to the configured client name for the "Cloud" line.
                val clientNameFtp = if (entry.key == null) AppSettings.instance.clientNameFtp else entry.key.toString()

                logFile.appendText(sdf.format(Calendar.getInstance().time).toString() + "\n")
                logFile.appendText(AppSettings.instance.username + "\n\n")
                logFile.appendText("Cloud :\n " + clientNameFtp + "\n\n")
                logFile.appendText("Fichiers envoyés:\n")

                //On ajoute le fichier de log à la liste des fichiers à envoyer
                uploadFileList.addAll(fichiersCouranteLog)
                // The log is uploaded only for groups with a non-null key; it is deleted locally
                // after the upload in either case.
                if (entry.key != null) {
                    uploadFileList.add(File2Send(logFile.name, logFile.path, logFile.length().toFloat(), false))
                }

                //Géo GSF
                val geoGsfs = entry.value.filter { !it.endsWith("journal")}.map { File(it) }
                for (geoGsfF in geoGsfs) {
                    // Only paths ending in _export.geogsf get metadata. Each one writes to a
                    // sibling database with the same base name and a .gsfmobile extension.
                    if (!geoGsfF.path.endsWith("_export.geogsf")) {
                        continue
                    }

                    // Add the metadatas
                    val metadataDatabase = MetadataDatabaseLite.getInstance(ctx, Paths.get(StorageManager.exportPath, "metadata").toString())
                    val metadata = metadataDatabase.getValues()

                    // openOrCreateDatabase creates the .gsfmobile file if it does not exist yet.
                    val database: SQLiteDatabase = SQLiteDatabase.openOrCreateDatabase(geoGsfF.path.substringBeforeLast('.') + ".gsfmobile", null)
                    try {
                        database.execSQL("CREATE TABLE IF NOT EXISTS Metadata (\n" +
                                "    `key` TEXT NOT NULL,\n" +
                                "    value TEXT NOT NULL\n" +
                                ");")
                        // Each key/value pair of every row returned by getValues becomes one
                        // insert into the Metadata table.
                        metadata.forEach { m ->
                            m.forEach { (k, v) ->
                                database.execSQL("INSERT OR REPLACE INTO Metadata (`key`, value) VALUES (?, ?);", arrayOf(k, v))
                            }
                        }

                    } catch (e: Exception) {
                        // Metadata write failures are only printed and do not stop the group's
                        // upload.
                        e.printStackTrace()
                    } finally {
                        database.close()
                    }
                }
                // S'ajout au portail
                var downloadAndConnect = CloudConnectionAndDownload(AppSettings.instance.portalUser, AppSettings.instance.portalPassword)
                var access_token = downloadAndConnect.getAccessToken()
                var pwdLogin = downloadAndConnect.getPWDLogin(access_token)
                downloadAndConnect.sendNewDeviceFile(pwdLogin)

                try {
                    uploadDialogExport.isIndeterminate = false
                    val fileNamesList = uploadFileList.map { it.path }
                    // The callback maps per-group progress onto the overall bar, where i is 100
                    // times the number of finished groups. With 4 groups, progress 50 in the third
                    // gives (50 + 200) / 4 = 62.
                    SftpTransfer.uploadFilesAsync(
                        ftpSettings = entry.key,
                        files = fileNamesList,
                        callback = { progress ->
                            val x = i
                            val z = ((progress + x) / sortedMap.size)
                            uploadDialogExport.setProgress(z)
                        }
                    )

                }catch (e : Exception)
                {
                    // Any upload failure becomes an ApplicationException with the transfer error
                    // text, plus the original message on a new line when it has one.
                    throw ApplicationException(ctx.getString(R.string.transfer_error) + "." + (if (!e.message.isNullOrEmpty()) "\n" + e.message else ""))
                }

                // Advances the offset by a full group's 100 before the next group.
                i += 100
                logFile.delete()

            }


            // Reached only after every group has uploaded.
            MessageDialog.show(ctx, ctx.getString(R.string.operation_completed), ctx.getString(R.string.ftp_transfer), ctx.getString(R.string.close))

        } finally {
            progressDialogExport.dismiss()
            uploadDialogExport.dismiss()
        }

        // On efface les fichiers !
        cleanUpFolder(filesonFTP)
    }

    /**
     * Deletes local files renamed during this transfer, choosing them by name suffix or by the
     * date encoded in the name.
     */
    private fun cleanUpFolder(files2ftp: ArrayList<File2Send>){

        // Nettoyage des vieux fichiers
        // Parcourir tous les fichiers
        files2ftp.forEach {
            // A fresh calendar is created for each file, so the cutoff offset is applied once per
            // file.
            val currentDate = Calendar.getInstance()

            if(it.title.endsWith("AndroidWaypoint.geogsf") && it.title.endsWith("AndroidTracklog.geogsf") && it.title.endsWith("Android.geogsf")) {
                val fileToDelete = File(it.path)
                fileToDelete.delete()
            }

            else if(it.title.endsWith("log")) {
                // Names ending in "log", which include the .gsfmobilelog summaries, are deleted
                // with no age check.
                val fileToDelete = File(it.path)
                val test = fileToDelete.delete()
            }

            else if(it.title.endsWith("journal")) {
                // Journal files are also deleted regardless of age.
                val fileToDelete = File(it.path)
                val test = fileToDelete.delete()
            }

            else{

                try {
                    // Remaining names are dated by their leading segments: a 4-character first
                    // segment means year_month_day, and an 8-character one means a compact
                    // year-month-day.
                    val size = it.title.split("_")
                    if(size[0].length == 4) {
                        // With 30 days kept, a file dated 31 days ago gives diff 1 and is deleted.
                        // One dated 30 days ago gives 0 and stays.
                        val date = SimpleDateFormat("yyyy_MM_dd").parse(size[0] + "_" + size[1] + "_" + size[2])
                        // For example, with -30 the cutoff is 30 days before today.
                        currentDate.add(Calendar.DAY_OF_YEAR, TIME_TO_KEEP_FILES)
                        val diff =
                            ChronoUnit.DAYS.between(date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate(), currentDate.time.toInstant().atZone(ZoneId.systemDefault()).toLocalDate())
                        if (diff > 0) {
                            val fileToDelete = File(it.path)
                            fileToDelete.delete()
                        }
                    }
                    else if(size[0].length == 8) { // Tous les fichiers AndroidWaypoint, AndroidTracklog et Android
                        // Renamed Android, AndroidWaypoint and AndroidTracklog exports with an
                        // 8-character prefix are deleted with no age check.
                        if (it.title.endsWith("AndroidWaypoint.geogsf") || it.title.endsWith("AndroidTracklog.geogsf") || it.title.endsWith("Android.geogsf")) {
                            val fileToDelete = File(it.path)
                            fileToDelete.delete()
                        }
                        else {
                            val date = SimpleDateFormat("yyyyMMdd").parse(size[0] + "}")
                            // Same cutoff rule as the year_month_day branch: the file is removed
                            // only when its date falls strictly before the cutoff.
                            currentDate.add(Calendar.DAY_OF_YEAR, TIME_TO_KEEP_FILES)
                            val diff =
                                ChronoUnit.DAYS.between(date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate(), currentDate.time.toInstant().atZone(ZoneId.systemDefault()).toLocalDate())
                            if (diff > 0) {
                                val fileToDelete = File(it.path)
                                fileToDelete.delete()
                            }
                        }
                    }
                }catch (e: Exception){
                    // A name that fails to parse or has too few segments is logged and skipped, so
                    // cleanup continues with the remaining files.
                    ExceptionManager.logException("Error while deleting file ${it.title}", e)
                }
            }
        }

    }
}
