package mil.nga.geopackage.symbology

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import mil.nga.geopackage.features.user.FeatureRow

/**
 * Unique value renderer
 *
 * @property defaultSymbol Default fallback symbol
 * @property field1 Field name to map to a symbol
 * @property uniqueValueInfos Unique value infos
 *
 */
@Serializable
@SerialName("uniqueValue")
class UniqueValueRenderer(
    @SerialName("defaultSymbol") val defaultSymbol: Symbol?,
    @SerialName("field1") val field1: String,
    @SerialName("uniqueValueInfos") val uniqueValueInfos: List<UniqueValueInfo>
): Renderer() {

    /**
     * Internal unique value map
     */
    private var _valuesToSymbols: Map<String, Symbol>? = null

    /**
     * {@inheritDoc}
     */
    override fun initialize(context: Context) {

        defaultSymbol?.initialize(context)

        // Insertion order follows uniqueValueInfos.
        val entryMap = LinkedHashMap<String, Symbol>()

        // Infos without a symbol are skipped, later infos replace earlier ones with the same value
        for (info in uniqueValueInfos) {
            val symbol = info.symbol ?: continue
            symbol.initialize(context)
            entryMap[info.value] = symbol
        }

        // The map is published only after every mapped symbol is initialized, so a lookup never
        // returns an uninitialized symbol from it.
        _valuesToSymbols = entryMap

    }

    /**
     * Get the unique value mapped symbol
     *
     * @param featureRow feature row
     * @return symbol
     */
    private fun getSymbol(featureRow: FeatureRow): Symbol? {

        val valuesToSymbols = _valuesToSymbols
        val value = featureRow.getValue(field1)?.toString()

        // Rows whose value has no mapped symbol use defaultSymbol, as do all rows before
        // initialize has run. A null result means nothing is drawn.
        return if (valuesToSymbols != null && valuesToSymbols.containsKey(value)) {
            valuesToSymbols[value]
        }
        else {
            defaultSymbol
        }

    }

    /**
     * {@inheritDoc}
     */
    override fun drawPoint(
        x: Float,
        y: Float,
        tileWidth: Int,
        tileHeight: Int,
        canvas: Canvas,
        featureRow: FeatureRow
    ): Boolean {
        // Draws nothing and returns false when neither a mapped symbol nor defaultSymbol exists.
        return getSymbol(featureRow)?.drawPoint(x, y, tileWidth, tileHeight, canvas) ?: false
    }

    /**
     * {@inheritDoc}
     */
    override fun drawPolyline(path: Path, canvas: Canvas, featureRow: FeatureRow): Boolean {
        return getSymbol(featureRow)?.drawPolyline(path, canvas) ?: false
    }

    /**
     * {@inheritDoc}
     */
    override fun drawPolygon(path: Path, canvas: Canvas, featureRow: FeatureRow): Boolean {
        return getSymbol(featureRow)?.drawPolygon(path, canvas) ?: false
    }

    /**
     * {@inheritDoc}
     */
    override fun getMaxDrawOverlay(): Float {
        // This is 0 when neither a mapped symbol nor defaultSymbol exists.
        val mappedMax = _valuesToSymbols?.values?.maxOfOrNull {
            it.getMaxDrawOverlay()
        } ?: 0.0f
        return maxOf(mappedMax, defaultSymbol?.getMaxDrawOverlay() ?: 0.0f)
    }

}
