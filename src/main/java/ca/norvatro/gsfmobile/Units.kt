/*
 * Converts Float lengths with one shared ratio. For example, 10 m gives about 32.81 ft, and
 * feetToMeters divides by the same ratio.
 */
package ca.norvatro.gsfmobile

class Units {
    companion object {
        private const val METERS_TO_FEET_RATIO = 3.28084f

        fun metersToFeet(meters: Float): Float {
            return meters * METERS_TO_FEET_RATIO
        }

        fun feetToMeters(feet: Float): Float {
            return feet / METERS_TO_FEET_RATIO
        }
    }
}
