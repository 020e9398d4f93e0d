/*
 * Links one Media to a playlist with its own duration and order value.
 */
package com.zalsalia.player.model

data class PlaylistItem(
    val id: String?,
    val media: Media?,
    val duration: Int?,
    val order: Int?,
)
