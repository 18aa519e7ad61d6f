/*
 * Draws a 24-hour clock face around the view's centre, with a ring of activity marks supplied
 * through setMarks. The angle 0 is at the top, and angles increase clockwise: each draw step
 * rotates the canvas by 180 plus the angle and then moves along +y, so 90 degrees (6 o'clock)
 * lands on the right. drawToCanvas fixes the layer order. Hour and minute ticks go first, then a
 * surface-coloured ring hides their middle section, and then the half-hour labels and the activity
 * marks are painted into that cleared band. All paints, colours and text bounds are built once in
 * init and reused on every frame.
 */
package ca.norvatro.gsfmobile.dayActivityChart

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.text.TextPaint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import ca.norvatro.gsfmobile.R
import kotlin.math.min

/**
 * A custom view that draws an activity chart for a full day. A full day being 24 hours from 12:00 AM (Midnight) to 11:59 PM.
 */
class DayActivityChartView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    /**
     * Held by reference, not copied; it is replaced only through setMarks.
     */
    private var _marks: List<DayActivityChartMark> = listOf()

    private val _colorSurface: Int
    private val _colorOnSurface: Int

    private val _paint: Paint
    /**
     * Surface-coloured fill with a wide stroke, drawn under each half-hour label as a halo that
     * hides the lines behind the text.
     */
    private val _paintBackgroundFillStroke: TextPaint
    /**
     * With width 40 at radius maxRadius + 10, it blanks the band from maxRadius - 10 to maxRadius
     * + 30 where the activity marks sit.
     */
    private val _paintBackgroundStroke: Paint
    private val _paintThin: Paint
    private val _paintLabel: TextPaint
    private val _paintLabelSmall: TextPaint

    private val _paintMark: Paint
    private val _colorMarkBlue: Int
    private val _colorMarkGreen: Int
    private val _colorMarkRed: Int

    /**
     * Scratch bounds reused for every hour label, so onDraw measures text without allocating.
     */
    private val _bounds = Rect()
    private val _bounds30Background: Rect
    private val _bounds30: Rect

    private val label30 = "30"

    /**
     * Template for the 2-pixel-wide activity mark; drawActivityMarks copies it and changes only
     * top and bottom.
     */
    private val _rectMark: Rect
    private val _rectMarkMedium: Rect
    private val _rectMarkLarge: Rect

    init {
        @ColorInt
        val surfaceColor: Int = context.getColorFromAttr(R.attr.colorSurface)
        @ColorInt
        val onSurfaceColor: Int = context.getColorFromAttr(android.R.attr.textColorTertiary)
        _colorSurface = surfaceColor
        _colorOnSurface = onSurfaceColor

        _paint = Paint().apply {
            color = _colorOnSurface
            style = Paint.Style.STROKE
            strokeWidth = 3f
            isAntiAlias = true
        }

        _paintBackgroundFillStroke = TextPaint().apply {
            color = _colorSurface
            style = Paint.Style.FILL_AND_STROKE
            strokeWidth = 20f
            strokeMiter = 0.5f
            isAntiAlias = true
        }

        _paintBackgroundStroke = Paint().apply {
            color = _colorSurface
            style = Paint.Style.STROKE
            strokeWidth = 40f
            isAntiAlias = true
        }

        _paintThin = Paint().apply {
            color = _colorOnSurface
            style = Paint.Style.STROKE
            isAntiAlias = true
        }

        _paintLabel = TextPaint().apply {
            color = _colorOnSurface
            style = Paint.Style.FILL_AND_STROKE
            textSize = 28f
            isAntiAlias = true
        }
        _paintLabelSmall = TextPaint().apply {
            color = _colorOnSurface
            style = Paint.Style.FILL_AND_STROKE
            textSize = 15f
            isAntiAlias = true
        }

        _paintMark = Paint().apply {
            style = Paint.Style.FILL
            isAntiAlias = true
        }
        _colorMarkBlue = Color.parseColor("#2f5993")
        _colorMarkGreen = Color.parseColor("#18613b")
        _colorMarkRed = Color.parseColor("#BA1A1A")

        _bounds30Background = Rect()
        _bounds30 = Rect()

        _rectMark = Rect(-1, -5, 1, 20)
        _rectMarkMedium = Rect(-1, -25, 1, 35)
        _rectMarkLarge = Rect(-3, -45, 3, 55)

        // Both label paints measure "30" once here, because the text never changes; these bounds
        // centre the label on its anchor point.
        _paintBackgroundFillStroke.getTextBounds(label30, 0, label30.length, _bounds30Background)
        _paintLabelSmall.getTextBounds(label30, 0, label30.length, _bounds30)
    }

    /**
     * Sets the list of marks to be drawn.
     */
    fun setMarks(marks: List<DayActivityChartMark>) {
        // invalidate asks for a redraw, so the new marks appear on the next onDraw.
        _marks = marks
        invalidate()
    }

    /**
     * Get a color from the theme attributes.
     */
    @ColorInt
    fun Context.getColorFromAttr(
        @AttrRes attrColor: Int
    ): Int {
        val typedValue = resolveThemeAttr(attrColor)
        // A literal color is stored directly in data; only a resource reference needs to be looked up
        if (typedValue.resourceId == 0) {
            return typedValue.data
        }
        return ContextCompat.getColor(this, typedValue.resourceId)
    }

    /**
     * Resolve a theme attribute.
     */
    private fun Context.resolveThemeAttr(@AttrRes attrRes: Int): TypedValue {
        val typedValue = TypedValue()
        theme.resolveAttribute(attrRes, typedValue, true)
        return typedValue
    }


    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        drawToCanvas(canvas)
    }


    private fun drawToCanvas(canvas: Canvas) {
        // Move the origin to the centre of the view, so every ring is drawn around (0, 0).
        canvas.translate(width * .5f, height * .5f)

        val smallestDimension = min(height.toFloat(), width.toFloat())
        // Leaves an 80-pixel margin to the nearest edge. For example, a 1000x800 view gives 800 *
        // 0.5 - 80 = 320, so the outline circles sit at radii 275 and 375.
        val maxRadius = smallestDimension * .5f - 80f

        canvas.drawCircle(0f, 0f, maxRadius - 45f, _paint)
        canvas.drawCircle(0f, 0f, maxRadius + 55, _paint)

        // The ticks must be drawn before the background ring, which then paints over their middle
        // part.
        drawHourMarks(canvas, maxRadius)

        canvas.save()
        canvas.drawCircle(
            0f,
            0f,
            maxRadius + 10,
            _paintBackgroundStroke
        )
        canvas.restore()

        draw30MinutesLabels(canvas, maxRadius)
        drawActivityMarks(canvas, maxRadius)
    }

    /**
     * Draw the activity/tracklog marks.
     */
    private fun drawActivityMarks(canvas: Canvas, maxRadius: Float) {
        // A copy, so changing top and bottom below never alters the shared _rectMark.
        var rect = Rect(_rectMark)
        for (mark in _marks) {
            canvas.save()

            // Adding 180 makes +y point to the top for angle 0, so translating by maxRadius places
            // the mark on the clock ring at its time of day.
            canvas.rotate(mark.angle - .0f + 180)
            canvas.translate(0f, maxRadius + 0f)


            val markColor = when (mark.color) {
                DayActivityChartMark.Color.Blue -> _colorMarkBlue
                DayActivityChartMark.Color.Green -> _colorMarkGreen
                DayActivityChartMark.Color.Red -> _colorMarkRed
            }
            // The alpha is opacity squared, so low activity fades faster. For example, opacity 0.5
            // gives alpha 0.25.
            val colorWithAlpha = Color.valueOf(
                Color.red(markColor) / 255f,
                Color.green(markColor) / 255f,
                Color.blue(markColor) / 255f,
                mark.opacity * mark.opacity
            ).toArgb()

            _paintMark.color = colorWithAlpha

            // The height grows with opacity around a centre 8 pixels out. Opacity 1 gives offset
            // 19, a span from -11 to 27, so the mark fits inside the blanked band. Opacity 0.5
            // gives offset 9 and a span from -1 to 17.
            val offsetHeight = (38 * mark.opacity / 2).toInt()
            rect.top = 8 - offsetHeight
            rect.bottom = 8 + offsetHeight


            canvas.drawRect(rect, _paintMark)

            canvas.restore()
        }
    }

    private fun draw30MinutesLabels(canvas: Canvas, maxRadius: Float) {
        for (i in 1..24) {
            canvas.save()

            // The extra 0.5 hour places each label at half past. For example, i = 24 gives 367.5
            // degrees, 7.5 degrees past the top, which is 00:30.
            val angle = (i + .5f) / 24f * 360 + 180
            canvas.rotate(angle)
            canvas.translate(0f, maxRadius - 20)
            // Undoing the rotation after the translate keeps the text upright while its position
            // still follows the circle.
            canvas.rotate(-angle)

            // The halo goes first and the small label on top of it, so the ring lines do not cross
            // the digits.
            canvas.drawText(
                label30,
                -_bounds30Background.width() * .5f,
                _bounds30Background.height() * .5f,
                _paintBackgroundFillStroke
            )
            canvas.drawText(
                label30,
                -_bounds30.width() * .5f,
                _bounds30.height() * .5f,
                _paintLabelSmall
            )

            canvas.restore()
        }
    }

    private fun drawHourMarks(canvas: Canvas, maxRadius: Float) {
        for (i in 1..24) {
            // hour mark line
            canvas.save()

            // Each hour spans 15 degrees, and i = 24 lands on 360, the top. Together these give
            // the labels 1 through 24.
            val angle = (i / 24f) * 360
            val angleRotate = 180 + angle
            canvas.rotate(angleRotate)
            canvas.translate(0f, maxRadius - 45)
            // Runs from radius maxRadius - 45 to maxRadius + 55, exactly between the two outline
            // circles.
            canvas.drawLine(0f, 0f, 0f, 100f, _paint)

            canvas.restore()

            // hour label
            canvas.save()

            canvas.rotate(angleRotate)
            canvas.translate(0f, maxRadius - 75)
            canvas.rotate(-angleRotate)

            val text = i.toString()
            _paintLabel.getTextBounds(text, 0, text.length, _bounds)
            canvas.drawText(
                text,
                -_bounds.width() * .5f,
                _bounds.height() * .5f,
                _paintLabel
            )

            canvas.restore()

            // 5 thin lines for small hour marks
            drawMinuteMarks(canvas, angle, maxRadius)
        }
    }

    /**
     * Draws the small marks following an hour mark, one every 10 minutes, with the half-hour mark drawn thicker.
     */
    private fun drawMinuteMarks(canvas: Canvas, angle: Float, maxRadius: Float) {
        // 2.5 degrees equals 10 minutes, because one hour is 15 degrees.
        val minuteMarkStep = 2.5f
        // 5 thin lines for small hour marks
        for (j in 1..5) {
            canvas.save()

            canvas.rotate(
                180 + angle + j * minuteMarkStep
            )
            canvas.translate(0f, maxRadius - 45)
            canvas.drawLine(
                0f,
                100f,
                0f,
                0f,
                if (j == 3) _paint else _paintThin
            )

            canvas.restore()
        }
    }

}
