/*
 * Finds, filters, groups, copies, moves and deletes the app's local files, and routes each
 * finished download to the handler for its type. All logic sits in the companion object, so
 * callers use it without an instance; three of its methods fulfil the IFilesComplexFunctionWrapper
 * interface. Most methods build paths from StorageManager folders (map, export, import, storage)
 * and match files by extension or by underscore-separated name segments. There is no mutable state
 * of its own. The caller-owned lists passed to getMachinesFile are cleared and refilled, and
 * processFileAfterDownload only registers a completion listener, so its work runs later, when the
 * transfer reports completion.
 */
package ca.norvatro.gsfmobile.handler.Lists.Files

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.util.Log

import androidx.core.content.FileProvider

import ca.norvatro.gsflibrary.ShakeDatabaseLite
import ca.norvatro.gsfmap.GsfMap
import ca.norvatro.gsfmap.geogsf.GeoGsfManager
import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.StorageManager
import ca.norvatro.gsfmobile.dataClass.DownloadSftpFile
import ca.norvatro.gsfmobile.dataClass.File2Send
import ca.norvatro.gsfmobile.dataClass.File2SendCloud
import ca.norvatro.gsfmobile.dataClass.ZippedFiles
import ca.norvatro.gsfmobile.ftp.FileTransferDownload
import ca.norvatro.gsfmobile.ftp.PortailMetadataManager
import ca.norvatro.gsfmobile.ftp.PortailMetadataManager.Companion.getCorrespondingDevice
import ca.norvatro.gsfmobile.ftp.TransferManager
import ca.norvatro.gsfmobile.handler.Lists.EditableListInput.EditableListInputHandler
import ca.norvatro.gsfmobile.handler.Lists.Files.Interface.IFilesComplexFunctionWrapper
import ca.norvatro.gsfmobile.handler.Transfers.WifiConfigHandler
import ca.norvatro.gsfmobile.log.ExceptionManager
import ca.norvatro.gsfmobile.log.LogManager
import ca.norvatro.gsfmobile.log.MessageDialog
import ca.norvatro.gsfmobile.settings.AppSettings

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.text.ParseException
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import java.util.logging.Level
import java.util.zip.ZipInputStream

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FilesHandler {
    /**
     * Implementing the wrapper interface on the companion lets the same static helpers be passed
     * where an IFilesComplexFunctionWrapper is expected.
     */
    companion object :
        IFilesComplexFunctionWrapper {
        /**
         * The folder keywords are compared against the third slash-separated segment of a URI path
         * in getFileFromUri.
         */
        const val PRIMARY_FOLDER_KEYWORD = "primary"
        const val MEDIA_STORE_FOLDER_KEYWORD = "msf"
        const val PROVIDER_KEYWORD = ".provider"
        const val AUDIO_FOLDER_KEYWORD = "audio"
        const val IMAGE_FOLDER_KEYWORD = "image"
        const val VIDEO_FOLDER_KEYWORD = "video"
        const val DOCUMENT_FOLDER_KEYWORD = "document"
        const val DOWNLOAD_FOLDER_KEYWORD = "download"
        /**
         * The extension constants keep their leading dot because they are matched against
         * ".${file.extension}" or with endsWith.
         */
        const val PWD_EXTENSION = ".pwd"
        const val GEO_EXTENSION = ".geo"
        const val GEOPDF_EXTENSION = ".geopdf"
        const val LIST_EXTENSION = ".list"
        const val SHAPE_FILE_EXTENSION = ".shapefile"
        const val GSFMOBILE_EXTENSION = ".gsfmobile"
        const val GPX_EXTENSION = ".GPX"
        const val TILES_EXTENSION = ".tiles"
        const val GEOGSF_EXTENSION = ".geogsf"
        const val APK_EXTENSION = ".apk"
        const val WIFI_EXTENSION = ".wifi"
        const val BASEMAP_EXTENSION = ".basemap"
        const val PDF_EXTENSION = ".pdf"
        const val GSFLOG_DB_EXTENSION = ".gsflogdb"

        /**
         * The format constants have no dot because they are compared with File.extension, which
         * excludes it.
         */
        const val APK_FORMAT = "apk"
        const val PDF_FORMAT = "pdf"
        const val WIFI_FORMAT = "wifi"

        fun getFileFromPath(path: String) : File {
            return File(path).also {
                it.name
                it.path
            }
        }

        /**
         * Returns null when the path is not a readable directory; callers that add !! will throw
         * in that case.
         */
        fun getFilesFromFolder(fileDirectory : String) : Array<File>? {
            return File(fileDirectory).listFiles()
        }

        /**
         * The lazy group stops at the first "_export", so a name of the form
         * 4digits_2digits_2digits_7_boat_export yields "boat"; names without that prefix and
         * suffix give null.
         */
        fun extractName(fileName: String): String? {
            val regex = """\d{4}_\d{2}_\d{2}_\d+_(.*?)_export""".toRegex()
            val matchResult = regex.find(fileName)
            return matchResult?.groupValues?.get(1)
        }

        /**
         * Takes the first four-digit, two-digit, two-digit triple followed by "_" and turns its
         * underscores into dashes for LocalDate.parse, which throws DateTimeParseException if the
         * digits do not form a real date.
         */
        fun extractDate(fileName: String): LocalDate? {
            val regex = """(\d{4}_\d{2}_\d{2})_""".toRegex()
            val matcher = regex.find(fileName)
            return matcher?.groupValues?.get(1)?.replace("_", "-")?.let { LocalDate.parse(it) }
        }

        /**
         * Keeps only files whose extractName result contains nameFilter; files whose names don't
         * fit the export pattern are dropped rather than kept.
         */
        fun getFilteredFilesInFolder(fileArr: Array<File>, nameFilter : String) : Array<File> {
            val listWithoutAllProvid = arrayListOf<File>().apply {
                for (file in fileArr) {
                    val fileName = file.name
                    val nameExtractedFromName = extractName(fileName)
                    if (nameExtractedFromName != null && nameExtractedFromName.contains(nameFilter)) {
                        add(file)
                    }
                }
            }

            return listWithoutAllProvid.toTypedArray()
        }

        /**
         * Journal files are skipped, and files without a parsable date rank as LocalDate.MIN, so
         * they win only if no dated file remains; an empty or all-journal array makes the !!
         * throw.
         */
        fun getLatestUpdatedFileInList(fileArr: Array<File>) : File {
            val listWithoutAllProvid = arrayListOf<File>().apply {
                fileArr.forEach {
                    if (!it.name.contains("gsfmobile-journal")) {
                        add(it)
                    }
                }
            }
            return listWithoutAllProvid.maxByOrNull {
                extractDate(it.name) ?: LocalDate.MIN
            }!!
        }

        /**
         * Ranks by File.lastModified, not by creation time; an empty array makes the !! throw.
         */
        fun getLatestCreatedFile(fileArr: Array<File>): File {
            return fileArr.maxByOrNull { it.lastModified() }!!
        }

        /**
         * A getter, so each access builds a fresh array that callers may change without affecting
         * later reads.
         */
        val filtersForSendActivity : Array<String>
        get() {
            return arrayOf(GEOGSF_EXTENSION, GSFLOG_DB_EXTENSION, LIST_EXTENSION, APK_EXTENSION,
                GEO_EXTENSION, GEOPDF_EXTENSION, PWD_EXTENSION,
                TILES_EXTENSION, BASEMAP_EXTENSION,	PDF_EXTENSION, WIFI_EXTENSION, GSFMOBILE_EXTENSION)
        }

        val filtersForSendActivityGSFMaps : Array<String>
        get() {
            return arrayOf(BASEMAP_EXTENSION, GEOPDF_EXTENSION)
        }

        /**
         * Matching is case-sensitive, so "a.GEO" is not found by ".geo"; the !! throws when the
         * folder cannot be listed. Each match becomes a File2Send with its byte length as a Float
         * and false as the fourth argument.
         */
        fun getFilesFromFolderWithFilters(fileDirectory : String, filters : Array<String>) : ArrayList<File2Send> {
            val fileArray = getFilesFromFolder(fileDirectory)!!
            val files2Sync = arrayListOf<File2Send>()
            for (i in fileArray.indices) {
                val extensionOfFile = ".${fileArray[i].extension}"
                if (filters.contains(extensionOfFile)) {
                    val title = fileArray[i].name //ENG : Title
                    val pathValue = fileArray[i].path
                    val size = fileArray[i].length().toFloat()
                    val file = File2Send(title, pathValue, size, false)
                    files2Sync.add(file)
                }
            }
            return files2Sync
        }

        /**
         * Folders and filter arrays are paired by index; a folder without a matching filter array
         * gets an empty one and contributes no files.
         */
        fun getFilesFromManyFoldersWithFilters(fileDirectories : List<String>, filters : Array<Array<String>>) : ArrayList<File2Send> {
            return ArrayList<File2Send>().apply {
                fileDirectories.forEachIndexed { index, s ->
                    addAll(getFilesFromFolderWithFilters(s, filters.getOrElse(index) { emptyArray() }))
                }
            }
        }

        /**
         * Uses the text after the last dot, so "map.v2.basemap" gives "basemap" and a title with
         * no dot gives the whole title.
         */
        fun getFormatOfFile(file2Send : File2Send) : String {
            return file2Send.title.substringAfterLast(delimiter = ".")
        }

        fun getTitleOfFile(file2Send: File2Send) : String {
            return file2Send.title
        }

        /**
         * Downloads are always resolved inside StorageManager.mapPath using only the remote file
         * name.
         */
        fun getPathValue(sftpFile : DownloadSftpFile) : String {
            val downloadFilePath = Paths.get(StorageManager.mapPath, sftpFile.file.fileName)
            return downloadFilePath.toAbsolutePath().toString()
        }

        fun getFilePath(pathStr : String) : Path {
            return Paths.get(pathStr)
        }

        fun getFileSize(file : File) : Long {
            return file.length()
        }

        fun getFilePathFromDownSftpFile(sftpFile: DownloadSftpFile) =
            getFilePath(getPathValue(sftpFile))

        fun getAllPossibleGroups(mapOfGroupedFiles : Map<String, List<File2Send>>) : List<String> {
            return mapOfGroupedFiles.keys.toList()
        }

        fun getGroupFromSpecifiedFileType(mapOfGroupedFiles : Map<String, List<File2Send>>, nameOfFormat : String) : List<File2Send>? {
            return mapOfGroupedFiles[nameOfFormat]
        }

        /**
         * Keeps only downloads whose target path under mapPath already exists, which lets callers
         * tell which remote files are already present locally.
         */
        fun getAllExistingFiles(arrayList : ArrayList<DownloadSftpFile>) : ArrayList<File> {
            return ArrayList<File>().apply {
                arrayList.forEach {
                    val filePath = getFilePath(getPathValue(it))
                    if (fileAlreadyExistsWithinLocalPath(filePath)) {
                        add(File(getPathValue(it)))
                    }
                }
            }
        }

        fun getAbsolutePathOfFileFrom(file : File) = file.absolutePath

        fun getDownloadFile(fileName : String) : File {
            val downloadFilePath = Paths.get(StorageManager.mapPath, fileName)
            return File(downloadFilePath.toAbsolutePath().toString())
        }

        /**
         * Each week string must be "dd MMM yyyy - dd MMM yyyy" in the device locale's month names;
         * a bad date throws ParseException and a missing " - " separator throws an index error.
         */
        @Throws(ParseException::class)
        fun getFilesGroupedByWeek(
            week2Show: ArrayList<String>,
            files: Array<File>,
            machineName: String
        ): Map<String, List<File>> {
            val format = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())

            //Map that will contain the results
            val groupedFiles =
                mutableMapOf<String, MutableList<File>>() // "week" as key, list of files as the map value

            //Change list of String to list of range
            val mutListOfWeeks: MutableList<Pair<String, Pair<Calendar, Calendar>>> = ArrayList()

            // The original week string is kept as the map key, so results line up with the labels
            // the caller supplied.
            week2Show.forEach { week ->

                //Change string to map entry (date start, date end)
                var sdkDates = week.split(" - ")
                val dateFrom = Calendar.getInstance().apply {
                    time = format.parse(sdkDates[0])!!
                }
                val dateTo = Calendar.getInstance().apply {
                    time = format.parse(sdkDates[1])!!
                }

                mutListOfWeeks.add(Pair(week,Pair(dateFrom, dateTo)))

            }

            // we display week by week
            mutListOfWeeks.forEach { groupedFiles[it.first] = mutableListOf() }

            //We look for machine name, without the name of the project ; we will look for it in the file name
            val keyDateFormat = SimpleDateFormat("yyyy_MM_dd", Locale.getDefault())
            // The last dash splits the machine name; the parts are joined by "_" and spaces become
            // underscores, so "Vessel 1 - Proj" becomes "Vessel_1_Proj" before the contains check
            // below.
            val indexOfSepMachineName = machineName.lastIndexOf("-")
            val machineNameForFilter =
                if (indexOfSepMachineName != -1) machineName.substring(
                    0,
                    indexOfSepMachineName
                ).trimEnd() + "_" + machineName.substring(indexOfSepMachineName + 1).trimStart()
                else machineName
            val formattedMachineName = machineNameForFilter.replace(" ", "_")

            // Only the .gsflogdb files are kept
            val filteredListFile = files.filter { !it.isDirectory && it.name.endsWith(GSFLOG_DB_EXTENSION) }

            // File names are expected as yyyy_MM_dd_machine.gsflogdb; names with fewer than three
            // underscore parts or an unparsable date are skipped silently.
            for (file in filteredListFile) {
                val filename = file.name
                val nameParts = filename.split("_")
                if (nameParts.size < 3) continue
                val dateOfACertainFile = try {
                    keyDateFormat.parse(nameParts[0] + "_" + nameParts[1] + "_" + nameParts[2])
                } catch (e: ParseException) {
                    continue
                }
                // Rejoins every part from index 3 and cuts at the first dot, so
                // "x_y_z_Vessel_1_Proj.gsflogdb" yields "Vessel_1_Proj".
                val machineNameOfACertainFile =
                    nameParts.slice(3..<nameParts.size).joinToString("_").split(".")[0]

                // Both comparisons are strict, so a file dated exactly on a week's parsed start or
                // end day matches none of them. A file that falls in overlapping ranges is added
                // to each.
                mutListOfWeeks.forEach { pair ->
                    //Checks if the file is in between the week check
                    if (dateOfACertainFile.after(pair.second.first.time) && dateOfACertainFile.before(
                            pair.second.second.time
                        ) && machineNameOfACertainFile.contains(formattedMachineName)
                    ) {
                        groupedFiles[pair.first]?.add(file)
                    }
                }
            }

            // Weeks with no matching file still appear with an empty list, since every key was
            // created earlier.
            return groupedFiles
        }

        /**
         * The authority string must match a FileProvider declared by the app, otherwise
         * FileProvider throws IllegalArgumentException.
         */
        override fun getUriFromFile(
            context : Context,
            apk : File
        ) = FileProvider.getUriForFile(context, "ca.norvatro.gsfmobile.provider", apk)

        /**
         * Keeps only .basemap downloads. When metadata and a matching device are both present, the
         * list is narrowed to basemaps whose name without extension equals an allowed basemap
         * name, ignoring case; an empty allowed list then leaves nothing. With no metadata or no
         * device, every basemap is returned.
         */
        fun getFilteredDownloadSftpFileMutableList(metadata : PortailMetadataManager.Companion.Metadata?, sftpFile : ArrayList<DownloadSftpFile>) : MutableList<DownloadSftpFile> {

            //Filter only the basemaps
            val basemaps: MutableList<DownloadSftpFile> =
                sftpFile.filter { it.file.fileName.endsWith(BASEMAP_EXTENSION) }.toMutableList()

            // Put device metadata if possible, and get basemap permitted
            if (metadata != null) {
                val devices = metadata.getCorrespondingDevice()
                if (devices != null) {
                    val baseMapPermission = metadata.getAllowedBasemaps(devices)
                    basemaps.apply {
                        val newBasemap : MutableList<DownloadSftpFile> = ArrayList()

                        // Names are compared one by one, and break stops after the first match so
                        // a basemap is added at most once.
                        forEach { p ->
                            // If the basemap is authorized, it will be added to the list of basemaps
                            //  that will be shown to the user
                            if (!baseMapPermission.isEmpty()){
                                for (basemap in baseMapPermission){
                                    if (basemap.name.equals(File(p.file.fileName).nameWithoutExtension, ignoreCase = true)) {
                                        newBasemap.add(p)
                                        break
                                    }
                                }
                            }
                        }
                        // The filtered result replaces the contents of the same list object that
                        // is returned below.
                        basemaps.clear()
                        basemaps.addAll(newBasemap)
                    }
                }
            }

            return basemaps
        }

        /**
         * Reads the segment before the colon: "/tree/primary:Docs/a.geo" splits to ["", "tree",
         * "primary"], so it maps to storagePath plus "Docs/a.geo". For other keywords, the text
         * after the colon is appended to a MediaStore content URI and the DATA column is queried.
         */
        fun getFileFromUri(context: Context, uri: Uri): File? {
            val uriPath = uri.path ?: return null

            with(context) {
                val parts = uriPath.substringBefore(":").split("/")
                if (parts.getOrNull(2) == PRIMARY_FOLDER_KEYWORD) {
                    // The path is split on ":" again here, so only the text between the first and
                    // second colon is kept.
                    return File(
                        Paths.get(
                            StorageManager.storagePath,
                            File(uri.path).absolutePath.split(":")[1]
                        ).toAbsolutePath().toString()
                    )
                }

                val folderType = parts.getOrNull(2) ?: return null
                // The msf and document keywords both resolve to the external Files collection; an
                // unknown keyword returns null.
                val baseUri = when (folderType) {
                    MEDIA_STORE_FOLDER_KEYWORD -> MediaStore.Files.getContentUri("external")
                    AUDIO_FOLDER_KEYWORD -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    IMAGE_FOLDER_KEYWORD -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    VIDEO_FOLDER_KEYWORD -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    DOCUMENT_FOLDER_KEYWORD -> MediaStore.Files.getContentUri("external")
                    DOWNLOAD_FOLDER_KEYWORD -> MediaStore.Downloads.EXTERNAL_CONTENT_URI
                    else -> return null
                }
                val fileUri = Uri.withAppendedPath(baseUri, uriPath.substringAfter(":"))
                contentResolver.query(fileUri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)
                    ?.use { cursor ->
                        if (cursor.moveToFirst()) {
                            // Only the first row is used; an empty cursor or a failed query falls
                            // through to null.
                            return File(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)))
                        }
                    }
            }
            return null
        }


        /**
         * Both caller lists are cleared and refilled: files2ftp receives every qualifying file
         * from the export and import folders, and machineList receives one entry per machine plus
         * a leading "all" entry.
         */
        fun getMachinesFile(
            files2ftp: ArrayList<File2SendCloud>,
            machineList: ArrayList<File2SendCloud>,
            ctx: Context
        ): List<File2SendCloud> {
            files2ftp.clear()

            machineList.clear()
            val files = ArrayList<File>()
            val file = File(Paths.get(StorageManager.exportPath).toAbsolutePath().toString())

            files.addAll(file.listFiles())
            val fileImport = File(Paths.get(StorageManager.importPath).toAbsolutePath().toString())
            files.addAll(fileImport.listFiles())
            files.forEach { file ->
                //This prevents from reading if it's a trashed file
                if (file.name.startsWith(".trashed", ignoreCase = true)) return@forEach
                //TEST IF LINK
                val test = if(file.path.endsWith("gsflogdb")) {
                    // For .gsflogdb files, the stored pwd text is kept only if its first line and
                    // second line equal the fixed expected values; anything else, or a missing
                    // value, becomes null and is attached as the entry's third field.
                    ShakeDatabaseLite.getInstance(ctx, file.path).getPWD().let { pwd ->
                        if (pwd == null || pwd.split("\n").firstOrNull().isNullOrEmpty()) null
                        else if (pwd.split("\n")[0] != "storage-account.example" || pwd.split("\n").getOrNull(1) != "22") null
                        else pwd
                    }
                }
                else null
                // Only .geogsf, .gsflogdb, .logpkg and .log files that are not directories are
                // kept.
                if ((!file.isDirectory) and (file.name.endsWith(GEOGSF_EXTENSION) or file.name.endsWith(
                        GSFLOG_DB_EXTENSION
                    ) or file.name.endsWith(".logpkg") or (file.name.endsWith(".log")))
                ) {
                    if (file.name.endsWith(".log")) {
                        // A .log name is cut at its last underscore, so "pump_3.log" gives "pump";
                        // without an underscore the whole name, extension included, is used.
                        val machineName = if (file.name.contains("_")) file.name.take(
                            file.name.lastIndexOf("_")
                        ) else file.name
                        val file2Send =
                            File2Send(file.name, file.path, file.length().toFloat(), true)

                        files2ftp.add(File2SendCloud(file2Send, machineName, test))
                    } else if (file.name.endsWith(GEOGSF_EXTENSION) && file.name.split("_")[0].length == 4) {
                        val machineName = file.nameWithoutExtension.split("_")
                        val file2Send =
                            File2Send(file.name, file.path, file.length().toFloat(), true)
                        files2ftp.add(File2SendCloud(file2Send, machineName.slice(3..<machineName.size).joinToString("_"), test))
                    } else if (file.name.endsWith(GEOGSF_EXTENSION) && file.name.split("_")[0].length == 8) {
                        val file2Send =
                            File2Send(file.name, file.path, file.length().toFloat(), true)

                        files2ftp.add(File2SendCloud(file2Send, "GSFNav_Android", test))
                    } else if (!file.name.endsWith(GEOGSF_EXTENSION)) {

                        val infoTracklog =
                            ShakeDatabaseLite.getInstance(ctx, file.path).getInfoFromTracklogFile(file.path)!!
                        val machineName = infoTracklog.MachineName
                        val file2Send =
                            File2Send(file.name, file.path, file.length().toFloat(), true)

                        files2ftp.add(File2SendCloud(file2Send, machineName, test))
                    }
                }
            }


            // Keeps a single entry per machine name, skipping log files and line, waypoint and polygon entries
            val finished = arrayListOf<String>()
            for(it in files2ftp){
                // Paths ending in "log" (the .log files) are left out of the machine list but stay
                // in files2ftp.
                if(!it.file.path.endsWith("log")){
                    // The first entry seen for a machine name wins; names containing "_" are
                    // skipped when the text after the first underscore contains "line", "waypoint"
                    // or "polyg".
                    if(!finished.contains(it.machineName) && !finished.contains(it.machineName))
                    {if(it.machineName.contains("_"))
                    {val afterSep = it.machineName.substringAfter("_")
                        if(!afterSep.contains("line") && !afterSep.contains("waypoint") && !afterSep.contains(
                                "polyg"))
                        {finished.add(it.machineName)

                            machineList.add(it)
                        }
                    }
                    else{finished.add(it.machineName)

                        machineList.add(it)
                    }
                    }

                }
            }

            // The "all" entry goes to index 0 with an empty path, zero size and no pwd, so it
            // always heads the list.
            machineList.add(0, File2SendCloud(File2Send(ctx.getString(R.string.all), "", 0.0f, true), ctx.getString(R.string.all), null))
            return machineList
        }

        // Sorts the list by title
        fun createDisplayListArray(filesToSend : ArrayList<File2Send>) : ArrayList<File2Send> {
            val listToShow : ArrayList<File2Send> = arrayListOf()
            listToShow.addAll(filesToSend.sortedBy{p -> p.title})
            return listToShow
        }

        fun createFileFrom(file : File) = File(getAbsolutePathOfFileFrom(file))

        fun deleteFile(file : File) {
            file.delete()
        }

        @Throws(IOException::class)
        fun deleteFileFromPath(filePath : Path)
        {
            println("Deleted file: $filePath")
            Files.delete(filePath)
        }

        /**
         * Looks only at the directory's direct children and deletes each regular file with exactly
         * that name; a failed delete throws IOException.
         */
        @Throws(IOException::class)
        fun deleteDuplicateFiles(filePath: Path, fileName: String) {
            Files.newDirectoryStream(filePath) {
                entry -> Files.isRegularFile(entry) && entry.fileName.toString() == fileName
            }.use {
                stream -> stream.forEach { path -> deleteFileFromPath(path) }
            }
        }

        /**
         * copyTo without overwrite throws if the target already exists.
         */
        fun insertFileAt(file : File, filePathValue : String) {
            file.copyTo(File(filePathValue))
        }

        /**
         * Creates the group for a new format on first use, so a first ".pwd" file opens a "pwd"
         * group.
         */
        fun insertNewFileWithItsFilteredType(mapOfGroupedFiles: MutableMap<String, MutableList<File2Send>>, file2Send: File2Send) {
            val groupFormat = getFormatOfFile(file2Send)
            mapOfGroupedFiles.getOrPut(groupFormat) { mutableListOf() }.add(file2Send)
        }

        /**
         * Sorting before groupBy keeps each group's files in title order, because groupBy
         * preserves encounter order.
         */
        fun groupFilesByFormatType(listFiles: List<File2Send>): Map<String, List<File2Send>> {
            return listFiles
                .sortedBy { getTitleOfFile(it) }
                .groupBy { file -> getFormatOfFile(file) }
        }

        /**
         * Copies into exportPath/SendToGSFLOG, creating the folder if needed; an existing file of
         * that name is left untouched.
         */
        fun copyFileInto(fileName : String, file : File) {
            val value = Paths.get(StorageManager.exportPath, "SendToGSFLOG", fileName).toAbsolutePath().toString()
            val fileInToSendFolder = File(value)
            if (!fileInToSendFolder.exists()) {
                file.copyTo(fileInToSendFolder)
            }
        }

        @Throws(IOException::class)
        fun copyFileFromUri(context: Context, uri: Uri): String? {
            // The same fixed temp file is reused and overwritten on every call.
            val tempFile = File(context.filesDir, "temp_importGeoPackage_data" )
            val inputStream: InputStream? = context.contentResolver.openInputStream(uri)
            // If the resolver returns no stream, nothing is copied but the temp path is still
            // returned.
            inputStream?.use { input ->
                tempFile.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
            return tempFile.absolutePath
        }

        override fun fileExists(file : File) = file.exists()

        fun fileAlreadyExistsWithinLocalPath(filePath : Path) : Boolean {
            return Files.exists(filePath)
        }

        /**
         * Any exception while listing is logged and reported as false; a missing path or a
         * non-directory is also false.
         */
        override fun fileExistsWithinPathWithName(context : Context, directoryPath: Path, fileName: String): Boolean {
            try {
                val directory = directoryPath.toFile()
                if (directory.exists() && directory.isDirectory) {
                    val files = directory.listFiles()
                    return files?.any { it.isFile && it.name == fileName } ?: false
                }
            } catch (e: Exception) {
                Log.e("FileAccess", "Error accessing file: ${e.message}")
            }
            return false
        }

        fun isFileAccessibleFrom(path: String): Boolean {
            val file = File(path)
            return file.exists() && file.canRead()
        }

        fun isFileAbleToBeImportedIntoData(extension : String?) : Boolean {
            // Only the exact lowercase ".geo" with its dot qualifies.
            return !extension.isNullOrEmpty() && extension == GEO_EXTENSION
        }

        // Size limit in bytes
        fun isFileBelowThresholdMemorySize(file : File) = getFileSize(file) < 27000L

        /**
         * The file keeps its name in outputFolder. An existing file there is deleted first; if the
         * delete fails, a unique name from StorageManager is used instead, so the transfer's file
         * is moved either way.
         */
        fun moveFileAfterDownload(fileTransferDownload : FileTransferDownload, outputFolder: String) {
            val fileDownloadedValue = fileTransferDownload.localFilePath!!
            val fileDownloaded = File(fileDownloadedValue)
            val newPath = Paths.get(outputFolder, fileDownloaded.name)
            val newFile = File(newPath.toAbsolutePath().toString())
            var pathNewFile = newFile.absolutePath

            // If we already have a file with the same name in the output folder, delete it,
            // otherwise use a unique name
            if (newFile.exists()) {
                try {
                    if (!newFile.delete()) throw Exception()
                    pathNewFile = newFile.absolutePath
                }
                catch (e : Exception) {
                    pathNewFile = Paths.get(outputFolder, StorageManager.getUniqueOutputName(File(outputFolder), fileDownloaded.nameWithoutExtension, fileDownloaded.extension)).toAbsolutePath().toString()
                }
            }

            fileTransferDownload.move(pathNewFile)
        }

        fun unzipFile(zipFile : File) : ArrayList<ZippedFiles>
        {

            val tracklogsFileList : ArrayList<ZippedFiles> = arrayListOf()
            val fis = FileInputStream(zipFile)
            val bis = BufferedInputStream(fis)
            ZipInputStream(bis).use { zis -> var entry = zis.nextEntry

                while (entry != null) {
                    val outputFolder = File(Paths.get(StorageManager.exportPath, zipFile.name).toAbsolutePath().toString())
                    val newFile = File(outputFolder, entry.name)

                    if (newFile.name.endsWith(".gsflog")) {
                        tracklogsFileList.add(
                            ZippedFiles(
                                zipFile.path,
                                newFile.nameWithoutExtension,
                                newFile.extension
                            )
                        )
                    }

                    entry = zis.nextEntry
                }
            }

            return tracklogsFileList
        }

        /**
         * Registers the listener and returns at once; the handling runs when the transfer reports
         * completion. Basemaps and tiles go to map storage, geogsf data is imported, and other
         * types go to their handlers. Download bookkeeping and completion are set after any
         * branch, including the failed-import one.
         */
        suspend fun processFileAfterDownload(fileTransfer : FileTransferDownload, contextActivity : Context) {
            fileTransfer.registerDownloadCompletedListener {
                fileDownloaded ->

                Log.i("GSFMOBILE_TEST", "Processing after download completed  : ${fileDownloaded.fileName}")

                val fileDownloadedValue = fileDownloaded.localFilePath!!
                val fileDownloadedToProcess = File(fileDownloadedValue)

                // Matched on the remote file name, ignoring case; the file is copied, overwriting
                // allowed, into GsfMap.mapStoragePath under a unique name, and the downloaded file
                // stays where it was.
                if (arrayOf(BASEMAP_EXTENSION, TILES_EXTENSION).any { it ->
                        fileDownloaded.fileName.endsWith(it, ignoreCase = true)
                    }) {
                    val newFile = File(fileDownloadedValue)
                    fileDownloadedValue.also {
                        newFile.copyTo(File(Paths.get(GsfMap.mapStoragePath, StorageManager.getUniqueOutputName(File(GsfMap.mapStoragePath), newFile.nameWithoutExtension, newFile.extension)).toAbsolutePath().toString()), true)
                    }
                }
                else {

                    // Files with the first GeoGsfManager extension are always imported, while the
                    // second extension needs isGeoGsfCompatible to pass first.
                    if ((fileDownloadedToProcess.extension.equals(GeoGsfManager.FILE_EXTENSIONS[0], ignoreCase = true)) ||
                        ((fileDownloadedToProcess.extension.equals(GeoGsfManager.FILE_EXTENSIONS[1], ignoreCase = true)) &&
                                GeoGsfManager.isGeoGsfCompatible(fileDownloadedValue))) {

                        // Progress updates of the geogsf import are posted on the main dispatcher
                        val coroutine = CoroutineScope(coroutineContext)
                        LogManager.logMessage("Importing geogsf ${fileTransfer.fileName}", Level.INFO)
                        try {
                            // Progress is done/total scaled to percent, so 30 of 120 posts 25; the
                            // callback returns true on each report.
                            GeoGsfManager.import(fileDownloadedValue) { a, b ->
                                coroutine.launch(Dispatchers.Main) { fileTransfer.setProgress(((a.toFloat() / b.toFloat()) * 100f).toInt()) }
                                true
                            }
                        }
                        catch (e : Exception) {
                            // The error dialog is shown on the main dispatcher before the
                            // exception is logged, and the code still continues to the completion
                            // calls below.
                            withContext(Dispatchers.Main) {
                                MessageDialog.show(contextActivity, contextActivity.getString(R.string.error_importing), contextActivity.getString(R.string.error), contextActivity.getString(R.string.close))
                            }
                            ExceptionManager.logException(e)
                        }
                    } else if (fileDownloadedToProcess.extension.equals(APK_FORMAT, true)) {
                        // APK files are moved to storagePath and PDFs to importPath through
                        // moveFileAfterDownload, which replaces a same-named file there.
                        moveFileAfterDownload(fileDownloaded, StorageManager.storagePath)
                    } else if (EditableListInputHandler.isFileCompatible(fileDownloadedToProcess)) {
                        EditableListInputHandler.importFile(fileDownloadedToProcess)
                    } else if (fileDownloadedToProcess.extension.equals(WIFI_FORMAT, true)) {
                        WifiConfigHandler.importWifiConfig(contextActivity, fileDownloadedToProcess)
                    } else if (fileDownloadedToProcess.extension.equals(PDF_FORMAT, true)) {
                        moveFileAfterDownload(fileDownloaded, StorageManager.importPath)
                    }
                }

                // Runs for every file type, including types that matched no branch above.
                TransferManager.setFileDownloaded(fileDownloaded.fileName, fileDownloaded.fileSize)
                fileTransfer.setCompleted()
            }
        }

        /**
         * Eight-character-prefix .geogsf files are copied into exportPath with the username
         * inserted, so "ABCDEFGH_run1_Tracklog.geogsf" becomes
         * "ABCDEFGH_<user>_run1-Tracklog.geogsf"; names ending Waypoint or Tracklog keep that
         * suffix, others get "-Android". A target that already exists makes copyTo throw.
         */
        fun renameGSFFile(theFile : File): File2Send{

            val regexGSF = if(theFile.name.split("_")[0].length==8 && theFile.name.endsWith(GEOGSF_EXTENSION)){
                if(theFile.name.endsWith("Waypoint.geogsf")){
                    val value = Paths.get(StorageManager.exportPath, "${theFile.name.split("_")[0]}_${AppSettings.instance.username}_${theFile.name.split("_")[1]}-Waypoint.geogsf").toAbsolutePath().toString()
                    val newFile : File = theFile.copyTo(File(value))
                    val ArcgisVessel2Send = File2Send(newFile.name, newFile.absolutePath, newFile.length().toFloat(), true)
                    ArcgisVessel2Send

                }else if(theFile.name.endsWith("Tracklog.geogsf")){
                    val value = Paths.get(StorageManager.exportPath, "${theFile.name.split("_")[0]}_${AppSettings.instance.username}_${theFile.name.split("_")[1]}-Tracklog.geogsf").toAbsolutePath().toString()
                    val newFile : File = theFile.copyTo(File(value))
                    val ArcgisVessel2Send = File2Send(newFile.name, newFile.absolutePath, newFile.length().toFloat(), true)
                    ArcgisVessel2Send

                }else{
                    val value = Paths.get(StorageManager.exportPath, "${theFile.name.split("_")[0]}_${AppSettings.instance.username}_${theFile.name.split("_")[1]}-Android.geogsf").toAbsolutePath().toString()

                    val newFile : File = theFile.copyTo(File(value))
                    val ArcgisVessel2Send = File2Send(newFile.name, newFile.absolutePath, newFile.length().toFloat(), true)
                    ArcgisVessel2Send
                }
            }
            else if(theFile.path.endsWith("_export.geogsf")){
                val newPath = Paths.get(theFile.path.substringBeforeLast(".") + ".gsfmobile")
                val newFile: File = theFile.copyTo(File(newPath.toAbsolutePath().toString()))
                val ArcgisVessel2Send = File2Send(newFile.name, newFile.absolutePath, newFile.length().toFloat(), true)
                ArcgisVessel2Send
            }
            else{
                val ArcgisVessel2Send = File2Send(theFile.name, theFile.absolutePath, theFile.length().toFloat(), true)
                ArcgisVessel2Send

            }
            return regexGSF
        }
    }
}
