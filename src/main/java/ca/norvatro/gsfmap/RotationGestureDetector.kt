/*
 * Gesture detector that, besides the base class's gesture handling, follows the first two pointers
 * and reports how far the line between them has turned. The reference line is captured when the
 * second pointer goes down. Each later move measures the angle against that same line, so angle is
 * the total turn since the two-finger gesture began, not the change since the last move. The
 * listener is called after angle is updated and reads it through the detector.
 */
package ca.norvatro.gsfmap

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import kotlin.math.atan2

open class RotationGestureDetector(private val mListener: OnRotationGestureListener?, context: Context?, listener: GestureDetector.OnGestureListener) : GestureDetector(context, listener) {
    private var fX = 0f
    private var fY = 0f
    private var sX = 0f
    private var sY = 0f
    private var ptrID1 = INVALID_POINTER_ID
    private var ptrID2 = INVALID_POINTER_ID
    var angle = 0f
        private set

    override fun onTouchEvent(event: MotionEvent): Boolean
    {
        // The base detector sees every event first; this method then returns false whatever
        // happened here.
        super.onTouchEvent(event)
        // If a tracked id is absent from the event, findPointerIndex gives -1 and getX throws; the
        // catch drops that event and leaves the stored state as it was.
        try {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> ptrID1 = event.getPointerId(event.actionIndex)
                MotionEvent.ACTION_POINTER_DOWN -> {
                    ptrID2 = event.getPointerId(event.actionIndex)
                    sX = event.getX(event.findPointerIndex(ptrID1))
                    sY = event.getY(event.findPointerIndex(ptrID1))
                    fX = event.getX(event.findPointerIndex(ptrID2))
                    fY = event.getY(event.findPointerIndex(ptrID2))
                }
                MotionEvent.ACTION_MOVE -> if (ptrID1 != INVALID_POINTER_ID && ptrID2 != INVALID_POINTER_ID) {
                    val nfX: Float
                    val nfY: Float
                    val nsX: Float
                    val nsY: Float
                    nsX = event.getX(event.findPointerIndex(ptrID1))
                    nsY = event.getY(event.findPointerIndex(ptrID1))
                    nfX = event.getX(event.findPointerIndex(ptrID2))
                    nfY = event.getY(event.findPointerIndex(ptrID2))
                    angle = angleBetweenLines(fX, fY, sX, sY, nfX, nfY, nsX, nsY)
                    if (mListener != null) {
                        mListener.onRotation(this)
                    }
                }
                MotionEvent.ACTION_UP -> ptrID1 = INVALID_POINTER_ID
                MotionEvent.ACTION_POINTER_UP -> ptrID2 = INVALID_POINTER_ID
                MotionEvent.ACTION_CANCEL -> {
                    ptrID1 = INVALID_POINTER_ID
                    ptrID2 = INVALID_POINTER_ID
                }
            }
        }
        catch (ignored: Exception) {}

        return false
    }

    private fun angleBetweenLines(fX: Float, fY: Float, sX: Float, sY: Float, nfX: Float, nfY: Float, nsX: Float, nsY: Float): Float {
        val angle1 = atan2((fY - sY), (fX - sX))
        val angle2 = atan2((nfY - nsY), (nfX - nsX))

        // Degrees from the reference line to the current one. For example, a reference line from
        // (0,0) to (10,0) gives 0, and a current second pointer at (0,10) gives 90, so angle is
        // -90. The folding below keeps results within -180..180, so 270 becomes -90.
        var angle = Math.toDegrees((angle1 - angle2).toDouble()).toFloat()
        angle %= 360
        if (angle < -180.0F) angle += 360.0F
        if (angle > 180.0F) angle -= 360.0F

        return angle
    }

    interface OnRotationGestureListener
    {
        fun onRotation(rotationDetector: RotationGestureDetector)
    }

    companion object
    {
        private const val INVALID_POINTER_ID = -1
    }
}
