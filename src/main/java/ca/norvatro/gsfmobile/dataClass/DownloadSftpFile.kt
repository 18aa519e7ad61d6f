/*
 * Pairs a DirEntry with its folder string and a mutable checked flag.
 */
package ca.norvatro.gsfmobile.dataClass

import torrinor.DirEntry

data class DownloadSftpFile (
    var file: DirEntry,
    var folder : String,
    var checked: Boolean
)
