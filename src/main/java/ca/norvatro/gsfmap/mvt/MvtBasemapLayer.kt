/*
 * Renders the vector basemap into two off-screen bitmaps the size of the canvas and copies the
 * current one onto the map canvas every frame. A new zoom level, or newly created bitmaps, leads
 * to a full render into _bitmap1. When the zoom is unchanged but the view has moved, the previous
 * image is copied, shifted by how far the top-left point moved, into the other bitmap, and tiles
 * are drawn again only outside the shifted area. onDestroy releases both bitmaps and the renderers
 * held by the data source's layer styles.
 */
package ca.norvatro.gsfmap.mvt

import android.os.SystemClock
import android.util.Log

import ca.norvatro.gsfmap.ExceptionHandlingLayer
import ca.norvatro.gsfmap.GsfMapView
import ca.norvatro.gsfmap.symbology.Symbology

import org.mapsforge.core.graphics.Bitmap
import org.mapsforge.core.graphics.Canvas
import org.mapsforge.core.graphics.Color
import org.mapsforge.core.model.BoundingBox
import org.mapsforge.core.model.Point
import org.mapsforge.core.model.Rotation
import org.mapsforge.map.android.graphics.AndroidGraphicFactory
import org.mapsforge.map.util.LayerUtil

class MvtBasemapLayer(val gsfMapView: GsfMapView, val mvtDataSource: MvtDataSource) : ExceptionHandlingLayer() {

  private val _renderer = MvtRenderer(mvtDataSource)

  private var _boundingBox: BoundingBox? = null
  private var _topLeftPoint: Point? = null
  private var _zoomLevel: Byte? = null
  private var _canvas: Canvas? = null
  /**
   * The two bitmaps take turns as source and target, because a shifted copy of the previous frame
   * cannot be drawn onto the bitmap it is read from.
   */
  private var _bitmap1: Bitmap? = null
  private var _bitmap2: Bitmap? = null
  private var _currentBitmap: Bitmap? = null

  override fun onDraw(
    boundingBox: BoundingBox,
    zoomLevel: Byte,
    canvas: Canvas,
    topLeftPoint: Point,
    rotation: Rotation
  ) {
    var bitmap: Bitmap?
    val timer = SystemClock.elapsedRealtime()

    // Only _bitmap1 is checked, because both bitmaps are always recreated together at the same
    // size.
    if (_bitmap1 == null ||
        _bitmap1?.width != canvas.width ||
        _bitmap1?.height != canvas.height) {

      _bitmap1?.decrementRefCount()
      _bitmap1 = AndroidGraphicFactory.INSTANCE.createBitmap(canvas.width, canvas.height, true)

      _canvas = AndroidGraphicFactory.INSTANCE.createCanvas()
      _canvas!!.setBitmap(_bitmap1)

      _currentBitmap = _bitmap1

      _bitmap2?.decrementRefCount()
      _bitmap2 = AndroidGraphicFactory.INSTANCE.createBitmap(canvas.width, canvas.height, true)
      // Clearing the zoom forces a full render, because the fresh _bitmap2 holds no previous frame
      // to shift.
      _zoomLevel = null
    }

    if (_boundingBox != boundingBox ||
      _zoomLevel == null ||
      _zoomLevel != zoomLevel) {

      try {
        if (_zoomLevel != null && _zoomLevel == zoomLevel) {
          // zoom unchanged (e.g. panning): reuse the previous render, shifted by the change in top-left point

          val newBitmapRenderTarget = if (_currentBitmap == _bitmap1) _bitmap2!! else _bitmap1!!
          bitmap = _currentBitmap // the bitmap to use as the source to draw from

          _currentBitmap = newBitmapRenderTarget
          _canvas!!.setBitmap(_currentBitmap)
          _canvas!!.fillColor(Color.TRANSPARENT)

          // draw bitmap at an offset using the change in top-left points
          val offsetX = _topLeftPoint!!.x - topLeftPoint.x
          // If the old top-left was (1000, 500) and the new one is (1040, 480), the offset is
          // (−40, 20), so the old image moves 40 px left and 20 px down.
          val offsetY = _topLeftPoint!!.y - topLeftPoint.y

          _canvas!!.drawBitmap(bitmap, offsetX.toInt(), offsetY.toInt())
          // by setting a clip difference, we'll only redraw
          // the parts of the screen that remain uncovered
          _canvas!!.setClipDifference(offsetX.toFloat(), offsetY.toFloat(), _bitmap1!!.width.toFloat(), _bitmap1!!.height.toFloat())
        }
        else {
          // A full render always targets _bitmap1, and the panning path then alternates from
          // there.
          _currentBitmap = _bitmap1
          _canvas!!.setBitmap(_currentBitmap)
          _canvas!!.fillColor(Color.TRANSPARENT)
        }

        // Tile positions covering the bounding box are computed one zoom level below the map zoom,
        // using a tile size of 1024.
        val tilePositions = LayerUtil.getTilePositions(
          boundingBox,
          (zoomLevel - 1).toByte(),
          topLeftPoint,
          1024
        )


        tilePositions.forEach {
            // The rotation comes from the map view itself, not from the rotation argument of
            // onDraw.
            _renderer?.draw(it, gsfMapView.mapView.rotation.toDouble(), _canvas!!)
        }

        // These are updated only after every tile is drawn, so a render that throws is attempted
        // again on the next frame.
        _boundingBox = boundingBox
        _zoomLevel = zoomLevel
        _topLeftPoint = topLeftPoint
      }
      catch (ex: Exception) {
        Log.e("GSFLOG", ex.message, ex)
      }
      finally {
        // Reset the clip so that later drawing on this canvas isn't clipped.
        _canvas!!.resetClip()
      }
    }

    // The current bitmap is copied every frame, whether or not anything was rendered again.
    canvas.drawBitmap(_currentBitmap, 0, 0)
    val timer2 = SystemClock.elapsedRealtime()
    // Logs how many milliseconds this onDraw took, measured with elapsedRealtime.
    Log.i("GSFLOG_TEST", (timer2 - timer).toString())
  }

  override fun onDestroy() {
    super.onDestroy()

    _bitmap1?.decrementRefCount()
    _bitmap2?.decrementRefCount()

    // Each style value is cast to GsfLayerStyle, so any other type in the map throws
    // ClassCastException here.
    val iterator = mvtDataSource.layerStyles.entries.iterator()
    while (iterator.hasNext()) {
      val layerStyleEntry = iterator.next()
      val layerStyle = layerStyleEntry.value as Symbology.GsfLayerStyle

      layerStyle.renderer?.destroy()
    }
  }
}
