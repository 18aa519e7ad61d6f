package ca.norvatro.gsfmobile.dayActivityChart

/**
 * A single activity mark, whose opacity represents the intensity of activity at the moment it represents.
 * @param angle The angle of the circle, where 0 is midnight and 360 is the following midnight (24 hours).
 * @param opacity The opacity of this mark, where 0 is fully transparent and 1 is fully opaque.
 * @param size The width of the mark.
 */
class DayActivityChartMark(val angle: Float, val opacity: Float, val size: Size = Size.Small, val color: Color = Color.Blue) {

    enum class Size {
        Small,
        Medium,
        Large
    }

    enum class Color {
        Blue,
        Green,
        Red
    }

    override fun toString(): String {
        // Converts the angle to hours of the day, e.g. 90 degrees gives 6.0 and 270 gives 18.0.
        return "${angle / 360 * 24} - $opacity"
    }

}
