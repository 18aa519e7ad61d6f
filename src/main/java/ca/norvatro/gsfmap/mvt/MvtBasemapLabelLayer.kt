/*
 * Draws basemap labels with MvtRenderer.drawLabels into an off-screen transparent bitmap the size
 * of the map canvas, then copies that bitmap onto the canvas each frame. The labels are rendered
 * again only when the bounding box, zoom level or rotation differs from the last successful
 * render. The bitmap is rebuilt when the canvas size changes. Its reference count is released when
 * it is replaced and in onDestroy.
 */
package ca.norvatro.gsfmap.mvt

import android.util.Log

import ca.norvatro.gsfmap.AndroidBitmap
import ca.norvatro.gsfmap.ExceptionHandlingLayer
import ca.norvatro.gsfmap.GsfMapView

import org.mapsforge.core.graphics.Bitmap
import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.graphics.Color
import org.mapsforge.core.model.BoundingBox
import org.mapsforge.core.model.Point
import org.mapsforge.core.model.Rotation
import org.mapsforge.map.android.graphics.AndroidGraphicFactory

// This class is basically a duplicate of MvtBasemapLayer.
//   One refactoring option here is to add a property to MvtRenderer to choose
//   to draw labels only.

class MvtBasemapLabelLayer(val gsfMapView: GsfMapView, mvtDataSource: MvtDataSource) : ExceptionHandlingLayer() {

  /**
   * The bounding box, zoom and rotation of the last successful render, used to decide whether the
   * cached labels can be reused.
   */
  private var _boundingBox: BoundingBox? = null
  private var _zoomLevel: Byte? = null
  private var _rotation: Float? = null
  private var _canvas: Canvas? = null
  private val _renderer: MvtRenderer = MvtRenderer(mvtDataSource)
  private var _bitmap: Bitmap? = null

  override fun onDraw(
    boundingBox: BoundingBox,
    zoomLevel: Byte,
    canvas: Canvas,
    topLeftPoint: Point,
    rotation: Rotation
  ) {
    if (_bitmap == null ||
        _bitmap?.width != canvas.width ||
        _bitmap?.height != canvas.height) {

      // The old bitmap's reference is released before it is replaced, so resizing does not keep
      // both bitmaps.
      _bitmap?.decrementRefCount()
      _bitmap = AndroidBitmap(canvas.width, canvas.height, AndroidGraphicFactory.TRANSPARENT_BITMAP)

      Log.i("MvtBasemapLabelLayer", "recreating canvas")
      _canvas = AndroidGraphicFactory.INSTANCE.createCanvas()
      _canvas!!.setBitmap(_bitmap)
    }

    // The null zoom on the first frame forces a render, because _canvas and _bitmap were just
    // created above.
    if (_boundingBox != boundingBox ||
        _zoomLevel == null ||
        _zoomLevel != zoomLevel ||
        _rotation != rotation.degrees
      ) {
      Log.i("MvtBasemapLabelLayer", "redrawing labels")

      // exceptions while drawing are logged, not rethrown
      try {
        _canvas!!.fillColor(Color.TRANSPARENT)

        _renderer?.drawLabels(
          boundingBox,
          zoomLevel,
          _canvas!!,
          topLeftPoint,
          displayModel,
          -rotation.degrees.toDouble()
        )

        // These values are stored only after drawing succeeds, so a render that throws is tried
        // again on the next frame.
        _boundingBox = boundingBox
        _zoomLevel = zoomLevel
        _rotation = rotation.degrees
      }
      catch (ex: Exception) {
        Log.e("GSFLOG", ex.message, ex)
      }
    }

    // draw the cached label bitmap onto the map canvas
    canvas.drawBitmap(_bitmap, 0, 0)
  }

  override fun onDestroy() {
    super.onDestroy()

    _bitmap?.decrementRefCount()
  }
}
