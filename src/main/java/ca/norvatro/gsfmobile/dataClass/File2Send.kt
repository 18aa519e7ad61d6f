/*
 * Holds a title, path, float size and checked flag for one entry.
 */
package ca.norvatro.gsfmobile.dataClass

data class File2Send (
        var title: String,
        var path : String,
        var size: Float,
        var checked: Boolean,
)
