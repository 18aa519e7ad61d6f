/*
 * Wraps a newly created Android bitmap of the given size and config for mapsforge, and recycles it
 * when mapsforge destroys the bitmap.
 */
package ca.norvatro.gsfmap

import android.graphics.Bitmap

class AndroidBitmap(width: Int, height: Int, config: Bitmap.Config) : org.mapsforge.map.android.graphics.AndroidBitmap() {


    override fun destroyBitmap() {

        if (this.bitmap != null) {

            this.bitmap.recycle()
            this.bitmap = null

        }

    }

    init {

        bitmap = org.mapsforge.map.android.graphics.AndroidBitmap.createAndroidBitmap(width, height, config)

    }

}
