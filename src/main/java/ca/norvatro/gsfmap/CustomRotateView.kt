/*
 * Container that rotates its children's drawing by heading around its center and rotates incoming
 * touch coordinates by inputHeading around the same point. Children are measured to a square as
 * large as the view's diagonal and centered, so rotated content still reaches the corners. The two
 * angles are independent, and a zero value skips the matching transform.
 */
package ca.norvatro.gsfmap

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.ViewGroup
import kotlin.math.hypot

class CustomRotateView : ViewGroup {

    var inputHeading: Float = 0f
    var heading: Float = 0f

    constructor(context: Context?, attributeSet: AttributeSet?) : super(context, attributeSet) {

        setLayerType(LAYER_TYPE_SOFTWARE, null)

    }

    constructor(context: Context?) : this(context, null)


    override fun dispatchDraw(canvas: Canvas) {

        if (heading == 0f) {

            return super.dispatchDraw(canvas)

        }


        // The saved state is restored after the children draw, so the rotation does not leak into
        // anything drawn later on this canvas.
        saveCount = canvas.save()
        // The negative angle turns content against the heading; heading 90 turns the children 90
        // degrees counterclockwise on screen.
        canvas.rotate( -heading, width * 0.5f, height * 0.5f)
        super.dispatchDraw(canvas)

        if (saveCount != -1) {

            canvas.restoreToCount(saveCount)
            saveCount = -1

        }

    }

    private var saveCount: Int = -1


    override fun dispatchTouchEvent(event: MotionEvent): Boolean {

        Log.i("GSFLOG_TEST", "inputHeading=${inputHeading} heading=${heading}")

        if (inputHeading == 0f) {

            return super.dispatchTouchEvent(event)

        }


        // With the center at (100,100) and inputHeading 90, a touch at (200,100) reaches the
        // children at (100,200).
        val rotatedEvent = rotateEvent(event, inputHeading, width * 0.5f, height * 0.5f)
        try {

            return super.dispatchTouchEvent(rotatedEvent)

        } finally {

            // Only the copy made by rotateEvent is recycled; the original event stays with the
            // caller.
            if (rotatedEvent !== event) {

                rotatedEvent?.recycle()

            }

        }

    }

    fun rotateEvent(event: MotionEvent, degrees: Float, px: Float, py: Float): MotionEvent {

        if (degrees == 0f) {

            return event

        }

        matrix.setRotate(degrees, px, py)
        // The event is copied, so the caller's event keeps its screen coordinates.
        val dup = MotionEvent.obtain(event)
        dup.transform(matrix)
        return dup

    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {

        val width = width
        val height = height
        for (i in 0 until childCount) {

            val child = getChildAt(i)
            val childWidth = child.measuredWidth
            val childHeight = child.measuredHeight
            // A 300-wide view with a 500-wide child gives childLeft -100, so the child overflows
            // equally on both sides.
            val childLeft = (width - childWidth) / 2
            val childTop = (height - childHeight) / 2
            child.layout(childLeft, childTop,
                childLeft + childWidth,
                childTop + childHeight)

        }

    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        // Children are measured to the view's diagonal so they stay covering it at any rotation.
        val d = hypot(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec).toDouble(),
            getDefaultSize(suggestedMinimumHeight, heightMeasureSpec).toDouble())
        // A 300x400 view has diagonal 500, so each child is measured at exactly 500x500.
        val childSize = d.toInt()
        val childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(childSize, MeasureSpec.EXACTLY)
        val childHeightMeasureSpec = childWidthMeasureSpec
        for (i in 0 until childCount) {

            val child = getChildAt(i)
            child.measure(childWidthMeasureSpec, childHeightMeasureSpec)

        }
        // The view's own size comes from the incoming specs, not from the enlarged children.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

    }

    private val points = FloatArray(2)
    private val matrix = Matrix()

}
