/*
 * Mutable holder pairing an archive path with a name and extension.
 */
package ca.norvatro.gsfmobile.dataClass

data class ZippedFiles(
    var zipPath: String,
    var name: String,
    var extension: String
)
