/*
 * Runs a signage player screen in one of two modes: pairing or player. While unpaired it asks the
 * server for a pairing code and shows it as text and as a QR code. It then polls the pairing
 * status every 5 s and fetches a fresh code every 5 min. Once paired it saves the device
 * credentials and switches to player mode. Player mode plays the cached playlist at once, then
 * syncs in the background through triggerSync, which merges overlapping requests into a single
 * rerun. The periodic timer, socket events, service broadcasts and onResume all feed that same
 * sync. A heartbeat every minute flushes the offline play-log queue, and three 404 replies in a
 * row wipe the pairing and recreate the activity. storageManager's deviceKey is read by every
 * network path, and syncScope hosts all background coroutines until onDestroy cancels it.
 */
package com.zalsalia.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.ui.PlayerView
import androidx.room.Room
import com.zalsalia.player.db.AppDatabase
import com.zalsalia.player.manager.PlayerManager
import com.zalsalia.player.network.ApiClient
import com.zalsalia.player.network.SocketManager
import com.zalsalia.player.service.SignageService
import com.zalsalia.player.sync.MediaSyncManager
import com.zalsalia.player.util.StorageManager
import com.google.gson.Gson
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Main-thread work goes through handler. Network and file work runs on syncScope's IO threads, and
 * results return to the UI via handler.post or withContext(Dispatchers.Main).
 */
class MainActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "MainActivity"
        /**
         * One pairing-status request every 5 s; the first one also waits a full interval.
         */
        private const val PAIRING_CHECK_INTERVAL_MS = 5000L
        /**
         * 5 × 60 × 1000 = 300000 ms between fresh pairing codes.
         */
        private const val PAIRING_CODE_REFRESH_MS = 300000L  // 5 min
    }

    /**
     * Set first in onCreate, because every mode decision and network call reads deviceKey,
     * screenId, isPaired or orientation from it.
     */
    lateinit var storageManager: StorageManager
    /**
     * Created in enterPlayerMode and set back to null in resetToPairing. Every other call uses ?.,
     * so those calls do nothing until player mode starts.
     */
    internal var playerManager: PlayerManager? = null
    private lateinit var database: AppDatabase
    private lateinit var mediaSyncManager: MediaSyncManager
    private lateinit var apiClient: ApiClient
    private val gson = Gson()
    /**
     * Bound to the main looper. removeCallbacks only cancels a Runnable when given the same
     * instance, which is why the pairing runnables are kept in fields below.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The SupervisorJob lets a failure in one child (heartbeat, sync loop, periodic timer,
     * play-log post) leave the others running. Cancelling the scope in onDestroy stops them all.
     */
    private val syncScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    
    // State
    private var isInPlayerMode = false
    private var heartbeatJob: kotlinx.coroutines.Job? = null
    /**
     * Counts consecutive heartbeat 404s. Only a 2xx resets it; network errors and other codes
     * leave it as is. Example: 404, 500, 404 gives 2.
     */
    private var missingScreenChecks = 0
    /**
     * Pairing runnables are kept so the stop functions can remove them from handler.
     */
    private var pairingCheckRunnable: Runnable? = null
    private var pairingRefreshRunnable: Runnable? = null
    /**
     * Holds at most one pending retry after a failed code request. Null once pairing has stopped.
     */
    private var pairingRetryRunnable: Runnable? = null
    private var periodicSyncJob: kotlinx.coroutines.Job? = null
    private var socketManager: SocketManager? = null
    // ─── Play log queue (offline) ───
    private val playLogQueue by lazy { java.io.File(filesDir, "play_log_queue.jsonl") }
    /**
     * Guards every read or rewrite of the queue file. HTTP posts are made outside the lock.
     */
    private val playLogLock = Any()
    /**
     * Upper bound on queued lines. Once it is reached, the oldest lines are dropped to make room
     * for the newest.
     */
    private val MAX_QUEUED_PLAYS = 50000
    
    // Views
    private lateinit var pairingLayout: View
    private lateinit var pairingCodeText: TextView
    private lateinit var pairingStatusText: TextView
    private lateinit var playerLayout: View
    private lateinit var idleLayout: View
    private lateinit var playerView: PlayerView
    private lateinit var imageView: ImageView
    private lateinit var downloadOverlay: View
    private lateinit var downloadProgressBar: ProgressBar
    private lateinit var downloadPercent: TextView
    private lateinit var downloadStatus: TextView
    private lateinit var downloadDetail: TextView
    private lateinit var downloadTitle: TextView
    
    /**
     * Receives the service's broadcasts. The three actions reach the same handlers the socket
     * callbacks use, so a command may arrive by either path.
     */
    private val serviceReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "com.zalsalia.player.REBOOT" -> handleReboot()
                "com.zalsalia.player.PLAYLIST_UPDATE" -> {
                    // A broadcast with no "data" extra is ignored.
                    val data = intent.getStringExtra("data")
                    if (data != null) handlePlaylistUpdate(data)
                }
                "com.zalsalia.player.SCREEN_CONFIG" -> {
                    val data = intent.getStringExtra("data")
                    if (data != null) handleScreenConfig(data)
                }
            }
        }
    }
    
    /**
     * Set while a sync coroutine runs. compareAndSet in triggerSync lets only one caller start a
     * sync at a time.
     */
    private val syncRunning = AtomicBoolean(false)
    /**
     * Records that another sync was asked for while one was running, so exactly one more pass
     * follows.
     */
    private val syncPending = AtomicBoolean(false)
    private var syncJob: kotlinx.coroutines.Job? = null

    /**
     * Storage, database, sync manager and views are all set up before the mode choice below,
     * because both modes use them immediately.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        
        // Keep screen on
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        
        storageManager = StorageManager(this)
        
        // Initialize Database & Sync Manager
        database = Room.databaseBuilder(
            applicationContext,
            AppDatabase::class.java, "zalsalia_media_db"
        ).fallbackToDestructiveMigration().build()
        // The database builder above uses fallbackToDestructiveMigration: on a schema version
        // change with no migration, Room drops and recreates the tables instead of failing.
        mediaSyncManager = MediaSyncManager(this, database)
        apiClient = ApiClient()
        
        // Bind views
        pairingLayout = findViewById(R.id.pairingLayout)
        pairingCodeText = findViewById(R.id.pairingCodeText)
        pairingStatusText = findViewById(R.id.pairingStatusText)
        playerLayout = findViewById(R.id.playerLayout)
        idleLayout = findViewById(R.id.idleLayout)
        playerView = findViewById(R.id.playerView)
        imageView = findViewById(R.id.imageView)
        downloadOverlay = findViewById(R.id.downloadOverlay)
        downloadProgressBar = findViewById(R.id.downloadProgressBar)
        downloadPercent = findViewById(R.id.downloadPercent)
        downloadStatus = findViewById(R.id.downloadStatus)
        downloadDetail = findViewById(R.id.downloadDetail)
        downloadTitle = findViewById(R.id.downloadTitle)
        
        // Enter immersive/fullscreen mode
        enableImmersiveMode()
        
        // Register broadcast receiver from service
        val filter = IntentFilter().apply {
            addAction("com.zalsalia.player.PLAYLIST_UPDATE")
            addAction("com.zalsalia.player.REBOOT")
            addAction("com.zalsalia.player.SCREEN_CONFIG")
        }
        // From API 33 the NOT_EXPORTED flag is passed, so only broadcasts from within the app
        // reach this receiver. Older versions take the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(serviceReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(serviceReceiver, filter)
        }
        
        // Check pairing status
        if (storageManager.isPaired && storageManager.deviceKey.isNotEmpty()) {
            Log.i(TAG, "Device already paired, entering player mode")
            applyOrientation(storageManager.orientation)
            enterPlayerMode()
            startOfflineFirstPlayback()
            // The service and socket starts are wrapped so a failure there still lets the sync and
            // heartbeat loops below start.
            try { startSignageService() } catch (e: Exception) { Log.w(TAG, "Service: ${e.message}") }
            try { connectSocketDirectly() } catch (e: Exception) { Log.w(TAG, "Socket: ${e.message}") }
            startPeriodicSync()
            // Heartbeat loop detects if the screen was removed from the dashboard.
            startHeartbeatLoop()
        } else {
            Log.i(TAG, "Device not paired, showing pairing screen")
            enterPairingMode()
        }
    }
    
    /**
     * API 30+ hides the bars through insetsController; older versions use the deprecated
     * visibility flags. In both cases a swipe shows the bars only briefly.
     */
    private fun enableImmersiveMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.let {
                it.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                )
        }
    }
    
    /**
     * Focus changes such as dialogs or swipes can bring the bars back, so immersive mode is
     * reapplied whenever focus returns.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) enableImmersiveMode()
    }
    
    // ─── Orientation ──────────────────────────────────────────
    
    fun applyOrientation(orientation: String?) {
        // Matching is case-insensitive. Null or any unknown value falls to landscape; e.g.
        // "PORTRAIT" becomes portrait and "upside" becomes landscape.
        when (orientation?.lowercase()) {
            "portrait_normal", "portrait" -> {
                Log.i(TAG, "Setting orientation to PORTRAIT (normal)")
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
            "portrait_reverse" -> {
                Log.i(TAG, "Setting orientation to REVERSE_PORTRAIT")
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
            }
            "landscape_reverse" -> {
                Log.i(TAG, "Setting orientation to REVERSE_LANDSCAPE")
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            }
            "landscape" -> {
                Log.i(TAG, "Setting orientation to LANDSCAPE")
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }
            else -> {
                Log.i(TAG, "Setting orientation to LANDSCAPE (default)")
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }
        }
    }
    
    // ─── Pairing Mode ─────────────────────────────────────────
    
    private fun enterPairingMode() {
        isInPlayerMode = false
        pairingLayout.visibility = View.VISIBLE
        playerLayout.visibility = View.GONE
        layoutPairingRow()

        // The same temp ID is used for the code request, the status polling and the refresh, so
        // all three refer to one pending pairing.
        val tempId = storageManager.generateDeviceTempId()
        Log.i(TAG, "Device temp ID: $tempId")
        requestPairingCode(tempId)
        startPairingStatusCheck(tempId)
        startPairingCodeRefresh(tempId)
    }

    /** Render the pairing URL as a scannable QR code. */
    private fun showPairingQr(code: String) {
        try {
            // The code is URL-encoded so characters such as & or spaces cannot break the query
            // string.
            val url = "${ApiClient.BASE_URL}/pair?code=${java.net.URLEncoder.encode(code, "UTF-8")}"
            val hints = mapOf(EncodeHintType.MARGIN to 1)
            // Builds a 512×512 module matrix with a one-module quiet margin.
            val m = QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 512, 512, hints)
            val px = IntArray(512 * 512)
            // Pixels are stored row-major: x = i % 512 and y = i / 512. For example, i = 1030
            // gives x = 6, y = 2. Set modules get the first colour; clear modules are opaque
            // white.
            for (i in 0 until 512 * 512) {
                px[i] = if (m.get(i % 512, i / 512)) 0xFF040E28.toInt() else 0xFFFFFFFF.toInt()
            }
            val bmp = Bitmap.createBitmap(px, 512, 512, Bitmap.Config.ARGB_8888)
            // The QR box stays hidden until the first code is drawn and remains visible after
            // later refreshes.
            findViewById<ImageView>(R.id.pairingQr).setImageBitmap(bmp)
            findViewById<View>(R.id.pairingQrBox).visibility = View.VISIBLE
        } catch (e: Exception) {
            Log.w(TAG, "QR failed: ${e.message}") // the code text is still shown
        }
    }

    /**
     * Lay out the pairing row for the current screen shape: horizontal with a
     * large, wide letter-spaced code in landscape; vertical with a code scaled
     * to the screen width in portrait.
     */
    private fun layoutPairingRow() {
        val row = findViewById<LinearLayout>(R.id.pairingRow)
        val dm = resources.displayMetrics
        // A square screen counts as landscape, since width >= height.
        val landscape = dm.widthPixels >= dm.heightPixels
        row.orientation = if (landscape) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL

        // Screen width in dp.
        val widthDp = (dm.widthPixels / dm.density)
        pairingCodeText.maxLines = 1
        if (!landscape) {
            // Portrait: a tenth of the screen width, at most 60sp.
            val fit = kotlin.math.min(60f, widthDp / 10f)
            pairingCodeText.textSize = fit
        } else {
            // Landscape: full-size code.
            pairingCodeText.textSize = 60f
        }
        pairingCodeText.letterSpacing = if (landscape) 0.25f else 0.15f
    }

    /** Request a pairing code from the server and show it with its QR code. */
    private fun requestPairingCode(deviceTempId: String) {
        pairingStatusText.text = "Getting a pairing code…"
        apiClient.generatePairingCode(
            deviceTempId,
            onSuccess = { response ->
                handler.post {
                    pairingCodeText.text = response.pairing_code
                    pairingStatusText.text = "Waiting for this screen to be added to your ZalsaLia account…"
                    // A null code clears the text and leaves the previous QR (if any) as it was.
                    response.pairing_code?.let { showPairingQr(it) }
                    Log.i(TAG, "Pairing code: ${response.pairing_code}")
                }
            },
            onError = { error ->
                handler.post {
                    pairingStatusText.text = "Error: $error\nRetrying..."
                    Log.e(TAG, "Failed to get pairing code: $error")
                    // Retry after 5 seconds: one retry at a time, and none once pairing has stopped
                    pairingRetryRunnable?.let { handler.removeCallbacks(it) }
                    // A null pairingRefreshRunnable means stopPairingCodeRefresh has run: pairing
                    // succeeded or the activity is being destroyed. In that case no retry is
                    // scheduled.
                    pairingRetryRunnable = if (pairingRefreshRunnable == null) null
                        else Runnable { requestPairingCode(deviceTempId) }.also { handler.postDelayed(it, 5000) }
                }
            }
        )
    }
    
    /** Periodically poll the server for the pairing status. */
    private fun startPairingStatusCheck(deviceTempId: String) {
        // Stopping first means a second start never leaves two polling loops on the handler.
        stopPairingStatusCheck()
        
        pairingCheckRunnable = object : Runnable {
            override fun run() {
                checkPairingStatus(deviceTempId)
                // The runnable reschedules itself after each check until stopPairingStatusCheck
                // removes it.
                handler.postDelayed(this, PAIRING_CHECK_INTERVAL_MS)
            }
        }
        handler.postDelayed(pairingCheckRunnable!!, PAIRING_CHECK_INTERVAL_MS)
    }
    
    private fun stopPairingStatusCheck() {
        pairingCheckRunnable?.let { handler.removeCallbacks(it) }
        pairingCheckRunnable = null
    }

    /** Periodically request a fresh pairing code. */
    private fun startPairingCodeRefresh(deviceTempId: String) {
        // As with status polling, stopping first keeps at most one refresh loop.
        stopPairingCodeRefresh()
        pairingRefreshRunnable = object : Runnable {
            override fun run() {
                Log.i(TAG, "Refreshing pairing code")
                requestPairingCode(deviceTempId)
                handler.postDelayed(this, PAIRING_CODE_REFRESH_MS)
            }
        }
        handler.postDelayed(pairingRefreshRunnable!!, PAIRING_CODE_REFRESH_MS)
    }

    private fun stopPairingCodeRefresh() {
        pairingRefreshRunnable?.let { handler.removeCallbacks(it) }
        pairingRefreshRunnable = null
        // Also cancels a pending error retry, so no code request fires after pairing ends.
        pairingRetryRunnable?.let { handler.removeCallbacks(it) }
        pairingRetryRunnable = null
    }
    
    /**
     * The outcome is driven by response.status. The storage writes happen on the callback's own
     * thread, while every mode switch is posted to the main thread.
     */
    private fun checkPairingStatus(deviceTempId: String) {
        apiClient.checkPairingStatus(
            deviceTempId,
            onSuccess = { response ->
                when (response.status) {
                    "paired" -> {
                        Log.i(TAG, "Device paired successfully!")
                        // A "paired" reply without a screen object changes nothing, and polling
                        // continues.
                        response.screen?.let { screen ->
                            // Save pairing data
                            storageManager.apply {
                                isPaired = true
                                // Missing fields are stored as empty strings, with landscape as
                                // the default orientation. An empty deviceKey will send the next
                                // onCreate back to pairing.
                                deviceKey = screen.deviceKey ?: ""
                                screenId = screen.id ?: ""
                                orientation = screen.orientation ?: "landscape"
                            }
                            storageManager.saveCachedScreen(screen)
                            
                            // Switch to player mode
                            handler.post {
                                // Both pairing loops are stopped before player mode starts, so no
                                // further code or status requests are sent.
                                stopPairingStatusCheck()
                                stopPairingCodeRefresh()
                                // Apply orientation from server
                                applyOrientation(screen.orientation)
                                // The same start sequence onCreate uses for an already-paired
                                // device, but here without the try wrappers around the service and
                                // socket starts.
                                enterPlayerMode()
                                startOfflineFirstPlayback()
                                startSignageService()
                                connectSocketDirectly()
                                startPeriodicSync()
                                startHeartbeatLoop()
                            }
                        }
                    }
                    "expired" -> {
                        Log.i(TAG, "Pairing code expired, refreshing")
                        // Refresh the code
                        handler.post { requestPairingCode(deviceTempId) }
                    }
                    // "waiting" -> continue checking
                }
            },
            onError = { error ->
                Log.e(TAG, "Pairing status check failed: $error")
            }
        )
    }
    
    // ─── Player Mode ──────────────────────────────────────────
    
    private fun enterPlayerMode() {
        isInPlayerMode = true
        pairingLayout.visibility = View.GONE
        playerLayout.visibility = View.VISIBLE
        
        // The player is built once. Re-entering player mode reuses it along with its onVideoStart
        // hook.
        if (playerManager == null) {
            playerManager = PlayerManager(this, playerView, imageView)
            // Every video start reported by PlayerManager becomes a play-log event.
            playerManager!!.onVideoStart = { mediaId -> logPlayEvent(mediaId) }
        }
    }

    /**
     * Report that a video just started. Runs in the background so playback is
     * never blocked; a play the server didn't confirm is queued and re-sent
     * after the next successful heartbeat.
     */
    private fun logPlayEvent(mediaId: String) {
        val deviceKey = storageManager.deviceKey
        // With no deviceKey or an empty media ID the event is dropped without being queued.
        if (deviceKey.isEmpty() || mediaId.isEmpty()) return
        // The time is taken before any network call, so a queued play keeps the moment it was
        // played, not the moment it is sent.
        val playedAt = System.currentTimeMillis()
        // Queue the play for a later retry unless the server confirmed it.
        syncScope.launch {
            // Both false and null are queued. On a later flush a false reply counts as handled and
            // is dropped.
            if (postPlayLog(deviceKey, mediaId, playedAt) != true) enqueuePlay(mediaId, playedAt)
        }
    }

    /** true = sent (2xx); false = rejected and droppable; null = transient, retry later. */
    private fun postPlayLog(deviceKey: String, mediaId: String, playedAt: Long): Boolean? =
        try {
            val url = URL("${ApiClient.BASE_URL}/api/screens/device/$deviceKey/log-play")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"; setRequestProperty("Content-Type", "application/json")
                doOutput = true; connectTimeout = 8000; readTimeout = 8000
            }
            conn.outputStream.use {
                // The request body is {"mediaId": …, "playedAt": …}, with the time in epoch
                // milliseconds.
                it.write(org.json.JSONObject().put("mediaId", mediaId).put("playedAt", playedAt).toString().toByteArray())
            }
            // Reading responseCode blocks until the server replies or the 8 s read timeout fails.
            // Any exception, timeouts included, makes the result null.
            val code = conn.responseCode
            conn.disconnect()
            when {
                code in 200..299 -> true        // logged
                code == 400 || code == 404 -> false // bad/deleted; no point retrying
                else -> null                    // 5xx etc: transient, retry later
            }
        } catch (_: Exception) { null }

    /** Append a failed play event to the offline queue (bounded, newest kept). */
    private fun enqueuePlay(mediaId: String, playedAt: Long) {
        // Each append reads and rewrites the whole file under the lock, so the cost grows with the
        // queue's length.
        synchronized(playLogLock) {
            try {
                var lines = if (playLogQueue.exists()) playLogQueue.readLines() else emptyList()
                // Example: with 50000 lines, the last 49999 are kept and the new line brings the
                // total back to 50000.
                if (lines.size >= MAX_QUEUED_PLAYS) lines = lines.takeLast(MAX_QUEUED_PLAYS - 1)
                // Every line, including the last, ends in "\n", so the next readLines sees whole
                // records.
                playLogQueue.writeText((lines + org.json.JSONObject().put("m", mediaId).put("t", playedAt).toString()).joinToString("\n", postfix = "\n"))
            } catch (e: Exception) { Log.w(TAG, "Play log queue: ${e.message}") }
        }
    }

    /** Send queued plays (oldest first); stop at the first transient failure. Called after each successful heartbeat. */
    private fun flushPlayLogQueue(deviceKey: String) {
        // A snapshot is taken under the lock, and the posts run without it, so enqueuePlay is not
        // held up by network calls.
        val lines = synchronized(playLogLock) {
            if (playLogQueue.exists()) playLogQueue.readLines().filter { it.isNotBlank() } else emptyList()
        }
        if (lines.isEmpty()) return
        var sent = 0
        for (line in lines) {
            // null = stop flushing; a line that fails to parse counts as handled and is skipped.
            val ok = try {
                val j = org.json.JSONObject(line)
                postPlayLog(deviceKey, j.getString("m"), j.getLong("t"))
            } catch (e: Exception) { false }
            // Stopping at the first transient failure keeps the unsent lines in their original
            // order for the next heartbeat.
            if (ok == null) break
            sent++
        }
        // Example: 10 queued lines, 4 sent, 2 appended during the flush. The file now holds 12;
        // dropping 4 leaves 8.
        if (sent > 0) synchronized(playLogLock) {
            // Drop the sent prefix, preserving anything enqueued in parallel since.
            val current = if (playLogQueue.exists()) playLogQueue.readLines().filter { it.isNotBlank() } else emptyList()
            val remaining = current.drop(sent)
            if (remaining.isEmpty()) playLogQueue.delete()
            else playLogQueue.writeText(remaining.joinToString("\n", postfix = "\n"))
            Log.i(TAG, "Sent $sent queued play logs, ${remaining.size} left")
        }
    }

    // Ping the server every minute. If the server answers 404 for our saved
    // deviceKey three times in a row, the screen was removed from the
    // dashboard: forget this device and go back to the pairing screen.
    private fun startHeartbeatLoop() {
        // Cancelling the old loop keeps a single heartbeat loop per activity.
        heartbeatJob?.cancel()
        heartbeatJob = syncScope.launch {
            while (isActive) {
                // The key is re-read on each pass, so a cleared key skips the request but keeps
                // the loop waiting.
                val deviceKey = storageManager.deviceKey
                if (deviceKey.isNotEmpty()) {
                    val code = try {
                        val conn = (URL("${ApiClient.BASE_URL}/api/screens/heartbeat/${deviceKey}")
                            .openConnection() as HttpURLConnection).apply {
                            requestMethod = "POST"
                            setRequestProperty("Content-Type", "application/json")
                            doOutput = true
                            connectTimeout = 8_000
                            readTimeout = 8_000
                        }
                        // The heartbeat is a POST with an empty JSON object. Any exception maps to
                        // -1, which matches no branch below.
                        conn.outputStream.use { it.write("{}".toByteArray()) }
                        val responseCode = conn.responseCode
                        conn.disconnect()
                        responseCode
                    } catch (_: Exception) { -1 } // network error: treat as transient
                    when (code) {
                        in 200..299 -> { missingScreenChecks = 0; flushPlayLogQueue(deviceKey) }
                        404 -> {
                            missingScreenChecks++
                            Log.w(TAG, "Screen not found on server (${missingScreenChecks}/3)")
                            // At 60 s spacing, the third 404 in a row comes about two minutes
                            // after the first.
                            if (missingScreenChecks >= 3) {
                                // resetToPairing touches views and calls recreate, so it is
                                // switched to the main thread.
                                withContext(Dispatchers.Main) { resetToPairing() }
                                break // the activity is being recreated; stop this loop
                            }
                        }
                        // anything else (5xx/transient): keep waiting
                    }
                }
                // The first heartbeat fires as soon as the loop starts. delay is also where
                // cancellation ends the loop.
                delay(60_000)
            }
        }
    }

    /**
     * Returns the device to the unpaired state. It is called from the heartbeat loop after three
     * 404s.
     */
    internal fun resetToPairing() {
        Log.i(TAG, "Screen was removed from ZalsaLia: back to pairing")
        // Stop background work tied to the previous screen: the heartbeat loop,
        // the periodic sync, the socket and the foreground service. A failure
        // in any of these must not stop the reset.
        try { heartbeatJob?.cancel(); periodicSyncJob?.cancel() } catch (_: Exception) {}
        try { socketManager?.disconnect() } catch (_: Exception) {}
        try {
            // STOP_SERVICE is sent as a plain startService intent for the service to act on.
            startService(
                Intent(this, SignageService::class.java).setAction("com.zalsalia.player.STOP_SERVICE")
            )
        } catch (_: Exception) {}

        // Release the player.
        try { playerManager?.release(); playerManager = null } catch (_: Exception) {}

        // Drop plays queued for the old screen.
        synchronized(playLogLock) { playLogQueue.delete() }

        // Forget the pairing, then recreate so onCreate shows the pairing screen.
        storageManager.clearAll()
        // Storage is cleared before recreate, so the new onCreate finds no pairing and shows the
        // pairing screen. This instance's onDestroy then cancels syncScope.
        recreate()
    }

    // ─── Sync (Offline-First) ─────────────────────────────────
    
    /** Play cached videos immediately, then sync in background. */
    
    private fun startOfflineFirstPlayback() {
        // Without a deviceKey nothing plays and no sync starts.
        val deviceKey = storageManager.deviceKey
        if (deviceKey.isEmpty()) return
        
        // Play cached videos immediately
        val localPlaylist = mediaSyncManager.getLocalPlaylist()
        
        if (localPlaylist != null && localPlaylist.localVideos.isNotEmpty()) {
            Log.i(TAG, "INSTANT: Playing ${localPlaylist.localVideos.size} cached videos")
            // The cached playlist's orientation is applied before playback. A null or unknown
            // value gives landscape.
            applyOrientation(localPlaylist.orientation)
            showIdle(false)
            // triggerSync below runs in the background while this playback continues.
            playerManager?.play(localPlaylist.localVideos)
            // Sync in background, don't block playback
            triggerSync()
        } else {
            // First time — no cache. Must sync first.
            Log.i(TAG, "No cached content, syncing with server...")
            // With no cache, the idle screen covers the player until the first sync delivers
            // videos.
            showIdle(true)
            triggerSync()
        }
    }
    
    /**
     * Show or hide the idle screen. A notice from the last sync is shown with
     * an amber headline; offline gets a connection hint.
     */
    private fun showIdle(show: Boolean, offline: Boolean = false) {
        // Posted to the main thread, so syncOnce can call it from IO coroutines.
        handler.post {
            if (show) {
                // Show the screen's name.
                findViewById<TextView>(R.id.idleScreenName).text =
                    storageManager.getCachedScreen()?.name ?: ""
                // When offline, the sync notice is ignored and the generic offline hint is shown
                // instead. A notice's first part is the headline and its second part is the hint.
                val notice = if (offline) null else mediaSyncManager.lastNotice
                val title = findViewById<TextView>(R.id.idleTitle)
                val hint = findViewById<TextView>(R.id.idleHint)
                if (notice != null) {
                    title.text = notice.first
                    title.setTextColor(0xFFFECA11.toInt()) // amber headline
                    hint.text = notice.second
                } else {
                    title.setText(R.string.idle_title)
                    title.setTextColor(0xFFFFFFFF.toInt())
                    hint.setText(if (offline) R.string.idle_offline else R.string.idle_hint)
                }
                idleLayout.visibility = View.VISIBLE
                // Raised above the player layer so it covers any frame that is still showing.
                idleLayout.bringToFront() // over the player layer
            } else {
                idleLayout.visibility = View.GONE
            }
        }
    }
    
    /** Show or hide the download overlay. */
    fun showDownloadProgress(show: Boolean) {
        handler.post {
            downloadOverlay.visibility = if (show) View.VISIBLE else View.GONE
        }
    }
    
    /** Update the download progress UI. */
    private fun updateDownloadProgress(current: Int, total: Int, percent: Int, fileName: String, bytesPerSec: Long) {
        // Each progress report also makes the overlay visible, even if it was not shown before the
        // sync.
        handler.post {
            downloadOverlay.visibility = View.VISIBLE
            downloadProgressBar.progress = percent
            downloadPercent.text = "${percent}%"
            downloadStatus.text = "Downloading $current of $total videos"
            val speed = formatSpeed(bytesPerSec)
            downloadDetail.text = if (speed.isNotEmpty()) "$fileName  •  $speed" else fileName
        }
    }
    
    private fun formatSpeed(bytesPerSec: Long): String {
        // Zero or a negative rate gives an empty string, so the detail line shows only the file
        // name.
        if (bytesPerSec <= 0) return ""
        return when {
            // Examples: 2500000 gives "2.5 MB/s", 1400 gives "1 KB/s", 999 gives "999 B/s".
            // String.format uses the default locale, so the decimal mark can vary.
            bytesPerSec >= 1_000_000 -> String.format("%.1f MB/s", bytesPerSec / 1_000_000.0)
            bytesPerSec >= 1_000 -> String.format("%.0f KB/s", bytesPerSec / 1_000.0)
            else -> "${bytesPerSec} B/s"
        }
    }
    
    /**
     * Sync in background. Downloads new videos, then adds them to the playlist.
     * Also run every 5 minutes by the periodic sync.
     */
    private fun triggerSync() {
        // Example: call A starts a pass; calls B and C arrive during it and only set syncPending.
        // After A's pass the loop sees the flag and runs exactly one more pass for B and C
        // together.
        val deviceKey = storageManager.deviceKey
        if (deviceKey.isEmpty()) return
        // The atomic check-and-set admits one caller across threads. Every other caller only
        // records the request.
        if (!syncRunning.compareAndSet(false, true)) {
            // A sync is running; remember to run another one right after.
            syncPending.set(true)
            return
        }

        // The job is kept so onDestroy can cancel it.
        syncJob = syncScope.launch {
            try {
                while (true) {
                    // The flag is cleared before the pass, so any request that arrives during the
                    // pass causes one more loop.
                    syncPending.set(false)
                    syncOnce(deviceKey)
                    if (!syncPending.get() || !isActive) break
                }
            } finally {
                // Runs after a normal exit, an exception or a cancel. A request that slipped in
                // between the loop's last check and this reset is re-triggered, so it is not lost.
                syncRunning.set(false)
                if (syncPending.getAndSet(false)) triggerSync()
            }
        }
    }

    /** One sync pass: download new media and reconcile the local playlist. */
    private suspend fun syncOnce(deviceKey: String) {
        try {
            // The progress hook is set again on each pass.
            mediaSyncManager.onProgress = { curr, total, pct, name, speed ->
                updateDownloadProgress(curr, total, pct, name, speed)
            }

            val cached = mediaSyncManager.getLocalPlaylist()
            // The overlay is shown up front only when nothing is cached. Later progress callbacks
            // show it anyway through updateDownloadProgress.
            if (cached == null || cached.localVideos.isEmpty()) showDownloadProgress(true)

            val result = mediaSyncManager.syncWithServer(deviceKey)

            withContext(Dispatchers.Main) { showDownloadProgress(false) }

            if (result.success && result.localVideos.isNotEmpty()) {
                // Assigned content: hide the idle screen and play now.
                showIdle(false)
                // A successful result with videos is handed to ApplySyncResultTask, which runs on
                // the main thread.
                withContext(Dispatchers.Main, ApplySyncResultTask(this@MainActivity, result))
            } else if (result.success && result.localVideos.isEmpty()) {
                // Nothing assigned: stop playback and show the idle screen.
                Log.i(TAG, "Nothing assigned: ${result.message}")
                withContext(Dispatchers.Main) {
                    playerManager?.stop()
                }
                // Playback is stopped on the main thread before the idle screen is shown, so the
                // last video does not keep playing behind it.
                showIdle(true)
            } else if (!result.success && result.localVideos.isEmpty()) {
                // Sync failed and nothing cached: show the offline hint.
                Log.w(TAG, "Sync empty: ${result.message}")
                // A failed sync that still has cached videos matches no branch, and the current
                // playback continues unchanged.
                showIdle(true, offline = true)
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Cancellation is rethrown so a cancelled syncJob or syncScope really stops. Other
            // errors are logged so triggerSync's loop ends normally.
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Sync error: ${e.message}")
            // showDownloadProgress posts again on its own, so the overlay is hidden on the main
            // thread either way.
            handler.post { showDownloadProgress(false) }
        }
    }

    /** Re-sync with the server every 5 minutes. */
    private fun startPeriodicSync() {
        // The previous timer is cancelled so only one runs. The first periodic sync comes 5
        // minutes after start, because delay runs before triggerSync.
        periodicSyncJob?.cancel()
        periodicSyncJob = syncScope.launch {
            while (isActive) {
                delay(5 * 60 * 1000L) // re-sync every 5 minutes
                Log.i(TAG, "Periodic sync check...")
                // Goes through triggerSync, so it merges with any sync already running.
                triggerSync()
            }
        }
    }
    
    // ─── Socket ───────────────────────────────
    
    /** Connect the socket directly from MainActivity, independent of the service. */
    private fun connectSocketDirectly() {
        val screenId = storageManager.screenId
        val deviceKey = storageManager.deviceKey
        // A socket needs both a screenId and a deviceKey; without either, no connection is made.
        if (screenId.isEmpty() || deviceKey.isEmpty()) return

        // Disconnect any previous socket first, or every server event would
        // be handled more than once.
        socketManager?.disconnect()

        val sm = SocketManager()
        // Socket payloads are turned into strings and passed to the same handlers the broadcast
        // receiver uses.
        sm.setOnPlaylistUpdate { data ->
            handlePlaylistUpdate(data.toString())
        }
        sm.setOnReboot {
            handleReboot()
        }
        sm.setOnScreenConfig { data ->
            handleScreenConfig(data.toString())
        }
        sm.setOnConnected {
            Log.i(TAG, "Socket connected from activity")
        }
        sm.setOnDisconnected {
            Log.w(TAG, "Socket disconnected from activity")
        }
        sm.connect(screenId, deviceKey)
        // Stored so a later call, resetToPairing and onDestroy can disconnect it.
        socketManager = sm
    }

    private fun handlePlaylistUpdate(dataStr: String) {
        Log.i(TAG, "Playlist update received from server, triggering sync")
        // Every update leads to a full sync pass, which merges with a running one through
        // triggerSync.
        triggerSync()
    }

    private fun handleScreenConfig(dataStr: String) {
        Log.i(TAG, "Handling screen config update")
        try {
            val json = org.json.JSONObject(dataStr)
            if (json.has("orientation")) {
                val newOrientation = json.getString("orientation")
                // The orientation is saved first so the next onCreate applies it. The change is
                // then applied now on the main thread.
                storageManager.orientation = newOrientation
                handler.post { applyOrientation(newOrientation) }
            }
        } catch (e: Exception) {
            // Bad JSON or a non-string orientation is logged, and the screen keeps its current
            // orientation.
            Log.e(TAG, "Failed to handle screen config", e)
        }
    }

    private fun handleReboot() {
        Log.i(TAG, "Handling reboot command")
        handler.post {
            val intent = Intent(this, MainActivity::class.java)
            // CLEAR_TASK with NEW_TASK starts the activity in a new task with the old stack
            // removed, and finish ends this instance. The new onCreate then chooses the mode
            // again.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            finish()
        }
    }

    private fun startSignageService() {
        val serviceIntent = Intent(this, SignageService::class.java).apply {
            action = "com.zalsalia.player.START_SERVICE"
        }
        // API 26 and above use startForegroundService; earlier versions use plain startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent)
        } else {
            startService(serviceIntent)
        }
    }

    // ─── Lifecycle ────────────────────────────────────────────
    
    override fun onResume() {
        super.onResume()
        enableImmersiveMode()
        
        // Runs only in player mode and while paired. The onResume right after onCreate merges with
        // the sync startOfflineFirstPlayback already started.
        if (isInPlayerMode) {
            if (storageManager.isPaired) {
                // Light re-sync in background (non-blocking)
                triggerSync()
            }
        }
    }
    
    /**
     * Teardown order: pairing callbacks first, then the sync jobs, player and socket. Cancelling
     * syncScope also stops the heartbeat and any play-log coroutine.
     */
    override fun onDestroy() {
        stopPairingStatusCheck()
        stopPairingCodeRefresh()
        periodicSyncJob?.cancel()
        syncJob?.cancel()
        playerManager?.release()
        socketManager?.disconnect()
        syncScope.cancel()
        mediaSyncManager.destroy()
        // Wrapped because unregisterReceiver throws if the receiver is not registered.
        try { unregisterReceiver(serviceReceiver) } catch (e: Exception) {}
        apiClient.shutdown()
        super.onDestroy()
    }
}
