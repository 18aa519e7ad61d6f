/*
 * Turns underscore-separated file names into a "name - id" display title. It drops the first three
 * underscore-separated fields, removes the extension, and splits the rest at its last underscore
 * into a name and an ID. The File and String overloads share the same parsing, and
 * getNameAndIdFrom then does the splitting and formatting.
 */
package ca.norvatro.gsfmobile.handler.Lists.MapEntities

import java.io.File

class MachineNameHandler
{
    companion object
    {
        fun getFormattedMachineTitleDisplayFrom(file: File) : String
        {
            val machineGeopackageUnformattedNameID = getUnformattedNameAndIDOfMachineFrom(file)

            return getNameAndIdFrom(machineGeopackageUnformattedNameID)
        }

        // File.name contains no '/', so only the extension is cut here. The String overload then
        // cuts at the last remaining '.' as well.
        fun getFormattedMachineUntitledFromFullPathOf(file: File) : String
        {
            return getNameAndIdFrom(getUnformattedNameAndIDOfMachineFrom(file.name.substringAfterLast("/").substringBeforeLast(".")))
        }

        // Example: "a_b_c_Drill_Rig_42.gpkg" becomes "Drill_Rig_42". A name with three or fewer
        // fields gives an empty string.
        fun getUnformattedNameAndIDOfMachineFrom(file: File) : String
        {
            val spiltNameIntoList = file.name.split("_")

            return spiltNameIntoList.drop(3)
                .joinToString("_")
                .substringBeforeLast(".")
        }

        fun getUnformattedNameAndIDOfMachineFrom(name: String) : String
        {
            val spiltNameIntoList = name.split("_")

            return spiltNameIntoList.drop(3)
                .joinToString("_")
                .substringBeforeLast(".")
        }

        // Example: "Drill_Rig_42" gives the name "Drill_Rig" and the ID "42", so the result is
        // "Drill_Rig - 42". With no underscore, both parts are the whole string, so "Rig" gives
        // "Rig - Rig".
        fun getNameAndIdFrom(titleString: String) : String
        {
            val machineId = getIDFrom(titleString)
            val machineName = getNameFrom(titleString)

            return formatNameAndIdString(machineName, machineId)
        }

        fun getIDFrom(titleString: String) : String = titleString.substringAfterLast("_")

        fun getNameFrom(titleString: String) : String = titleString.substringBeforeLast("_")

        private fun formatNameAndIdString(machineName: String, machineId: String) : String = "$machineName - $machineId"
    }
}
