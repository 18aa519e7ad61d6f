/*
 * Chooses a drawing symbol for each map feature by reading one attribute as a string and looking
 * it up in a value-to-symbol table, falling back to a default symbol when nothing matches.
 * initialize() must run first to build the lookup map; until then every feature gets the default
 * symbol. Every draw and label-offset call, whether the feature comes as a GeoPackage row or an
 * attribute map, resolves its symbol through the same lookup and then delegates to it. destroy()
 * releases the default symbol and each mapped symbol.
 */
package ca.norvatro.gsfmap.symbology

import android.content.Context
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import mil.nga.geopackage.features.user.FeatureRow
import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.graphics.Path
import org.mapsforge.core.model.Point

@Serializable
@SerialName(value = "uniqueValue")
class UniqueValueRenderer(
    val defaultSymbol: Symbol? = null,
    val field1: String,
    val uniqueValueInfos: List<UniqueValueInfo> = listOf()
) : Renderer() {

    // Lookup from attribute value to symbol, built in initialize()
    private var _valuesToSymbols: Map<String, Symbol>? = null

    override fun initialize(context: Context) {
        defaultSymbol?.initialize(context)

        val valuesToSymbols = mutableMapOf<String, Symbol>()

        for (uniqueValueInfo in uniqueValueInfos)
        {
            // Entries without a symbol are left out of the map, so their value falls through to
            // the default symbol.
            if (uniqueValueInfo.symbol == null) continue

            uniqueValueInfo.symbol.initialize(context)
            // A repeated value overwrites the earlier entry, so the last entry with that value
            // wins.
            valuesToSymbols[uniqueValueInfo.value] = uniqueValueInfo.symbol
        }

        _valuesToSymbols = valuesToSymbols
    }

    override fun destroy() {
        defaultSymbol?.destroy()

        if (_valuesToSymbols != null) {
            for ((_, symbol) in _valuesToSymbols!!) {
                symbol.destroy()
            }
        }
    }

    private fun getSymbol(featureRow: FeatureRow): Symbol? {
        // A null attribute is looked up as the empty string, and a non-string value such as the
        // number 5 is looked up as "5".
        val value = featureRow.getValue(field1)?.toString() ?: ""

        return getSymbol(value)
    }

    private fun getSymbol(attributes: Map<String, Any?>?): Symbol? {
        val value = attributes?.get(field1)?.toString() ?: ""

        return getSymbol(value)
    }

    private fun getSymbol(value: String): Symbol? {
        // A value absent from the map, or any value before initialize(), yields defaultSymbol,
        // which may itself be null.
        return if (_valuesToSymbols != null && _valuesToSymbols!!.containsKey(value)) {
            _valuesToSymbols!![value]
        } else defaultSymbol
    }

    override fun drawPoint(
        x: Int,
        y: Int,
        mapRotation: Double,
        canvas: Canvas,
        featureRow: FeatureRow
    ): Boolean {
        val symbol = getSymbol(featureRow)
        // When no symbol is found, nothing is drawn and false is returned.
        return symbol?.drawPoint(x, y, mapRotation, canvas) ?: false
    }


    override fun drawPoint(
        x: Int,
        y: Int,
        mapRotation: Double,
        canvas: Canvas,
        attributes: Map<String, Any?>?
    ): Boolean {
        val symbol = getSymbol(attributes)
        return symbol?.drawPoint(x, y, mapRotation, canvas) ?: false
    }

    override fun drawPolyline(path: Path, canvas: Canvas, featureRow: FeatureRow): Boolean {
        val symbol = getSymbol(featureRow)
        return symbol?.drawPolyline(path, canvas) ?: false
    }

    override fun drawPolyline(path: Path, canvas: Canvas, attributes: Map<String, Any?>?): Boolean {
        val symbol = getSymbol(attributes)
        return symbol?.drawPolyline(path, canvas) ?: false
    }

    override fun drawPolygon(path: Path, canvas: Canvas, featureRow: FeatureRow, origin: Point): Boolean {
        val symbol = getSymbol(featureRow)
        return symbol?.drawPolygon(path, canvas, origin) ?: false
    }

    override fun drawPolygon(path: Path, canvas: Canvas, attributes: Map<String, Any?>?, origin: Point): Boolean {
        val symbol = getSymbol(attributes)
        return symbol?.drawPolygon(path, canvas, origin) ?: false
    }

    override fun getMaxDrawOverlay(): Float {
        // Gives only the default symbol's overlay (or 0) before initialize() or when no entry has a symbol.
        val valuesMax = _valuesToSymbols?.values?.maxOfOrNull { it.getMaxDrawOverlay() } ?: 0f
        // For example, entries with overlays 2 and 5 and a default of 3 give 5.
        return maxOf(valuesMax, defaultSymbol?.getMaxDrawOverlay() ?: 0f)
    }

    override fun getPointLabelOffset(featureRow: FeatureRow): Int {
        // Features that resolve to no symbol get an offset of 0.
        return getSymbol(featureRow)?.getPointLabelOffset() ?: 0
    }

    override fun getPointLabelOffset(attributes: Map<String, Any?>?): Int {
        return getSymbol(attributes)?.getPointLabelOffset() ?: 0
    }

    /**
     * Only this one attribute is read when choosing symbols, so callers must supply it for each
     * feature.
     */
    override fun attributeNeeded(): String {
        return field1
    }

    override fun getInvertedRenderer(): Renderer {
        // The new renderer has no lookup map yet and needs its own initialize() call before
        // drawing.
        return UniqueValueRenderer(
            defaultSymbol?.getInvertedSymbol(),
            field1,
            uniqueValueInfos.map {
                // Label and value are kept, and a null symbol stays null, so that value still
                // falls back to the inverted default.
                UniqueValueInfo(it.symbol?.getInvertedSymbol(), it.label, it.value)
            }
        )
    }
}
