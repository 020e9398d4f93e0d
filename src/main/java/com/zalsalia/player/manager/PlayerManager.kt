package com.zalsalia.player.manager

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.ImageView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.bumptech.glide.Glide
import com.zalsalia.player.sync.MediaSyncManager.LocalVideo
import java.io.File

/**
 * ExoPlayer manager that loops a playlist of videos and images.
 * 
 * When the playlist is refreshed while playing, the current clip is kept:
 * an unchanged lineup is ignored and a changed one is swapped in with the
 * loop cursor parked on the same clip by id.
 */
class PlayerManager(
    private val context: Context,
    private val playerView: PlayerView,
    private val imageView: ImageView
) {
    companion object {
        private const val TAG = "Player"
        private const val WATCHDOG_MS = 15000L

        /**
         * Keep the old loop position stable when the playlist is mutated
         * (videos added/removed). Snap the cursor back to the SAME id so it
         * neither skips the clip that's on screen nor replays it: if the
         * current id survived → park at its new index; if it was removed →
         * step back one (the clip that was next will move into this slot).
         * Empty lists are handled by the caller.
         */
        fun parkIndex(oldIds: List<String>, current: Int, newIds: List<String>): Int {
            val curId = oldIds.getOrNull(current)
            val idx = newIds.indexOf(curId)
            return if (idx < 0) (minOf(current, newIds.size) - 1 + newIds.size) % newIds.size
            else idx
        }
    }

    private val handler = Handler(Looper.getMainLooper())
    private var exoPlayer: ExoPlayer? = null
    private var playlist: List<LocalVideo> = emptyList()
    private var currentIndex = 0

    private var isActive = false
    private var isRemoteMode = false
    private var showingImage = false
    // Invoked with the media id each time a clip starts
    var onVideoStart: ((String) -> Unit)? = null

    /**
     * Play a list of videos in an infinite loop.
     * Three behaviours depending on the current state:
     *   • IDLE → start fresh at clip 1.
     *   • already playing, SAME lineup (just a refetch) → KEEP the current
     *     clip and its position so it's never cut off mid-play.
     *   • already playing, lineup CHANGED (added/removed a clip) → swap in
     *     without a full restart, parking the loop cursor by id so the clip
     *     that's on screen is preserved and nothing is skipped.
     */
    fun play(videos: List<LocalVideo>) {
        handler.post {
            val sorted = videos.sortedBy { it.order }
            if (sorted.isEmpty()) {
                Log.w(TAG, "Empty playlist")
                stop()
                playlist = emptyList()
                return@post
            }

            if (isActive && !isRemoteMode && playlist.isNotEmpty()) {
                if (sameLineup(sorted, playlist)) {
                    // Refetch with no real change → do NOT touch the player,
                    // or the currently-playing clip gets killed.
                    Log.d(TAG, "Lineup unchanged (${sorted.size} videos) — continuing at ${currentIndex + 1}")
                    return@post
                }
                // Lineup genuinely changed: swap the array in place and keep the
                // cursor pointed at the SAME current clip (by id). If that clip
                // is still in the list, it advances cleanly to whatever now
                // follows it; if it was removed, we step back one so the clip
                // that was next slides into this slot instead of being skipped.
                currentIndex = parkIndex(playlist.map { it.id }, currentIndex, sorted.map { it.id })
                playlist = sorted
                Log.i(TAG, "Lineup updated: ${sorted.size} videos, next is ${(currentIndex + 1) % sorted.size + 1}")
                return@post
            }

            // Idle (or leaving a previous mode) → fresh start at clip 1.
            stop()
            isRemoteMode = false
            playlist = sorted
            currentIndex = 0
            isActive = true
            imageView.visibility = View.GONE
            playerView.visibility = View.VISIBLE
            Log.i(TAG, "Playing LOCAL: ${playlist.size} videos, infinite loop")
            playCurrent()
            handler.postDelayed(watchdog, WATCHDOG_MS)
        }
    }

    /** Same lineup = same length and same ordered ids/paths → safe to ignore. */
    private fun sameLineup(a: List<LocalVideo>, b: List<LocalVideo>): Boolean =
        a.size == b.size && a.indices.all { a[it].id == b[it].id && a[it].localPath == b[it].localPath }

    /**
     * Play remote URLs directly, without downloading.
     */
    fun playRemote(videos: List<LocalVideo>) {
        handler.post {
            stop()
            isRemoteMode = true
            playlist = videos.sortedBy { it.order }
            if (playlist.isEmpty()) { Log.w(TAG, "Empty playlist"); return@post }
            currentIndex = 0
            isActive = true
            imageView.visibility = View.GONE
            playerView.visibility = View.VISIBLE
            Log.i(TAG, "Playing REMOTE: ${playlist.size} videos (first-time)")
            playCurrent()
            handler.postDelayed(watchdog, WATCHDOG_MS)
        }
    }

    private fun playCurrent() {
        if (!isActive || playlist.isEmpty()) return
        val video: LocalVideo = playlist[currentIndex]

        val uri: Uri
        if (!isRemoteMode && !video.localPath.startsWith("http")) {
            val file = File(video.localPath)
            if (!file.exists() || file.length() == 0L) {
                Log.w(TAG, "File missing: ${video.name}, skipping")
                handler.postDelayed({ playNext() }, 200)
                return
            }
            uri = Uri.fromFile(file)
            Log.i(TAG, ">>> [${currentIndex+1}/${playlist.size}] LOCAL: ${video.name} (${file.length()/1024}KB)")
        } else {
            uri = Uri.parse(video.localPath)
            Log.i(TAG, ">>> [${currentIndex+1}/${playlist.size}] REMOTE: ${video.name}")
        }

        if (video.type == "image") {
            // Same source as for video: a File in local mode, otherwise
            // the localPath/URL as-is.
            val imgSrc: Any = if (!isRemoteMode && !video.localPath.startsWith("http")) File(video.localPath) else video.localPath
            showImage(video, imgSrc)
            return
        } else {
            showingImage = false
            handler.removeCallbacks(imageAdvance)
            imageView.visibility = View.GONE
            playerView.visibility = View.VISIBLE
        }

        destroyPlayer()
        try {
            val player = ExoPlayer.Builder(context).build()
            player.playWhenReady = true
            player.repeatMode = Player.REPEAT_MODE_OFF

            player.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(state: Int) {
                    if (state == Player.STATE_ENDED) {
                        handler.post { playNext() }
                    }
                }
                override fun onPlayerError(error: PlaybackException) {
                    Log.e(TAG, "Error: ${error.message}")
                    handler.postDelayed({ playNext() }, 300)
                }
            })

            player.setMediaItem(MediaItem.fromUri(uri))
            player.prepare()
            exoPlayer = player
            playerView.setPlayer(player)
            // Notify the listener that this clip started playing
            try {
                onVideoStart?.invoke(video.id)
            } catch (e: Exception) {}
        } catch (e: Exception) {
            Log.e(TAG, "Play failed: ${video.name}", e)
            handler.postDelayed({ playNext() }, 500)
        }
    }

    private fun playNext() {
        if (!isActive || playlist.isEmpty()) return
        currentIndex = (currentIndex + 1) % playlist.size
        playCurrent()
    }

    private val watchdog = object : Runnable {
        override fun run() {
            if (isActive && playlist.isNotEmpty()) {
                if (showingImage) { handler.postDelayed(this, WATCHDOG_MS); return }
                val p = exoPlayer
                if (p == null || (!p.isPlaying && p.playbackState != Player.STATE_BUFFERING)) {
                    Log.w(TAG, "Watchdog: player stopped, forcing next")
                    playNext()
                }
                handler.postDelayed(this, WATCHDOG_MS)
            }
        }
    }

    /** Display an image medium (Glide), then auto-advance after its duration. */
    private fun showImage(video: LocalVideo, source: Any) {
        // Release any previous video player first.
        destroyPlayer()
        handler.removeCallbacks(imageAdvance)
        showingImage = true
        playerView.visibility = View.GONE
        imageView.visibility = View.VISIBLE
        try {
            Glide.with(context).load(source).skipMemoryCache(true).into(imageView)
        } catch (e: Exception) {
            Log.e(TAG, "Image failed: ${video.name}", e)
        }
        try { onVideoStart?.invoke(video.id) } catch (_: Exception) {}
        val secs = if (video.duration > 0) video.duration else 10
        handler.postDelayed(imageAdvance, secs * 1000L)
    }

    private val imageAdvance = Runnable {
        showingImage = false
        playNext()
    }

    private fun destroyPlayer() {
        try { exoPlayer?.stop(); exoPlayer?.release(); exoPlayer = null } catch (_: Exception) {}
    }

    fun stop() {
        isActive = false
        handler.removeCallbacks(watchdog)
        handler.removeCallbacks(imageAdvance)
        showingImage = false
        destroyPlayer()
    }

    fun release() = stop()
}
