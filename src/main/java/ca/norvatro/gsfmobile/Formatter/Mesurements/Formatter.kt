/*
 * Turns a map feature's geometry into display strings for its measurements, in metric or imperial
 * units according to the app's display-unit setting. manageMesurementsForFeatureTypes picks the
 * measurements by geometry type and passes each raw number to the area or length formatter. That
 * formatter compares the setting's localized label with the caller's metricTxt to choose the unit
 * system. The private helpers then convert and format to two decimals with String.format, so the
 * decimal separator follows the default locale.
 */
package ca.norvatro.gsfmobile.Formatter.Mesurements

import android.content.Context
import ca.norvatro.gsfmap.Feature
import ca.norvatro.gsfmobile.R
import ca.norvatro.gsfmobile.handler.features.Geometries
import ca.norvatro.gsfmobile.settings.AppSettings
import mil.nga.sf.LineString
import mil.nga.sf.Polygon

class Formatter {

    companion object {

        const val meeterStr = "m"
        const val feetStrEn = "ft"
        const val feetStrFr = "pi"

        /**
         * Returns area then perimeter for a Polygon, one length for a LineString, and an empty
         * list for any other geometry, so callers cannot rely on a fixed list size.
         */
        fun manageMesurementsForFeatureTypes(
            feature: Feature,
            metricTxt: String,
            squareFtTxt: String,
            ftTxt: String,
            context: Context
        ): ArrayList<String> {

            val measures = ArrayList<String>()

            val geometry = feature.geometry
            if (geometry is Polygon) {
                measures.add(
                    formatFeaturesMeasurementsArea(
                        Geometries.getAreaOfPolygon(geometry),
                        metricTxt,
                        squareFtTxt,
                        context
                    )
                )
                measures.add(
                    formatFeaturesMeasurementsLength(
                        Geometries.getLengthOfPolygon(geometry),
                        metricTxt,
                        ftTxt,
                        context
                    )
                )
            } else if (geometry is LineString) {
                measures.add(
                    formatFeaturesMeasurementsLength(
                        Geometries.getLengthOfLineString(geometry),
                        metricTxt,
                        ftTxt,
                        context
                    )
                )
            }

            return measures
        }

        fun formatFeaturesMeasurementsArea(
            featureArea: Double,
            metricTxt: String,
            squareFtTxt: String,
            context: Context
        ): String {

            return when {
                // Metric is chosen only when the current setting's string resource equals
                // metricTxt exactly; any mismatch falls to the imperial branch.
                getMesuringMetric(context) == metricTxt -> metricMesuresArea(featureArea)
                else                                    -> imperialMesuresArea(featureArea, squareFtTxt)
            }
        }

        fun formatFeaturesMeasurementsLength(
            featureLength: Double,
            metricTxt: String,
            ftTxt: String,
            context: Context
        ): String {

            return when {
                getMesuringMetric(context) == metricTxt -> metricMesuresLength(featureLength)
                else                                    -> imperialMesuresLength(featureLength, ftTxt)
            }
        }

        /**
         * The English abbreviation is checked first; "pi²" contains "pi" but not "ft", so it
         * yields "pi", and a string with neither yields "m".
         */
        fun formatUnitLabelTitleFrom(unformattedStr: String): String {
            return when {
                unformattedStr.contains(other = feetStrEn) -> feetStrEn
                unformattedStr.contains(other = feetStrFr) -> feetStrFr
                else                                       -> meeterStr
            }
        }

        // Area is given in hectares; one hectare is 107639 square feet
        private fun imperialMesuresArea(
            featureArea: Double,
            unitType: String
        ): String {

            // For example, 0.5 ha becomes 53819.5 square feet, printed as 53819.50.
            val featureAreaInFeet = featureArea * 107639

            // The unit text must contain "pi²" or "sq-ft", or this throws; areas have no
            // larger-unit step like the miles used for lengths.
            return when {
                unitType.contains("pi²")   -> String.format("%1\$.2f pi²", featureAreaInFeet)
                unitType.contains("sq-ft") -> String.format("%1\$.2f sq-ft", featureAreaInFeet)
                else                       -> throw IllegalArgumentException("Unsupported unit type")
            }
        }

        private fun metricMesuresArea(featureArea: Double): String {

            return String.format("%.2f", featureArea) + " ha"
        }

        private fun imperialMesuresLength(
            featureLength: Double,
            ftTxt: String
        ): String {

            val metersToFeetFactor = 3.28084
            val mile = 5280.0
            // The length is treated as meters: 2000 m gives 6561.68 ft, which exceeds 5280 and
            // prints as "1.24 mi", while 1000 m gives 3280.84 ft and stays in feet.
            val featureLengthInFeet = featureLength * metersToFeetFactor

            return if (featureLengthInFeet > mile) {
                String.format("%.2f", featureLengthInFeet / mile) + " mi"
            } else {
                when {
                    // French "pi" is tested before English "ft"; a ftTxt containing neither throws
                    // IllegalArgumentException.
                    ftTxt.contains(other = feetStrFr) -> String.format("%1\$.2f pi", featureLengthInFeet)
                    ftTxt.contains(other = feetStrEn) -> String.format("%1\$.2f ft", featureLengthInFeet)
                    else                              -> throw IllegalArgumentException("Unsupported unit type")
                }
            }
        }

        private fun metricMesuresLength(featureLength: Double): String {

            // The test is strictly greater than 1000, so exactly 1000 m prints as "1000.00 m" and
            // 1500 m prints as "1.50 km".
            return if (featureLength > 1000) {
                String.format("%.2f", featureLength / 1000) + " km"
            } else {
                String.format("%.2f", featureLength) + " m"
            }
        }

        private fun getMesuringMetric(context: Context): String {

            // The when covers both DisplayUnits values; the returned label is used only for
            // comparison with the metricTxt passed in.
            return when (AppSettings.getInstance().displayUnit) {
                AppSettings.DisplayUnits.Metric   -> context.getString(R.string.metric)
                AppSettings.DisplayUnits.Imperial -> context.getString(R.string.imperial)
            }
        }
    }
}
