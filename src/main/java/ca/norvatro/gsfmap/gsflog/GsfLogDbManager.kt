/*
 * Reads shake positions from the Shakes table of a GsfLog SQLite database. getPoints returns every
 * row that has both coordinates, converted to Web Mercator points. getExtent returns the raw
 * min/max longitude and latitude from one aggregate query, or null when no row qualifies. Each
 * call opens its own database handle, and the use blocks close the cursor and the database even
 * when a read throws.
 */
package ca.norvatro.gsfmap.gsflog

import ca.norvatro.gsfmap.Extent
import ca.norvatro.gsfmap.Geometry
import ca.norvatro.gsfmap.SQLiteManager

import mil.nga.sf.Point

class GsfLogDbManager {
    companion object {
        /**
         * Returns a new list in whatever order SQLite yields the rows, since the query has no
         * ordering. A table with no qualifying rows gives an empty list.
         */
        fun getPoints(gsflogDbPath: String): MutableList<Point> {
            val points = mutableListOf<Point>()

            SQLiteManager.openDatabase(gsflogDbPath, true).use { db ->
                db.query(
                    "Shakes",
                    arrayOf("Longitude", "Latitude"),
                    "Longitude IS NOT NULL AND Latitude IS NOT NULL",
                    arrayOf(),
                    "",
                    "",
                    ""
                ).use { cursor ->
                    val longitudeIndex = cursor.getColumnIndex("Longitude")
                    // Column indexes are looked up once, outside the row loop.
                    val latitudeIndex = cursor.getColumnIndex("Latitude")

                    while (cursor.moveToNext()) {
                        val longitude = cursor.getDouble(longitudeIndex)
                        val latitude = cursor.getDouble(latitudeIndex)
                        val point = Point(longitude, latitude)

                        // The conversion happens here, so callers such as GsfLogDbLayer draw the
                        // points directly, unlike getExtent, whose values stay in unconverted
                        // degrees.
                        points.add(Geometry.wgs84ToWebMercator(point))
                    }
                }
            }

            return points
        }

        /**
         * An aggregate query without grouping always yields one row, so an empty table shows up as
         * NULL aggregates rather than as no row. For example, if no row has both coordinates,
         * MIN(Longitude) is NULL and the method returns null. The returns inside the inline use
         * lambdas still close the cursor and the database.
         */
        fun getExtent(gsflogDbPath: String): Extent? {
            SQLiteManager.openDatabase(gsflogDbPath, true).use { db ->
                val minLongitudeField = "minLongitude"
                val minLatitudeField = "minLatitude"
                val maxLongitudeField = "maxLongitude"
                val maxLatitudeField = "maxLatitude"

                db.query(
                    "Shakes",
                    arrayOf(
                        "MIN(Longitude) AS $minLongitudeField",
                        "MIN(Latitude) AS $minLatitudeField",
                        "MAX(Longitude) AS $maxLongitudeField",
                        "MAX(Latitude) AS $maxLatitudeField"
                    ),
                    "Longitude IS NOT NULL AND Latitude IS NOT NULL",
                    arrayOf(),
                    "",
                    "",
                    ""
                ).use { cursor ->
                    if (!cursor.moveToNext() || cursor.isNull(cursor.getColumnIndex(minLongitudeField))) {
                        return null
                    }

                    val minLongitude =
                        cursor.getDouble(cursor.getColumnIndex(minLongitudeField))
                    val minLatitude =
                        cursor.getDouble(cursor.getColumnIndex(minLatitudeField))
                    val maxLongitude =
                        cursor.getDouble(cursor.getColumnIndex(maxLongitudeField))
                    val maxLatitude =
                        cursor.getDouble(cursor.getColumnIndex(maxLatitudeField))

                    // Extent takes the minimum and maximum longitude before the minimum and
                    // maximum latitude, which is not the order of the query columns.
                    return Extent(
                        minLongitude,
                        maxLongitude,
                        minLatitude,
                        maxLatitude
                    )
                }
            }
        }
    }
}
