/*
 * Finds, downloads and opens app installers kept on the app's FTP share. Both check routines ask
 * getMostRecentApkOnFTP for the highest-versioned file whose name fits a prefix, then parse
 * versions with getFileVersion. They confirm with the user through dialogs switched onto
 * Dispatchers.Main, then call downloadUpdateFromFTP, which writes the file under StorageManager
 * paths behind a progress dialog. The GSF Mobile route passes the downloaded file to
 * updateIfNeeded, which checks the package name and version code before firing an install intent.
 * The GsfLog route only stores the file in the SendToGSFLOG folder, and errors in either route are
 * caught and shown through ExceptionManager.
 */
package ca.norvatro.gsfmobile.settings

import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.icu.util.VersionInfo
import android.util.Log
import android.widget.Toast

import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.StorageManager
import ca.norvatro.gsfmobile.ftp.FtpTransfer
import ca.norvatro.gsfmobile.handler.FtpActions.Get.Controller.GetFilesController
import ca.norvatro.gsfmobile.handler.Intents.Wrapper.AbstractIntentHandler
import ca.norvatro.gsfmobile.handler.Lists.Files.FilesHandler
import ca.norvatro.gsfmobile.handler.Lists.Files.Wrapper.AbstractFileComplexFunctionWrapper
import ca.norvatro.gsfmobile.handler.MessageDialogHandler.Controller.MessageDialogController
import ca.norvatro.gsfmobile.log.ExceptionManager
import ca.norvatro.gsfmobile.log.MessageDialog

import java.io.File
import java.nio.file.Paths

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.apache.commons.net.ftp.FTPFile

/**
 * Holds no instance state; every routine sits in the companion object and works only from its
 * arguments and StorageManager paths.
 */
class UpdateManager {
    companion object {

        /**
         * Remote directory that is listed for update files and used as the source folder for
         * downloads; it is the root of the share.
         */
        private const val FTP_UPDATE_PATH = "/"

        /**
         * Opens the update apk if its newer
         */
        fun updateIfNeeded(apk: File, context: Context) {
            // Reads the archive's manifest without installing it; flags 0 requests no extra data,
            // so only fields such as packageName and versionCode are used.
            val packageInfo = context.packageManager
                .getPackageArchiveInfo(FilesHandler.getAbsolutePathOfFileFrom(apk), 0)

            // Check if app is gsf mobile
            val appPackageName = packageInfo?.packageName ?: ""
            // Only an apk for this very application passes: a null packageInfo yields an empty
            // name, which never equals context.packageName.
            if (appPackageName != context.packageName) {
                Toast.makeText(context, context.getString(R.string.invalid_name), Toast.LENGTH_LONG).show()
                return
            }

            // Check if apk is older
            val apkVersionCode = packageInfo?.versionCode ?: -1
            // The version code must be above 36; an apk reporting 36 or less is refused with a
            // toast and nothing is installed.
            if (apkVersionCode <= 36) {
                Toast.makeText(context, context.getString(R.string.invalid_number), Toast.LENGTH_LONG).show()
                return
            }

            // Install the apk
            val apkAbsolutePath = FilesHandler.createFileFrom(apk)
            // The install prompt is built only when the path from FilesHandler.createFileFrom
            // names an existing file; otherwise the R.string.installing toast is shown instead.
            if (AbstractFileComplexFunctionWrapper.fileExists(apkAbsolutePath)) {
                // An ACTION_VIEW intent with the apk MIME type is what routes the file to the
                // system package installer.
                val promptInstall = AbstractIntentHandler.setIntent(Intent.ACTION_VIEW)
                AbstractIntentHandler.setDataAndType(
                    AbstractFileComplexFunctionWrapper.getUriFromFile(context, apk),
                    "application/vnd.android.package-archive",
                    promptInstall
                )
                // NEW_TASK lets the activity start from a non-Activity context, and the read grant
                // lets the installer open the content URI from getUriFromFile.
                AbstractIntentHandler.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK, promptInstall)
                AbstractIntentHandler.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION, promptInstall)
                try {
                    // If no activity can handle the intent, the failure is only logged and the
                    // user sees no message.
                    AbstractIntentHandler.startIntent(context, promptInstall)
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                    Log.e("TAG", "Error in opening the file!")
                }

            } else {
                Toast.makeText(context, context.getString(R.string.installing), Toast.LENGTH_LONG).show()
            }
        }

        /**
         * Checks if the ftp (fileshare) has any new apk for GSFLog. The most recent version is
         * downloaded if user accepts download
         * @param context
         */
        suspend fun checkForGsflogUpdatesOnFTP(context: Context) {
            try {
                // The prefix ends with a space, so names look like GsfLog 2.1.5.apk.
                val latestFile = getMostRecentApkOnFTP("GsfLog ")
                // No valid apk found on FTP
                if (latestFile == null) {
                    // Dialogs are shown on the main dispatcher, so the coroutine switches there
                    // from whatever dispatcher the caller used.
                    withContext(Dispatchers.Main) {
                        MessageDialog.show(
                            context,
                            context.getString(R.string.up_to_date),
                            "GSFLog"
                        )
                    }
                    return
                }

                // Version of the most recent apk on FTP
                val onFTPVersion = getFileVersion(latestFile.name, "GsfLog ")!!

                // Check for apks downloaded in SendToGsflog folder
                val gsflogPath =
                    Paths.get(
                        StorageManager.exportPath,
                        "SendToGSFLOG"
                    )
                        .toAbsolutePath().toString()
                val gsflogFolder = File(gsflogPath).listFiles()
                // Any local file whose parsed version string equals the FTP one ends the check;
                // for example, a local GsfLog 2.1.5.apk against 2.1.5 on the share shows up to
                // date. Unparsable names give null, whose string never matches a version.
                for (file in gsflogFolder) {
                    if (file.name.startsWith("GsfLog")) {
                        val fileVersion = getFileVersion(file.name, "GsfLog ")
                        // if the same version is already downloaded, this file is up to date
                        if (fileVersion.toString() == onFTPVersion.toString()) {
                            withContext(Dispatchers.Main) {
                                MessageDialog.show(
                                    context,
                                    context.getString(R.string.up_to_date),
                                    "GSFLog"
                                )
                            }
                            return
                        }
                    }
                }

                // Update available
                val dialogResult =
                    withContext(Dispatchers.Main) {
                        // Suspends until the user answers; true means they chose the update
                        // action, and false means cancel.
                        MessageDialogController.showAsync(
                            context,
                            context.getString(
                                R.string.update_available,
                                "${onFTPVersion.major}.${onFTPVersion.minor}.${onFTPVersion.milli}"
                            ),
                            context.getString(R.string.update),
                            context.getString(R.string.update_action),
                            context.getString(R.string.cancel)
                        )
                    }

                // After a confirm, the GsfLog file is only downloaded into SendToGSFLOG; no
                // install is started for it.
                if (!dialogResult) return

                // Download update from FTP
                downloadUpdateFromFTP(
                    context,
                    latestFile,
                    onFTPVersion.toString()
                )
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    // Any exception from the listing, the parsing, the folder scan or the download
                    // lands here and is shown and logged on the main dispatcher.
                    ExceptionManager.showMessageDialogAndLogException(
                        context,
                        context.getString(R.string.error_searching_updates),
                        e,
                        context.getString(R.string.update)
                    )
                }
            }
        }

        /**
         * Checks if the ftp (fileshare) has any new apk. If there's any new version the user gets
         * a dialog and can download the app.
         * @param context
         */
        suspend fun checkForUpdatesOnFTP(context: Context) {
            try {
                // Uses an underscore prefix, so names look like GSF_Mobile_1.3.0.apk.
                val latestFile = getMostRecentApkOnFTP("GSF_Mobile_")

                // No valid apk found on FTP
                if (latestFile == null) {
                    withContext(Dispatchers.Main) {
                        MessageDialogController.show(
                            context,
                            context.getString(R.string.up_to_date),
                            "GSF Mobile"
                        )
                    }
                    return
                }

                val onFTPVersion = getFileVersion(latestFile.name, "GSF_Mobile_")!!

                // App is up to date
                val mobileVersion = VersionInfo.getInstance("1.2.14")
                // The running version is fixed here as 1.2.14. VersionInfo is Comparable, so 1.3.0
                // on the share leads to an update offer, while 1.2.14 or lower counts as up to
                // date.
                if (mobileVersion >= onFTPVersion) {
                    withContext(Dispatchers.Main) {
                        MessageDialogController.show(
                            context,
                            context.getString(R.string.up_to_date),
                            "GSF Mobile"
                        )
                    }
                    return
                }

                // Show dialog
                val dialogResult =
                    withContext(Dispatchers.Main) {
                        MessageDialogController.showAsync(
                            context,
                            context.getString(
                                R.string.update_available,
                                "${onFTPVersion.major}.${onFTPVersion.minor}.${onFTPVersion.milli}"
                            ),
                            context.getString(R.string.update),
                            context.getString(R.string.update_action),
                            context.getString(R.string.cancel)
                        )
                    }

                if (!dialogResult) return

                val storagePath = FilesHandler.getFilePath(StorageManager.storagePath)
                // Delete file if its already downloaded in parent dir
                if (AbstractFileComplexFunctionWrapper.fileExistsWithinPathWithName(context, storagePath, latestFile.name)) {
                    // Clears earlier copies carrying the FTP file's name from the storage folder
                    // before the new download is written there.
                    FilesHandler.deleteDuplicateFiles(
                        FilesHandler.getFilePath(StorageManager.storagePath),
                        latestFile.name
                    )
                }

                // Download update from FTP
                val updateFile = downloadUpdateFromFTP(
                    context,
                    latestFile,
                    onFTPVersion.toString()
                )

                // downloadUpdateFromFTP returns the absolute path it wrote; updateIfNeeded then
                // checks the package and version code before prompting the install.
                updateIfNeeded(File(updateFile), context)

            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    ExceptionManager.showMessageDialogAndLogException(
                        context,
                        context.getString(R.string.error_searching_updates),
                        e,
                        context.getString(R.string.update)
                    )
                }
            }
        }

        /**
         * Fetch all apks on the [FTP_UPDATE_PATH] directory and return the apk with most recent version
         * @param appName should be "GSF_Mobile_" or "GsfLog "
         * @return Most recent apk on FTP
         */
        @Suppress("BlockingMethodInNonBlockingContext")
        private suspend fun getMostRecentApkOnFTP(appName: String): FTPFile? {
            // Fetch all files on ftp
            return withContext(Dispatchers.IO) {
                // Runs on the IO dispatcher because the FTP listing blocks; the annotation above
                // silences the IDE's blocking-call inspection.
                val files = GetFilesController.getFilesOnGsfFtpAsync(FTP_UPDATE_PATH)
                // Files whose whole names do not fit the prefix-plus-version pattern are dropped,
                // so other apps' files on the share are ignored.
                val filesWithVersion = mutableListOf<FTPFile>()
                // Keep every file on ftp with a valid version
                files.filterTo(filesWithVersion) { ftpFile ->
                    getFileVersion(ftpFile.name, appName) != null
                }

                // If there are no valid apks, return null
                if (filesWithVersion.isEmpty()) return@withContext null

                // Find most recent apk on the list
                return@withContext filesWithVersion.fold(filesWithVersion[0]) { current: FTPFile, ftpFile: FTPFile ->
                    val currentVersion = getFileVersion(current.name, appName)!!
                    val fileVersion = getFileVersion(ftpFile.name, appName)!!
                    when {
                        // Strict less-than keeps the earlier entry on ties, so with listing order
                        // 1.2.0, 1.3.0, 1.3.0 the first 1.3.0 file wins. Versions are parsed again
                        // on every step rather than cached.
                        currentVersion < fileVersion -> ftpFile
                        else -> current
                    }
                }
            }
        }

        /**
         * Extracts a version number from a filename using the specified [app]
         * @param fileName       The name of the file represented as name + version.
         * @param app            The name of the app
         * example                      GsfLogMobile version 1.0.0, GsfLogMobile-1.0.0.apk file
         * @return A [VersionInfo] object representing the version in the file name.
         * Returns null if no valid version was found
         */
        fun getFileVersion(fileName: String, app: String): VersionInfo? {
            //1st : (\\d*)  - is the major
            //2nd: \\.
            //3rd: (\\d*)   - is the minor
            //4th: \\.
            //5th: (\\d*)   - is the patch
            val match =
                "$app(\\d*)\\.(\\d*)\\.(\\d*).apk".toRegex().matchEntire(fileName) ?: return null
            // With app GSF_Mobile_, the name GSF_Mobile_1.3.0.apk gives groups 1, 3 and 0 and
            // VersionInfo 1.3.0. matchEntire needs the whole name to fit, so GSF_Mobile_1.3.0
            // (1).apk returns null.
            val (major, minor, milli) = match.destructured
            return VersionInfo.getInstance(major.toInt(), minor.toInt(), milli.toInt())
        }

        /**
         * Shows a non-cancelable horizontal progress dialog, downloads ftpFile from
         * FTP_UPDATE_PATH to a local path, and returns that absolute path.
         */
        private suspend fun downloadUpdateFromFTP(
            context: Context,
            ftpFile: FTPFile,
            versionNumber: String
        ): String {
            val progress = ProgressDialog(context).apply {
                setTitle(context.getString(R.string.downloading_update))
                setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
                setCancelable(false)
                show()
            }

            // The stem is the FTP name with .apk removed regardless of case, so GsfLog 2.1.5.APK
            // becomes GsfLog 2.1.5. StorageManager.getUniqueOutputName builds the final name from
            // the storage folder, this stem and the apk extension.
            val outputFileName = StorageManager.getUniqueOutputName(
                File(StorageManager.storagePath),
                ftpFile.name.replace(".apk", "", ignoreCase = true),
                "apk"
            )

            // GsfLog files go to exportPath/SendToGSFLOG, the same folder that
            // checkForGsflogUpdatesOnFTP scans; all other files go to storagePath.
            val fileName = if (ftpFile.name.startsWith("GsfLog")) {
                Paths.get(
                    StorageManager.exportPath,
                    "SendToGSFLOG",
                    outputFileName
                )
                    .toAbsolutePath().toString()
            } else {
                Paths.get(StorageManager.storagePath, outputFileName)
                    .toAbsolutePath().toString()
            }

            try {
                FtpTransfer.downloadFileOnGsfFtpAsync(
                    FTP_UPDATE_PATH,
                    ftpFile,
                    fileName
                ) { progressSize, totalSize ->
                    progress.max = totalSize / 1_000_000
                    // Sizes are divided by 1,000,000 with integer division, so 25,400,000 of
                    // 50,000,000 shows as 25 of 50; sizes under 1,000,000 show as 0.
                    progress.progress = progressSize / 1_000_000
                }
            } finally {
                // The dialog closes even when the transfer throws; the exception then reaches the
                // caller's catch.
                progress.dismiss()
            }
            return fileName
        }

        /**
         * Opens the installer for a local apk with the same intent setup as updateIfNeeded, but
         * without the package name or version code checks.
         */
        fun installLocalApk(context: Context, file: File) {
            val promptInstall = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(
                    FilesHandler.getUriFromFile(context, file),
                    "application/vnd.android.package-archive"
                )
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            try {
                context.startActivity(promptInstall)
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
                Log.e("TAG", "Error in opening the file!")
            }
        }

        /**
         * Looks for a file named exactly SplashtopSOS.apk at the FTP root and returns silently if
         * it is absent. Unlike the update checks, it catches nothing, so FTP or download errors
         * reach the caller.
         */
        suspend fun downloadAndInstallSplashtop(context: Context) {
            val ftpFile = FtpTransfer.getFilesOnGsfFtpAsync("/").firstOrNull {
                it.name == "SplashtopSOS.apk"
            } ?: return

            val output = downloadUpdateFromFTP(
                context,
                ftpFile,
                context.getString(R.string.downloading_splashtop_sos)
            ) ?: return

            installLocalApk(context, File(output))
        }
    }
}
