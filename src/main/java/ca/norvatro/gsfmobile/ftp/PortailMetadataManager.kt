/*
 * Loads the portal metadata, a SQLite database file fetched by SFTP into the import folder, and
 * turns it into basemaps and devices with their categories and sectors. downloadMetadata refreshes
 * or removes the local copy. getMetadata then opens that copy on the IO dispatcher and reads the
 * tables in a fixed order: sectors and categories first, then basemaps and the device link tables
 * that refer to them by ID, and devices last, which gather their links by email. Callers use the
 * result to find the configured portal user's device and the basemaps that device may use. Read
 * errors are logged, not thrown.
 */
package ca.norvatro.gsfmobile.ftp

import android.database.sqlite.SQLiteDatabase
import ca.norvatro.gsfmobile.StorageManager
import ca.norvatro.gsfmobile.log.ExceptionManager
import ca.norvatro.gsfmobile.settings.AppSettings
import torrinor.TorriNorException
import java.io.File
import java.nio.file.Paths
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PortailMetadataManager
{
    companion object
    {
        // Holds the parsed lists; it does no I/O of its own and is filled by getMetadata.
        class Metadata(
            val basemaps: List<Basemap>,
            val devices: List<Device>
        )
        {
            /**
             * A basemap passes when its sector and its category are each either unset or listed on
             * the device. For example, a basemap with category 3 and no sector is kept for a
             * device with categories [3, 5] and dropped for one with [1], whatever that device's
             * sectors are. The order of the basemaps list is kept.
             */
            fun getAllowedBasemaps(device: Device): List<Basemap>
            {
                return basemaps.filter {
                    (it.sector == null || device.sectors.contains(it.sector)) &&
                            (it.category == null || device.categories.contains(it.category))
                }
            }
        }

        enum class BasemapType
        {
            Vector, Raster
        }

        data class Basemap(
            val name: String,
            val type: BasemapType,
            val category: Category?,
            val sector: Sector?
        )

        // Email is the key that joins a device to its rows in the two link tables. A device with
        // no links gets empty lists, so getAllowedBasemaps lets through only basemaps with neither
        // category nor sector set.
        data class Device(
            val email: String,
            val name: String,
            val categories: List<Category>,
            val sectors: List<Sector>
        )

        data class Category(val id: Int, val name: String)
        data class Sector(val id: Int, val name: String)
        data class CategoryDevice(val email: String, val category: Category)
        data class SectorDevice(val email: String, val sector: Sector)
        // Filled by getMachines with the same ID lookups as Basemap, so an unmatched category or
        // sector ID becomes null.
        data class Machine(val name: String, val id: String, val category: Category?, val sector: Sector?)

        // Rebuilt on every read from StorageManager.importPath and FILE_NAME. It is both the
        // download target and the file getMetadata opens.
        val LOCAL_PATH: String
            get()
            {
                val p = Paths.get(StorageManager.importPath, FILE_NAME)
                return p.toAbsolutePath().toString()
            }

        
        const val FILE_NAME = "portail.metadata"
        

        // Runs on the IO dispatcher and never rethrows. A TorriNorException whose message contains
        // "FileNotFound" deletes the local file, so getMetadata then returns null. Any other
        // failure is only logged and leaves the previous local copy in place.
        suspend fun downloadMetadata() =
            withContext(Dispatchers.IO)
            {
                try
                {
                    SftpTransfer.downloadFile(LOCAL_PATH, "/", FILE_NAME)
                }
                catch (e: TorriNorException)
                {
                    // The file is no longer on the server: drop the stale local copy
                    if (e.message?.contains("FileNotFound") == true)
                        // A failed delete is ignored; if the file stays, getMetadata keeps reading
                        // the old copy.
                        try {File(LOCAL_PATH).delete()}
                        catch (_ : Exception) {}
                    else
                        ExceptionManager.logException(e)
                }
                catch (e: Exception)
                {
                    ExceptionManager.logException(e)
                }
            }

        // Returns null only when the local file does not exist; otherwise it returns a Metadata
        // that may be partial. If a read throws part way, the exception is logged and whatever was
        // already added to basemaps and devices is kept. For example, a bad basemap Type leaves
        // basemaps holding the rows read so far and devices empty.
        suspend fun getMetadata(): Metadata? =
            withContext(Dispatchers.IO)
            {
                val basemaps = mutableListOf<Basemap>()
                val devices = mutableListOf<Device>()

                try
                {
                    if (!File(LOCAL_PATH).exists())
                        return@withContext null

                    // Opening throws if the file is not a readable database; the catch below then
                    // yields a Metadata with both lists empty.
                    val db = SQLiteDatabase.openDatabase(LOCAL_PATH, null, SQLiteDatabase.OPEN_READWRITE)

                    // use closes the database even when one of the readers throws.
                    db.use {
                        val sectors = mutableListOf<Sector>()
                        val categories = mutableListOf<Category>()
                        val catDevices = mutableListOf<CategoryDevice>()
                        val secDevices = mutableListOf<SectorDevice>()

                        // The order matters. getBasemaps and the two link readers resolve IDs
                        // against the sectors and categories lists, and getDevices needs both link
                        // lists. Running any of them earlier would hand it empty lists and
                        // silently drop links.
                        getSectors(it, sectors)
                        getCategories(it, categories)
                        getBasemaps(it, categories, sectors, basemaps)
                        getCategoriesDevices(it, categories, catDevices)
                        getSectorsDevices(it, sectors, secDevices)
                        getDevices(it, catDevices, secDevices, devices)
                    }
                }
                catch (e: Exception)
                {
                    ExceptionManager.logException(e)
                }

                return@withContext Metadata(basemaps, devices)
            }

        // Compares each device email with the AppSettings portal user, ignoring case, and returns
        // the first match or null when none matches.
        fun Metadata.getCorrespondingDevice(): Device?
        {
            return devices.firstOrNull { device ->
                device.email.equals(AppSettings.instance.portalUser, ignoreCase = true)
            }
        }

        // Reads every Sectors row with no filter or ordering, since the empty strings act as
        // absent clauses. A missing table or column throws, which getMetadata catches.
        private fun getSectors(db: SQLiteDatabase, sectors: MutableList<Sector>)
        {
            db.query(
                "Sectors",
                arrayOf("ID", "Name"),
                "",
                emptyArray(),
                "",
                "",
                ""
            ).use {
                // getColumnIndexOrThrow fails at once with IllegalArgumentException on a missing
                // column instead of returning -1.
                val colID = it.getColumnIndexOrThrow("ID")
                val colName = it.getColumnIndexOrThrow("Name")

                while (it.moveToNext())
                {
                    sectors.add(
                        Sector(
                            it.getInt(colID),
                            it.getString(colName)
                        )
                    )
                }
            }
        }

        // Reads every Categories row the same way getSectors reads sectors.
        private fun getCategories(db: SQLiteDatabase, categories: MutableList<Category>)
        {
            db.query(
                "Categories",
                arrayOf("ID", "Name"),
                "",
                emptyArray(),
                "",
                "",
                ""
            ).use {
                val colID = it.getColumnIndexOrThrow("ID")
                val colName = it.getColumnIndexOrThrow("Name")

                while (it.moveToNext())
                {
                    categories.add(
                        Category(
                            it.getInt(colID),
                            it.getString(colName)
                        )
                    )
                }
            }
        }

        // Each basemap's CategoryID and SectorID are resolved against lists that must already be
        // loaded. Unlike the link and device tables, this table is not checked for existence
        // first.
        private fun getBasemaps(db: SQLiteDatabase, categories: List<Category>, sectors: List<Sector>, basemaps: MutableList<Basemap>)
        {
            db.query(
                "Basemaps",
                arrayOf("Name", "Type", "CategoryID", "SectorID"),
                "",
                emptyArray(),
                "",
                "",
                ""
            ).use {
                val colName = it.getColumnIndexOrThrow("Name")
                val colType = it.getColumnIndexOrThrow("Type")
                val colCategory = it.getColumnIndexOrThrow("CategoryID")
                val colSector = it.getColumnIndexOrThrow("SectorID")

                while (it.moveToNext())
                {
                    // A NULL in these columns comes back from getInt as 0, so the basemap gets no
                    // category or sector unless one has ID 0. An ID with no matching row also
                    // becomes null, which getAllowedBasemaps treats as open to every device.
                    val categoryID = it.getInt(colCategory)
                    val sectorID = it.getInt(colSector)

                    // BasemapType.valueOf is case-sensitive and accepts only Vector or Raster; any
                    // other Type text throws and ends the whole read in getMetadata.
                    basemaps.add(
                        Basemap(
                            it.getString(colName),
                            BasemapType.valueOf(it.getString(colType)),
                            categories.firstOrNull { cat -> cat.id == categoryID },
                            sectors.firstOrNull { sec -> sec.id == sectorID }
                        )
                    )
                }
            }
        }

        // This table is optional: when it is absent the list stays empty and devices get no
        // categories. Rows whose CategoryID matches no loaded category are skipped rather than
        // stored with a null.
        private fun getCategoriesDevices(db: SQLiteDatabase, categories: List<Category>, catDevices: MutableList<CategoryDevice>)
        {
            if (!tableExists(db, "CategoriesDevices"))
                return

            db.query(
                "CategoriesDevices",
                arrayOf("CategoryID", "DeviceEmail"),
                null,
                null,
                null,
                null,
                null
            ).use {
                val colID = it.getColumnIndexOrThrow("CategoryID")
                val colEmail = it.getColumnIndexOrThrow("DeviceEmail")

                while (it.moveToNext())
                {
                    val categoryId = it.getInt(colID)

                    categories.firstOrNull { cat -> cat.id == categoryId }?.let { cat ->
                        catDevices.add(
                            CategoryDevice(
                                it.getString(colEmail),
                                cat
                            )
                        )
                    }
                }
            }
        }

        // Works like getCategoriesDevices, for sectors: the table is optional, and rows with an
        // unmatched SectorID are skipped.
        private fun getSectorsDevices(db: SQLiteDatabase, sectors: List<Sector>, secDevices: MutableList<SectorDevice>)
        {
            if (!tableExists(db, "SectorsDevices"))
                return

            db.query(
                "SectorsDevices",
                arrayOf("SectorID", "DeviceEmail"),
                null,
                null,
                null,
                null,
                null
            ).use {
                val colID = it.getColumnIndexOrThrow("SectorID")
                val colEmail = it.getColumnIndexOrThrow("DeviceEmail")

                while (it.moveToNext())
                {
                    val sectorId = it.getInt(colID)

                    sectors.firstOrNull { sec -> sec.id == sectorId }?.let { sec ->
                        secDevices.add(
                            SectorDevice(
                                it.getString(colEmail),
                                sec
                            )
                        )
                    }
                }
            }
        }

        // When the Devices table is missing, devices stay empty and getCorrespondingDevice returns
        // null.
        private fun getDevices(db: SQLiteDatabase, categoriesDevices: List<CategoryDevice>, sectorsDevices: List<SectorDevice>, devices: MutableList<Device>)
        {
            if (!tableExists(db, "Devices"))
                return

            db.query(
                "Devices",
                arrayOf("Email", "Name"),
                "",
                emptyArray(),
                "",
                "",
                ""
            ).use {
                val colEmail = it.getColumnIndexOrThrow("Email")
                val colName = it.getColumnIndexOrThrow("Name")

                while (it.moveToNext())
                {
                    // Link rows are matched on this email by exact, case-sensitive comparison. For
                    // example, a device "A@x" gets nothing from a link row stored as "a@x", even
                    // though getCorrespondingDevice ignores case.
                    val email = it.getString(colEmail)

                    devices.add(
                        Device(
                            email,
                            it.getString(colName),
                            categoriesDevices.filter { catDev -> catDev.email == email }.map { catDev -> catDev.category },
                            sectorsDevices.filter { catDev -> catDev.email == email }.map { catDev -> catDev.sector }
                        )
                    )
                }
            }
        }

        // Reads the Machines table the same way getBasemaps reads basemaps, resolving category and
        // sector IDs against the given lists; a NULL or unknown ID becomes null.
        private fun getMachines(db: SQLiteDatabase, categories: List<Category>, sectors: List<Sector>, machines: MutableList<Machine>)
        {
            db.query(
                "Machines",
                arrayOf("Name", "ID", "CategoryID", "SectorID"),
                "",
                emptyArray(),
                "",
                "",
                ""
            ).use {
                val colName = it.getColumnIndexOrThrow("Name")
                val colId = it.getColumnIndexOrThrow("ID")
                val colCategory = it.getColumnIndexOrThrow("CategoryID")
                val colSector = it.getColumnIndexOrThrow("SectorID")

                while (it.moveToNext())
                {
                    val categoryID = it.getInt(colCategory)
                    val sectorID = it.getInt(colSector)

                    machines.add(
                        Machine(
                            it.getString(colName),
                            it.getString(colId),
                            categories.firstOrNull { cat -> cat.id == categoryID },
                            sectors.firstOrNull { sec -> sec.id == sectorID }
                        )
                    )
                }
            }
        }

        // Looks the name up in sqlite_master, the SQLite schema catalog, and returns true when at
        // least one table of that name is listed.
        private fun tableExists(db: SQLiteDatabase, tableName: String): Boolean
        {
            db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='$tableName'", null).use { cursor ->
                return cursor.count > 0
            }
        }
    }
}
