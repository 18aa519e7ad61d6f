/*
 * Chooses a drawing symbol for each feature by reading one numeric attribute, named by field, from
 * either a GeoPackage FeatureRow or an attribute map and matching it against class ranges. Every
 * draw and label-offset call goes through the getSymbol overloads down to the Double one, then
 * hands off to the chosen Symbol. When no symbol applies, nothing is drawn and false or 0 is
 * returned. initialize and destroy fan out to the default and every class symbol.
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
@SerialName("classBreaks")
class ClassBreaksRenderer(val defaultSymbol: Symbol? = null, val field: String, val classBreakInfos: List<ClassBreakInfo>) :
    Renderer() {
    /**
     * Class symbols and the default symbol may be null, so only the present ones are initialized.
     */
    override fun initialize(context: Context) {
        defaultSymbol?.initialize(context)
        for (breakInfo in classBreakInfos) {
            breakInfo.symbol?.initialize(context)
        }
    }

    override fun destroy() {
        defaultSymbol?.destroy()
        classBreakInfos?.forEach {
            it.symbol?.destroy()
        }
    }

    private fun getSymbol(featureRow: FeatureRow): Symbol? {
        // A missing or non-numeric value casts to null and falls to the default symbol instead of
        // throwing.
        val value = featureRow.getValue(field) as? Number
        return getSymbol(value?.toDouble())

    }

    private fun getSymbol(attributes: Map<String, Any?>?): Symbol? {
        val value = attributes?.get(field) as? Number
        return getSymbol(value?.toDouble())
    }

    // Symbol of the first class whose inclusive range holds the value, else the default symbol
    private fun getSymbol(value: Double?): Symbol? {
        // With classes [0,10] then [10,20], the value 10 takes the first class because both bounds
        // are inclusive and list order settles overlaps. A value of 25 matches nothing and yields
        // defaultSymbol. A matching class with a null symbol also falls back to the default, which
        // may itself be null.
        return if(value == null) defaultSymbol else classBreakInfos.firstOrNull {
            it.classMinValue <= value && value <= it.classMaxValue
        }?.symbol ?: defaultSymbol
    }

    /**
     * false tells the caller nothing was drawn because neither a class nor the default symbol
     * applied.
     */
    override fun drawPoint(x: Int, y: Int, mapRotation: Double, canvas: Canvas, featureRow: FeatureRow): Boolean {
        return getSymbol(featureRow)?.drawPoint(x, y, mapRotation, canvas) ?: false
    }

    override fun drawPoint(x: Int, y: Int, mapRotation: Double, canvas: Canvas, attributes: Map<String, Any?>?): Boolean {
        return getSymbol(attributes)?.drawPoint(x, y, mapRotation, canvas) ?: false
    }

    override fun drawPolyline(path: Path, canvas: Canvas, featureRow: FeatureRow): Boolean {
        return getSymbol(featureRow)?.drawPolyline(path, canvas) ?: false
    }

    override fun drawPolyline(path: Path, canvas: Canvas, attributes: Map<String, Any?>?): Boolean {
        return getSymbol(attributes)?.drawPolyline(path, canvas) ?: false
    }

    override fun drawPolygon(path: Path, canvas: Canvas, featureRow: FeatureRow, origin: Point): Boolean {
        return getSymbol(featureRow)?.drawPolygon(path, canvas, origin) ?: false
    }

    override fun drawPolygon(path: Path, canvas: Canvas, attributes: Map<String, Any?>?, origin: Point): Boolean {
        return getSymbol(attributes)?.drawPolygon(path, canvas, origin) ?: false
    }

    override fun getMaxDrawOverlay(): Float {
        // Gives only the default symbol's overlay (or 0) when no class has a symbol.
        val classesMax = classBreakInfos.mapNotNull { it.symbol }
            .maxOfOrNull { it.getMaxDrawOverlay() } ?: 0f
        // The largest overlay of any symbol this renderer could pick bounds every feature,
        // whichever class it lands in.
        return maxOf(classesMax, defaultSymbol?.getMaxDrawOverlay() ?: 0f)
    }

    override fun getPointLabelOffset(featureRow: FeatureRow): Int {
        return getSymbol(featureRow)?.getPointLabelOffset() ?: 0
    }

    override fun getPointLabelOffset(attributes: Map<String, Any?>?): Int {
        return getSymbol(attributes)?.getPointLabelOffset() ?: 0
    }

    override fun attributeNeeded(): String {
        return field
    }

    /**
     * label and description carry over unchanged; only the symbols are inverted, and null symbols
     * stay null.
     */
    override fun getInvertedRenderer(): Renderer {
        val invertedSymbol = defaultSymbol?.getInvertedSymbol()
        val renderer = ClassBreaksRenderer(
            invertedSymbol,
            field,
            classBreakInfos.map {
                ClassBreakInfo(
                    it.symbol?.getInvertedSymbol(),
                    it.classMaxValue,
                    it.classMinValue,
                    it.label,
                    it.description
                )
            })
        return renderer
    }
}
