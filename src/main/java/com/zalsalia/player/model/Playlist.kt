/*
 * Named playlist whose items list and every field may be null.
 */
package com.zalsalia.player.model

data class Playlist(
    val id: String?,
    val name: String?,
    val items: List<PlaylistItem>?,
)
