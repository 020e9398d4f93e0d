/*
 * Runs as a foreground service that, once the device is paired, keeps one socket connection open,
 * relays socket events to the app as package-scoped broadcasts, and schedules a repeating update
 * check on the main looper. onCreate sets up storage and the notification channel, and the channel
 * must exist before onStartCommand posts the foreground notification. Each start command posts the
 * notification again, restarts the update poll and replaces the socket connection, unless it
 * carries the stop action. onDestroy cancels the pending poll and drops the socket.
 */
package com.zalsalia.player.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.lifecycle.LifecycleService
import com.zalsalia.player.MainActivity
import com.zalsalia.player.R
import com.zalsalia.player.network.SocketManager
import com.zalsalia.player.update.UpdateManager
import com.zalsalia.player.util.StorageManager

/**
 * Foreground service for continuous player operation.
 * Maintains the socket connection and runs periodic update checks.
 */
class SignageService : LifecycleService() {

    companion object {
        private const val TAG = "SignageService"
        private const val CHANNEL_ID = "signage_service_channel"
        private const val NOTIFICATION_ID = 1001
        /**
         * Only ACTION_STOP is checked; ACTION_START, any other action and a null intent all take
         * the normal start path.
         */
        const val ACTION_START = "com.zalsalia.player.START_SERVICE"
        const val ACTION_STOP = "com.zalsalia.player.STOP_SERVICE"
    }

    private lateinit var storageManager: StorageManager
    private var socketManager: SocketManager? = null
    /**
     * Kept on the service instance, so repeated start commands report only once, but a newly
     * created instance starts at false and reports again.
     */
    private var startupReported = false

    // Periodic remote-upgrade poll (every 6 hours) as a safety net in case the
    // socket update event was missed. The socket event is the fast path.
    private val updateHandler = Handler(Looper.getMainLooper())
    /**
     * Each run posts itself again, so a single post starts a chain that repeats until
     * removeCallbacks is called; 6 * 60 * 60 * 1000 = 21,600,000 ms.
     */
    private val updateTick = object : Runnable {
        override fun run() {
            UpdateManager.checkAsync(this@SignageService)
            // Inside the object, `this` is the Runnable, so the same instance is re-posted and
            // removeCallbacks(updateTick) can cancel it.
            updateHandler.postDelayed(this, 6 * 60 * 60 * 1000L)
        }
    }

    override fun onCreate() {
        super.onCreate()
        storageManager = StorageManager(this)
        createNotificationChannel()
        Log.i(TAG, "SignageService created")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)

        // After a sticky restart the intent is null, so its action is null and the service starts
        // normally.
        when (intent?.action) {
            ACTION_STOP -> {
                stopSelf()
                // START_NOT_STICKY keeps the system from recreating the service after this stop.
                return START_NOT_STICKY
            }
        }

        // Start foreground notification (Android 14+ needs an explicit foreground service type)
        try {
            // Type 0 is passed on versions before API 34, where no foreground service type is
            // given.
            val fgsType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            } else 0
            androidx.core.app.ServiceCompat.startForeground(
                this, NOTIFICATION_ID, createNotification(), fgsType
            )
        } catch (e: Exception) {
            // The failure is only logged, and the socket and polling setup below still runs even
            // if the service is not in the foreground.
            Log.e(TAG, "Failed to start foreground", e)
        }

        // Connect socket if paired
        if (storageManager.isPaired) {
            // Report startup once per process
            if (!startupReported) {
                startupReported = true
                UpdateManager.reportStartup(this)
            }

            // Periodic remote-upgrade poll — safety net for missed socket push.
            startUpdateChecks()

            try {
                connectSocket()
            } catch (e: Exception) {
                Log.w(TAG, "Socket connect failed (offline?): ${e.message}")
            }
        }

        // START_STICKY lets the system restart the service after it is killed, with a null intent
        // that goes through the start path above.
        return START_STICKY
    }

    override fun onBind(intent: Intent): IBinder? {
        // Calls super so LifecycleService sees the bind, then returns null, so clients cannot
        // bind.
        super.onBind(intent)
        return null
    }

    private fun connectSocket() {
        val screenId = storageManager.screenId
        val deviceKey = storageManager.deviceKey

        // This return comes before the disconnect below, so any existing connection stays open
        // when the credentials are empty.
        if (screenId.isEmpty() || deviceKey.isEmpty()) {
            Log.w(TAG, "Cannot connect socket: missing screenId or deviceKey")
            return
        }

        // Drop any previous connection
        socketManager?.disconnect()

        // The earlier manager is disconnected first, so each start command leaves only one live
        // connection.
        socketManager = SocketManager().apply {
            // Handle playlist updates
            setOnPlaylistUpdate { data ->
                Log.i(TAG, "Playlist update received in service")
                // Forward to the app via broadcast
                val intent = Intent("com.zalsalia.player.PLAYLIST_UPDATE").apply {
                    // Only the string form of data goes into the intent, so the receiver has to
                    // parse it again. setPackage limits delivery to this app's own receivers.
                    putExtra("data", data.toString())
                    setPackage(packageName)
                }
                sendBroadcast(intent)
            }

            // Handle app update triggers
            setOnAppUpdateCheck {
                // Trigger a forced update check
                UpdateManager.checkAsync(this@SignageService, manual = true)
            }

            // Handle reboot command
            setOnReboot {
                Log.i(TAG, "Reboot command received")
                // Forward to the app via broadcast
                val intent = Intent("com.zalsalia.player.REBOOT").apply {
                    setPackage(packageName)
                }
                sendBroadcast(intent)
            }

            // Handle screen config update
            setOnScreenConfig { data ->
                Log.i(TAG, "Screen config update received in service")
                val intent = Intent("com.zalsalia.player.SCREEN_CONFIG").apply {
                    putExtra("data", data.toString())
                    setPackage(packageName)
                }
                sendBroadcast(intent)
            }

            // connect is called last, after every handler is registered.
            connect(screenId, deviceKey)
        }
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Signage Player Service",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Keeps the digital signage player running"
            setShowBadge(false)
        }

        getSystemService(NotificationManager::class.java)
            .createNotificationChannel(channel)
    }

    private fun createNotification(): Notification {
        val intent = Intent(this, MainActivity::class.java)
        // FLAG_IMMUTABLE is needed for apps targeting Android 12 and later. FLAG_UPDATE_CURRENT
        // reuses any existing pending intent with request code 0 and replaces its extras.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("ZalsaLia Player")
            .setContentText("Digital signage is running")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    private fun startUpdateChecks() {
        // Removing first stops repeated start commands from stacking several chains. Each start
        // also pushes the first check two minutes into the future.
        updateHandler.removeCallbacks(updateTick)
        // First check after a two-minute delay.
        updateHandler.postDelayed(updateTick, 2 * 60 * 1000L)
    }

    override fun onDestroy() {
        // The poll and socket are stopped before super.onDestroy, so no tick or callback runs on a
        // destroyed service.
        updateHandler.removeCallbacks(updateTick)
        socketManager?.disconnect()
        socketManager = null
        Log.i(TAG, "SignageService destroyed")
        super.onDestroy()
    }
}
