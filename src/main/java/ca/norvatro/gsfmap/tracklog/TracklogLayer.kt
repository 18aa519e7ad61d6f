/*
 * Draws, on each map redraw, tracklog lines or points for this device and for other machines from
 * GeoPackage feature tables, plus icons and name labels at the other machines' latest positions.
 * onDraw converts the visible box to Web Mercator, builds a date threshold from each manager's
 * display days and runs three drawing passes whose order sets stacking: other tracks, own track,
 * then other machines' icons on top. The colors of this device's track come from a unique-value
 * renderer keyed on the operator, which setColor can replace at runtime. Other machines' tracks
 * use the style attached to their own feature table. Icons, renderer and labeling are built and
 * initialized in init and released in onDestroy, while visibility flags, hidden IDs and display
 * type are read from the managers' shared state on every draw.
 */
package ca.norvatro.gsfmap.tracklog

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import ca.norvatro.gsfmap.ExceptionHandlingLayer
import ca.norvatro.gsfmap.Geometry
import ca.norvatro.gsfmap.GsfMapView
import ca.norvatro.gsfmap.R
import ca.norvatro.gsfmap.geopackage.GeopackageManager
import ca.norvatro.gsfmap.location.LocationManager
import ca.norvatro.gsfmap.symbology.Font
import ca.norvatro.gsfmap.symbology.Labeling
import ca.norvatro.gsfmap.symbology.PictureMarkerSymbol
import ca.norvatro.gsfmap.symbology.Renderer
import ca.norvatro.gsfmap.symbology.TextSymbol
import ca.norvatro.gsfmap.symbology.TracklogSymbol
import ca.norvatro.gsfmap.symbology.UniqueValueInfo
import ca.norvatro.gsfmap.symbology.UniqueValueRenderer
import java.io.ByteArrayOutputStream
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Date
import kotlin.math.cos
import kotlin.math.sin
import mil.nga.geopackage.db.DateConverter
import mil.nga.geopackage.db.GeoPackageDataType
import mil.nga.geopackage.features.user.FeatureRow
import mil.nga.geopackage.tiles.TileBoundingBoxUtils
import mil.nga.sf.LineString
import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.model.BoundingBox
import org.mapsforge.core.model.LatLong
import org.mapsforge.core.model.Point
import org.mapsforge.core.model.Rotation

/**
 * A map layer that displays the current machine's tracklog as well as the tracklogs and current locations of other machines.  It draws the tracklog segments within the displayed bounding box according to the [TracklogManager] and [OtherMachinesTracklogManager] state.
 */
class TracklogLayer(
    gsfMapView: GsfMapView,
    defaultColorRGBA: IntArray,
    colorRGBAPerDriver: Map<String, IntArray>
) : ExceptionHandlingLayer() {

    /**
     * The MapView to draw the tracklog(s) on.
     */
    val gsfMapView = gsfMapView

    /**
     * The symbol used to draw machines whose type has no specific icon.
     */
    private val _defaultMachineIconSymbol: PictureMarkerSymbol

    /**
     * The symbols used to draw the icons of other machines, keyed by machine type.
     */
    private val _machineIconSymbols = mutableMapOf<String, PictureMarkerSymbol >()

    /**
     * The text symbol to use to label the other machines.
     */
    private val _labelSymbol = TextSymbol(
        0.0,
        null,
        null,
        null,
        intArrayOf(0, 0, 0, 255),
        Font("", "Arial", 35.0, "", ""),
        intArrayOf(200, 200, 200, 255),
        2.0,
        null,
        null,
        null,
        null,
        null,
        null
    )

    /**
     * The text labeling to use to draw labels, created from _labelSymbol.
     */
    private val _labeling = Labeling("", 0.0, 0.0, _labelSymbol)

    /**
     * Renderer for this device's tracklog; it is a var because setColor swaps in a new one after
     * destroying the old one.
     */
    private var _tracklogRenderer: Renderer

    /**
     * Formats threshold dates in the GeoPackage DATETIME string form so they can be bound to the
     * START_TIMESTAMP comparison in the queries.
     */
    private val _dateConverter = DateConverter.converter(GeoPackageDataType.DATETIME)

    companion object {
        // Icon size, passed as two of the arguments of each PictureMarkerSymbol constructor.
        private const val MACHINE_ICON_SIZE = 40.0

        // Builds a unique-value renderer on the "Operator" attribute, with one TracklogSymbol per
        // driver in that driver's color and the name used as both value and label. Operators not
        // in the map get the default color, so an empty map draws everything in the default color.
        private fun getRenderer(
            defaultColorRGBA: IntArray,
            colorRGBAPerDriver: Map<String, IntArray>
        ): Renderer {
            val valueInfos = ArrayList(colorRGBAPerDriver.entries.map { kv ->
                UniqueValueInfo(
                    TracklogSymbol(kv.value),
                    kv.key,
                    kv.key
                )
            })

            val renderer = UniqueValueRenderer(TracklogSymbol(defaultColorRGBA), "Operator", valueInfos)
            return renderer
        }
    }

    /**
     * Creates an icon symbol from the drawable for a machine type, sent as Base64 PNG; callers
     * must still call initialize before drawing with it.
     */
    private fun getPictureMarkerSymbol(context: Context, machineType: String) : PictureMarkerSymbol {
        return PictureMarkerSymbol(
            0.0,
            "",
            MACHINE_ICON_SIZE,
            drawableToBase64(context, getIconFromMachineType(machineType)),
            MACHINE_ICON_SIZE,
            0.0,
            0.0)
    }

    /**
     * Decodes the resource, re-encodes it as PNG and returns it as Base64 with the DEFAULT flag
     * (0).
     */
    private fun drawableToBase64(context: Context, driwableIdRes: Int): String {
        val options = BitmapFactory.Options()
        // Keeps the bitmap at the resource's own pixel size instead of scaling it for screen
        // density.
        options.inScaled = false
        val image = BitmapFactory.decodeResource(context.resources, driwableIdRes, options)
        val baos = ByteArrayOutputStream()
        // PNG is lossless, so the quality value 100 does not change the output.
        image.compress(Bitmap.CompressFormat.PNG, 100,baos)
        val imageInByte = baos.toByteArray()
        return Base64.encodeToString(imageInByte, 0)
    }

    /**
     * Compares the type in lowercase; several types share one icon, for example "camion" and
     * "sand_truck". Any unlisted type, including the empty string used for the default symbol,
     * gets the harvester icon.
     */
    private fun getIconFromMachineType(machineType: String): Int {
        return when(machineType.lowercase()) {
            "transporteur" -> R.drawable.forwarder_large
            "camion" -> R.drawable.heavy_hauler_large
            "loader" -> R.drawable.wheel_loader_large
            "tractor" -> R.drawable.tractor_large
            "pickup" -> R.drawable.farm_truck_large
            "flat_truck" -> R.drawable.tank_truck_large
            "sand_truck" -> R.drawable.heavy_hauler_large
            "scarificateur" -> R.drawable.cultivator_large
            "6x6" -> R.drawable.tractor_large
            "pelle" -> R.drawable.excavator_large
            "usine" -> R.drawable.loader_large
            "feller_buncher" -> R.drawable.feller_buncher_large
            "wood_truck" -> R.drawable.transport_large
            "tank_truck" -> R.drawable.tank_truck_large
            "truck_trailer" -> R.drawable.truck_with_trailer_large
            "bulldozer" -> R.drawable.bulldozer_large
            "chargeuse" -> R.drawable.wheel_loader_large
            "wood_loader" -> R.drawable.loader_large
            "flat_bed" -> R.drawable.flat_bed_truck_large
            "niveleuse" -> R.drawable.grader_large
            "track_loader" -> R.drawable.wheel_loader_large
            "skidder" -> R.drawable.skidder_large
            else -> R.drawable.harvester_large
        }
    }

    /**
     * Every symbol and the labeling are initialized here with the map view's context, before any
     * onDraw can use them.
     */
    init {
        _defaultMachineIconSymbol = getPictureMarkerSymbol(gsfMapView.context, "")
        _defaultMachineIconSymbol.initialize(gsfMapView.context)

        _tracklogRenderer = getRenderer(defaultColorRGBA, colorRGBAPerDriver)
        _tracklogRenderer.initialize(gsfMapView.context)

        // Keys are stored exactly as written here, but drawOtherMachinesLocation looks the type up
        // as received, so a type that differs only in case gets the default symbol. Types here
        // with no case in getIconFromMachineType, such as "abatteuse" or "slasher", get the
        // harvester icon.
        for(machineType in listOf(
            "camion",
            "sand_truck",
            "usine",
            "wood_loader",
            "niveleuse",
            "pelle",
            "pickup",
            "scarificateur",
            "chargeuse",
            "loader",
            "track_loader",
            "abatteuse",
            "slasher",
            "delimber",
            "piling",
            "bulldozer",
            "feller_buncher",
            "flat_bed",
            "flat_truck",
            "tank_truck",
            "truck_trailer",
            "wood_truck",
            "skidder",
            "transporteur",
            "tractor",
            "6x6"
        )) {
            val ps = getPictureMarkerSymbol(gsfMapView.context, machineType)
            ps.initialize(gsfMapView.context)
            _machineIconSymbols[machineType] = ps
        }

        _labeling.initialize(gsfMapView.context)
    }

    /**
     * Releases the renderer and every icon symbol after the base layer's own teardown.
     */
    override fun onDestroy() {
        super.onDestroy()
        _tracklogRenderer.destroy()
        _defaultMachineIconSymbol.destroy()
        _machineIconSymbols.values.forEach { it.destroy() }
    }

    /**
     * Replaces the tracklog colors at runtime. The old renderer is destroyed first and the new one
     * is initialized with the application context, and the next onDraw uses it.
     */
    fun setColor(context: Context, defaultColorRGBA: IntArray, colorRGBAPerDriver: Map<String, IntArray>) {
        _tracklogRenderer.destroy()
        val renderer = getRenderer(defaultColorRGBA, colorRGBAPerDriver)
        renderer.initialize(context.applicationContext)
        _tracklogRenderer = renderer
    }

    override fun onDraw(boundingBox: BoundingBox, zoomLevel: Byte, canvas: Canvas, topLeftPoint: Point, rotation: Rotation) {
        // The GeoPackage box takes min longitude, min latitude, max longitude, max latitude; it is
        // then converted because the feature queries and the pixel mapping below use Web Mercator.
        val bbox = mil.nga.geopackage.BoundingBox(boundingBox.minLongitude, boundingBox.minLatitude, boundingBox.maxLongitude, boundingBox.maxLatitude)
        val webMercBbox = Geometry.wgs84ToWebMercator(bbox)
        // Threshold is now minus TracklogManager.daysToDisplay days in the local zone; with 2,
        // only segments started after the moment two days ago are queried.
        val calendarDate = Date.from(LocalDateTime.now().minus(TracklogManager.daysToDisplay.toLong(), ChronoUnit.DAYS).atZone(ZoneId.systemDefault()).toInstant())
        val thresholdDateStr = _dateConverter.stringValue(calendarDate)
        // Other machines use their own daysToDisplay, so the two thresholds can differ.
        val calendarDate2 = Date.from(LocalDateTime.now().minus(OtherMachinesTracklogManager.daysToDisplay.toLong(), ChronoUnit.DAYS).atZone(ZoneId.systemDefault()).toInstant())
        val thresholdDateStr2 = _dateConverter.stringValue(calendarDate2)

        // Draw other machines
        if(OtherMachinesTracklogManager.showOtherMachinesTracklog) {
            // Drawn first so this device's track and the machine icons paint over it.
            drawOtherMachinesTracklog(webMercBbox, thresholdDateStr2, topLeftPoint, canvas, zoomLevel)
        }

        // Draw our own line and point
        if(TracklogManager.showTracklog) {
            drawTracklog(webMercBbox, thresholdDateStr, topLeftPoint, canvas, zoomLevel)
        }

        // Draw other machines at their current position
        if(OtherMachinesTracklogManager.showOtherMachinesTracklog) {
            // Drawn last so the icons and labels stay on top of every track.
            drawOtherMachinesLocation(webMercBbox, topLeftPoint, canvas)
        }
    }

    /**
     * Draws other machines' segments inside the box that started after the threshold, using the
     * renderer on that table's layer style; nothing is drawn when that renderer is null.
     */
    private fun drawOtherMachinesTracklog(
        webMercatorBoundingBox: mil.nga.geopackage.BoundingBox,
        thresholdDateString: String,
        topLeftPoint: Point,
        canvas: Canvas,
        zoomLevel: Byte
    ) {
        // The spatial index limits rows to the box and only GEOM, MACHINE and COLOR are fetched;
        // use closes the cursor even if drawing throws.
        GeopackageManager.otherTracklineFeatureTable.featureTableIndex.queryFeatures(
            arrayOf("GEOM", "MACHINE", "COLOR"), webMercatorBoundingBox,
            "START_TIMESTAMP > ?",
            arrayOf(thresholdDateString)
        ).use { featureCursor ->
            featureCursor.filter {
                // Skips rows without usable geometry so the LineString cast below never gets null.
                it.isValid && it.geometry != null && it.geometry.geometry != null
            }.forEach {
                val machine = it.getValue("MACHINE").toString()
                // Joins name and color with '#', so machine "M1" with color "3" gives "M1#3".
                val machineID = "${machine}#${it.getValue("COLOR").toString()}"
                // Also skips rows whose machine equals this device's machineName, because
                // drawTracklog draws the device's own track.
                if(OtherMachinesTracklogManager.machineUniqueIDsToHide.contains(OtherMachinesTracklogManager.Companion.MachineEntry.getUniqueID(machine, machineID)) || TracklogManager.machineName == machine) {
                    return@forEach
                }
                // Expects every geometry in this table to be a LineString; any other type throws
                // here.
                val feature = it.geometry.geometry as LineString
                GeopackageManager.otherTracklineFeatureTable.layerStyle.renderer?.drawShape(
                    topLeftPoint,
                    canvas,
                    it,
                    feature,
                    0.0,
                    zoomLevel,
                    displayModel.tileSize
                )
            }
        }
    }

    /**
     * Draws an icon and a name label at each reported location of another machine that passes the
     * hidden-ID prefix test.
     */
    private fun drawOtherMachinesLocation(
        webMercatorBoundingBox: mil.nga.geopackage.BoundingBox,
        topLeftPoint: Point,
        canvas: Canvas
    ) {
        OtherMachinesLocationManager.getOtherMachinesLocation().filter {
            for(uid in OtherMachinesTracklogManager.machineUniqueIDsToHide) {
                if(uid.startsWith("${it.machine}${it.machine}#")) {
                    return@filter false
                }
            }

            return@filter true
        }.forEach {
            // Types without a prepared symbol fall back to the default harvester icon.
            val drawable = _machineIconSymbols.getOrDefault(it.type,
                _defaultMachineIconSymbol
            )

            // Maps the point linearly into the canvas: with a box spanning x 0 to 1000 m and a 500
            // px wide canvas, x = 250 gives px 125.
            val webMercPoint = Geometry.wgs84ToWebMercator(mil.nga.sf.Point(it.longitude.toDouble(), it.latitude.toDouble()))
            val px = TileBoundingBoxUtils.getXPixel(canvas.width.toLong(), webMercatorBoundingBox, webMercPoint.x).toInt()
            val py = TileBoundingBoxUtils.getYPixel(canvas.height.toLong(), webMercatorBoundingBox, webMercPoint.y).toInt()
            // The map heading rotates the icon and the label offset so both turn with the map.
            val heading = gsfMapView.heading.toDouble()

            drawable.drawPoint(px, py, heading, canvas)

            // Offset lies on an ellipse of 50 px across and 60 px down. At heading 0 it is +50 x
            // and 0 y, which puts the label to the right of the icon.
            val labelOffsetX = (50 * cos(-Math.PI * heading/180.0)).toInt()
            // At heading 90, sin(-π/2) = -1 gives -60, and py - (-60) puts the label 60 px below
            // the icon.
            val labelOffsetY = (60 * sin(-Math.PI * heading/180.0)).toInt()

            _labeling.drawLabel(canvas, it.machine, px + labelOffsetX, py - labelOffsetY, heading)
        }
    }

    /**
     * Draws this device's track in two passes: stored segments from the tracklog table, then the
     * in-memory current points plus the live location.
     */
    private fun drawTracklog(
        webMercatorBoundingBox: mil.nga.geopackage.BoundingBox,
        thresholdDateString: String,
        topLeftPoint: Point,
        canvas: Canvas,
        zoomLevel: Byte
    ) {
        // Copies the list so appending the live location does not change the manager's points.
        val tracklogPoints = TracklogManager.getCurrentPoints().toMutableList()
        var currentLocation = LocationManager.currentLocation
        if(currentLocation != null) {
            val wgs84p = mil.nga.sf.Point(currentLocation.longitude, currentLocation.latitude)
            val wmp = Geometry.wgs84ToWebMercator(wgs84p)
            if(tracklogPoints.isNotEmpty()) {
                // Stored points are in Web Mercator, so the last one is converted back to WGS84 to
                // measure the distance in meters; LatLong takes latitude (y) first.
                val lastPoint = Geometry.webMercatorToWgs84(tracklogPoints.last())
                val d = LatLong(lastPoint.y, lastPoint.x).vincentyDistance(LatLong(wgs84p.y, wgs84p.x))

                // Only append the current location when it is less than 100 m from the last tracklog point
                if(d < 100.0) {
                    tracklogPoints.add(wmp)
                }
            } else {
                // With no current points, the live location starts the track on its own.
                tracklogPoints.add(wmp)
            }
        }

        // OPERATOR is fetched so the unique-value renderer can pick each segment's driver color.
        GeopackageManager.tracklogFeatureTable.featureTableIndex.queryFeatures(
            arrayOf("GEOM", "OPERATOR"), webMercatorBoundingBox,
            "START_TIMESTAMP > ?",
            arrayOf(thresholdDateString)
        ).use { featureCursor ->
            val goodFeatures = featureCursor.filter {
                it.isValid && it.geometry != null && it.geometry.geometry != null
            }

            // Point mode draws every vertex separately; line mode draws each segment whole.
            when(TracklogManager.displayType) {
                DisplayType.Point -> {
                    drawAsPoint(goodFeatures, webMercatorBoundingBox, topLeftPoint, canvas, zoomLevel)
                }
                DisplayType.Line -> {
                    drawAsLine(goodFeatures, webMercatorBoundingBox, topLeftPoint, canvas, zoomLevel)
                }
            }
        }

        // In-memory points have no feature row, so this map supplies the "Operator" value the
        // renderer matches, here the current driver name.
        var features = mapOf("Operator" to TracklogManager.driverName)
        when(TracklogManager.displayType) {
            DisplayType.Point -> {
                // Draws each point separately; an empty list draws nothing.
                tracklogPoints.forEach {
                    _tracklogRenderer.drawShape(
                        topLeftPoint,
                        canvas,
                        features,
                        it,
                        0.0,
                        zoomLevel,
                        displayModel.tileSize
                    )
                }
            }
            DisplayType.Line -> {
                // Draws all current points, including any appended live location, as one
                // LineString in list order.
                _tracklogRenderer.drawShape(
                    topLeftPoint,
                    canvas,
                    features,
                    mil.nga.sf.LineString(tracklogPoints),
                    0.0,
                    zoomLevel,
                    displayModel.tileSize
                )
            }
        }
    }

    /**
     * Draws every vertex of each stored segment as a point, using that row's attributes to choose
     * the color.
     */
    private fun drawAsPoint(features: List<FeatureRow>, webMercBbox: mil.nga.geopackage.BoundingBox, topLeftPoint: Point, canvas: Canvas, zoomLevel: Byte) {
        features.forEach {
            (it.geometry.geometry as LineString).points.forEach { p ->
                _tracklogRenderer.drawShape(topLeftPoint, canvas, it, p, 0.0, zoomLevel, displayModel.tileSize)
            }
        }
    }

    /**
     * Draws each stored segment as one line, with its row's operator choosing the color.
     */
    private fun drawAsLine(features: List<FeatureRow>, webMercBbox: mil.nga.geopackage.BoundingBox, topLeftPoint: Point, canvas: Canvas, zoomLevel: Byte) {
        features.forEach {
            val feature = it.geometry.geometry as LineString
            _tracklogRenderer.drawShape(topLeftPoint, canvas, it, feature, 0.0, zoomLevel, displayModel.tileSize)
        }
    }
}
