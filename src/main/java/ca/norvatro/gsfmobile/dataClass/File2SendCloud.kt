/*
 * Wraps a File2Send with a machine name and an optional pwd string.
 */
package ca.norvatro.gsfmobile.dataClass

data class File2SendCloud (
        var file: File2Send,
        var machineName : String,
        var pwd: String?
)
