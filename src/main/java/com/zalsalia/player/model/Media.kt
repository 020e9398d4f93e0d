/*
 * Media asset fields, all nullable, plus two values derived from them.
 */
package com.zalsalia.player.model

data class Media(
    val id: String?,
    val name: String?,
    val type: String?,
    val filePath: String?,
    val mimeType: String?,
    val url: String?,
    val fileSize: Long?,
    val duration: Int?,
) {
    /**
     * For "a/b/clip.mp4" this gives "clip.mp4"; a path with no slash comes back whole, and a null
     * path gives null.
     */
    val filename: String?
        get() = filePath?.split("/")?.lastOrNull()

    /**
     * An explicit mimeType wins; otherwise "video" or "image" maps to a default, and any other
     * type gives null.
     */
    val mimetype: String?
        get() = mimeType ?: when (type) {
            "video" -> "video/mp4"
            "image" -> "image/jpeg"
            else -> null
        }
}
