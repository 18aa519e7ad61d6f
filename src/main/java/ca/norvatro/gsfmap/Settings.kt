package ca.norvatro.gsfmap

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import mil.nga.sf.Point

class Settings private constructor(context: Context) {
    companion object {
        private lateinit var _instance: Settings;

        /**
         * Throws UninitializedPropertyAccessException if read before initialize has been called.
         */
        val instance: Settings
            get() = _instance

        /**
         * Calling this again replaces the instance; earlier references keep using the old one.
         */
        fun initialize(context: Context) {
            _instance = Settings(context);
        }

        //region String List

        /**
         * Serializes the string list and writes it to this shared preferences editor. The string list will be serialized using the `;` delimiter.
         *
         * @param key   The key to store the string list under.
         * @param value The string list to write.
         */
        fun SharedPreferences.Editor.putStringList(key: String, value: List<String>): SharedPreferences.Editor {
            // Entries containing ";" split into several entries on read, and empty entries are
            // dropped, so only entries without ";" round-trip unchanged.
            return this.putString(key, value.joinToString(";"));
        }

        /**
         * Returns the stored serialized string list values as string list. The string list will be deserialized from a `;` delimiter.
         *
         * @param key          The key of the string list to retrieve.
         * @param defaultValue The value to return if this key was not previously set.
         *
         * @return The stored string list of values, or [defaultValue] if it does not exist.
         */
        fun SharedPreferences.getStringList(key: String, defaultValue: List<String> = listOf()): List<String> {
            // A missing key reads as "", so the !! never fails; an empty list is also stored as ""
            // and reads back as defaultValue.
            val stored = this.getString(key, "")!!;

            return if (stored == "") {
                defaultValue;
            } else {
                // Drops empty entries, so "a;;b" reads as [a, b].
                stored.split(";").filter { it != "" };
            }
        }

        //endregion
    }

    /**
     * The application context lets this singleton outlive any Activity without holding it.
     */
    private val _sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.applicationContext);

    //region Current Capture: Polygon|Polyline

    /**
     * The current "polygon" or "polyline" the user is creating. It is the accumulation of every polygon/polyline segment.
     *
     */
    var currentCapturePoints: List<Point>
        get() {
            // Each entry is "x|y", e.g. "1.5|2.0". Any malformed entry makes the whole list read
            // as empty rather than partial.
            return try {
                _sharedPreferences.getStringList("CurrentCapturePoints").map {
                    val latLng = it.split("|");

                    Point(latLng[0].toDouble(), latLng[1].toDouble());
                }
            } catch (exception: Exception) {
                listOf();
            }
        }
        set(value) {
            _sharedPreferences.edit().putStringList("CurrentCapturePoints", value.map { "${it.x}|${it.y}" }).apply();
        }

    //endregion

    //region Current Trackline

    /**
     * Every point captured in the current trackline segment in serialized form = `X` | `Y`.
     *
     */
    var currentTracklineSegment: List<Point>
        get() {
            return try {
                _sharedPreferences.getStringList("CurrentTracklineSegment").map {
                    val latLng = it.split("|");

                    Point(latLng[0].toDouble(), latLng[1].toDouble());
                }
            } catch (exception: Exception) {
                listOf();
            }
        }
        set(value) {
            _sharedPreferences.edit().putStringList("CurrentTracklineSegment", value.map { "${it.x}|${it.y}" }).apply();
        }

    /**
     * The date-time the current GPS trackline was started.
     *
     */
    var currentTracklineStartTimestamp: LocalDateTime?
        get() {
            // -1 marks "unset", so null round-trips through this sentinel.
            val stored = _sharedPreferences.getLong("CurrentTracklineStartTimestamp", -1);

            return if (stored == -1L) {
                null;
            } else {
                // Both directions use the current system zone; if the zone changes between write
                // and read, the local time shifts by the difference.
                Instant.ofEpochMilli(stored).atZone(ZoneId.systemDefault()).toLocalDateTime()
            };
        }
        set(value) {
            val milliseconds = value?.atZone(ZoneId.systemDefault())?.toInstant()?.toEpochMilli() ?: -1L;

            _sharedPreferences.edit().putLong("CurrentTracklineStartTimestamp", milliseconds).apply();
        }

    //endregion

    //region Other

    /**
     * Whether the next time GeoGSF starts its tile cache for the GSF Map should be purged (deleted).
     *
     */
    var purgeGeoGsfTileCache: Boolean
        get() {
            return _sharedPreferences.getBoolean("PurgeGeoGsfTileCache", false);
        }
        set(value) =
            _sharedPreferences.edit().putBoolean("PurgeGeoGsfTileCache", value).apply();

    /**
     * The last known latitude position on the map.
     *
     */
    var lastKnownLatitude: Double?
        get() {
            // Stored as Float, so only about 7 significant digits survive a write and read. NaN
            // marks null.
            val latitude = _sharedPreferences.getFloat("LastKnownLatitude", Float.NaN);

            return if (latitude.isNaN()) {
                null;
            } else {
                latitude.toDouble();
            }
        }
        set(value) {
            // Null is written as NaN rather than removing the key.
            val serialized = value?.toFloat() ?: Float.NaN;

            _sharedPreferences.edit().putFloat("LastKnownLatitude", serialized).apply();
        }

    /**
     * The last known longitude position on the map.
     *
     */
    var lastKnownLongitude: Double?
        get() {
            val longitude = _sharedPreferences.getFloat("LastKnownLongitude", Float.NaN);

            return if (longitude.isNaN()) {
                null;
            } else {
                longitude.toDouble();
            }
        }
        set(value) {
            // Same Float precision loss and NaN sentinel as lastKnownLatitude.
            val serialized = value?.toFloat() ?: Float.NaN;

            _sharedPreferences.edit().putFloat("LastKnownLongitude", serialized).apply();
        }

    //endregion

    //region Settings Changed

    /**
     * Registers a callback which will be invoked when a setting has been changed.
     *
     * @param listener The callback which will be called when a setting has been modified.
     */
    fun registerSettingsChangedListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) =
        _sharedPreferences.registerOnSharedPreferenceChangeListener(listener);

    /**
     * Removes a previously-added change callback.
     *
     * @param listener The callback to remove.
     */
    fun unregisterSettingsChangedListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) =
        _sharedPreferences.unregisterOnSharedPreferenceChangeListener(listener);

    //endregion
}
