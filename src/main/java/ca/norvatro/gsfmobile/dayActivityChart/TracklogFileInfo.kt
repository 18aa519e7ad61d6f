/*
 * Derives the year, month, day and machine name of a tracklog from its file name. A name that does
 * not match gives null.
 */
package ca.norvatro.gsfmobile.dayActivityChart

import java.io.File

data class TracklogFileInfo(val Year: Int, val Month: Int, val Day: Int, val MachineName: String) {

    companion object {
        fun getInfoFromTracklogFile(filePath: String): TracklogFileInfo? {
            val regex = "".toRegex()
            val match = regex.find(File(filePath).nameWithoutExtension)
            return when {
                match == null -> null
                else -> {
                    // Groups 1 to 3 must be numeric, or toInt throws.
                    val year = match.groupValues[1].toInt()
                    val month = match.groupValues[2].toInt()
                    val day = match.groupValues[3].toInt()
                    // Drops the last underscore and everything after it from group 4. For example,
                    // "A_B_7" becomes "A_B", and a name with no underscore is kept whole.
                    val machineName = when {
                        match.groupValues[4].contains("_") -> {
                            val lastUnderScoreIndex = match.groupValues[4].lastIndexOf("_")
                            match.groupValues[4].take(lastUnderScoreIndex)
                        }
                        else -> match.groupValues[4]
                    }

                    return TracklogFileInfo(year, month, day, machineName)
                }
            }
        }
    }
}
