/*
 * Renders map tiles for a mapsforge TileLayer by drawing up to five MvtRenderer outputs onto one
 * bitmap per tile and keeping the results in a 32-entry in-memory tile cache. Replacing any
 * renderer, or a refresh callback from a registered data source, purges that cache and requests a
 * redraw, so visible tiles are rendered again. A MapWorkerPool, created when the display model is
 * set, runs one dispatcher thread that takes jobs from the layer's job queue and hands uncached
 * tiles to a fixed pool of worker threads. Each MapWorker draws the renderers in a fixed order,
 * caches the bitmap and requests a redraw. onAdd and onRemove attach and detach listeners, the
 * pool and the cache observer.
 */
package ca.norvatro.gsfmap.mvt

import android.os.SystemClock
import android.util.Log
import ar.com.hjg.pngj.PngHelperInternal
import ca.norvatro.gsfmap.GsfMapView
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.logging.Level
import java.util.logging.Logger
import org.mapsforge.core.graphics.TileBitmap
import org.mapsforge.core.model.Tile
import org.mapsforge.core.util.Parameters
import org.mapsforge.map.android.graphics.AndroidGraphicFactory
import org.mapsforge.map.layer.TileLayer
import org.mapsforge.map.layer.cache.InMemoryTileCache
import org.mapsforge.map.layer.queue.Job
import org.mapsforge.map.model.DisplayModel
import org.mapsforge.map.model.common.Observer

class MvtBasemapTileLayer(val gsfMapView: GsfMapView)
    : TileLayer<Job>(
    InMemoryTileCache(32),
    gsfMapView.mapView.model.mapViewPosition,
    AndroidGraphicFactory.INSTANCE.createMatrix(),
        true,
        true
    ), Observer {
    var basemapMvtRenderer: MvtRenderer? = null
        set(value) {
            // The old source is unregistered before the field changes, so it no longer purges this
            // layer's cache; the new source is registered in its place.
            field?.mvtDataSource?.unregisterRefreshListener(_refreshListener)
            field = value
            value?.mvtDataSource?.registerRefreshListener(_refreshListener)
            // Tiles drawn with the previous renderer would otherwise stay cached, because
            // isTileStale never marks them for re-rendering.
            synchronized(tileCache) {
                this.tileCache.purge()
            }
            requestRedraw()
        }

    var geoPDFMvtRenderer: MvtRenderer? = null
        set(value) {
            // Unlike the basemap, machines and overlay setters, this one registers no refresh
            // listener, so only replacing the renderer clears the cache.
            field = value
            synchronized(tileCache) {
                this.tileCache.purge()
            }
            requestRedraw()
        }

    var machinesMvtRenderer: MvtRenderer? = null
        set(value) {
            field?.mvtDataSource?.unregisterRefreshListener(_refreshListener)
            field = value
            value?.mvtDataSource?.registerRefreshListener(_refreshListener)
            synchronized(tileCache) {
            this.tileCache.purge()
            }
            requestRedraw()
        }


    var overlayMvtRenderer: MvtRenderer? = null
        set(value) {
            field?.mvtDataSource?.unregisterRefreshListener(_refreshListener)
            field = value
            value?.mvtDataSource?.registerRefreshListener(_refreshListener)
            synchronized(tileCache) {
                this.tileCache.purge()
            }
            requestRedraw()
        }

    var tilesMvtRenderer: MvtRenderer? = null
        set(value) {
            field = value
            synchronized(tileCache) {
                this.tileCache.purge()
            }
            requestRedraw()
        }


    /**
     * Stays null until setDisplayModel runs and is set back to null by onRemove.
     */
    private var mapWorkerPool: MapWorkerPool? = null

    // Drops all cached tiles and redraws when a data source reports new data
    private val _refreshListener : () -> Unit = {
        synchronized(tileCache) {
            this.tileCache.purge()
        }
        requestRedraw()
    }

    init {
        synchronized(tileCache) {
            this.tileCache.purge()
        }
    }

    @Synchronized
    override fun setDisplayModel(displayModel: DisplayModel?) {
        super.setDisplayModel(displayModel)
        // The !! throws if the display model is null, after super has already received it.
        displayModel!!.setFixedTileSize(4096)
        // The pool is created only once; calling start on a pool that is already running returns
        // at once.
        if (this.mapWorkerPool == null) {
            this.mapWorkerPool = MapWorkerPool()
        }
        this.mapWorkerPool!!.start()
    }

    override fun onAdd() {
        // Unregistering first means a listener already added by a setter is not added a second
        // time.
        basemapMvtRenderer?.mvtDataSource?.unregisterRefreshListener(_refreshListener)
        basemapMvtRenderer?.mvtDataSource?.registerRefreshListener(_refreshListener)
        machinesMvtRenderer?.mvtDataSource?.unregisterRefreshListener(_refreshListener)
        machinesMvtRenderer?.mvtDataSource?.registerRefreshListener(_refreshListener)
        overlayMvtRenderer?.mvtDataSource?.unregisterRefreshListener(_refreshListener)
        overlayMvtRenderer?.mvtDataSource?.registerRefreshListener(_refreshListener)
        // Starts a pool only if one exists. After onRemove the field is null until setDisplayModel
        // creates a new pool.
        this.mapWorkerPool?.start()
        // Cache changes then reach onChange, which requests a redraw.
        this.tileCache?.addObserver(this)
        super.onAdd()
    }

    override fun onRemove() {
        // The pool is stopped before the cache is destroyed. Workers check inShutdown before
        // putting into the cache.
        this.mapWorkerPool?.stop()
        this.mapWorkerPool = null
        basemapMvtRenderer?.mvtDataSource?.unregisterRefreshListener(_refreshListener)
        machinesMvtRenderer?.mvtDataSource?.unregisterRefreshListener(_refreshListener)
        overlayMvtRenderer?.mvtDataSource?.unregisterRefreshListener(_refreshListener)
        this.tileCache?.removeObserver(this)
        this.tileCache.destroy()
        super.onRemove()
    }

    override fun onChange() {
        requestRedraw()
    }

    override fun createJob(tile: Tile): Job {
        // The true flag is read back as hasAlpha in executeJob, so every tile bitmap is created
        // with an alpha channel.
        return Job(tile, true)
    }

    override fun isTileStale(tile: Tile, bitmap: TileBitmap): Boolean {
        // Cached tiles never age out; they are only rendered again after a purge.
        return false
    }

    inner class MapWorkerPool : Runnable {
        private var inShutdown = false
        private var isRunning = false
        private var self: ExecutorService? = null
        private var workers: ExecutorService? = null

        /**
         * These counters change only while DEBUG_TIMING is true.
         */
        private val concurrentJobs = AtomicInteger()
        private val totalExecutions = AtomicLong()
        private val totalTime      = AtomicLong()

        override fun run() {
            try {
                while (!this.inShutdown) {
                    // The worker count is passed to the queue's get. A null result goes back to
                    // the loop test, which re-checks inShutdown.
                    val mapGeneratorJob = jobQueue.get(Parameters.NUMBER_OF_THREADS)
                        ?: continue

                    // A tile that is already cached is dropped from the queue without rendering.
                    // Otherwise the worker removes the job in its finally block.
                    if (!tileCache.containsKey(mapGeneratorJob)) {
                        workers!!.execute(MapWorker(mapGeneratorJob))
                    } else {
                        jobQueue.remove(mapGeneratorJob)
                    }
                }
            } catch (ignored: InterruptedException) {
                // Either exception ends the dispatcher loop; it is logged through the PNG
                // library's logger.
                PngHelperInternal.LOGGER.log(Level.SEVERE, "MapWorkerPool interrupted", ignored)
            } catch (ignored: RejectedExecutionException) {
                PngHelperInternal.LOGGER.log(Level.SEVERE, "MapWorkerPool rejected", ignored)
            }
        }

        @Synchronized
        fun start() {
            // Synchronized with stop, so start and stop never overlap, and a second start is a
            // no-op.
            if (this.isRunning) {
                return
            }

            this.inShutdown = false

            // One thread runs the dispatcher loop in run(), and NUMBER_OF_THREADS threads render
            // tiles.
            val self = Executors.newSingleThreadExecutor()
            this.self = self
            this.workers = Executors.newFixedThreadPool(Parameters.NUMBER_OF_THREADS)
            self.execute(this)

            this.isRunning = true
        }

        @Synchronized
        fun stop() {
            if (!this.isRunning) {
                return
            }

            // Set before the queue is interrupted, so the dispatcher leaves its loop and running
            // workers skip caching.
            this.inShutdown = true

            jobQueue.interrupt()

            this.self!!.shutdown()
            this.workers!!.shutdown()

            try {
                // Each executor gets 100 ms to finish, then a forced shutdown and another 100 ms.
                // With two executors, stop can block for about 400 ms.
                if (!this.self!!.awaitTermination(100, TimeUnit.MILLISECONDS)) {
                    this.self!!.shutdownNow()
                    if (!this.self!!.awaitTermination(100, TimeUnit.MILLISECONDS)) {
                        PngHelperInternal.LOGGER.fine("Shutdown self executor failed")
                    }
                }
            } catch (ignored: InterruptedException) {
                PngHelperInternal.LOGGER.log(Level.SEVERE, "Shutdown self executor interrupted", ignored)
            }

            try {
                if (!this.workers!!.awaitTermination(100, TimeUnit.MILLISECONDS)) {
                    this.workers!!.shutdownNow()
                    if (!this.workers!!.awaitTermination(100, TimeUnit.MILLISECONDS)) {
                        PngHelperInternal.LOGGER.fine("Shutdown workers executor failed")
                    }
                }
            } catch (ignored: InterruptedException) {
                PngHelperInternal.LOGGER.log(Level.SEVERE, "Shutdown workers executor interrupted", ignored)
            }

            this.isRunning = false
        }

        inner class MapWorker(rendererJob: Job) : Runnable {
            /**
             * When true, each run logs the count of concurrent jobs, and every tenth run logs the
             * mean render time.
             */
            var DEBUG_TIMING = false
            private val LOGGER = Logger.getLogger(MapWorkerPool::class.java.name)
            private val rendererJob: Job = rendererJob

            override fun run() {
                Log.v("GSFLOG","Running: " + rendererJob.tile.toString())
                var tileBitmap: TileBitmap? = null
                try {
                    // Skips the render entirely once a shutdown has begun.
                    if (this@MapWorkerPool.inShutdown) {
                        return
                    }

                    var start = 0L
                    if (this.DEBUG_TIMING) {
                        start = SystemClock.elapsedRealtime()
                        this.LOGGER.info("ConcurrentJobs "+concurrentJobs.incrementAndGet())
                    }

                    tileBitmap = executeJob(this.rendererJob)

                    // Checked again because stop may begin while the tile is drawing; the bitmap
                    // is then not cached, only released in finally.
                    if (this@MapWorkerPool.inShutdown) {
                        return
                    } else if (tileBitmap != null)
                        tileCache.put(this.rendererJob, tileBitmap)

                    // A redraw is requested even when rendering returned null.
                    requestRedraw()

                    if (this.DEBUG_TIMING) {
                        val end = SystemClock.elapsedRealtime()

                        val executionCount = totalExecutions.incrementAndGet()
                        val totalTimeTemp = totalTime.addAndGet(end-start)
                        // For example, ten runs totalling 2505 ms give 2505/10 = 250 by long
                        // division, logged as "TIMING 10 250.0".
                        if (executionCount%10 == 0L)
                            this.LOGGER.info("TIMING "+executionCount.toString()+" "+(totalTimeTemp/executionCount).toDouble().toString())
                        concurrentJobs.decrementAndGet()
                    }
                } finally {
                    // The job leaves the queue on every path, so the same tile can be requested
                    // again later.
                    jobQueue.remove(this.rendererJob)
                    // Releases the worker's own reference to the bitmap whether or not it was
                    // cached.
                    tileBitmap?.decrementRefCount()
                    Log.i("GSfLOG_MEMORY", "tileBitmap?.isDestroyed=" + (tileBitmap?.isDestroyed ?: "null"))

                }
            }

            private fun executeJob(rendererJob: Job): TileBitmap? {
                try {
                    val bitmap = AndroidGraphicFactory.INSTANCE.createTileBitmap(
                            rendererJob.tile.tileSize,
                            rendererJob.hasAlpha
                    )
                    val canvas = AndroidGraphicFactory.INSTANCE.createCanvas()
                    canvas.setBitmap(bitmap)

                    // Later renderers paint over earlier ones, from tiles at the bottom through
                    // geoPDF, basemap and overlay to machines on top. Each one receives the
                    // current map heading.
                    try {
                        tilesMvtRenderer?.draw(rendererJob.tile, gsfMapView.heading.toDouble(), canvas)

                        // Reading the property into a local keeps one value for the null check and
                        // the draw, even if a setter changes it meanwhile.
                        val geopdf = geoPDFMvtRenderer
                        if (geopdf != null) {
                            geopdf.draw(rendererJob.tile, gsfMapView.heading.toDouble(), canvas)
                        }
                        val base = basemapMvtRenderer
                        if (base != null) {
                            base.draw(rendererJob.tile, gsfMapView.heading.toDouble(), canvas)
                        }
                        val overlay = overlayMvtRenderer
                        if (overlay != null) {
                            overlay.draw(rendererJob.tile, gsfMapView.heading.toDouble(), canvas)
                        }
                        val machines = machinesMvtRenderer
                        if (machines != null) {
                            machines.draw(rendererJob.tile, gsfMapView.heading.toDouble(), canvas)
                        }
                    } catch (e: Exception) {
                        Log.e("GSFLOG_TEST", e.message, e)
                    }

                    // The timestamp is set, but isTileStale never reads it.
                    bitmap.timestamp = System.currentTimeMillis()

                    return bitmap
                } catch (e: Exception) {
                    Log.e("GSFLOG_TEST",e.message, e)
                }

                return null
            }
        }
    }


}
