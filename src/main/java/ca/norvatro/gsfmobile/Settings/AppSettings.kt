/*
 * Stores the app's user settings in the default SharedPreferences and exposes each one as a typed
 * property. Each getter reads its key, and each setter writes it asynchronously with apply(). A
 * single instance is built by initialize, which must run before instance or getInstance is read.
 * initialize also moves three older string-valued keys into their integer-backed enum keys, then
 * blanks the old keys so the move happens once. Enums persist their explicit Int value, and list
 * and map settings are flattened into single strings.
 */
package ca.norvatro.gsfmobile.settings

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import ca.norvatro.gsfmap.location.LocationProviderType
import ca.norvatro.gsfmobile.R
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The constructor is private, so initialize in the companion is the only place an instance is
 * created.
 */
class AppSettings private constructor(context: Context) {

    /**
     * Built from the application context, so the preferences object is not tied to the lifetime of
     * whatever context is passed in.
     */
    private val _sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)

    /**
     * Getters fall back to these values when their key is absent. Several later getters use inline
     * literals as fallbacks instead of a field here.
     */
    val defaultFtpAddress = ""
    val defaultFtpPort = 22
    val defaultFtpUser = ""
    val defaultFtpPassword = ""
    val defaultFtpFolder = ""
    val defaultFtpActiveMode = false
    val defaultFirstWeekDay = DayOfWeek.Monday
    val defaultTwoWeekSummary = true
    val defaultClientName = ""
    val defaultDecimalHour = false
    val defaultUsername = "Android"
    val defaultLite = true
    val defaultLockMapState = false
    /**
     * Resolved from resources once at construction, so it reflects the locale active at that
     * moment. No getter below reads it.
     */
    val defaultUnit: String = context.getString(R.string.metric)

    /**
     * SharedPreferences keeps listeners only weakly, so the caller must hold its own reference or
     * callbacks can silently stop.
     */
    fun registerSettingsChangedListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        _sharedPreferences.registerOnSharedPreferenceChangeListener(listener)
    }

    fun unregisterSettingsChangedListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        _sharedPreferences.unregisterOnSharedPreferenceChangeListener(listener)
    }

    /**
     * The !! relies on getString returning the non-null default when the key is absent. A key
     * stored under a different type makes the getter throw ClassCastException.
     */
    var ftpAddress: String
        get() = _sharedPreferences.getString("FtpAddress", defaultFtpAddress)!!
        set(value) = _sharedPreferences.edit().putString("FtpAddress", value).apply()

    /**
     * Falls back to 22 when no port was ever saved.
     */
    var ftpPort: Int
        get() = _sharedPreferences.getInt("FtpPort", defaultFtpPort)
        set(value) = _sharedPreferences.edit().putInt("FtpPort", value).apply()

    var ftpUser: String
        get() = _sharedPreferences.getString("FtpUser", defaultFtpUser)!!
        set(value) = _sharedPreferences.edit().putString("FtpUser", value).apply()

    var ftpPassword: String
        get() = _sharedPreferences.getString("FtpPassword", defaultFtpPassword)!!
        set(value) = _sharedPreferences.edit().putString("FtpPassword", value).apply()

    var ftpFolder: String
        get() = _sharedPreferences.getString("FtpFolder", defaultFtpFolder)!!
        set(value) = _sharedPreferences.edit().putString("FtpFolder", value).apply()

    /**
     * Persists the enum's value field (0 to 6). A stored number outside that range makes
     * DayOfWeek.fromInt throw.
     */
    var firstDayOfWeek: DayOfWeek
        get() = DayOfWeek.fromInt(_sharedPreferences.getInt("FirstDayOfWeek", defaultFirstWeekDay.value))
        set(value) = _sharedPreferences.edit().putInt("FirstDayOfWeek", value.value).apply()

    var twoWeekSummary: Boolean
        get() = _sharedPreferences.getBoolean("twoWeekSummary", defaultTwoWeekSummary)
        set(value) = _sharedPreferences.edit().putBoolean("twoWeekSummary", value).apply()

    var decimalHour: Boolean
        get() = _sharedPreferences.getBoolean("decimalHour", defaultDecimalHour)
        set(value) = _sharedPreferences.edit().putBoolean("decimalHour", value).apply()

    var ftpActiveMode: Boolean
        get() = _sharedPreferences.getBoolean("ftpActiveMode", defaultFtpActiveMode)
        set(value) = _sharedPreferences.edit().putBoolean("ftpActiveMode", value).apply()

    var clientNameFtp: String
        get() = _sharedPreferences.getString("clientNameFtp", defaultClientName)!!
        set(value) = _sharedPreferences.edit().putString("clientNameFtp", value).apply()

    var username: String
        get() = _sharedPreferences.getString("username", defaultUsername)!!
        set(value) = _sharedPreferences.edit().putString("username", value).apply()

    var portalUser: String
        get() = _sharedPreferences.getString("portalUser", "")!!
        set(value) = _sharedPreferences.edit().putString("portalUser", value).apply()

    var portalPassword: String
        get() = _sharedPreferences.getString("portalPassword", "")!!
        set(value) = _sharedPreferences.edit().putString("portalPassword", value).apply()

    var portalDev: Boolean
        get() = _sharedPreferences.getBoolean("portalDev", false)
        set(value) = _sharedPreferences.edit().putBoolean("portalDev", value).apply()

    /**
     * Falls back to defaultLite, so a fresh install reads true.
     */
    var myLicense: Boolean
        get() = _sharedPreferences.getBoolean("myLicense", defaultLite)
        set(value) = _sharedPreferences.edit().putBoolean("myLicense", value).apply()

    /**
     * Stored as an Int and narrowed with toByte, which wraps out-of-range values. For example, a
     * stored 300 reads back as 44.
     */
    var mapZoomLevel: Byte
        get() = _sharedPreferences.getInt("mapZoomLevel", 17).toByte()
        set(value) = _sharedPreferences.edit().putInt("mapZoomLevel", value.toInt()).apply()

    var basemap: String
        get() = _sharedPreferences.getString("basemap", "")!!
        set(value) = _sharedPreferences.edit().putString("basemap", value).apply()

    var overlay: String
        get() = _sharedPreferences.getString("overlay", "")!!
        set(value) = _sharedPreferences.edit().putString("overlay", value).apply()

    var geopdf: String
        get() = _sharedPreferences.getString("geopdf", "")!!
        set(value) = _sharedPreferences.edit().putString("geopdf", value).apply()

    var tiles: String
        get() = _sharedPreferences.getString("tiles", "")!!
        set(value) = _sharedPreferences.edit().putString("tiles", value).apply()

    /**
     * Stored as one JSON object under GSFDeviceNames. A missing key yields an empty map, and
     * malformed JSON makes decoding throw. Each read returns a fresh copy, so changes reach
     * storage only when the whole map is assigned back.
     */
    var knownGSFDeviceNames: Map<String, String>
        get() {
            val deviceNamesJson = _sharedPreferences.getString("GSFDeviceNames", null)
            return if (deviceNamesJson != null) {
                Json.decodeFromString<Map<String, String>>(deviceNamesJson).toMutableMap()
            }
            else {
                emptyMap()
            }
        }
        set(value) {
            // Uses the reified kotlinx.serialization overload imported above to encode the map as
            // a JSON object string.
            val deviceNamesJson = Json.encodeToString(value)
            return _sharedPreferences.edit().putString("GSFDeviceNames", deviceNamesJson).apply()
        }

    /**
     * Each read builds a new list from the stored string. Calling add or remove on the result
     * changes nothing on disk until the list is assigned back through the setter.
     */
    var otherMachinesToHide: MutableList<String>
        get() = _sharedPreferences.getStringList("otherMachines").toMutableList()
        set(value) {
            _sharedPreferences.edit()
                .putStringList("otherMachines", value)
                .apply()
        }

    /**
     * Falls back to 30 when unset.
     */
    var otherMachineVisibleDaySpan: Int
        get() = _sharedPreferences.getInt("otherMachineVisibleDaySpan", 30)
        set(value) = _sharedPreferences.edit().putInt("otherMachineVisibleDaySpan", value).apply()

    var mapAutoPanOrientation: MapOrientation
        get() = MapOrientation.fromInt(_sharedPreferences.getInt("mapAutoPanOrientation", MapOrientation.NorthUp.value))
        set(value) = _sharedPreferences.edit().putInt("mapAutoPanOrientation", value.value).apply()

    var mapLockNavigation: Boolean
        get() = _sharedPreferences.getBoolean("mapLockNavigation", defaultLockMapState)
        set(value) = _sharedPreferences.edit().putBoolean("mapLockNavigation", value).apply()

    /**
     * Falls back to Metric. This property is separate from defaultUnit, which is a resource
     * string.
     */
    var displayUnit: DisplayUnits
        get() = DisplayUnits.fromInt(_sharedPreferences.getInt("displayUnit", DisplayUnits.Metric.value))
        set(value) = _sharedPreferences.edit().putInt("displayUnit", value.value).apply()

    var locationProviderType: LocationProviderType
        get() = LocationProviderType.fromInt(_sharedPreferences.getInt("locationProviderType", LocationProviderType.Internal.value))
        set(value) = _sharedPreferences.edit().putInt("locationProviderType", value.value).apply()

    /**
     * The explicit value field keeps stored numbers stable even if entries are reordered. fromInt
     * throws NoSuchElementException for any number without a matching entry.
     */
    enum class DisplayUnits(val value: Int) {
        Metric(0),
        Imperial(1);

        companion object {
            fun fromInt(value: Int) = DisplayUnits.entries.first { it.value == value }
        }
    }

    var captureColor: String
        get() = _sharedPreferences.getString("captureColor", "default")!!
        set(value) = _sharedPreferences.edit().putString("captureColor", value).apply()

    var identifyOnMap: Boolean
        get() = _sharedPreferences.getBoolean("identifyOnMap", false)
        set(value) = _sharedPreferences.edit().putBoolean("identifyOnMap", value).apply()

    var useLocationBuffer: Boolean
        get() = _sharedPreferences.getBoolean("useLocationBuffer", false)
        set(value) = _sharedPreferences.edit().putBoolean("useLocationBuffer", value).apply()

    /**
     * Falls back to 20.0f when unset.
     */
    var locationBufferSize: Float
        get() = _sharedPreferences.getFloat("locationBufferSize", 20.0f)
        set(value) = _sharedPreferences.edit().putFloat("locationBufferSize", value).apply()

    var disableMapTouchRotation: Boolean
        get() = _sharedPreferences.getBoolean("disableMapTouchRotation", false)
        set(value) = _sharedPreferences.edit().putBoolean("disableMapTouchRotation", value).apply()

    var bleDeviceToUse: String
        get() = _sharedPreferences.getString("bleDeviceToUse", "")!!
        set(value) = _sharedPreferences.edit().putString("bleDeviceToUse", value).apply()

    /**
     * Numbering starts at Monday = 0 and ends at Sunday = 6.
     */
    enum class DayOfWeek(val value: Int) {
        Monday(0),
        Tuesday(1),
        Wednesday(2),
        Thursday(3),
        Friday(4),
        Saturday(5),
        Sunday(6);

        companion object {
            fun fromInt(value: Int) = DayOfWeek.entries.first { it.value == value }
        }
    }

    /**
     * fromInt throws for any number other than 0 or 1.
     */
    enum class MapOrientation(val value: Int) {
        NorthUp(0),
        DirectionUp(1);

        companion object {
            fun fromInt(value: Int) = MapOrientation.entries.first { it.value == value }
        }
    }

    companion object {
        /**
         * Reading instance or getInstance before initialize throws
         * UninitializedPropertyAccessException.
         */
        @SuppressLint("StaticFieldLeak")
        private lateinit var _instance: AppSettings

        /**
         * Both accessors return the same field.
         */
        val instance: AppSettings
            get() = _instance

        /**
         * The instance property already compiles to a JVM getter named getInstance. This function
         * is therefore exported to Java as instanceOf so the two do not clash.
         */
        @JvmName("instanceOf")
        fun getInstance(): AppSettings = _instance

        /**
         * Each call replaces the singleton. The migrations below run on every call but only act
         * while an old key still holds a non-empty string.
         */
        fun initialize(context: Context) {
            _instance = AppSettings(context)

            // Migrate old settings to the typed ones
            val oldLocationProvider = _instance._sharedPreferences.getString("gps", "")
            // A value matching gsfgps in any letter case becomes GsfGPS, and any other non-empty
            // value becomes Internal. The old key is then set to an empty string rather than
            // removed, which is what makes the isNotEmpty check skip it next time.
            if (oldLocationProvider != null && oldLocationProvider.isNotEmpty()) {
                _instance.locationProviderType =
                    if (oldLocationProvider.equals("gsfgps", ignoreCase = true)) LocationProviderType.GsfGPS
                    else LocationProviderType.Internal
                _instance._sharedPreferences.edit().putString("gps", "").apply()
            }

            // The old key held a day name as text, which is compared against the string resources
            // of the current locale.
            val oldWeekDay = _instance._sharedPreferences.getString("FirstWeekDay", "")
            if (oldWeekDay != null && oldWeekDay.isNotEmpty()) {
                _instance.firstDayOfWeek =
                    when (oldWeekDay) {
                        // A name saved under a different language matches none of these branches
                        // and falls back to Monday.
                        context.getString(R.string.lundi) -> DayOfWeek.Monday
                        context.getString(R.string.mardi) -> DayOfWeek.Tuesday
                        context.getString(R.string.mercredi) -> DayOfWeek.Wednesday
                        context.getString(R.string.jeudi) -> DayOfWeek.Thursday
                        context.getString(R.string.vendredi) -> DayOfWeek.Friday
                        context.getString(R.string.samedi) -> DayOfWeek.Saturday
                        context.getString(R.string.dimanche) -> DayOfWeek.Sunday
                        else -> DayOfWeek.Monday
                    }
                // Blanking the old key keeps this branch from overwriting a later user choice on
                // the next start.
                _instance._sharedPreferences.edit().putString("FirstWeekDay", "").apply()
            }

            // Also matched against localized resource text. An unrecognized value becomes NorthUp.
            val oldMapAutoPanOrientation = _instance._sharedPreferences.getString("mapOrientation", "")
            if (oldMapAutoPanOrientation != null && oldMapAutoPanOrientation.isNotEmpty()) {
                _instance.mapAutoPanOrientation =
                    when (oldMapAutoPanOrientation) {
                        context.getString(R.string.north_up) -> MapOrientation.NorthUp
                        context.getString(R.string.direction_up) -> MapOrientation.DirectionUp
                        else -> MapOrientation.NorthUp
                    }
                // Blanking the key prevents a repeat migration.
                _instance._sharedPreferences.edit().putString("mapOrientation", "").apply()
            }
        }

        /**
         * Joins the items with semicolons; for example, ["A", "B"] is stored as "A;B", and an
         * empty list is stored as "". An item that itself contains a semicolon comes back as
         * separate items when read by getStringList.
         */
        fun SharedPreferences.Editor.putStringList(key: String, value: List<String>): SharedPreferences.Editor {
            putString(key, value.joinToString(";"))
            return this
        }

        /**
         * A missing key reads as "", which split turns into [""]. The filter then reduces that to
         * an empty list. Empty items are always dropped, so "A;;B" reads as ["A", "B"].
         */
        fun SharedPreferences.getStringList(key: String): List<String> {
            val inputString = getString(key, "")!!
            return inputString.split(";").filter { it != "" }
        }
    }
}
