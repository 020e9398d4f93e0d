/*
 * Screen record with device, orientation, resolution, location and status fields, plus an optional
 * Playlist.
 */
package com.zalsalia.player.model

data class Screen(
    val id: String?,
    val name: String?,
    val deviceKey: String?,
    val orientation: String?,
    val resolution: String?,
    val location: String?,
    val status: String?,
    val playlist: Playlist?,
)
