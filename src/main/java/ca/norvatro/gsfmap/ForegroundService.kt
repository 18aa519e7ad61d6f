package ca.norvatro.gsfmap

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.content.ContextCompat

/// <summary>
/// Base class for all GSF Android services.
/// Automatically ensures that WakeLocks are held so that the service can run in background
/// </summary>
/// <param name="serviceID">service ID which determines how the service should be distinguished from other services. Should be unique within the app</param>
/// <param name="serviceName">service name which is visible to users</param>
/// <param name="serviceIconDrawableId">service icon drawable resource ID which is visible to users</param>
abstract class ForegroundService(
    private val serviceID: String,
    private val serviceName: String,
    private val serviceIconDrawableId: Int
) : Service() {
    /// <summary>
    /// Called whenever the service starts running
    /// </summary>
    abstract fun onStart()

    private lateinit var _wakeLockManager: WakeLockManager

    override fun onCreate() {
        super.onCreate()
        _wakeLockManager = WakeLockManager()
        // The wake lock is held for the whole service lifetime, from onCreate until onDestroy
        // releases it.
        _wakeLockManager.acquire(this, serviceID)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Android requires startForeground soon after startForegroundService, so it runs on every
        // start command before onStart. START_STICKY lets the system recreate the service after it
        // is killed, and then the intent may be null.
        startForeground()
        onStart()
        return START_STICKY
    }

    private fun startForeground() {
        val channelID = createNotificationChannel()
        val notificationBuilder = Notification.Builder(this, channelID)
            .setOngoing(true)
            .setSmallIcon(serviceIconDrawableId)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setContentTitle(serviceName)
        val notification = notificationBuilder.build()
        // Each start takes a new notification ID from a counter that starts at 100 and is shared
        // by all subclasses. startForeground rejects an ID of zero.
        startForeground(_lastID++, notification)
    }

    private fun createNotificationChannel(): String {
        // The channel ID is serviceID itself. Creating a channel whose ID already exists keeps
        // that channel, so repeating this on every start is harmless.
        val notificationChannel = NotificationChannel(
            serviceID, serviceName, NotificationManager.IMPORTANCE_HIGH
        )
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(notificationChannel)
        return serviceID
    }

    override fun onDestroy() {
        _wakeLockManager.release()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    companion object {
        private var _lastID = 100

        /// <summary>
        /// Starts a ForegroundService if it isn't already running
        /// </summary>
        /// <param name="context">parent context</param>
        /// <param name="serviceClass">service class to start</param>
        fun startService(context: Context, serviceClass: Class<*>) {
            // Does nothing when a service with this class name already appears in the running
            // list.
            if (isServiceRunning(context.applicationContext, serviceClass)) return
            ContextCompat.startForegroundService(
                context.applicationContext,
                Intent(context.applicationContext, serviceClass)
            )
        }

        /// <summary>
        /// Stops a ForegroundService if it is running
        /// </summary>
        /// <param name="context">parent context</param>
        /// <param name="serviceClass">service class to stop</param>
        fun stopService(context: Context, serviceClass: Class<*>) {
            if (!isServiceRunning(context, serviceClass)) return
            context.stopService(Intent(context.applicationContext, serviceClass))
        }

        private fun isServiceRunning(context: Context, serviceClass: Class<*>): Boolean {
            val manager = context.getSystemService(ACTIVITY_SERVICE) as ActivityManager
            // Int.MAX_VALUE puts no cap on the list. Matching is by fully qualified class name.
            for (service in manager.getRunningServices(Int.MAX_VALUE)) {
                if (serviceClass.name == service.service.className) return true
            }
            return false
        }
    }
}
