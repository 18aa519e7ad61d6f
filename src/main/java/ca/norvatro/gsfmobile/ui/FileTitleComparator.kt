/*
 * Orders File2Send items by title, using the natural ordering of that value through compareValues.
 */
package ca.norvatro.gsfmobile.ui

import ca.norvatro.gsfmobile.dataClass.File2Send

import kotlin.comparisons.compareValues

internal class FileTitleComparator : Comparator<File2Send> {
    override fun compare(file1: File2Send, file2: File2Send): Int {
        return compareValues(file1.title, file2.title)
    }
}
