/*
 * Resolves the app's folders under the external storage root and creates each missing folder
 * whenever its path is read. Paths are rebuilt from storagePath on every access, so callers get an
 * existing directory without a separate setup step. getUniqueOutputName and sanitizeFileName build
 * safe, non-colliding file names for those folders.
 */
package ca.norvatro.gsfmobile

import android.os.Environment
import java.io.File
import java.nio.file.Paths

class StorageManager {
    companion object {
        private const val MAP_FOLDER_NAME = "GsfMaps"
        private const val IMAGE_FOLDER_NAME = "GsfImages"
        private const val EXPORT_FOLDER_NAME = "GsfExport"
        private const val IMPORT_FOLDER_NAME = "GsfImport"
        private const val CONFIG_FOLDER_NAME = "GsfConfig"

        val storagePath: String
            get() = Environment.getExternalStorageDirectory().path

        /**
         * mkdir creates only one level, so GsfExport must be made before its SendToGSFLOG
         * subfolder. The returned path is GsfExport itself.
         */
        val exportPath: String
            get() {
                File(Paths.get(storagePath, EXPORT_FOLDER_NAME)
                    .toAbsolutePath().toString())
                    .let {
                        // The mkdir result is not checked, so the path is returned whether or not
                        // creation succeeded.
                        if (!it.exists()) {
                            it.mkdir()
                        }
                    }

                File(Paths.get(storagePath, EXPORT_FOLDER_NAME, "SendToGSFLOG")
                    .toAbsolutePath().toString())
                    .let {
                        if (!it.exists()) {
                            it.mkdir()
                        }
                    }

                return Paths.get(storagePath, EXPORT_FOLDER_NAME).toAbsolutePath().toString()
            }

        /**
         * Uses mkdirs, so this works on its own and also creates GsfExport when it is missing.
         */
        val exportEndPath: String
            get() = File(Paths.get(storagePath, EXPORT_FOLDER_NAME, "SendToGSFLOG")
                .toAbsolutePath().toString())
                .let {
                    if (!it.exists()) {
                        it.mkdirs()
                    }

                    return it.absolutePath
                }

        val configFilePath: String
            get() = File(Paths.get(storagePath, CONFIG_FOLDER_NAME)
                .toAbsolutePath().toString())
                .let {
                    if (!it.exists()) {
                        it.mkdir()
                    }

                    return it.absolutePath
                }

        val importPath: String
            get() = File(Paths.get(storagePath, IMPORT_FOLDER_NAME)
                .toAbsolutePath().toString())
                .let {
                    if (!it.exists()) {
                        it.mkdir()
                    }

                    return it.absolutePath
                }

        val mapPath: String
            get() = File(Paths.get(storagePath, MAP_FOLDER_NAME)
                .toAbsolutePath().toString())
                .let {
                    if (!it.exists()) {
                        it.mkdir()
                    }

                    return it.absolutePath
                }

        val imagePath: String
            get() = File(Paths.get(storagePath, IMAGE_FOLDER_NAME)
                .toAbsolutePath().toString())
                .let {
                    if (!it.exists()) {
                        it.mkdir()
                    }

                    return it.absolutePath
                }

        /**
         * The properties already compile to getStoragePath and similar names on the JVM, so these
         * functions need different JVM names to avoid a signature clash.
         */
        @JvmName("storagePathOf") fun getStoragePath(): String = storagePath
        @JvmName("exportPathOf") fun getExportPath(): String = exportPath
        @JvmName("mapPathOf") fun getMapPath(): String = mapPath

        fun getUniqueOutputName(directory: File, fileName: String, extension: String): String {
            // listFiles returns null for a missing or unreadable directory, which gives an empty
            // list and the plain base name.
            val existingFileNames = directory.listFiles()?.map { it.name }?.toList() ?: listOf()

            return getUniqueOutputName(existingFileNames, fileName, extension)
        }

        /**
         * Matching ignores case, and suffixes start at 2 with no separator. For example, with
         * "Report.csv" and "report2.CSV" present, "Report" and "csv" give "Report3.csv".
         */
        private fun getUniqueOutputName(existingFileNames: List<String>, fileName: String, extension: String): String {
            var i = 2
            var outputFileName = "$fileName.$extension"
            while (existingFileNames.any { outputFileName.equals(it, true) }) {
                outputFileName = "$fileName$i.$extension"
                i++
            }

            return outputFileName
        }

        fun sanitizeFileName(fileName: String): String {
            // Replaces each backslash, slash, colon, asterisk, question mark, double quote, angle
            // bracket, pipe and NUL with "_", so "a/b:c" becomes "a_b_c". Length and dots are left
            // unchanged.
            return fileName.replace("[\\\\/:*?\"<>|\\u0000/]".toRegex(), "_")
        }
    }
}
