package com.zalsalia.player.sync

import android.content.Context
import android.util.Log
import com.zalsalia.player.db.AppDatabase
import com.zalsalia.player.db.MediaDao
import com.zalsalia.player.db.MediaEntity
import com.zalsalia.player.network.ApiClient
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Media Sync Manager — downloads the server playlist's media and keeps it on disk.
 *
 * Storage layout (under app filesDir):
 *   zalsalia/videos/          <- FINAL storage, files served to media player
 *       {video_id}.mp4       <- permanent, only deleted when server removes
 *   zalsalia/temp_downloads/  <- TEMP, download in progress, cleared before and after downloading
 *       {video_id}.mp4       <- moved to videos/ after successful download
 *   zalsalia/playlist.json    <- local playlist for offline resume
 *
 * Sync flow:
 *   1. Compare server videos vs local videos/
 *   2. Clear temp_downloads/ before downloading
 *   3. Download only missing/empty files to temp_downloads/ with progress
 *   4. Move successful downloads to videos/
 *   5. Save playlist.json with final local paths
 *   6. Delete orphaned files from videos/ (removed from server)
 */
class MediaSyncManager(
    private val context: Context,
    private val database: AppDatabase
) {
    companion object {
        private const val TAG = "MediaSync"
        private const val VIDEOS_DIR = "zalsalia/videos"
        private const val TEMP_DIR = "zalsalia/temp_downloads"
        private const val PLAYLIST_FILE = "zalsalia/playlist.json"
        private const val MAX_STORAGE = 5L * 1024 * 1024 * 1024 // 5 GB
    }

    data class SyncResult(
        val success: Boolean,
        val version: String,
        val localVideos: List<LocalVideo>,
        val orientation: String,
        val message: String
    )

    data class LocalVideo(
        val id: String,
        val localPath: String,
        val duration: Int,
        val order: Int,
        val name: String,
        val type: String = "video"
    )

    private val videosDir = File(context.filesDir, VIDEOS_DIR).also { it.mkdirs() }
    internal val tempDir = File(context.filesDir, TEMP_DIR).also { it.mkdirs() }
    private val playlistFile = File(context.filesDir, PLAYLIST_FILE)

    private val http = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    private val dao: MediaDao = database.mediaDao()

    // ─── Progress callback ──────────────────────────────
    /** (completed, total, percent, current file name, bytes per second) */
    var onProgress: ((Int, Int, Int, String, Long) -> Unit)? = null

    /** Latest notice from server — set after syncWithServer(); cleared if no notice */
    @Volatile var lastNotice: Pair<String, String>? = null  // title, text

    // ─── Local playlist (offline resume) ───────────────

    /**
     * Load the last-known playlist from disk + verify files exist.
     */
    fun getLocalPlaylist(): SyncResult? {
        if (!playlistFile.exists()) return null
        return try {
            val json = JSONObject(playlistFile.readText())
            val version = json.optString("version", "0")
            val orientation = json.optString("orientation", "landscape")
            val videosArr = json.optJSONArray("videos") ?: return null

            val videos = mutableListOf<LocalVideo>()
            for (i in 0 until videosArr.length()) {
                val v = videosArr.getJSONObject(i)
                val path = v.getString("local_path")
                if (File(path).exists()) {
                    videos.add(
                        LocalVideo(
                            id = v.getString("id"),
                            localPath = path,
                            duration = v.optInt("duration", 10),
                            order = v.optInt("order", i),
                            name = v.optString("name", ""),
                            type = v.optString("type", "video")
                        )
                    )
                }
            }

            if (videos.isNotEmpty()) SyncResult(true, version, videos, orientation, "Local playlist loaded")
            else null
        } catch (e: Exception) {
            Log.e(TAG, "Failed to read local playlist", e)
            null
        }
    }

    // ─── Server sync ────────────────────────────────────

    /**
     * Full sync with server:
     * - First sync: download ALL videos
     * - Subsequent syncs: only download new/missing videos
     * - videos/ folder is NEVER cleared — existing files are kept
     * - Only orphaned files (removed from server) are deleted
     */
    suspend fun syncWithServer(deviceKey: String): SyncResult {
        val baseUrl = ApiClient.BASE_URL

        // 1. Fetch playlist from server
        val playlist = try {
            val req = Request.Builder().url("$baseUrl/api/screens/device/$deviceKey/playlist?av=4").build()
            val resp = http.newCall(req).execute()
            if (!resp.isSuccessful) {
                resp.close()
                return fallbackToLocal("Server returned ${resp.code}")
            }
            val json = JSONObject(resp.body?.string() ?: "{}")
            resp.close()
            json
        } catch (e: Exception) {
            return fallbackToLocal("Network error: ${e.message}")
        }

        // Store notice if present
        val noticeJson = playlist.optJSONObject("notice")
        lastNotice = if (noticeJson != null)
            Pair(noticeJson.optString("title"), noticeJson.optString("text"))
        else null

        val serverVersion = playlist.optString("playlist_version", "0")
        val orientation = playlist.optString("orientation", "landscape")

        // Blocked screen — return metadata-only result
        if (serverVersion.startsWith("blocked-")) {
            Log.i(TAG, "Screen blocked by server: $serverVersion")
            return SyncResult(true, serverVersion, emptyList(), orientation, "Blocked: $serverVersion")
        }

        val videosArr = playlist.optJSONArray("videos") ?: JSONArray()

        // Skip if version matches and we already have all files on disk
        val localVersion = getLocalVersion()
        val localPlaylist = getLocalPlaylist()
        if (serverVersion == localVersion && serverVersion != "0" && localPlaylist != null
            && localPlaylist.localVideos.size >= videosArr.length()) {
            Log.i(TAG, "Playlist up to date (v$serverVersion, ${localPlaylist.localVideos.size} files)")
            return localPlaylist
        }
        if (serverVersion == localVersion && localPlaylist != null
            && localPlaylist.localVideos.size < videosArr.length()) {
            Log.w(TAG, "Version matches but only ${localPlaylist.localVideos.size}/${videosArr.length()} files — re-syncing")
        }

        Log.i(TAG, "Playlist update: v$localVersion -> v$serverVersion (${videosArr.length()} videos)")

        // 2. Plan downloads — only download files that don't exist in videos/ or are 0 bytes
        val serverVideoIds = mutableSetOf<String>()
        val toDownload = mutableListOf<JSONObject>()
        val alreadyCached = mutableListOf<JSONObject>()

        for (i in 0 until videosArr.length()) {
            val vid = videosArr.getJSONObject(i)
            val videoId = vid.getString("id")
            if (!resolvesInside(videosDir, "$videoId.mp4") || !resolvesInside(tempDir, "$videoId.mp4")) {
                Log.w(TAG, "  Skipping invalid id: $videoId")
                continue
            }
            serverVideoIds.add(videoId)

            val finalFile = File(videosDir, "$videoId.mp4")

            if (finalFile.exists() && finalFile.length() > 0) {
                // File already in videos/ — keep it
                alreadyCached.add(vid)
                Log.d(TAG, "  Already have: ${vid.optString("name")}")
            } else {
                toDownload.add(vid)
                Log.d(TAG, "  Need to download: ${vid.optString("name")}")
            }
        }

        Log.i(TAG, "Sync plan: ${alreadyCached.size} cached, ${toDownload.size} to download")

        // 3. Download missing videos to temp_downloads/, with progress + speed
        if (toDownload.isNotEmpty()) {
            // Clear only temp_downloads (not videos!)
            tempDir.listFiles()?.forEach { it.delete() }

            val totalCount = toDownload.size
            val completed = AtomicInteger(0)
            val totalBytesDownloaded = AtomicLong(0)
            val syncStartTime = System.currentTimeMillis()
            val currentStatus = AtomicReference("Preparing…")

            syncVideos(toDownload, syncStartTime, totalBytesDownloaded, completed, totalCount, this, currentStatus, baseUrl)
            // Send final 100% progress
            onProgress?.invoke(totalCount, totalCount, 100, currentStatus.get(), 0L)

            // Move successful downloads from temp_downloads/ to videos/
            for (vid in toDownload) {
                val videoId = vid.getString("id")
                val tempFile = File(tempDir, "$videoId.mp4")
                val finalFile = File(videosDir, "$videoId.mp4")

                if (tempFile.exists()) {
                    if (finalFile.exists()) finalFile.delete()
                    tempFile.renameTo(finalFile)
                    Log.d(TAG, "Moved to final: ${finalFile.name}")

                    // Update DB entry
                    val entity = MediaEntity(
                        mediaId = videoId,
                        fileName = "$videoId.mp4",
                        localPath = finalFile.absolutePath,
                        remoteUrl = vid.getString("url"),
                        fileSize = finalFile.length(),
                        mediaType = "video"
                    )
                    dao.upsert(entity)
                }
            }
        }

        // 4. Build local playlist from files in videos/ (only files that exist)
        val localVideos = mutableListOf<LocalVideo>()
        val localJson = JSONObject().apply {
            put("version", serverVersion)
            put("orientation", orientation)
            val arr = JSONArray()
            for (i in 0 until videosArr.length()) {
                val vid = videosArr.getJSONObject(i)
                val videoId = vid.getString("id")
                val finalFile = File(videosDir, "$videoId.mp4")
                if (resolvesInside(videosDir, "$videoId.mp4") && finalFile.exists() && finalFile.length() > 0) {
                    arr.put(JSONObject().apply {
                        put("id", videoId)
                        put("local_path", finalFile.absolutePath)
                        put("duration", vid.optInt("duration", 10))
                        put("order", vid.optInt("order", i))
                        put("name", vid.optString("name", ""))
                        put("type", vid.optString("type", "video"))
                    })
                    localVideos.add(
                        LocalVideo(
                            id = videoId,
                            localPath = finalFile.absolutePath,
                            duration = vid.optInt("duration", 10),
                            order = vid.optInt("order", i),
                            name = vid.optString("name", ""),
                            type = vid.optString("type", "video")
                        )
                    )
                }
            }
            put("videos", arr)
        }

        playlistFile.parentFile?.mkdirs()
        playlistFile.writeText(localJson.toString())
        Log.i(TAG, "Playlist saved: v$serverVersion, ${localVideos.size} videos")

        // 5. Delete orphaned files (in videos/ but NOT in server playlist anymore)
        videosDir.listFiles()?.forEach { file ->
            val fileId = file.nameWithoutExtension
            if (fileId !in serverVideoIds) {
                file.delete()
                dao.deleteById(fileId)
                Log.d(TAG, "Deleted unused: ${file.name}")
            }
        }

        // 6. Clear temp_downloads (leftover files from interrupted downloads)
        tempDir.listFiles()?.forEach { it.delete() }

        return SyncResult(
            success = true,
            version = serverVersion,
            localVideos = localVideos,
            orientation = orientation,
            message = "Sync complete: ${localVideos.size} videos"
        )
    }

    // ─── Internal helpers ───────────────────────────────

    private fun resolvesInside(dir: File, name: String): Boolean {
        return try {
            val base = dir.canonicalPath + File.separator
            File(dir, name).canonicalPath.startsWith(base)
        } catch (_: Exception) { false }
    }

    private fun getLocalVersion(): String {
        return try {
            if (playlistFile.exists()) {
                JSONObject(playlistFile.readText()).optString("version", "0")
            } else "0"
        } catch (_: Exception) { "0" }
    }

    private fun fallbackToLocal(reason: String): SyncResult {
        Log.w(TAG, "Fallback to local: $reason")
        return getLocalPlaylist() ?: SyncResult(
            success = false,
            version = "0",
            localVideos = emptyList(),
            orientation = "landscape",
            message = reason
        )
    }

    /**
     * Download a file with retry and real-time byte count.
     * Downloads to temp_downloads/ only — caller moves to videos/ on success.
     */
    internal fun downloadFile(url: String, dest: File, retries: Int, bytesCounter: AtomicLong? = null): Boolean {
        for (attempt in 0 until retries) {
            try {
                val req = Request.Builder().url(url).build()
                val resp = http.newCall(req).execute()
                val body = resp.body

                if (resp.isSuccessful && body != null) {
                    FileOutputStream(dest).use { out ->
                        body.byteStream().use { input ->
                            val buffer = ByteArray(8192)
                            var bytesRead: Int
                            while (input.read(buffer).also { bytesRead = it } != -1) {
                                out.write(buffer, 0, bytesRead)
                                bytesCounter?.addAndGet(bytesRead.toLong())
                            }
                        }
                    }
                    resp.close()
                    return true
                }
                resp.close()
                Log.w(TAG, "Download HTTP ${resp.code} (attempt ${attempt + 1})")
            } catch (e: Exception) {
                Log.w(TAG, "Download error (attempt ${attempt + 1}): ${e.message}")
                // Clean up partial file on error
                if (dest.exists()) dest.delete()
            }
        }
        return false
    }

    fun destroy() {
        http.dispatcher.executorService.shutdown()
    }
}
