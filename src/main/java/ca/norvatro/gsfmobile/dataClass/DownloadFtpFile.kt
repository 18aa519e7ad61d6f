/*
 * Pairs an FTPFile with its folder string and a mutable checked flag.
 */
package ca.norvatro.gsfmobile.dataClass

import org.apache.commons.net.ftp.FTPFile

data class DownloadFtpFile (
        var file: FTPFile,
        var folder : String,
        var checked: Boolean
)
