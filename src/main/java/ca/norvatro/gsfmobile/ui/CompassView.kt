/*
 * Draws a compass rose in a square whose side is the smaller of the canvas width and height,
 * anchored at the top-left. The card rotates by the negative of the last heading so its marks
 * track true direction. A red bar from the rim to the centre stays fixed as the heading pointer.
 * When a goto target is active with a bearing, that bearing is drawn as an orange triangle.
 * Headings arrive through onAzimuthChanged, which stores the value and requests a redraw; one
 * Paint is reused and reconfigured by each draw step.
 */
package ca.norvatro.gsfmobile.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View

import ca.norvatro.gsfmap.goto_.Goto

import kotlin.math.min

class CompassView : View, Compass.CompassListener {

    private val _paint: Paint
    /**
     * Used for both the outline and the fill of the goto bearing triangle.
     */
    private val _gotoArrowColor: Int = Color.rgb(255, 182, 0)
    /**
     * Last heading in degrees, 0 until the first callback; every rotated drawing reads it.
     */
    private var _azimuth: Float = 0f

    // region Constructors

    constructor(context: Context) : super(context) {
        // Each constructor sets up the same anti-aliased paint, because a val must be assigned on
        // every constructor path.
        _paint = Paint()
        _paint.isAntiAlias = true
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        _paint = Paint()
        _paint.isAntiAlias = true
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        _paint = Paint()
        _paint.isAntiAlias = true
    }

    // endregion

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // All geometry scales from dim, e.g. dim 400 puts the centre at (200, 200) and the rim
        // radius at 180.
        val dim = min(canvas.height, canvas.width).toFloat()
        // Order sets layering, since later steps paint over earlier ones, leaving the heading bar
        // on top.
        drawCompassCircle(canvas, dim)
        drawGotoIndicatorIfActive(canvas, dim)
        drawCompassArrows(canvas, dim)
        drawCompassLetters(canvas, dim)
        drawHeading(canvas, dim)
    }

    private fun drawHeading(canvas: Canvas, dim: Float) {
        val saveCount = canvas.save()
        try {
            _paint.style = Paint.Style.FILL
            _paint.color = Color.RED
            val h = 0.5f * dim
            val w = 0.005f * dim
            // The bar is 0.01·dim wide, runs from the rim top (0.05·dim) down to the centre and is
            // never rotated.
            canvas.drawRect(h - w, 0.05f * dim, h + w, h, _paint)
        } finally {
            canvas.restoreToCount(saveCount)
        }
    }

    private fun drawGotoIndicatorIfActive(canvas: Canvas, dim: Float) {
        if (!Goto.isActive) {
            return
        }
        // Without a bearing no triangle is drawn, even while goto is active.
        val degrees = Goto.currentBearingInDegrees ?: return
        val path = Path()
        path.reset()
        // Bearing relative to the current heading, e.g. bearing 90 with heading 30 rotates the
        // triangle 60° clockwise.
        val amt = degrees.toFloat() - _azimuth
        val h = 0.5f * dim
        val saveCount = canvas.save()
        canvas.rotate(amt, h, h)
        val off1 = 0.05f * dim
        try {
            // Triangle runs from the rim top to a 0.1·dim wide base at the centre, outlined and
            // then filled in the same colour.
            path.moveTo(h, off1)
            path.lineTo(0.45f * dim, h)
            path.lineTo(0.55f * dim, h)
            path.close()
            _paint.style = Paint.Style.STROKE
            _paint.strokeWidth = 3f
            _paint.color = _gotoArrowColor
            canvas.drawPath(path, _paint)
            _paint.style = Paint.Style.FILL
            _paint.color = _gotoArrowColor
            canvas.drawPath(path, _paint)
        } finally {
            canvas.restoreToCount(saveCount)
        }
    }

    private fun drawCompassCircle(canvas: Canvas, dim: Float) {
        _paint.style = Paint.Style.FILL
        _paint.color = Color.WHITE
        val h = 0.5f * dim
        val r = 0.45f * dim
        // White disc with a black outline; radius 0.45·dim puts the top at 0.05·dim, where the
        // ticks and the goto triangle start.
        canvas.drawCircle(h, h, r, _paint)
        _paint.style = Paint.Style.STROKE
        _paint.strokeWidth = 3f
        _paint.color = Color.BLACK
        canvas.drawCircle(h, h, r, _paint)
    }

    private fun drawCompassArrows(canvas: Canvas, dim: Float) {
        // Rotations accumulate inside one save. The first 45° and three 90° steps place short
        // marks on the diagonals. Another 45° then brings the total to 360°, so the long arrows
        // fall on north, east, south and west.
        val amt = -_azimuth
        val h = 0.5f * dim
        val saveCount = canvas.save()
        canvas.rotate(amt, h, h)
        try {
            val path = Path()

            canvas.rotate(45f, h, h)
            drawLine(canvas, dim, path, 0.07f)
            drawArrow(canvas, dim, path, 0.15f)

            canvas.rotate(90f, h, h)
            drawLine(canvas, dim, path, 0.07f)
            drawArrow(canvas, dim, path, 0.15f)

            canvas.rotate(90f, h, h)
            drawLine(canvas, dim, path, 0.07f)
            drawArrow(canvas, dim, path, 0.15f)

            canvas.rotate(90f, h, h)
            drawLine(canvas, dim, path, 0.07f)
            drawArrow(canvas, dim, path, 0.15f)

            canvas.rotate(45f, h, h)
            drawLine(canvas, dim, path, 0.10f)
            drawArrow(canvas, dim, path, 0.25f)

            canvas.rotate(90f, h, h)
            drawLine(canvas, dim, path, 0.10f)
            drawArrow(canvas, dim, path, 0.25f)

            canvas.rotate(90f, h, h)
            drawLine(canvas, dim, path, 0.10f)
            drawArrow(canvas, dim, path, 0.25f)

            canvas.rotate(90f, h, h)
            drawLine(canvas, dim, path, 0.10f)
            drawArrow(canvas, dim, path, 0.25f)
        } finally {
            canvas.restoreToCount(saveCount)
        }
    }

    private fun drawCompassLetters(canvas: Canvas, dim: Float) {
        // Same rotation as the arrows, so the letters stay aligned with the cardinal arrows.
        val amt = -_azimuth
        val h = 0.5f * dim
        val saveCount = canvas.save()
        canvas.rotate(amt, h, h)
        try {
            drawLetter(canvas, dim, "N")
            canvas.rotate(90f, h, h)
            drawLetter(canvas, dim, "E")
            canvas.rotate(90f, h, h)
            drawLetter(canvas, dim, "S")
            canvas.rotate(90f, h, h)
            drawLetter(canvas, dim, "W")
        } finally {
            canvas.restoreToCount(saveCount);
        }
    }

    private fun drawLetter(canvas: Canvas, dim: Float, s: String) {
        val textBounds = Rect()
        // Text size tracks dim, e.g. dim 360 gives 30px letters.
        _paint.textSize = dim / 12f
        _paint.getTextBounds(s, 0, 1, textBounds)
        _paint.style = Paint.Style.FILL
        _paint.color = Color.BLACK
        // The letter is centred horizontally using its measured width, with its baseline at
        // 0.2·dim before rotation.
        canvas.drawText(s, 0.5f * dim - 0.5f * textBounds.width(), 0.2f * dim, _paint)
    }

    private fun drawLine(canvas: Canvas, dim: Float, path: Path, ratio: Float) {
        path.reset()
        val h = 0.5f * dim
        // Tick from the rim inward to ratio·dim, e.g. ratio 0.07 gives a mark 0.02·dim long.
        path.moveTo(h, 0.05f * dim)
        path.lineTo(h, ratio * dim)
        path.close()
        _paint.style = Paint.Style.STROKE
        _paint.strokeWidth = 3f
        _paint.color = Color.BLACK
        canvas.drawPath(path, _paint)
    }

    private fun drawArrow(canvas: Canvas, dim: Float, path: Path, ratio: Float) {
        path.reset()
        val x = 0.5f * dim
        // Tip sits ratio·dim above the centre, e.g. ratio 0.25 with dim 400 puts it at y 100, with
        // the base at y 200.
        val y1 = (0.5f - ratio) * dim
        val y2 = 0.5f * dim
        path.moveTo(x, y1)
        path.lineTo(x, y2)
        val x2 = 0.47f * dim
        // Left half uses (0.47·dim, 0.47·dim) as its third corner and is filled black.
        path.lineTo(x2, x2)
        path.close()
        _paint.style = Paint.Style.FILL
        _paint.color = Color.BLACK
        canvas.drawPath(path, _paint)
        path.reset()
        path.moveTo(x, y1)
        path.lineTo(x, y2)
        // Right half mirrors it at 0.53·dim, outlined black and then filled white, giving a
        // two-tone arrow.
        path.lineTo(0.53f * dim, x2)
        path.close()
        _paint.style = Paint.Style.STROKE
        _paint.strokeWidth = 3f
        _paint.color = Color.BLACK
        canvas.drawPath(path, _paint)
        _paint.style = Paint.Style.FILL
        _paint.color = Color.WHITE
        canvas.drawPath(path, _paint)
    }

    override fun onAzimuthChanged(azimuthInDegrees: Float) {
        // Only stores the heading; invalidate schedules onDraw, which reads it.
        _azimuth = azimuthInDegrees
        invalidate()
    }
}
